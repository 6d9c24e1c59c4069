import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) as a single-file Java program.
 * Maven resolves AARs but cannot unpack them or put them on a class path, and there is no Android SDK:
 * 1. unpacks each AAR into work/NAME/ and its classes.jar (+ libs/*.jar) into the given classes folder;
 * 2. runs aapt: R.java for the app and for each AAR package whose R.txt is not empty (--extra-packages),
 *    and the compiled resource package (resources.ap_) that Robolectric reads.
 * Both steps are skipped when their output is up to date, so a no-change build recompiles nothing.
 *
 * Arguments are key=value: aars, testAars (lists separated by the path separator), work, classes,
 * testClasses, extraPackages (R packages besides the app's and the AARs', separated by ':'), aapt, framework, manifest, res, assets (used if it exists), gen, apk.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            a.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        Path work = Paths.get(a.get("work"));
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>(split(a.get("extraPackages"), ":"));
        for (String aar : split(a.get("aars"))) {
            Path dir = unpackAar(Paths.get(aar), work, Paths.get(a.get("classes")));
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (!packages.contains(pkg)) packages.add(pkg);
            }
        }
        for (String aar : split(a.get("testAars"))) {
            unpackAar(Paths.get(aar), work, Paths.get(a.get("testClasses")));
        }

        List<String> cmd = new ArrayList<>(List.of(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", a.get("manifest"), "-I", a.get("framework"), "-S", a.get("res")));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Path assets = Paths.get(a.get("assets"));
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(List.of("-J", a.get("gen"), "-F", a.get("apk")));

        // Skip aapt when nothing changed, so R.java keeps its timestamp and javac has nothing to redo.
        String line = String.join(" ", cmd);
        Path apk = Paths.get(a.get("apk")), saved = work.resolve("aapt-command.txt");
        if (Files.exists(apk) && Files.isDirectory(Paths.get(a.get("gen"))) && Files.exists(saved)
                && Files.readString(saved).equals(line)
                && newest(Paths.get(a.get("manifest")), Paths.get(a.get("res")), assets) < Files.getLastModifiedTime(apk).toMillis()
                && newest(resDirs.toArray(new Path[0])) < Files.getLastModifiedTime(apk).toMillis()) {
            return;
        }
        Files.createDirectories(Paths.get(a.get("gen")));
        Files.deleteIfExists(saved);
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (exit " + rc + "): " + line);
        Files.writeString(saved, line);
    }

    /** Newest modification time of the given files and of everything under the given folders. */
    private static long newest(Path... paths) throws IOException {
        long newest = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (var s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    private static List<String> split(String list) {
        return split(list, java.io.File.pathSeparator);
    }

    private static List<String> split(String list, String separator) {
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (String s : list.split(separator)) if (!s.isBlank() && !s.startsWith("${")) out.add(s.trim());
        return out;
    }

    /** Unpacks an AAR once into work/NAME (NAME from its repository path, so equal artifactIds don't clash). */
    private static Path unpackAar(Path aar, Path work, Path classes) throws IOException {
        // .../groupId-as-path/artifactId/version/artifactId-version.aar -> groupId.artifactId
        Path versionDir = aar.getParent(), artifactDir = versionDir.getParent();
        String name = artifactDir.getParent().getFileName() + "." + artifactDir.getFileName();
        Path dir = work.resolve(name + "-" + versionDir.getFileName());
        Path marker = dir.resolve(".unpacked");
        if (!Files.exists(marker) || Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(aar)) < 0) {
            unzip(Files.newInputStream(aar), dir);
            Files.write(marker, new byte[0]);
        }
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (var s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar) && !extracted(jar, classes)) unzip(Files.newInputStream(jar), classes);
        }
        return dir;
    }

    /** True if the jar's first class is already in the folder and newer than the jar. */
    private static boolean extracted(Path jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().endsWith(".class")) continue;
                Path f = classes.resolve(e.getName());
                return Files.exists(f) && Files.getLastModifiedTime(f).compareTo(Files.getLastModifiedTime(jar)) >= 0;
            }
        }
        return false;
    }

    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }
}
