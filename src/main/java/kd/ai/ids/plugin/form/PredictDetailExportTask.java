/*
 * Polls the SF standard service every three seconds for the export file URL of one request and
 * reports progress to the job form on each round. The loop ends on the first non-empty URL, after
 * fifteen minutes, or when the task is stopped. It then reports 100 and passes errcode and failMsg
 * back as custom data.
 */
package kd.ai.ids.plugin.form;

import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.ISfStandardService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Progress task of the prediction-detail export: waits until the IDS server has the export file of
 * the request ready. Params: subServiceId, requestId, total. Custom data: errcode (and failMsg).
 */
public class PredictDetailExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(PredictDetailExportTask.class);
    /** The export lock of the list lasts 15 minutes; the task gives up after the same time. */
    private static final long TIMEOUT_MS = 15 * 60 * 1000L;
    private static final long POLL_MS = 3000L;

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String subServiceId = (String) params.get("subServiceId");
        String requestId = (String) params.get("requestId");
        Object total = params.get("total");
        this.feedbackProgress(0, String.format("正在导出%s条明细...", total), null);
        ISfStandardService sfStandardService = Services.get(ISfStandardService.class);
        long start = System.currentTimeMillis();
        // The defaults describe the timeout outcome. Leaving the loop through the timeout break
        // keeps them unchanged.
        int errcode = BaseResult.FAIL;
        String failMsg = "导出超时，请稍后再试";
        // isStop is checked on each round, so a stop from the progress form takes effect within
        // about one poll interval.
        while (!this.isStop()) {
            String url = sfStandardService.getLastDetailListExportFileUrl(subServiceId, requestId);
            if (url != null && !url.isEmpty()) {
                errcode = BaseResult.SUCCESS;
                failMsg = "";
                break;
            }
            // The elapsed time is checked only after the URL query, so a file that turns up on the
            // final poll still counts as success.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > TIMEOUT_MS) {
                break;
            }
            // After 450000 ms (7.5 minutes) this is 10 + 450000*85/900000 = 10 + 42 = 52. The
            // value never passes 95 before the final report of 100.
            this.feedbackProgress((int) Math.min(95, 10 + elapsed * 85 / TIMEOUT_MS), "导出中...", null);
            ThreadUtils.sleep(POLL_MS);
        }
        // A stop with no URL replaces the timeout text. If the URL was already found, the result
        // stays success.
        if (this.isStop() && errcode != BaseResult.SUCCESS) {
            failMsg = "导出已终止";
        }
        log.info("predict detail export {} of {} ended with errcode {}", requestId, subServiceId, errcode);
        this.feedbackProgress(100, errcode == BaseResult.SUCCESS ? "导出完成" : failMsg, null);
        Map<String, Object> data = new HashMap<>();
        data.put("errcode", errcode);
        // failMsg is empty on success, so the receiver always finds both keys.
        data.put("failMsg", failMsg);
        this.feedbackCustomdata(data);
    }
}
