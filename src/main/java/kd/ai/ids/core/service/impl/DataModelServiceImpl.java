/*
 * Both lookups post the subServiceId, plus fschemeid and resultTypeId for the table, to IDS server
 * lineage paths and return the reply as JSON.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IDataModelService;

/** Data lineage of a sub-service's model, from the IDS server. */
public class DataModelServiceImpl implements IDataModelService {

    @Override
    public JSONObject getLineageTable(String subServiceId, String fschemeid, String resultTypeId) {
        // Expects an object reply, whereas the graph below uses dataArray because it expects a
        // list.
        return IdsServerServiceImpl.dataObject(IdsServerServiceImpl.post("/ids/clientproxy/datamodel/lineage/table",
                IdsServerServiceImpl.params("subServiceId", subServiceId, "fschemeid", fschemeid, "resultTypeId", resultTypeId)));
    }

    @Override
    public JSONArray getLineageGraph(String subServiceId) {
        return IdsServerServiceImpl.dataArray(IdsServerServiceImpl.post("/ids/clientproxy/datamodel/lineage/graph",
                IdsServerServiceImpl.params("subServiceId", subServiceId)));
    }
}
