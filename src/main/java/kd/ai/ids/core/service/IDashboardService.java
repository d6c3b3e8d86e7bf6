/*
 * Declares one call that initialises a sub-service's dashboards and returns the server's
 * BaseResult.
 */
package kd.ai.ids.core.service;

import kd.ai.ids.core.query.clientproxy.SubInitDashboardQuery;
import kd.ai.ids.core.response.BaseResult;

/** Dashboards of statistics apps. */
public interface IDashboardService {

    BaseResult subInit(long orgId, SubInitDashboardQuery query);
}
