/*
 * Returns a new ArcVoucherServiceImpl only for archive business type "1"; any other value,
 * including null, yields null, so callers must check the result.
 */
package kd.eafc.collect.servicehelper;

import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.service.impl.ArcVoucherServiceImpl;

/**
 * 归档业务类型业务服务工厂
 */
public class ArchiveBusinessFactory {

    public static AbstractArcBusinessService getBusinessService(String businessType){
        if ("1".equals(businessType)){
            return new ArcVoucherServiceImpl();
        }
        return null;
    }
}
