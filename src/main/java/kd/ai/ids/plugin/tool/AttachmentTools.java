/*
 * Looks up files attached to a record on the attachment form's attachment panel and returns either
 * the file's URL or its contents with its name. Both public methods read the first attachment
 * through getFileInfoMap, then rewrite its URL with the given proxy IP through getFileUrl. An id
 * of zero or less, or a record with no attachments, gives null.
 */
package kd.ai.ids.plugin.tool;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.core.query.gpe.AttachmentFileInfo;
import kd.ai.ids.core.utils.AwsS3Utils;
import kd.ai.ids.core.utils.StrUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * 附件工具类
 */
public class AttachmentTools {

	/*附件面板*/
	private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";

	/**
	 * 获取附件的资源地址
	 * @param attachmentId
	 * @param proxyIp
	 * @return
	 */
    public static String getAttachmentFileUrl(long attachmentId, String proxyIp) {
    	String url = null;
        if (attachmentId > 0) {
        	Map<String, Object> map = getFileInfoMap(attachmentId);
        	if (map != null) {
            	url = getFileUrl(proxyIp, map);
        	}
		}
		return url;
    }

	/**
	 * 获取附件对象
	 * @param attachmentId
	 * @param proxyIp
	 * @return
	 */
	public static AttachmentFileInfo getAttachmentInfo(long attachmentId, String proxyIp) {
		AttachmentFileInfo attachmentFileInfo = null;
		if (attachmentId > 0) {
			Map<String, Object> map = getFileInfoMap(attachmentId);
			if (map != null) {
				String url = getFileUrl(proxyIp, map);
				String name = (String) map.get("name");
				// The file is read in full as text from the rewritten URL, then wrapped back into
				// a UTF-8 stream for the info object.
				String content = AwsS3Utils.readS3File(url);
				InputStream in = IOUtils.toInputStream(content, Charset.forName("utf-8"));
				attachmentFileInfo = new AttachmentFileInfo(in, name);
			}
		}
		return attachmentFileInfo;
    }

	/**
	 * 获取附件表的{附件面板}的信息
	 * @param attachmentId
	 * @return
	 */
	private static Map<String, Object> getFileInfoMap(long attachmentId) {
		List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(IdsFormIdEnum.IDS_GPE_ATTACHMENT.getId(), attachmentId, "attachmentpanelap");
		if (CollectionUtils.isNotEmpty(list)) {
			// When a record has several attachments, only the first one in the returned list is
			// used.
			return list.get(0);
		}
		return null;
	}

	/**
	 * 获取文件资源地址
	 * @param proxyIp
	 * @param map
	 * @return
	 */
    private static String getFileUrl(String proxyIp, Map<String, Object> map) {
        String url = (String)map.get("url");
        // The stored URL's host part is swapped for proxyIp, so callers get an address reachable
        // through that proxy.
        url = StrUtils.replaceProxyIp(url, proxyIp);
        return url;
    }
}
