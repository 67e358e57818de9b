/*
 * Controls column visibility on the general ledger archive list. The show, hide and refresh
 * toolbar items pass a value to showItem, which applies it to every non-header column of
 * billlistap; they also call the inherited switchColumn. The switch item shows or hides the show
 * button according to a page-cache flag. Each time the filter container initializes, value 0 is
 * applied to the columns.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

import org.apache.commons.lang3.StringUtils;

/**
 * 总账-归档列表插件
 */
public class LedgerPreListPlugin extends AbstractPreListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("eafc_show_item", "eafc_hide_item");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        Boolean visible = Boolean.TRUE;
        // Refresh is handled exactly like hide, so refreshing resets the columns to value 0. Both
        // branches pass 63 to switchColumn; only the showItem value differs.
        switch (key) {
            case "bar_refresh":
            case "eafc_hide_item":
                showItem(0);
                switchColumn(63, true);
                break;
            case "eafc_show_item":
                showItem(63);
                switchColumn(63, true);
                break;
            case "eafc_switch":
                // The show_or_hide entry is read but never written in this class. The show button
                // is visible only when the entry equals "63", so an absent entry hides it; the
                // columns are then reset to 0.
                String showOrHide = this.getPageCache().get("show_or_hide");
                visible = StringUtils.equals(showOrHide, "63");
                this.getView().setVisible(visible, new String[]{"eafc_show_item"});
                showItem(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Reapplies value 0 whenever the filter container initializes, regardless of any earlier
        // show click.
        showItem(0);
    }

    /**
     * Sets the given value on each shown column except header fields, then refreshes billlistap so
     * the change appears.
     */
    private void showItem(int visible) {
        BillList billList = (BillList) this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            if (column.isHeaderField()) {
                continue;
            }
            column.setVisible(visible);
        }
        this.getView().updateView("billlistap");
    }

    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList("eafc_voucherorgnumber", "eafc_voucherorgname");
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status", "eafc_encrypt_type", "eafc_storage_period", "eafc_open_log");
    }
}
