/*
 * Declares two lineage reads: a table keyed by subServiceId, fschemeid and resultTypeId, and a
 * graph array keyed by subServiceId alone.
 */
package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Data lineage of a sub-service's model. */
public interface IDataModelService {

    JSONObject getLineageTable(String subServiceId, String fschemeid, String resultTypeId);

    JSONArray getLineageGraph(String subServiceId);
}
