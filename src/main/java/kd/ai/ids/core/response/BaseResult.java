/*
 * Wraps one server reply and converts its untyped data on demand, parsing JSON text and converting
 * other objects, so callers read data the same way however it arrived.
 */
package kd.ai.ids.core.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Result of an IDS server call: {errcode, description, descriptionCn, data}. */
public class BaseResult {
    public static final Integer SUCCESS = 0;
    public static final Integer FAIL = 1;

    private Integer errcode;
    private String description;
    private String descriptionCn;
    private Object data;

    /**
     * The returned result has data null and errcode FAIL, so isSuccess on it is false.
     */
    public static BaseResult fail(String description, String descriptionCn) {
        BaseResult result = new BaseResult();
        result.setErrcode(FAIL);
        result.setDescription(description);
        result.setDescriptionCn(descriptionCn);
        return result;
    }

    /**
     * Null-safe: a missing errcode compares unequal to 0 and counts as failure.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(errcode);
    }

    public JSONObject getDataAsJSONObject() {
        if (data == null || data instanceof JSONObject) {
            return (JSONObject) data;
        }
        // Here data must be JSON text for an object, or a bean or map that fastjson converts to
        // one.
        return data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
    }

    public JSONArray getDataAsJSONArray() {
        if (data == null || data instanceof JSONArray) {
            return (JSONArray) data;
        }
        // This is the array twin: null or a JSONArray returns unchanged, text is parsed, and a
        // collection is converted.
        return data instanceof String ? JSON.parseArray((String) data) : (JSONArray) JSON.toJSON(data);
    }

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionCn() {
        return descriptionCn;
    }

    public void setDescriptionCn(String descriptionCn) {
        this.descriptionCn = descriptionCn;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
