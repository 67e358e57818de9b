/*
 * Shows the stored description of one archive detail log record: when the form's data is created,
 * it reads the fpy_desc_tag field of the eafc_archive_detail_log row with the given id and copies
 * it into the fpy_desc field.
 */
package kd.eafc.collect.formplugin.receivelog;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ViewDetailLogDescFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass the record's primary key as the custom parameter "id"; it is the
        // only filter on the query.
        Object id = formShowParameter.getCustomParam("id");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_archive_detail_log", "fpy_desc_tag",
                new QFilter[]{new QFilter("id","=",id)});
        this.getModel().setValue("fpy_desc",dynamicObject.getString("fpy_desc_tag"));
    }
}
