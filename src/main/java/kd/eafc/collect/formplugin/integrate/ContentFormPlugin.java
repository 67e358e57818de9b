/*
 * Fills a parameter grid from data source type configuration when the business type changes,
 * limits the print template picker to templates of the chosen business type's bill form, defaults
 * both archive-type fields, and blocks saving while required archive settings are missing.
 * registerListener hooks beforeF7Select onto the template field. propertyChanged clears any chosen
 * template, because the template filter in beforeF7Select depends on the business type and an old
 * choice could fall outside it.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class ContentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The listener is attached here so that beforeF7Select runs whenever the template field's
        // picker opens.
        BasedataEdit printEdit=this.getControl("eafc_printtpl_new");
        printEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "eafc_business_type")) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read, so this assumes a single-row change of the
            // header field.
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            //业务类型获取成功，采用配置赋值的方式处理
            QFilter qFilter = new QFilter("number", "=", "2");
            DynamicObject dstype = BusinessDataServiceHelper.loadSingleFromCache("eafc_im_dstype",
                    EafcUtil.getAllFieldSql("eafc_im_dstype"),
                    qFilter.toArray());
            // The grid is emptied before it is refilled, so rows from the previous business type
            // never remain; this also runs when the new value is null, which leaves the grid
            // empty.
            this.getModel().deleteEntryData("eafc_entryentity");

            // Keeps only the output rows whose eafc_res_businesstype id equals the new business
            // type's id, and a null business type matches nothing; for example, 3 matching rows
            // out of 10 give a list of 3.
            List<DynamicObject> params = dstype.getDynamicObjectCollection("eafc_entryentity_out").stream().filter((entry) -> newValue != null && entry.getDynamicObject("eafc_res_businesstype").getLong("id") == newValue.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(params)) {
                // The returned row indexes follow the order of params, so index[i] is the new row
                // for the i-th copied parameter.
                int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", params.size());
                int i = 0;

                for (Iterator iter = params.iterator(); iter.hasNext(); ++i) {
                    DynamicObject param = (DynamicObject) iter.next();
                    this.getModel().setValue("eafc_res_param_name", param.get("eafc_res_param_name"), index[i]);
                    this.getModel().setValue("eafc_res_param_type", param.get("eafc_res_param_type"), index[i]);
                    this.getModel().setValue("eafc_res_param_desc", param.get("eafc_res_param_desc"), index[i]);
                    this.getModel().setValue("eafc_res_param_need", param.get("eafc_res_param_need"), index[i]);
                    // Every copied row gets eafc_res_param_sysset set to 1.
                    this.getModel().setValue("eafc_res_param_sysset", 1, index[i]);
                }
            }
            if (this.getModel().getValue("eafc_printtpl_new") != null) {
                this.getModel().setValue("eafc_printtpl_new", null);
            }
        }


    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("save".equals(operateKey)) {
            Object type = this.getModel().getValue("eafc_file_archivetype");
            // The main archive type checks form one else-if chain, so at most one of these three
            // messages shows.
            if (StringUtil.isEmpty(type)) {
                this.getView().showErrorNotification("请选择主文件归档方式");
                args.setCancel(true);
            } else if (StringUtil.equals(type.toString(), "2") && this.getModel().getValue("eafc_printtpl_new") == null) {
                this.getView().showErrorNotification("请选择套打模板");
                args.setCancel(true);
            } else if (StringUtil.equals(type.toString(), "3") && this.getModel().getValue("eafc_fs") == null) {
                this.getView().showErrorNotification("请选择主文件文件服务器");
                args.setCancel(true);
            }

            // The attachment checks run whether or not the main checks already cancelled, so one
            // save can show two errors.
            Object appendType = this.getModel().getValue("eafc_append_archivetype");
            if (StringUtil.isEmpty(appendType)) {
                this.getView().showErrorNotification("请选择附件归档方式");
                args.setCancel(true);
            } else if (StringUtil.equals(appendType.toString(), "3") && this.getModel().getValue("eafc_append_fs") == null) {
                this.getView().showErrorNotification("请选择附件文件服务器");
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Both archive types default to "1" when empty, so a form the user never touched passes
        // the empty checks on save.
        Object type = this.getModel().getValue("eafc_file_archivetype");
        if (StringUtil.isEmpty(type)) {
            this.getModel().setValue("eafc_file_archivetype", "1");
        }

        Object appendType = this.getModel().getValue("eafc_append_archivetype");
        if (StringUtil.isEmpty(appendType)) {
            this.getModel().setValue("eafc_append_archivetype", "1");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_printtpl_new".equals(key)) {
            //1.判断业务类型是否为空
            if (this.getModel().getValue("eafc_business_type") == null) {
                this.getView().showErrorNotification("请选择内容类型");
                evt.setCancel(true);
                return;
            }
            DynamicObject queryObj=(DynamicObject) this.getModel().getValue("eafc_business_type");
            // Reads only eafc_billid of the selected business type, and the picker then lists
            // templates whose billformid.number equals that value.
            DynamicObject businessTypeObj = QueryServiceHelper.queryOne("eafc_business_type", "eafc_billid", new QFilter[]{
                    new QFilter("id", "=", queryObj.get("id"))
            });
            evt.getCustomQFilters().add(new QFilter("billformid.number","=",businessTypeObj.get("eafc_billid")));
        }
    }
}
