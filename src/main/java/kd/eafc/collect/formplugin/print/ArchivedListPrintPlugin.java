/*
 * Fills the print template's eafc_base_bill custom data source with one row per bill linked to the
 * record being printed. When the print engine requests custom data, loadCustomData loads every
 * eafc_base_bill whose eafc_volume_relationid equals the data source's primary key. It copies each
 * bill's fields into a DataRowSet and appends that row to the event's row list. Encryption type
 * and storage period codes become their enum display names, the business reference shows its
 * eafc_businessname, and the attachment count is written as an integer field.
 */
package kd.eafc.collect.formplugin.print;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

public class ArchivedListPrintPlugin extends AbstractPrintPlugin {
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        // 得到数据源，数据源名与模板中填写的数据源名是对应的
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        // 数据源名称
        if ("eafc_base_bill".equals(dataSource.getDsName()) && pkId != null) {
            // 获取数据包对象
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // 返回当前数据源的查询字段
            dataSource.getQueryField();
            // 获取单据单据信息
            QFilter baseBillFilter = new QFilter("eafc_volume_relationid", "=", pkId);
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), baseBillFilter.toArray());
            // An empty or null result adds no rows.
            if (baseBills != null && baseBills.length > 0) {
                for (DynamicObject baseBill : baseBills) {
                    DataRowSet dataRowSet = new DataRowSet();
                    //获取单据类型
                    dataRowSet.put("eafc_business", new TextField(baseBill.getDynamicObject("eafc_business").getString("eafc_businessname")));
                    //更新文件编号
                    dataRowSet.put("eafc_file_code", new TextField(baseBill.getString("eafc_file_code")));
                    //更新文件标识
                    dataRowSet.put("eafc_file_sign", new TextField(baseBill.getString("eafc_file_sign")));
                    //获取加密类型
                    String billEncryptType = baseBill.getString("eafc_encrypt_type");
                    // An empty code skips the put, so the row has no eafc_encrypt_type key at all
                    // rather than empty text; a non-empty code is mapped to its enum display name.
                    if (StringUtils.isNotEmpty(billEncryptType)) {
                        String encryptType = EafcVolumeConstant.EafcEncryptType.getEnumByValue(billEncryptType).getName();
                        dataRowSet.put("eafc_encrypt_type", new TextField(encryptType));
                    }
                    //获取保存期限
                    String billStoragePeriod = baseBill.getString("eafc_storage_period");
                    if (StringUtils.isNotEmpty(billStoragePeriod)) {
                        String storagePeriod = EafcVolumeConstant.EafcStoragePeriod.getEnumByValue(billStoragePeriod).getName();
                        dataRowSet.put("eafc_storage_period", new TextField(storagePeriod));
                    }
                    //获取附件数量
                    dataRowSet.put("eafc_attachment_count", new IntegerField(baseBill.getInt("eafc_attachment_count")));
                    //获取说明备注
                    dataRowSet.put("eafc_desc", new TextField(baseBill.getString("eafc_desc")));
                    customDataRows.add(dataRowSet);
                }
            }
        }
    }
}
