/*
 * Names the two product editions, bic and standard, by lowercase key.
 */
package kd.ai.ids.core.enumtype;

public enum IdsVersionEnum {
    BIC("bic"),
    STANDARD("standard");

    private final String key;

    IdsVersionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
