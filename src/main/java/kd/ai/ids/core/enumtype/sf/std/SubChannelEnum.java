/*
 * Defines the single sub channel, ids, exposed through getId.
 */
package kd.ai.ids.core.enumtype.sf.std;

public enum SubChannelEnum {
    IDS("ids");

    private final String id;

    SubChannelEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
