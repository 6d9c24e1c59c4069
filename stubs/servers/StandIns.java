// Starts every server stand-in of this project on this machine and keeps running (the start
// script runs it). A stand-in is any class of this package with a static int PORT and a
// public static start(int port).
package servers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.TreeSet;

public final class StandIns {
    private StandIns() {
    }

    /** Starts every stand-in; returns how many started. */
    public static int startAll() throws Exception {
        int started = 0;
        for (String name : classNames()) {
            Class<?> c = Class.forName(name);
            Field port;
            Method start;
            try {
                port = c.getField("PORT");
                start = c.getMethod("start", int.class);
            } catch (NoSuchFieldException | NoSuchMethodException e) {
                continue;
            }
            if (!Modifier.isStatic(port.getModifiers()) || !Modifier.isStatic(start.getModifiers())) {
                continue;
            }
            int p = port.getInt(null);
            try {
                start.invoke(null, p);
                System.out.println("started " + c.getSimpleName() + " on 127.0.0.1:" + p);
                started++;
            } catch (Exception e) {
                System.out.println("could not start " + c.getSimpleName() + " on port " + p + ": " + e.getCause());
            }
        }
        return started;
    }

    private static TreeSet<String> classNames() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = StandIns.class.getClassLoader().getResources("servers");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                        names.add("servers." + f.getName().replace(".class", ""));
                    }
                }
            }
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(startAll() + " server stand-ins running");
        Thread.currentThread().join();
    }
}
