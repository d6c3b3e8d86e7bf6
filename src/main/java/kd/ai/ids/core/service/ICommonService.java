/*
 * Declares one read of a sub-service parameter, by scope and paramKey, as a boolean.
 */
package kd.ai.ids.core.service;

/** Sub-service parameters. */
public interface ICommonService {

    boolean getBooleanValue(long orgId, String subServiceId, String scope, String paramKey);
}
