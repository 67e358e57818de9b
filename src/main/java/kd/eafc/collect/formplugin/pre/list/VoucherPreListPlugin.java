/*
 * Runs the voucher pre-archive list. Rows are ordered by archive org, period, voucher type and
 * number. The show and hide toolbar items call the inherited switchColumn and remember the choice
 * in the page cache. When the filter container initializes, a remembered value is applied to every
 * non-header column through showItem; with nothing remembered, the columns are left as they are.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

import org.apache.commons.lang3.StringUtils;

/**
 * 说明：预归档-凭证列表插件
 */
public class VoucherPreListPlugin extends AbstractPreListPlugin {
    /**
     * Page cache key holding the last show or hide choice. This class stores only "63" after show
     * and "0" after hide, so parseInt in filterContainerInit gets an integer from these writes.
     */
    private static final String VISIBLE_KEY = "visible";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("eafc_show_item", "eafc_hide_item");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Replaces the sort order after the base filter runs, so these four fields decide the row
        // order.
        e.setOrderBy("eafc_arcorg,eafc_period,eafc_voucher_type,eafc_vouchernum");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        Boolean visible = Boolean.TRUE;
        switch (key) {
            case "eafc_show_item":
                // Show passes 0 to switchColumn but records "63", and hide does the opposite.
                // filterContainerInit later hands the recorded value to showItem.
                switchColumn(0, true);
                this.getPageCache().put(VISIBLE_KEY, "63");
                break;
            case "eafc_hide_item":
                switchColumn(63, true);
                this.getPageCache().put(VISIBLE_KEY, "0");
                break;
            case "eafc_switch":
                // The show button is visible only when the show_or_hide cache entry equals "63";
                // an absent entry hides it. Unlike the ledger list, the columns are not reset
                // here.
                String showOrHide = this.getPageCache().get("show_or_hide");
                visible = StringUtils.equals(showOrHide, "63");
                this.getView().setVisible(visible, new String[]{"eafc_show_item"});
                break;
            // Refresh adds nothing beyond the base handling, so the cached choice survives and is
            // reapplied on the next filter container initialization.
            case "bar_refresh":
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String key = this.getPageCache().get(VISIBLE_KEY);
        // The default 0 is never applied, because showItem runs only when a value was cached.
        int visible = StringUtils.isNotEmpty(key) ? Integer.parseInt(key) : 0;
        if (StringUtils.isNotEmpty(key)) {
            showItem(visible);
        }
    }

    /**
     * Applies the value to each shown non-header column of billlistap and refreshes that control.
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
        // Voucher business columns handed to the base plugin; fpy_rate is the only key here
        // without the eafc_ prefix.
        return Lists.newArrayList("eafc_voucher_type", "eafc_vouchernum", "eafc_account_date", "eafc_creater", "eafc_auditing", "eafc_posting", "eafc_review", "eafc_accounter", "eafc_currencyfield", "fpy_rate");
    }

    @Override
    protected List<String> getArchiveColumn() {
        // Ten archive columns, including file and page counts and the responsible user, which the
        // other archive lists do not have.
        return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_storage_period", "eafc_encrypt_type", "eafc_file_way", "eafc_entity_status", "eafc_filecount", "eafc_pagecount", "eafc_duty_user", "eafc_open_log");
    }
}
