package kd.ai.ids.core.entity.model;

/** A table of a domain model. */
public class EntityTable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
