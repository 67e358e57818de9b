/*
 * List view for automatic volume-grouping schemes. Its test toolbar button runs automatic grouping
 * for the first selected scheme. That run always uses business type "ZZ", a fixed batch filter and
 * volume mode VAR_2.
 */
package kd.eafc.collect.formplugin.sort;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.EafcUtil;

/**
 * 自动组卷规则
 *
 */
public class AutoVolumeSchemeListPlugin extends AbstractCommonListPlugin{
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_bar_test".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getView().getControl("billlistap")).getSelectedRows();
            // Only the first selected row is used, and nothing happens when no row is selected.
            if (selectedRows.size() > 0) {
                ListSelectedRow selectedRow = selectedRows.get(0);
                Object primaryKey = selectedRow.getPrimaryKeyValue();
                // The whole scheme is loaded with all its fields so that its archive org and book
                // type references are available.
                DynamicObject primaryObj = BusinessDataServiceHelper.loadSingle(primaryKey, "eafc_autovolume_scheme", EafcUtil.getAllFieldSql("eafc_autovolume_scheme"));
                DynamicObject arcOrg = primaryObj.getDynamicObject("eafc_arcorg");
                DynamicObject bookType = primaryObj.getDynamicObject("eafc_book_type");
                
                QFilter beforeFilter=new QFilter("eafc_batchnum", "=", "fc2024042681b617868e2e");
                
                // The helper takes the scheme's archive org and book type; the business type,
                // batch key and mode are fixed values rather than taken from the scheme.
                AutoVolumeHelper helper = new AutoVolumeHelper(arcOrg.getLong("id"), bookType.getLong("id"), "ZZ","fc2024041581b617868e2e",EafcVolumeConstant.VolumeMode.VAR_2.getValue());
                helper.autoVolume(beforeFilter);
            }
        }
    }
}
