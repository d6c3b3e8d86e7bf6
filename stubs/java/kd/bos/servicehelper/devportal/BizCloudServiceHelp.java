// Stand-in for the host platform's business cloud service (kd.bos.servicehelper.devportal): records of bos_devportal_bizcloud.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.RecordStore;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByID(String cloudId) {
        return RecordStore.get("bos_devportal_bizcloud", cloudId);
    }
}
