/*
 * Declares one void call that takes the bizTransSchemeDo DynamicObject, an originCacheId, a
 * PlainField list and an algoKey.
 */
package kd.ai.ids.core.service;

import java.util.List;

import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Delivers prediction results to business objects.
 */
public interface IGpeTaskExecuteService {

    void executeBizTransSchemeTask(DynamicObject bizTransSchemeDo, String originCacheId, List<PlainField> plainFields, String algoKey);
}
