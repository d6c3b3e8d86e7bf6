package kd.ai.ids.core.enumtype;

/** App identifiers with the logo path relative to the client context path. */
public enum AppIdentifierEnum {
    SSF("智能销售预测", "images/pc/ids/ids_app_ssf.png"),
    RFM("客户价值分析", "images/pc/ids/ids_app_rfm.png"),
    PVA("商品分析", "images/pc/ids/ids_app_pva.png"),
    GPE("GPT预测引擎", "images/pc/ids/ids_app_gpe.png");

    private final String key;
    private final String logo;

    AppIdentifierEnum(String key, String logo) {
        this.key = key;
        this.logo = logo;
    }

    public String getKey() {
        return key;
    }

    public String getLogo() {
        return logo;
    }
}
