package kd.ai.ids.core.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;

/**
 * Reads the IDS parameters from ids.properties on the classpath; a system property of the same name wins.
 */
public class IdsParameterServiceImpl implements IIdsParameterService {

    private static final String RESOURCE = "ids.properties";

    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = IdsParameterServiceImpl.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        return properties;
    }

    private static String get(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    @Override
    public IdsParameter getIdsParameter(long orgId) {
        IdsParameter idsParameter = new IdsParameter();
        idsParameter.setIdsServerUrl(get("ids.server.url"));
        idsParameter.setGpeServerUrl(get("gpe.server.url"));
        idsParameter.setCosmicProxyIp(get("ids.cosmic.proxy.ip"));
        idsParameter.setMaxRowCount(Integer.parseInt(get("ids.max.row.count").trim()));
        idsParameter.setThirdAppId(get("ids.third.app.id"));
        idsParameter.setAuthorityAppId(get("ids.authority.app.id"));
        idsParameter.setMqConfig(Boolean.parseBoolean(get("ids.mq.config")));
        return idsParameter;
    }
}
