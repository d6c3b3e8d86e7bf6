/*
 * Resolves the platform code of this installation, preferring the ids.platform.code system
 * property and falling back to the ids.properties classpath resource; null when neither sets it.
 */
package kd.ai.ids.core.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.ai.ids.core.service.ILabelService;

/** The platform code of this installation: setting ids.platform.code (system property, then ids.properties). */
public class LabelServiceImpl implements ILabelService {

    private static final String KEY = "ids.platform.code";

    @Override
    public String getPlatformCode() {
        String value = System.getProperty(KEY);
        if (value == null) {
            Properties properties = new Properties();
            // The resource is read on every call, not cached; a missing resource leaves the
            // properties empty, so the result is null.
            try (InputStream in = LabelServiceImpl.class.getClassLoader().getResourceAsStream("ids.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read ids.properties", e);
            }
            value = properties.getProperty(KEY);
        }
        return value;
    }
}
