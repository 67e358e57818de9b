/*
 * Fills the success page with the batch's billno, eafc_count, eafc_record_name and
 * eafc_record_date when new data is created. Values come from the base info found through the
 * parent view, which is the wizard page; if none is found, they are queried from eafc_record_save
 * by the rsId custom parameter, and nothing is set when that query returns no row.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.formplugin.rs.utils.RSUtils;

public class SuccessFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        initInfo();
    }

    private void initInfo() {
        DynamicObject baseInfo = RSUtils.getBaseInfo(this.getView().getParentView());
        if (baseInfo != null) {
            this.getModel().setValue("billno", baseInfo.get("billno"));
            this.getModel().setValue("eafc_count", baseInfo.get("eafc_count"));
            this.getModel().setValue("eafc_record_name", baseInfo.get("eafc_record_name"));
            this.getModel().setValue("eafc_record_date", baseInfo.get("eafc_record_date"));
        } else {
            // 取不到基本信息时按参数中的rsId查询
            Object rsId = this.getView().getFormShowParameter().getCustomParam("rsId");
            // Selects only the four displayed fields for the row whose id equals rsId.
            DynamicObject record = QueryServiceHelper.queryOne("eafc_record_save", "billno,eafc_count,eafc_record_name,eafc_record_date",
                new QFilter("id", "=", rsId).toArray());
            if (record != null) {
                this.getModel().setValue("billno", record.get("billno"));
                this.getModel().setValue("eafc_count", record.get("eafc_count"));
                this.getModel().setValue("eafc_record_name", record.get("eafc_record_name"));
                this.getModel().setValue("eafc_record_date", record.get("eafc_record_date"));
            }
        }
    }
}
