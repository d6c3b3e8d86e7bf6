package kd.ai.ids.plugin.tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** App-wide settings of the plug-ins. */
public final class CommonTools {
    /** Setting (ids.properties, or a system property of the same name) that holds the product version. */
    private static final String KEY_PRODUCT_VERSION = "ids.product.version";
    private static final String SETTINGS = "ids.properties";

    private CommonTools() {
    }

    public static String getProductVersion() {
        String version = System.getProperty(KEY_PRODUCT_VERSION);
        if (version != null) {
            return version;
        }
        Properties props = new Properties();
        try (InputStream in = CommonTools.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props.getProperty(KEY_PRODUCT_VERSION);
    }
}
