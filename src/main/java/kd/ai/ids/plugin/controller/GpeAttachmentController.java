/*
 * Exposes an open-API POST endpoint that turns a file produced by the forecast engine into an
 * attachment bill. save builds the download URL from the GPE server address configured for the
 * root organization and reads the file content as text. It then saves a new audited attachment
 * bill and calls upload to store the bytes in the attachment file service and register them on the
 * bill's attachment panel. Only after a successful upload is the source bill pointed at the new
 * attachment. Failures inside the save-and-upload step are logged and returned as a fail result
 * rather than thrown.
 */
package kd.ai.ids.plugin.controller;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.entity.model.gpe.AttachmentDTO;
import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.enumtype.gpe.ErrorCodeEnum;
import kd.ai.ids.core.query.gpe.AttachmentInfo;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.AwsS3Utils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

@ApiController(value = "ids", desc = "保存文件单据")
@ApiMapping(value = "gpe")
public class GpeAttachmentController implements Serializable {

    /**
     * 日志
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Key of the attachment panel on the attachment bill form that upload registers the file
     * against.
     */
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * Looked up through Services on each call rather than held in a field.
     */
    private IIdsParameterService idsParameterService() {
        return Services.get(IIdsParameterService.class);
    }

    @ApiPostMapping("/attachment/save")
    public CustomApiResult<@ApiResponseBody AttachmentDTO> save(
            @ApiParam(value = "附件对象",
                    required = true) AttachmentInfo attachmentInfo) {
        // 文件名
        String fileName = attachmentInfo.getFileName();
        // Names without a .csv suffix (case-insensitive) get one appended, e.g. "result" becomes
        // "result.csv" while "Result.CSV" stays as is.
        if (!StringUtils.endsWithIgnoreCase(fileName, ".csv")) {
            fileName = String.format("%s.csv", fileName);
        }
        // Parameters are read for the root organization, so the GPE server address does not depend
        // on the caller's organization.
        long orgId = OrgUnitServiceHelper.getOrgService().getRootOrgId();
        // 配置文件的参数
        IdsParameter idsParameter = idsParameterService().getIdsParameter(orgId);
        String gpeServerUrl = idsParameter.getGpeServerUrl();
        String downloadUrl =
                String.format("%s%s?fileId=%s",
                gpeServerUrl, "/gpes/algorithm/attachment/download", attachmentInfo.getFileId());
        // 创建单据
        DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId());

        // The bill number comes from the code rule configured for the attachment entity.
        CodeRuleInfo codeRule =
                CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
        // The same generated id is used as both the primary key and masterid.
        long id = ID.genLongId();
        attachmentDo.set("id", id);
        attachmentDo.set("number", number);
        attachmentDo.set("name", fileName);
        attachmentDo.set("status", BillStatusEnum.AUDITED.getId());
        attachmentDo.set("enable", YesNoEnum.YES.getKeyStr());
        attachmentDo.set("masterid", id);
        // 来源及来源单据id
        attachmentDo.set("source", attachmentInfo.getSource());
        attachmentDo.set("sourceid", attachmentInfo.getSourceId());

        // 读取远程文件
        String content =AwsS3Utils.readS3File(downloadUrl);
        // The content is encoded as UTF-8 here; for this in-memory stream available() returns the
        // full byte count, e.g. two Chinese characters give 6.
        InputStream in = IOUtils.toInputStream(content, Charset.forName("utf-8"));

        int fileSize = 0;
        try {
            fileSize = in.available();
            attachmentDo.set("filesize", fileSize);

            // The bill is saved before the upload, so a failed upload leaves this bill stored
            // while the source bill stays unchanged.
            SaveServiceHelper.save(new DynamicObject[] {attachmentDo});

            boolean uploadSuccess = upload(attachmentDo, in, fileName);
            if (uploadSuccess) {
                // 修改来源
                DynamicObject sourceDo =
                        BusinessDataServiceHelper.loadSingle(attachmentInfo.getSourceId(), attachmentInfo.getSource());
                sourceDo.set("attachmentid", attachmentDo);
                SaveServiceHelper.save(new DynamicObject[] {sourceDo});

                AttachmentDTO attachmentDTO = new AttachmentDTO();
                attachmentDTO.setNumber(number);
                attachmentDTO.setName(fileName);
                attachmentDTO.setFileSize(fileSize);
                attachmentDTO.setId(id);

                return CustomApiResult.success(attachmentDTO);
            } else {
                return CustomApiResult.fail(ErrorCodeEnum.FAIL.getId(), "附件上传失败");
            }
        } catch (Exception e) {
            // Any exception from saving, uploading or updating the source ends here as a fail
            // result, with the log holding the cause.
            log.error("error:"+e.getMessage(), e);
            return CustomApiResult.fail(ErrorCodeEnum.FAIL.getId(), "附件上传异常");
        }
    }

    /**
     * Stores the stream in the attachment file service and registers it on the bill's attachment
     * panel; any error is logged and reported as false instead of being thrown.
     */
    private boolean upload(DynamicObject attachmentDo, InputStream inputStream, String fileName) {
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            // This has no effect when called from save, which already appended the suffix.
            if (!StringUtils.endsWithIgnoreCase(fileName, ".csv")) {
                fileName = String.format("%s.csv", fileName);
            }
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // The path is tenant/account/yyyyMMdd/form id/bill pk/file name, so each bill's files
            // sit in their own folder per day.
            String uploadPath = String.format("%s/%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today,
                    IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId(), attachmentDo.getPkValue(), fileName);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            // 文件大小
            int size = inputStream.available();
            String path = fs.upload(fi);

            Map uploadFileMap = new HashMap();
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
            uploadFileMap.put("name", fileName);
            // The panel entry points at the computed uploadPath; the path returned by the file
            // service is only logged.
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);

            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(),
                    attachmentDo.getPkValue(), KEY_ATTACHMENTPANELAP, attachments);
            uploadSuccess = true;
            log.info("上传成功：" + path);
        } catch (Exception e) {
            uploadSuccess = false;
            log.error("error:"+e.getMessage(), e);
        }
        return uploadSuccess;
    }

}
