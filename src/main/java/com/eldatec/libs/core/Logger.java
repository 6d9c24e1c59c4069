/*
 * Writes the libraries' debug and warning lines to the Android log, or to standard output or error
 * when the Log call throws a RuntimeException. Each call works out a tag from the caller and
 * formats the message under Locale.US. A trailing Throwable argument is also attached to the
 * entry.
 */
package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/** The libraries' log: a tag taken from the caller (an object, a class or null) and a format. */
public final class Logger {
    private static final String DEFAULT_TAG = "EldatecLibs";

    private Logger() {
    }

    public static void log(Object tag, String format, Object... args) {
        String msg = format(format, args);
        try {
            // A Throwable given as the last argument is both a format argument and the exception
            // attached to the entry.
            Log.d(tagOf(tag), msg, lastThrowable(args));
        } catch (RuntimeException notOnAndroid) {
            System.out.println(tagOf(tag) + ": " + msg);
        }
    }

    public static void warn(Object tag, String format, Object... args) {
        String msg = format(format, args);
        try {
            Log.w(tagOf(tag), msg, lastThrowable(args));
        } catch (RuntimeException notOnAndroid) {
            System.err.println(tagOf(tag) + ": " + msg);
        }
    }

    public static void warn(Object tag, Throwable t) {
        // The throwable's text becomes the format and the throwable its only argument, so it is
        // also attached to the warning.
        warn(tag, String.valueOf(t), t);
    }

    /**
     * null gives the default tag, a Class its simple name and a String itself; any other object
     * gives its class's simple name.
     */
    static String tagOf(Object tag) {
        if (tag == null) {
            return DEFAULT_TAG;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        return tag.getClass().getSimpleName();
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the format is logged as it is, so a lone % is not read as a
        // conversion.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps numbers the same on every device: %.1f of 1.5 gives "1.5", never
            // "1,5". A format that doesn't match its arguments is logged raw instead of throwing.
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static Throwable lastThrowable(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
