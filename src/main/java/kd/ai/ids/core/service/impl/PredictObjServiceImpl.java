/*
 * Posts a prediction-object list query to the IDS server's detail-list path through the shared
 * post helper and returns the raw result unchanged.
 */
package kd.ai.ids.core.service.impl;

import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IPredictObjService;

/** Prediction-object details from the IDS server. */
public class PredictObjServiceImpl implements IPredictObjService {

    @Override
    public BaseResult getPredictObjDetailList(long orgId, PredictObjListQuery query) {
        return IdsServerServiceImpl.post("/ids/clientproxy/predictobj/detail/list", query);
    }
}
