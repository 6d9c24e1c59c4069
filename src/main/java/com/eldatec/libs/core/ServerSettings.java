package com.eldatec.libs.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * The project's settings file (servers.properties on the class path): where each server that the
 * code talks to is found. Every entry points at this machine, where the server stand-ins run.
 */
public final class ServerSettings {
    private static Properties properties;

    private ServerSettings() {
    }

    /** The address set for the given key, or the code's own address when the file has none. */
    public static synchronized String get(String key, String codeAddress) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ServerSettings.class.getResourceAsStream("/servers.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (Exception e) {
                // no settings: the code's own addresses stay
            }
        }
        return properties.getProperty(key, codeAddress);
    }
}
