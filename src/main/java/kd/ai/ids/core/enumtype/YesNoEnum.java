/*
 * Encodes yes and no as 1 and 0; getKeyStr gives the same value as decimal text.
 */
package kd.ai.ids.core.enumtype;

public enum YesNoEnum {
    YES(1),
    NO(0);

    private final int key;

    YesNoEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
