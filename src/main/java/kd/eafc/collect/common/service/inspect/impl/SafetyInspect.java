/*
 * Safety check in the four-property inspection: doInspect returns a new empty JSONArray for every
 * bill, so it reports no items.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.inspect.InspectInfo;

/**
 * @Deacription：安全检测
 */
public class SafetyInspect extends AbstractFourInspect {
    @Override
    public JSONArray doInspect(InspectInfo inspectInfo, DynamicObject baseBill) {
        return new JSONArray();
    }
}
