/*
 * Registers the app's form and entity numbers, each with a Chinese caption; getId returns the
 * number and getName the caption. Every id starts with ids_, followed by gpe_ for
 * prediction-engine forms, sf_ for sales-forecast forms or mservice_ for micro-service forms.
 * IDS_GPE_SCHEME and IDS_SF_SCHEME share the caption 预测方案, so a name does not identify one
 * constant. The dataset and data-source ids equal the AttachmentSourceEnum ids.
 */
package kd.ai.ids.core.enumtype;

/** Form and entity numbers of the app. */
public enum IdsFormIdEnum {
    IDS_CONFIRM_DLG("ids_confirm_dlg", "确认"),
    IDS_DASHBOARD_ANA("ids_dashboard_ana", "主题分析"),
    IDS_ENTITY_FIELD("ids_entity_field", "实体字段"),
    IDS_GPE_ATTACHMENT("ids_gpe_attachment", "附件"),
    IDS_GPE_BIZOBJ_FIELD_SEL("ids_gpe_bizobj_field_sel", "业务对象字段选择"),
    IDS_GPE_BIZ_TRANS_SCHEME("ids_gpe_biz_trans_scheme", "业务关联方案"),
    IDS_GPE_DATASET("ids_gpe_dataset", "数据集"),
    IDS_GPE_DATASOURCE("ids_gpe_datasource", "数据源"),
    IDS_GPE_FILTERGRID("ids_gpe_filtergrid", "过滤条件"),
    IDS_GPE_HOMEPAGE("ids_gpe_homepage", "GPT预测引擎"),
    IDS_GPE_PREDICT_RECORD("ids_gpe_predict_record", "预测记录"),
    IDS_GPE_PREVIEW_DATA("ids_gpe_preview_data", "数据预览"),
    IDS_GPE_PRE_EVALUATION("ids_gpe_pre_evaluation", "预测评估"),
    IDS_GPE_RESULT_ANALYSIS("ids_gpe_result_analysis", "结果分析"),
    IDS_GPE_SCHEME("ids_gpe_scheme", "预测方案"),
    IDS_GPE_TABLE("ids_gpe_table", "数据表"),
    IDS_MSERVICE_METHOD("ids_mservice_method", "微服务方法"),
    IDS_MSERVICE_SERVICE("ids_mservice_service", "微服务"),
    IDS_SF_SCHEME("ids_sf_scheme", "预测方案"),
    IDS_SF_STD_APP_CONFIG("ids_sf_std_app_config", "应用配置"),
    IDS_SF_STD_EXEC_PROCESS("ids_sf_std_exec_process", "执行过程"),
    IDS_SF_STD_MODEL_ANALYSIS("ids_sf_std_model_analysis", "模型分析"),
    IDS_SF_STD_PRE_DETAIL("ids_sf_std_pre_detail", "预测明细"),
    IDS_SF_STD_PRE_OBJ_CONF("ids_sf_std_pre_obj_conf", "预测对象配置"),
    IDS_SF_STD_SCHEME_CONFIG("ids_sf_std_scheme_config", "预测方案配置");

    private final String id;
    private final String name;

    IdsFormIdEnum(String id, String name) {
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
