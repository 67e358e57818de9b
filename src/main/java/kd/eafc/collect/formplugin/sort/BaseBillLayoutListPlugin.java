/*
 * List opened as a selection dialog for base bills. Save sends the primary keys of the selected
 * rows back to the parent under PARAMS_RETURN_IDS and closes the dialog, while exit closes it
 * without returning data.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 组卷基础单据布局
 *
 */
public class BaseBillLayoutListPlugin extends AbstractListPlugin {
    /**
     * 返回字段
     */
    public static final String PARAMS_RETURN_IDS = "PARAMS_RETURN_IDS";
    
    
    public static final String PARAMS_SHOWTYPENUM = "PARAMS_SHOWTYPENUM";
   
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
      
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // 保存
        if ("eafc_save".equals(itemKey)) {
            // The selected rows' key array is returned exactly as collected and may be empty, so
            // the parent must handle zero ids.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PARAMS_RETURN_IDS, primaryKeyValues);
            // Data is returned before the view closes so that the parent's close callback can read
            // it.
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
        } else if ("eafc_exit".equals(itemKey)) {
            this.getView().close();
        }

    }

}
