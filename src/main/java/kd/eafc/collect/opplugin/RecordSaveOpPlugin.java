/*
 * Operation plugin for archive registration records. For stop_archive it picks a
 * DoReverseArchiveService for each selected record by that record's dimension, runs doStopArchive
 * on it, and then updates every record in one call.
 */
package kd.eafc.collect.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.service.DoReverseArchiveService;

public class RecordSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 已选择对象应该包含所有基础字段[id]
        fieldKeys.add("id");
        // eafc_dimension chooses the reverse-archive service below, and the status and the
        // eafc_file entry's pkid are loaded along with it.
        fieldKeys.add("eafc_dimension");
        fieldKeys.add("eafc_status");
        fieldKeys.add("eafc_file.eafc_file_pkid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] recordSaveDyObjs = e.getDataEntities();
        // 档案登记撤销归档
        if ("stop_archive".equals(opKey)) {
            for (DynamicObject recordSaveDyObj : recordSaveDyObjs) {
                String dimensionVal = recordSaveDyObj.getString("eafc_dimension");
                // The stored dimension value is mapped to its enum, and a new service is built for
                // each record.
                EafcRecordSaveConstant.Dimension dimension = EafcRecordSaveConstant.Dimension.getEnumByValue(dimensionVal);
                DoReverseArchiveService service = new DoReverseArchiveService(dimension);
                service.doStopArchive(recordSaveDyObj);
            }
            // A single update covers all records, after every record has been processed.
            SaveServiceHelper.update(recordSaveDyObjs);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

}
