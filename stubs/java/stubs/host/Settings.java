// Stand-in settings of the host platform: system properties, then host.properties, then ids.properties on the classpath.
package stubs.host;

import java.io.InputStream;
import java.util.Properties;

public final class Settings {
    private static Properties props;

    private Settings() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            load(p, "ids.properties");
            load(p, "host.properties");
            props = p;
        }
        return props;
    }

    private static void load(Properties p, String name) {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                p.load(new java.io.InputStreamReader(in, "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    public static String get(String key) {
        String v = System.getProperty(key);
        return v != null ? v : props().getProperty(key);
    }

    public static String get(String key, String def) {
        String v = get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public static int getInt(String key, int def) {
        String v = get(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    public static long getLong(String key, long def) {
        String v = get(key);
        return v == null || v.trim().isEmpty() ? def : Long.parseLong(v.trim());
    }
}
