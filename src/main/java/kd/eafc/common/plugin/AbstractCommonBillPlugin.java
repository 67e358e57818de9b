package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 档案采集单据插件基类（案卷等单据界面）：new data takes over the custom parameters the plug-in
 * names (getListenerCustomKeys).
 */
public abstract class AbstractCommonBillPlugin extends AbstractBillPlugIn {

    /**
     * Copies the custom parameters named by getListenerCustomKeys onto the new data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String key : getListenerCustomKeys()) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            if (value != null) {
                getModel().setValue(key, value);
            }
        }
    }

    /**
     * 需要从自定义参数带到数据上的字段（参数名与字段名相同）；默认没有
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
