package kd.ai.ids.plugin.form.gpe;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ids.core.entity.model.gpe.DataSourceMetadata;
import kd.ai.ids.core.entity.model.gpe.FieldInfo;
import kd.ai.ids.core.entity.model.gpe.PlainField;
import kd.ai.ids.core.entity.model.gpe.SchemeConfig;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.gpe.AlgorithmEnum;
import kd.ai.ids.core.enumtype.gpe.FieldRoleEnum;
import kd.ai.ids.core.query.gpe.AttachmentFileInfo;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IGpeTaskExecuteService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.AlgoUtils;
import kd.ai.ids.core.utils.CommonUtil;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.tool.AttachmentTools;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Background task that loads a prediction record's result file into a cached DataSet and passes
 * its cache id on. Progress steps are 0, 25, 50 and 99, and finished data carries errcode and id.
 */
public class BizTransSchemeExecuteTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BizTransSchemeExecuteTask.class);

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * The same key is used for Algo.create and passed to the execute service, so both sides work
     * under one algo key.
     */
    private static final String KEY_ALGO_KEY = "kd.ai.ids.plugin.form.gpe.BizTransSchemeListPlugin.executeScheme";
    public IGpeTaskExecuteService gpeTaskExecuteService() {
        return Services.get(IGpeTaskExecuteService.class);
    }

    private IIdsParameterService idsParameterService() {
        return Services.get(IIdsParameterService.class);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 1. 预测结果数据加载与缓存
        int progress = 0;
        // params "id" must be a Long. Any other type, or a missing value, fails here.
        long bizTransSchemeId = (Long)params.get("id");
        DynamicObject bizTransSchemeDo = BusinessDataServiceHelper.loadSingle(bizTransSchemeId, IdsFormIdEnum.IDS_GPE_BIZ_TRANS_SCHEME.getId());
        // 反馈进度
        String desc = String.format("业务关联方案 - 准备执行...(%s)", bizTransSchemeDo.getString("name"));
        feedbackProgress(progress, desc, null);

        DynamicObject predictRecordDo = bizTransSchemeDo.getDynamicObject("predictrecord");
        // The reference only carries the pk, so the full record is reloaded to read its scheme.
        long predictRecordId = (Long) predictRecordDo.getPkValue(); // 根据预测实例 id 加载指标字段 plainfieldlist
        predictRecordDo = BusinessDataServiceHelper.loadSingle(predictRecordId,
                IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
        DynamicObject schemeDo = predictRecordDo.getDynamicObject("scheme"); // 根据方案 内码 加载指标字段
        List<PlainField> plainFieldList = loadPredictResultPlainFieldList((Long) schemeDo.getPkValue());
        progress = 25;
        desc = "正在加载预测结果...";
        feedbackProgress(progress, desc, null);

        // cache field list and cache id
        String originCacheId = cacheOriginDataSet(predictRecordId, plainFieldList); // 缓存预测结果 cacheid
        progress = 50;
        desc = "正在同步数据...";
        feedbackProgress(progress, desc, null);

        // 2. 调用智能云下发数据接口
        gpeTaskExecuteService().executeBizTransSchemeTask(bizTransSchemeDo, originCacheId, plainFieldList, KEY_ALGO_KEY); // 第四个参数为算法 key

        // 3. 最终完成
        progress = 99;
        desc = "执行成功";
        feedbackProgress(progress, desc, null);
        // 4. 最终进度数据
        HashMap<String, Object> result = new HashMap<>();
        // This is only reached when no earlier step threw, so errcode is always SUCCESS.
        result.put("errcode", BaseResult.SUCCESS);
        result.put("id", bizTransSchemeId);
        feedbackCustomdata(result);
    }

    /**
     * One column per field, in list order, with types mapped by AlgoUtils. Row values are matched
     * to these columns by position.
     */
    private RowMeta assemblyRowMeta(List<PlainField> plainFieldList) {
        Field[] fieldArr = new Field[plainFieldList.size()];
        for (int i = 0; i < plainFieldList.size(); i++) {
            PlainField plainField = plainFieldList.get(i);
            DataType dataType = AlgoUtils.getAlgoDataType(plainField.getFieldType());
            fieldArr[i] = new Field(plainField.getFieldKey(), dataType);
        }
        return new RowMeta(fieldArr);
    }

    /**
     * @param schemeId        方案内码
     * @return                schemeFieldList
     */
    private List<PlainField> loadPredictResultPlainFieldList(long schemeId) {
        //加载方案配置中的数据
        DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(schemeId,
                IdsFormIdEnum.IDS_GPE_SCHEME.getId());
        //加载数据集中的字段列表
        DynamicObject datasetDo = schemeDo.getDynamicObject("dataset");
        if (datasetDo != null) {
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(),
                    IdsFormIdEnum.IDS_GPE_DATASET.getId());
        }

        //加载方案配置中父中配置的时间字段、对象字段和  维度列表
        String fconfigStr = schemeDo.getString("config_tag");
        SchemeConfig schemeConfig = JSONObject.parseObject(fconfigStr, SchemeConfig.class);
        String timefield = schemeConfig.getFtimefield();
        //相比方案配置多出来的预测算法
        String algorithmStr = schemeDo.getString("algorithm");
        List<String> targetFieldList = schemeConfig.getFtargetfield();
        // Identity fields used to filter the dataset columns: the time field, then targets,
        // pre-object fields and dimension fields.
        List<String> allfieldList = new ArrayList<>();
        allfieldList.add(timefield);
        allfieldList.addAll(targetFieldList);
        allfieldList.addAll(schemeConfig.getFpreobjfield());
        allfieldList.addAll(schemeConfig.getFdimfield());

        // 将算法存入list，为统计指标字段传参做准备
        List<String> algorithmList = StrUtils.splitStr2List(algorithmStr);

        // 新建集合为存储所有结果指标字段
        List<PlainField> allPlainFieldList = new ArrayList<>();
        if (datasetDo != null) {
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(),
                    IdsFormIdEnum.IDS_GPE_DATASET.getId());
            String metadataStr = datasetDo.getString("metadata_tag"); //数据集中存储了原始的数据集字段，有可能包含多余字段需要排除，重点关注 fieldInfoList 指标字段
            DataSourceMetadata metadata = null;
            if (StringUtils.isNotEmpty(metadataStr)) {
                metadata = JSONObject.parseObject(metadataStr, DataSourceMetadata.class);  // 获取源数据集字段列表包含指标字段和非指标字段
                List<FieldInfo> fieldInfoList = metadata.getFieldInfoList(); // 只有一个 fieldInfo
                if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                    FieldInfo fieldInfo = fieldInfoList.get(0);   //没有考虑数据集字段有多张表的情况
                    List<PlainField> tempAllPlainFieldList = fieldInfo.getPlainFieldList();  //得到数据集中包含的所有字段
                    if (CollectionUtils.isNotEmpty(tempAllPlainFieldList)) {
                        // Keyed by field key. On a duplicate key the first field wins.
                        Map<String, PlainField> fieldKeyPlainFieldMap = tempAllPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                        //首先按照相关标识字段，对 tempAllPlainFieldList 中的字段进行筛选
                        for (PlainField plainField : tempAllPlainFieldList) {
                            // Kept fields follow the dataset order, not the order in the scheme
                            // config.
                            if (allfieldList.contains(plainField.getFieldKey())) {  // 标识类字段截取 fkey 得到对应的 PlainField
                                allPlainFieldList.add(plainField);
                            }
                        }
                        // targetPlainFieldList 指标字段。 再根据算法组合新的计算指标
                        for (String targetfield : targetFieldList) {
                            // Every target field must appear in the dataset fields, because its
                            // display name and type are copied.
                            PlainField targetPlainField = fieldKeyPlainFieldMap.get(targetfield);  // 获取某一个指标字段 fkey 对应的字段信息
                            for (String algorithm : algorithmList) {
                                PlainField plainField = new PlainField();
                                AlgorithmEnum algorithmEnum = AlgorithmEnum.fromKey(algorithm);
                                // Derived metric key, e.g. target "amount" with algorithm key "k"
                                // gives "amount_k". One is added per target and algorithm pair.
                                plainField.setFieldKey(String.format("%s_%s", targetfield, algorithm));
                                plainField.setDisplayName(String.format("%s_%s", targetPlainField.getDisplayName(), algorithmEnum.getName()));
                                plainField.setFieldRole(FieldRoleEnum.METRIC.getId());
                                plainField.setFieldType(targetPlainField.getFieldType());
                                allPlainFieldList.add(plainField);
                            }
                        }
                    }
                }
            }
        }
        // Empty when the scheme has no dataset, no metadata, or no fields.
        return allPlainFieldList;
    }

    /**
     * Returns null for an empty field list and "" when the file is missing, unreadable or empty.
     * Otherwise it returns the cache id.
     */
    private String cacheOriginDataSet(long predictRecordId, List<PlainField> plainFieldList) {
        String originCacheId = null;
        // 加载预测结果
        DynamicObject predictRecordDo = BusinessDataServiceHelper.loadSingle(predictRecordId,
                IdsFormIdEnum.IDS_GPE_PREDICT_RECORD.getId());
        DynamicObject schemeDo = predictRecordDo.getDynamicObject("scheme");

        if (CollectionUtils.isNotEmpty(plainFieldList)) {
            schemeDo = BusinessDataServiceHelper.loadSingle(schemeDo.getPkValue(),IdsFormIdEnum.IDS_GPE_SCHEME.getId());
            DynamicObject datasetDo =  schemeDo.getDynamicObject("dataset");
            datasetDo = BusinessDataServiceHelper.loadSingle(datasetDo.getPkValue(),
                    IdsFormIdEnum.IDS_GPE_DATASET.getId());

            // 从 predictrecordDo 中获取file (附件)
            long attachmentId = (Long) predictRecordDo.getDynamicObject("attachmentid").getPkValue();
            // The proxy address used to fetch the attachment comes from the root org's parameters.
            IdsParameter idsParameter = idsParameterService().getIdsParameter(OrgUnitServiceHelper.getOrgService().getRootOrgId());
            AttachmentFileInfo datasetFileInfo= AttachmentTools.getAttachmentInfo(attachmentId, idsParameter.getCosmicProxyIp());
            // 首行是否是字段名
            boolean firstLineColName = true;
            String splitChar = datasetDo.getString("splitchar");
            String splitRegex = StrUtils.splitCharRegex(splitChar);

            long st1 = KDDateUtils.now().getTime();
            List<String> lineList = null;
            if (datasetFileInfo != null) {
                InputStream inputStream = datasetFileInfo.getInputStream();
                try {
                    // The whole file is read into memory as UTF-8 lines.
                    lineList = IOUtils.readLines(inputStream, Charset.forName("utf-8"));
                } catch (Exception e) {
                    log.error("read attachment error:" + e.getMessage(), e);
                } finally {
                    CommonUtil.safeClose(inputStream);
                }
            }

            if (lineList == null || lineList.isEmpty()) {
                return "";
            }

            long st2 = KDDateUtils.now().getTime();
            log.info("st2 - st1 : {}", (st2 - st1));

            // The header defines the column order. Header names with no matching field are
            // dropped, and the header line is removed from the data. colIndexList keeps the
            // header column of each kept field.
            List<Integer> colIndexList = new ArrayList<>();
            if (firstLineColName) {
                String firstLine = lineList.get(0);
                // splitChar is taken as plain text, where "\\u0001" stands for the character 1.
                String[] colNameArr = firstLine.split(splitRegex);
                List<PlainField> newPlainFieldList = new ArrayList<>();
                Map<String, PlainField> map = plainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldKey, a -> a, (k1, k2) -> k1));
                for (String colName : colNameArr) {
                    PlainField plainField = map.get(colName);
                    if (plainField != null) {
                        newPlainFieldList.add(plainField);
                        colIndexList.add(Arrays.asList(colNameArr).indexOf(colName));
                    }
                }

                plainFieldList = newPlainFieldList;
                // subList is a view backed by the full line list.
                lineList = lineList.subList(1, lineList.size());
            }

            RowMeta rowMeta = assemblyRowMeta(plainFieldList);

            long st3 = KDDateUtils.now().getTime();
            log.info("st3 - st2 : {}", (st3 - st2));

            // Every value stays a String, whatever DataType the RowMeta column declares. Trailing
            // empty cells are kept, and each kept field takes its header column.
            Iterator<Object[]> lineIterator = lineList.stream().map(s -> s.split(splitRegex, -1))  //根据分割符得到每行的多列，取值
                    .map(arr -> colIndexList.stream().map(i -> i < arr.length ? arr[i] : null).toArray()).iterator();  //按表头列取每个字段的值

            long st4 = KDDateUtils.now().getTime();
            log.info("st4 - st3 : {}", (st4 - st3));

            Algo algo = Algo.create(KEY_ALGO_KEY);
            DataSet originDataSet = algo.createDataSet(lineIterator, rowMeta); // 建立数据集

            CacheHint hint = new CacheHint(); // 只设置缓存周期
            // The cached DataSet lives 3600000 ms, which is one hour. The consumer must read it
            // within that time.
            hint.setTimeout(3600000L);
            CachedDataSet cachedOriginDataSet = originDataSet.cache(hint);
            originCacheId = cachedOriginDataSet.getCacheId();
            long st5 = KDDateUtils.now().getTime();
            log.info("st5 - st4 : {}", (st5 - st4));
        }
        return originCacheId;
    }
}
