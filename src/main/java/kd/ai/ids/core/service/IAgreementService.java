package kd.ai.ids.core.service;

import kd.bos.context.RequestContext;

/** The data-service agreement a tenant grants. */
public interface IAgreementService {

    boolean hasGrantAgreement(RequestContext rc, String tenantId);
}
