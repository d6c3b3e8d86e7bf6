package kd.ai.ids.core.entity.model;

import java.util.List;

public class ResultConfig {
    private String id;
    private String name;
    private List<ResultType> resultTypeList;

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

    public List<ResultType> getResultTypeList() {
        return resultTypeList;
    }

    public void setResultTypeList(List<ResultType> resultTypeList) {
        this.resultTypeList = resultTypeList;
    }
}
