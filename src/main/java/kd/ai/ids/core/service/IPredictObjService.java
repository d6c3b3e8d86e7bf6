package kd.ai.ids.core.service;

import kd.ai.ids.core.query.data.PredictObjListQuery;
import kd.ai.ids.core.response.BaseResult;

/** Prediction-object details on the IDS server. */
public interface IPredictObjService {

    BaseResult getPredictObjDetailList(long orgId, PredictObjListQuery query);
}
