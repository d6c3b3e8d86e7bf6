/*
 * Exposes an open-API POST endpoint through which the forecast engine writes its own log lines
 * into this server's log. logAdd splits the message with getMsgList so that no entry carries more
 * than LOG_MAX_LENGTH characters of message text. It writes each piece at the requested level and
 * returns the request id with the current time.
 */
package kd.ai.ids.plugin.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.ids.core.entity.model.gpe.LogDTO;
import kd.ai.ids.core.query.gpe.LogQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

@ApiController(value = "ids", desc = "打印GPT预测引擎服务端日志")
@ApiMapping(value = "gpe")
public class GpeLogController implements Serializable {

    public static final String DEBUG="DEBUG";
    public static final String WARN="WARN";
    public static final String ERROR="ERROR";

    //日志格式
    public static final String GPESLOG_PREFIX = "[GPESLog] level:{} requestId:{} \n {}";
    public static final int LOG_MAX_LENGTH = 5000;
    /**
     * 日志
     */
    protected Log log = LogFactory.getLog(this.getClass());

    @ApiPostMapping("/monitor/log/add")
    public CustomApiResult<@ApiResponseBody LogDTO> logAdd(@ApiParam(value = "日志对象", required = true) LogQuery logQuery) {

        String msg=logQuery.getMsg();
        List<String> msgList = getMsgList(msg);

        // Level strings are matched exactly, so "debug" in lower case or any unknown level falls
        // through to info.
        switch (logQuery.getLevel()) {
            case DEBUG:
                for (String msgItem : msgList) {
                    log.debug(GPESLOG_PREFIX, logQuery.getLevel(), logQuery.getRequestId(), msgItem);
                }
                break;
            case WARN:
                for (String msgItem : msgList) {
                    log.warn(GPESLOG_PREFIX, logQuery.getLevel(), logQuery.getRequestId(), msgItem);
                }
                break;
            case ERROR:
                for (String msgItem : msgList) {
                    log.error(GPESLOG_PREFIX, logQuery.getLevel(), logQuery.getRequestId(), msgItem);
                }
                break;
            default:
                for (String msgItem : msgList) {
                    log.info(GPESLOG_PREFIX, logQuery.getLevel(), logQuery.getRequestId(), msgItem);
                }
                break;
        }

        LogDTO logDTO = new LogDTO();
        logDTO.setRequestId(logQuery.getRequestId());
        // The returned time is when the lines were written, formatted with the platform's
        // date-time format.
        logDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(KDDateUtils.now()));
        return CustomApiResult.success(logDTO);
    }

    /**
     * A null message gives an empty list, so nothing is logged for it.
     */
    private List<String> getMsgList(String msg) {
        List<String> msgList = new ArrayList<>();

        if (msg != null ) {
            if (msg.length() <= LOG_MAX_LENGTH) {
                msgList.add(msg);
            } else {
                //内容分割成多行日志打印
                String number = RandomStringUtils.randomNumeric(3);
                int index=1;
                do {

                    // For example, 12000 characters give pieces of 5000, 5000 and 2000, and
                    // exactly 10000 gives two pieces of 5000, since a remainder of exactly
                    // LOG_MAX_LENGTH goes to the else branch. The tag is added on top of the
                    // limit, so a logged piece runs slightly longer than 5000 characters.
                    if (msg!=null && msg.length() > LOG_MAX_LENGTH) {
                        String item=msg.substring(0, LOG_MAX_LENGTH);
                        item=String.format("[编号%s-%s]%s",number, index, item);
                        msg = msg.substring(LOG_MAX_LENGTH);
                        msgList.add(item);
                    } else {// 剩下的字符串
                        msg=String.format("[编号%s-%s]%s",number, index, msg);
                        msgList.add(msg);
                        // Setting msg to null ends the loop through the isNotEmpty check.
                        msg=null;
                    }
                    index++;
                } while(StringUtils.isNotEmpty(msg));
            }
        }
        return msgList;
    }

}
