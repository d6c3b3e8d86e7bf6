/*
 * Pairs dotted ids.gpe. error ids with Chinese user messages: a generic failure, and a missing
 * permission to add a third-party app.
 */
package kd.ai.ids.core.enumtype.gpe;

public enum ErrorCodeEnum {
    FAIL("ids.gpe.fail", "操作失败"),
    NO_SAVE_THIRD_APP_PERMISSION("ids.gpe.no_save_third_app_permission", "没有新增第三方应用的权限，请联系管理员。");

    private final String id;
    private final String name;

    ErrorCodeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
