package kd.ai.ids.core.service;

import kd.ai.ids.core.response.parameter.IdsParameter;

/** The open-API third-party app the engine calls back through. */
public interface IOpenAPIService {

    long findThirdApp(String appId);

    boolean initOpenAPIThirdApp(IdsParameter idsParameter);
}
