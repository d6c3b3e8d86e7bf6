/*
 * Plain bean for one data app, giving its app name, business name and description, each with a
 * getter and setter.
 */
package kd.ai.ids.core.entity.model;

/** A data app of the IDS server. */
public class Dataapp {
    private String appName;
    /**
     * Renaming these accessors changes the bean property names that reflection-based mappers see.
     */
    private String bussinessName;
    private String descripe;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }

    public String getDescripe() {
        return descripe;
    }

    public void setDescripe(String descripe) {
        this.descripe = descripe;
    }
}
