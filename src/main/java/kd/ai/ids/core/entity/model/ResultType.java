package kd.ai.ids.core.entity.model;

import java.util.List;

public class ResultType {
    private String id;
    private String name;
    private List<ResultField> fields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ResultField> getFields() {
        return fields;
    }

    public void setFields(List<ResultField> fields) {
        this.fields = fields;
    }
}
