/*
 * Holds the home-page flag as a boxed Integer: 1 shows and opens, 0 hides.
 */
package kd.ai.ids.core.enumtype;

public enum ShowHomePageEnum {
    SHOW_AND_OPEN(1),
    HIDE(0);

    private final Integer id;

    ShowHomePageEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
