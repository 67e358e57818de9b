/*
 * List plugin for the archive receive log (eafc_archive_log) that handles batch drill-down,
 * metadata download, rerun and stop. Clicking a batch number opens the detail log list in a new
 * tab, passing the row's id as rowId. Download dispatches a realtime scheduled job and appends its
 * task id to the page cache. Rerun and stop only ask for confirmation; confirmCallBack does the
 * work after a Yes. packageData hides operation-column buttons by row status and formats the
 * period, and setFilter moves each period filter value to the first day of its month.
 */
package kd.eafc.collect.formplugin.receivelog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReceiveLogListPlugin extends AbstractCommonListPlugin {
    private static Log logger = LogFactory.getLog(ReceiveLogListPlugin.class);

    /**
     * Page cache key for a JSON array of dispatched download task ids, extended by
     * createExportFileTask on each download.
     */
    private static final String CACHE_DOWNLOAD_TASK_IDS = "CACHE_DOWNLOAD_TASK_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled for every field, so links on fields other than
        // eafc_batch_num open nothing.
        args.setCancel(true);
        String name = args.getFieldName();
        if (StringUtils.equals(name, "eafc_batch_num")) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            //获取当前行号
            ListSelectedRow listSelectedRow = billList.getSelectedRows().stream().filter(o -> o.getRowKey() == args.getRowIndex()).collect(Collectors.toList()).get(0);
            this.getView().showForm(showDetail(listSelectedRow.getPrimaryKeyValue()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Download and rerun act on the first successful primary key only; stop ignores the
        // operation result and works from the list's current selection.
        switch(operateKey){
            case "download":
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    download(args.getOperationResult().getSuccessPkIds().get(0));
                }
                break;
            case "rerun":
                if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    reRun(args.getOperationResult().getSuccessPkIds().get(0));
                }
                break;
            case "stop":
                stop();
                break;
            default:
                break;
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("rerun".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Status is compared as text via + "", so a null status becomes "null",
                    // matches no code and keeps the button visible; rerun is hidden for 3, 4, 5, 6
                    // and 9.
                    if (Arrays.asList("3", "4", "5", "6", "9").contains(rowData.get("eafc_status") + "")) {
                        operationColItem.setVisible(false);
                    }
                } else if ("download".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // Download is hidden for statuses 1, 4, 5 and 6, so a status-9 row, for
                    // example, shows download but not rerun.
                    if (Arrays.asList("1","4", "5", "6").contains(rowData.get("eafc_status") + "")) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
        ColumnDesc colDesc = ((ColumnDesc) e.getSource());
        if (colDesc != null && StringUtils.equals("eafc_period", colDesc.getFieldKey())) {
            Object[] rowData = (Object[]) e.getFormatValue();
            // 所属期间格式化成中国式年月
            if (rowData[0] != null && rowData[0].toString().length() > 3) {
                String parseTime = rowData[0].toString();
                Date date = DateUtils.parseDate(parseTime);
                rowData[0] = DateUtils.formatDate(date, "yyyy年MM月");

            }
        }
    }

    private ListShowParameter showDetail(Object rowId) {
        BillList billList = (BillList) getView().getControl("billlistap");
        // The entity id of this list's bill form is passed on as HAS_RIGHT_PERM_ENTITY.
        String entityId = billList.getBillFormId();
        // 查看明细
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setHasRight(true);
        listShowParameter.setFormId("bos_list");
        // The detail plugin's setFilter loads this log by rowId and shows only rows with its batch
        // number.
        listShowParameter.setBillFormId("eafc_archive_detail_log");
        // 主页签
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("rowId", rowId);
        //查询不受组织限制
        listShowParameter.setCustomParam("CUS_IS_NO_USE_PERM", true);
        listShowParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityId);
        //EAFC_NEW_FORM_IS_NOT_FOCUS_ORG 新界面不获取组织
        listShowParameter.setCustomParam("EAFC_NEW_FORM_IS_NOT_FOCUS_ORG", Boolean.TRUE.toString());
        // 隐藏标题
        listShowParameter.setShowTitle(Boolean.FALSE);
        return listShowParameter;
    }

    /**
     * 下载
     */
    private void download(Object id) {
        createExportFileTask(id);
        // The notice is shown as soon as the job is dispatched, not when the download file is
        // ready.
        this.getView().showSuccessNotification("下载任务创建成功，用户可进入档案管理-下载管理下可查看");
    }

    private String createExportFileTask(Object id) {
        String taskId = "0";
        Map<String, Object> taskParams = new HashMap<>();
        // 日志id
        taskParams.put("PARAM_LOGID", id);
        // 当前操作人
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());

        // 获取当前界面应用id
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        // 设置用户
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("receive_metadata_download_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(ReceiveMetadataDownloadTask.class.getName());
        // Concurrent runs are allowed, so two downloads of the same log dispatch two independent
        // jobs, each receiving the log id and operator id in its params.
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);
        // 填充缓存
        String cacheStr = this.getCache(CACHE_DOWNLOAD_TASK_IDS);
        JSONArray jsonArray;
        // Read-append-write: a blank or missing cache starts a new array, otherwise the stored
        // array is parsed and extended, e.g. ["a"] becomes ["a","b"] after dispatching task b.
        if (StringUtils.isBlank(cacheStr)) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = JSONArray.parseArray(cacheStr);
        }
        jsonArray.add(taskId);
        // A JSONArray is neither String nor Map, so putCache stores it through
        // SerializationUtils.toJsonString.
        this.putCache(CACHE_DOWNLOAD_TASK_IDS, jsonArray);
        return taskId;
    }

    /**
     * 重新执行
     */
    private void reRun(Object id) {
        // The rerun itself runs in confirmCallBack under rerun_callback, which reloads the list's
        // current selected row rather than using the given id.
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("rerun_callback", this);
        this.getView().showConfirm("重新执行适用于任务卡死，需要先重启服务，或手动停止的情况，请确认是否要重新执行？", MessageBoxOptions.YesNo, callBackListener);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("rerun_callback".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                ListSelectedRow currentSelectedRowInfo = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "eafc_archive_log");
                String logStatus = dynamicObject.getString("eafc_status");

                // Rebuilds the archive notification parameters from the log: org number as account
                // book, book type number and id, period as yyyy-MM, batch, creator and source
                // system, with source "2" sent as integrate and reRun set to "true".
                Map<String, Object> paramMap = new HashMap<>();
                String batchNo = dynamicObject.getString("eafc_batch_num");
                paramMap.put("accountBookNo", dynamicObject.getDynamicObject("org").getString("number"));
                paramMap.put("institutionIssuesNo", dynamicObject.getDynamicObject("eafc_book_type").getString("number"));
                paramMap.put("bookType", dynamicObject.getDynamicObject("eafc_book_type").getLong("id"));
                paramMap.put("period", DateUtils.format(dynamicObject.getDate("eafc_period"), "yyyy-MM"));
                paramMap.put("batchNumber", batchNo);
                paramMap.put("archivist", dynamicObject.getString("eafc_creator"));
                paramMap.put("dataSource", "2".equals(dynamicObject.getString("eafc_source_system")) ? "integrate" : dynamicObject.getString("eafc_source_system"));
                paramMap.put("reRun", "true");

                //分布式锁，防止重复重新执行
                DLock dLock = DLock.create("startAnalysis-" + dynamicObject.getString("eafc_batch_num"));
                if (dLock.tryLock()) {
                    try {
                        this.getView().showSuccessNotification("重新执行中");
                        logger.info("ReceiveLogListPlugin归档通知参数:{}", paramMap);
                        FileHandleServiceImpl fileHandleService=new FileHandleServiceImpl();
                        // Statuses 1, 2, 10 and 11 rerun the full analysis on this thread while
                        // the lock is held; statuses 7 and 8 rerun only afterArchived in the
                        // background; any other status gets a tip.
                        if(Arrays.asList("1", "2", "10", "11").contains(logStatus)){
                            //重新执行的时候执行全流程
                            fileHandleService.startAnalysis(paramMap);
                        } else if("7".equals(logStatus) || "8".equals(logStatus)){
                            // The outer lock is released in the finally below right after this
                            // task is queued, so the afterArchived lock is what keeps two
                            // background runs of the same batch apart.
                            ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), ()->{
                                DLock taskLock = DLock.create("afterArchived-" + batchNo);
                                if (!taskLock.tryLock()) {
                                    logger.info("四性检测正在执行中，批次：{}", batchNo);
                                    return;
                                }
                                logger.info("开始重新执行四性检测，批次：{}，参数：{}", batchNo, paramMap);
                                try{
                                    fileHandleService.afterArchived(paramMap);
                                }catch (Exception e){
                                    // Failures are only logged; the user has already been shown
                                    // the running notice.
                                    logger.info("重新执行四性检测失败，批次：{}， 错误信息：{}", batchNo, e);
                                } finally {
                                    taskLock.unlock();
                                }
                            });
                        } else {
                            this.getView().showTipNotification("当前任务状态不支持重新执行");
                        }
                    } finally {
                        dLock.unlock();
                    }
                } else {
                    this.getView().showSuccessNotification("任务正在执行中，请勿重新执行");
                }
            }
        } else if ("stop_callback".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // Every selected row is set to status VAR_11 and all are saved in one saveOperate
                // call, then the list is refreshed; statuses were checked in stop() before the
                // dialog and are not checked again here.
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                List<DynamicObject> dynamicObjects = Lists.newArrayList();
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object pkValue = selectedRow.getPrimaryKeyValue();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_log");
                    dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_11.getValue());
                    dynamicObjects.add(dynamicObject);
                }
                SaveServiceHelper.saveOperate("eafc_archive_log", dynamicObjects.toArray(new DynamicObject[]{}), OperateOption.create());
                BillList billlistap = (BillList) this.getView().getControl("billlistap");
                billlistap.refresh();
                this.getView().showSuccessNotification("停止成功");
            }
        }
    }

    /**
     * Loads each selected log and checks its status before confirming; the first row not in VAR_1,
     * VAR_10 or VAR_7 ends with a tip and no dialog, while an empty selection goes straight to
     * confirmation.
     */
    private void stop() {
        //多选采集
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object pkValue = selectedRow.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_log");
            if (!Arrays.asList(EafcArchiveLogConstant.Status.VAR_1.getValue(), EafcArchiveLogConstant.Status.VAR_10.getValue(), EafcArchiveLogConstant.Status.VAR_7.getValue()).contains(dynamicObject.getString("eafc_status"))) {
                this.getView().showTipNotification("请选择接收状态为【待接收】,【接收中】或【接收检测中】的数据");
                return;
            }
        }
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("stop_callback", this);
        this.getView().showConfirm("请确认是否要停止？", MessageBoxOptions.YesNo, callBackListener);
    }

    /**
     * 获取页面缓存
     *
     * @param key 缓存key
     * @return 缓存内容
     * @see #putCache(String, Object)
     */
    private String getCache(String key) {
        // A blank key returns an empty string without reading the cache; a missing entry comes
        // back from the page cache, and callers treat a blank result as no data.
        if (StringUtils.isBlank(key)) {
            return "";
        }
        return this.getPageCache().get(key);
    }

    /**
     * 更新页面缓存
     *
     * @param key         要更新的缓存key
     * @param putCacheObj 缓存值，可以为Map、String或其他序列化类型
     */
    private void putCache(String key, Object putCacheObj) {
        if (StringUtils.isBlank(key)) {
            return;
        }

        // Strings are stored as they are, Maps through fastjson, and any other value through
        // SerializationUtils, so the type decides how get must parse it back.
        if (putCacheObj instanceof String) {
            this.getPageCache().put(key, (String) putCacheObj);
        } else if (putCacheObj instanceof Map) {
            this.getPageCache().put(key, JSONObject.toJSONString(putCacheObj));
        } else {
            this.getPageCache().put(key, SerializationUtils.toJsonString(putCacheObj));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every eafc_period filter gets the first day of its month, keeping the time of day, so a
        // chosen March 17 matches periods stored as March 1; the value must be a Date.
        List<QFilter> filters = e.getQFilters();
        List<QFilter> periodFilters = filters.stream().filter(k -> org.apache.commons.lang3.StringUtils.equals("eafc_period", k.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            for (QFilter filterItem : periodFilters) {
                Date date =  (Date) filterItem.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date firstDayOfMonth = calendar.getTime();
                filterItem.__setValue(firstDayOfMonth);
            }
        }
    }
}
