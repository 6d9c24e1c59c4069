// Part of the AWS stand-in (DynamoDB and SQS): the local store on this machine that keeps the
// tables' items and the queues' messages. Each table and each queue is one file under the
// directory named by the system property "aws.local.dir" (default: <tmp>/bikerace-aws), read and
// written whole on each call, so every process on this machine sees the same items.
package com.amazonaws.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

public final class LocalAwsStore {
    private static final Object LOCK = new Object();

    private LocalAwsStore() {
    }

    public static File dir() {
        String d = System.getProperty("aws.local.dir");
        File f = d != null ? new File(d) : new File(System.getProperty("java.io.tmpdir"), "bikerace-aws");
        f.mkdirs();
        return f;
    }

    private static File file(String kind, String name) {
        StringBuilder sb = new StringBuilder(kind).append('_');
        for (char c : name.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        return new File(dir(), sb.append(".ser").toString());
    }

    /** What a change does to the whole content of a table or queue. */
    public interface Change<T> {
        T apply(LinkedHashMap<String, Serializable> content);
    }

    /** Runs change on the stored content of kind/name and stores it again; returns its result. */
    @SuppressWarnings("unchecked")
    public static <T> T update(String kind, String name, Change<T> change) {
        synchronized (LOCK) {
            File f = file(kind, name);
            LinkedHashMap<String, Serializable> content = new LinkedHashMap<>();
            if (f.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                    content = (LinkedHashMap<String, Serializable>) in.readObject();
                } catch (Exception e) {
                    throw new com.amazonaws.AmazonClientException("unreadable local store " + f, e);
                }
            }
            T result = change.apply(content);
            File tmp = new File(f.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(content);
            } catch (Exception e) {
                throw new com.amazonaws.AmazonClientException("cannot write local store " + f, e);
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
            return result;
        }
    }
}
