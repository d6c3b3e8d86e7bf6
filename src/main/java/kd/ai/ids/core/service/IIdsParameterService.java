package kd.ai.ids.core.service;

import kd.ai.ids.core.response.parameter.IdsParameter;

/**
 * IDS parameter settings of an organisation.
 */
public interface IIdsParameterService {

    IdsParameter getIdsParameter(long orgId);
}
