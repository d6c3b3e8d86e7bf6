// Stand-in for the host platform's app menu bean (kd.bos.entity).
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String name;
    private final String formId;

    public AppMenuInfo(String id, String name, String formId) {
        this.id = id;
        this.name = name;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
