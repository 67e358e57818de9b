/*
 * Builds a to-do grid for the current month and lets a batch number link open the matching record.
 * When a new form is created, log records whose status is 1 or 3 and info records whose task
 * status is 2, both created within the current month, are copied into eafc_entryentity rows, log
 * rows first. Clicking a row's hyperlink looks up its batch number in the log entity first and
 * then in the info entity. It opens either the log detail list in a new tab or the collect form as
 * a modal dialog. Hyperlink handling depends on registerListener having attached this plugin to
 * the grid.
 */
package kd.eafc.collect.home;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.DateUtils;

/**
 * 待办
 */
public class ArchiveCollectTaskFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Index 0 is used as the inclusive lower bound and index 1 as the inclusive upper bound on
        // createtime for both queries.
        Date[] startEndDay = DateUtils.getStartAndEndDateMonth(new Date());
        QFilter receiveStatusFilter = new QFilter("eafc_status", QCP.in, new String[]{"1", "3"})
                .and("createtime", QCP.large_equals, startEndDay[0])
                .and("createtime", QCP.less_equals, startEndDay[1]);
        QFilter collectStatusFilter = new QFilter("eafc_task_status", QCP.equals, "2")
                .and("createtime", QCP.large_equals, startEndDay[0])
                .and("createtime", QCP.less_equals, startEndDay[1]);
        // Each query is sorted newest first, but the two result sets are appended one after the
        // other, so the grid as a whole is not sorted by time.
        DynamicObjectCollection receiveDatas = QueryServiceHelper.query("eafc_archive_log",
                "eafc_batch_num, org, eafc_book_type,eafc_status, eafc_source_system, createtime,eafc_desc",
                receiveStatusFilter.toArray(), "createtime desc");
        DynamicObjectCollection collectDatas = QueryServiceHelper.query("eafc_archive_info",
                "eafc_batch_no, eafc_org, eafc_arcorg, eafc_book_type,eafc_task_status, eafc_business_type.name, createtime, eafc_end_date",
                collectStatusFilter.toArray(), "createtime desc");

        if (receiveDatas != null && !receiveDatas.isEmpty()) {
            for (DynamicObject receiveData : receiveDatas) {
                if (receiveData == null) {
                    continue;
                }
                int rowIndex = getModel().createNewEntryRow("eafc_entryentity");
                getModel().setValue("eafc_batch_no", receiveData.get("eafc_batch_num"), rowIndex);
                getModel().setValue("eafc_org", receiveData.get("org"), rowIndex);
                getModel().setValue("eafc_book_type", receiveData.get("eafc_book_type"), rowIndex);
                getModel().setValue("eafc_task_status", receiveData.get("eafc_status"), rowIndex);
                // Log rows fill the business type column from eafc_desc and leave eafc_arcorg and
                // eafc_end_date unset, since the log query selects neither field.
                getModel().setValue("eafc_business_type", receiveData.get("eafc_desc"), rowIndex);
                getModel().setValue("eafc_source_system", receiveData.get("eafc_source_system"), rowIndex);
                getModel().setValue("eafc_createtime", receiveData.get("createtime"), rowIndex);
            }
        }

        if (collectDatas != null && !collectDatas.isEmpty()) {
            for (DynamicObject collectData : collectDatas) {
                if (collectData == null) {
                    continue;
                }
                int rowIndex = getModel().createNewEntryRow("eafc_entryentity");
                getModel().setValue("eafc_batch_no", collectData.get("eafc_batch_no"), rowIndex);
                getModel().setValue("eafc_org", collectData.get("eafc_org"), rowIndex);
                getModel().setValue("eafc_arcorg", collectData.get("eafc_arcorg"), rowIndex);
                getModel().setValue("eafc_book_type", collectData.get("eafc_book_type"), rowIndex);
                getModel().setValue("eafc_task_status", collectData.get("eafc_task_status"), rowIndex);
                // The business type name comes through the dotted reference field selected in the
                // query. The source system is fixed to a constant label because info records carry
                // no source system field.
                getModel().setValue("eafc_business_type", collectData.get("eafc_business_type.name"), rowIndex);
                getModel().setValue("eafc_source_system", "手工", rowIndex);
                getModel().setValue("eafc_createtime", collectData.get("createtime"), rowIndex);
                getModel().setValue("eafc_end_date", collectData.get("eafc_end_date"), rowIndex);
            }
        }
    }


    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl("eafc_entryentity");
        // The grid may be absent from the form, in which case no hyperlink clicks reach this
        // plugin.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //逻辑，分录存批次号，根据批次号，如果在log实体存在，就跳转log实体，
        // 否则就在info中打开当前批次号的详情
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        //批次号
        String batchNo = (String) getModel().getValue("eafc_batch_no", rowIndex);
        // An empty batch number stops with a tip instead of querying either entity.
        if (StringUtils.isEmpty(batchNo)) {
            getView().showTipNotification("批次号为空，无法跳转");
            return;
        }
        //是否在log表存在，存在则跳转
        QFilter batchNumFilter = new QFilter("eafc_batch_num", QCP.equals, batchNo);
        DynamicObject archiveLogObj =
                QueryServiceHelper.queryOne("eafc_archive_log", "id", batchNumFilter.toArray());
        // A batch present in both entities always opens the log view, because the log lookup runs
        // first and returns.
        if (archiveLogObj != null) {
            showLogDetail(archiveLogObj.getLong("id"));
            return;
        }
        //如果不是从日志表中来的，就从info中来所以直接查info表
        QFilter batchNoFilter = new QFilter("eafc_batch_no", QCP.equals, batchNo);
        DynamicObject collectInfoObj = QueryServiceHelper.queryOne("eafc_archive_info",
                "id", batchNoFilter.toArray());
        if (collectInfoObj != null) {
            showCollectView(collectInfoObj.getLong("id"));
            return;
        }
        // Reached only when neither entity has a record with this batch number.
        getView().showTipNotification("找不到任务的id");
    }

    /**
     * 显示日志详情
     *
     * @param rowId 日志id
     */
    private void showLogDetail(Object rowId) {
        // Opens the generic list form for eafc_archive_detail_log in a new main tab, passing the
        // log id as the rowId custom parameter for that list to read.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_archive_detail_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传入日志id
        listShowParameter.setCustomParam("rowId", rowId);
        listShowParameter.setShowTitle(true);
        getView().showForm(listShowParameter);
    }

    /**
     * 查看归档汇总视图
     */
    private void showCollectView(Object pkValue) {
        // Opens eafc_archive_collect modally with the info id and this view's page id as custom
        // parameters; closing it calls back into this plugin under the action key
        // eafc_archive_collect.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_archive_collect");
        showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_archive_collect"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入归档信息主键
        showParameter.setCustomParam("collectInfoPk", pkValue);
        // 为查看消息的界面设置列表视图id
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        getView().showForm(showParameter);
    }


}
