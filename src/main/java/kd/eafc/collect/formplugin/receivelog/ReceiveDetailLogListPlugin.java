/*
 * List plugin for the archive detail log that narrows the list to one batch, reformats the period
 * column and opens a description dialog. setFilter reads the rowId custom parameter given by the
 * opening page, loads that eafc_archive_log record and filters by its eafc_batch_num, sorting by
 * business then id. packageData rewrites eafc_period cells as year-month text. afterDoOperation
 * opens fpy_view_log_desc modally for the viewdesc operation.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档明细日志 列表插件
 */
public class ReceiveDetailLogListPlugin extends AbstractCommonListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object rowId = customParams.get("rowId");
        // Without a rowId parameter the list keeps only the base filters and its default order.
        if (rowId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rowId, "eafc_archive_log");
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("eafc_batch_num", "=", dynamicObject.get("eafc_batch_num")));
            //排序
            e.setOrderBy("eafc_business,id");
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        ColumnDesc colDesc = ((ColumnDesc) evt.getSource());
        if (colDesc != null && StringUtils.equals("eafc_period", colDesc.getFieldKey())) {
            Object[] rowData = (Object[]) evt.getFormatValue();
            // 所属期间格式化成中国式年月
            if (rowData[0] != null && rowData[0].toString().length() > 3) {
                String parseTime = rowData[0].toString();
                Date date = DateUtils.parseDate(parseTime);
                rowData[0] = DateUtils.formatDate(date, "yyyy年MM月");

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewdesc".equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Only the first successful primary key is used, even if several rows succeeded; it is
            // passed to the dialog as the custom parameter id.
            Object id = successPkIds.get(0);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("fpy_view_log_desc");
            fsp.setCustomParam("id", id);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
        }
    }
}
