package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.PageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案采集表单插件基类：the org permission of the current form and a switch that lets a plug-in
 * set values without reacting to them in propertyChanged.
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {

    /**
     * 档案组织权限项
     */
    protected static final String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 默认应用
     */
    protected static final String DEFAULT_APP_ID = "eafc_collect";

    private static final String PERM_ORG_CACHE_KEY = "EAFC_COMMON_PERM_ORG_IDS";

    /**
     * 值改变监听开关：off while the plug-in sets values itself
     */
    private boolean changeDataListener = true;

    /**
     * Copies the custom parameters named by getListenerCustomKeys onto the new data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 列表打开新表单时带入当前档案组织
        Object focusOrg = getView().getFormShowParameter().getCustomParam("NEW_FORM_FOCUS_ORG");
        if (focusOrg != null && getModel().getDataEntityType().getProperties().containsKey("eafc_arcorg")) {
            getModel().setValue("eafc_arcorg", focusOrg);
        }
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

    protected boolean isChangeDataListener() {
        return changeDataListener;
    }

    protected void setIsChangeDataListener(boolean changeDataListener) {
        this.changeDataListener = changeDataListener;
    }

    /**
     * 当前用户在本表单有权限的档案组织 id（empty when the user has none).
     *
     * @param useCache true: reuse the ids found earlier on this page; false: ask again
     */
    protected List<Long> getPermOrgIds(boolean useCache) {
        if (useCache) {
            List<Long> cached = PageUtils.getPageCacheSerOrElse(getPageCache(), PERM_ORG_CACHE_KEY, null);
            if (cached != null) {
                return cached;
            }
        }
        String appId = StringUtils.defaultIfBlank(getView().getFormShowParameter().getAppId(), DEFAULT_APP_ID);
        HasEafcPermOrgResult result = PageUtils.hasPermOrgIds(appId, getView().getEntityId(), PERM_ITEM_ID);
        List<Long> orgIds = result == null || result.getHasPermOrgs() == null
                ? new ArrayList<>() : new ArrayList<>(result.getHasPermOrgs());
        PageUtils.putPageCacheSer(getPageCache(), PERM_ORG_CACHE_KEY, orgIds);
        return orgIds;
    }
}
