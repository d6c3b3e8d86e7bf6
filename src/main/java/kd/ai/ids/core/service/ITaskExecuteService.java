package kd.ai.ids.core.service;

import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.server.TenantDTO;

/** Data upload / query between the host and the IDS server, and the schedule plans that run them. */
public interface ITaskExecuteService {

    BaseResult uploadData(long orgId, String modelVersionId, TenantDTO tenantDTO, String appId, String taskName,
            int executeType, long runByUserId, String subServiceId, String executeId);

    BaseResult queryData(long orgId, String subServiceId, String appId, TenantDTO tenantDTO, String taskName,
            int executeType, int retryType, long runByUserId, String executeId);

    BaseResult appExecuteCheck(int executeType, String executeId, long orgId, String subServiceId, String appId,
            TenantDTO tenantDTO, long runByUserId);

    int syncNeedUpdateTaskList2K3Cloud(TenantDTO tenantDTO, long runByUserId, long orgId);
}
