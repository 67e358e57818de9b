/*
 * Edits an archive collection scheme. It validates period, organisation and content before save,
 * narrows lookups, keeps a period range on one period type, and runs the scheme from a toolbar
 * button. registerListener must hook the toolbar and the four lookup fields, or itemClick and
 * beforeF7Select are never called for them. The start and end period fields act as a pair: picking
 * one fills the other when it is empty and limits the other's lookup to the same period type.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.IntegrateProjectXKService;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 档案采集方案
 */
@SuppressWarnings("all")
public class ProjectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
        BasedataEdit orgEdit = this.getControl("eafc_arcorg");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit bookTypeEdit = this.getControl("eafc_book_type");
        bookTypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodStartEdit = this.getControl("fpy_period_start");
        periodStartEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEndEdit = this.getControl("fpy_period_end");
        periodEndEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();

        switch (key) {
            case "eafc_bar_execute":
                // 执行
                Object id = this.getView().getModel().getValue("id");
                IntegrateProjectXKService projectService = new IntegrateProjectXKService();
                Map<String, String> execute = projectService.execute(id);
                this.getView().showSuccessNotification(execute.get("description"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        final String operateKey = opt.getOperateKey();
        if ("save".equals(operateKey)) {
            // Execute type "1" needs a single period, and "2" needs both a start and an end
            // period; the else-if chain shows at most one period message.
            String executeType = (String) getModel().getValue("eafc_execute_type");
            if (StringUtil.equals(executeType, "1") && null == getModel().getValue("eafc_period")) {
                this.getView().showErrorNotification("请选择归档期间");
                args.setCancel(true);
            } else if (StringUtil.equals(executeType, "2") && (null == getModel().getValue("fpy_period_start") || null == getModel().getValue("fpy_period_end"))) {
                this.getView().showErrorNotification("请选择归档期间");
                args.setCancel(true);
            } else if (StringUtil.equals(executeType, "2") && ((DynamicObject) getModel().getValue("fpy_period_start")).getString("fpy_number").compareTo(((DynamicObject) getModel().getValue("fpy_period_end")).getString("fpy_number")) > 0) {
                this.getView().showErrorNotification("归档开始期间不能大于归档结束期间");
                args.setCancel(true);
            }

            // These checks run whatever the period result, so one save can show several errors. A
            // table holding only empty rows counts as empty.
            DynamicObjectCollection entryentityOrg = this.getModel().getEntryEntity("eafc_entryentity_org");
            if (entryentityOrg.isEmpty() || entryentityOrg.stream().filter(org -> org.get("eafc_arcorg") != null).count() == 0) {
                this.getView().showErrorNotification("请选择归档组织");
                args.setCancel(true);
            }
            DynamicObjectCollection entryentityContent = this.getModel().getEntryEntity("eafc_entryentity_content");
            if (entryentityContent.isEmpty() || entryentityContent.stream().filter(content -> content.get("eafc_content") != null).count() == 0) {
                this.getView().showErrorNotification("请选择归档内容");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_arcorg".equals(key) || "eafc_book_type".equals(key)) {
            // Only records whose enable is "1" can be picked for organisation and book type.
            evt.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        } else if ("fpy_period_start".equals(key)) {
            if (null != this.getModel().getValue("fpy_period_end")) {
                // Start-period choices are limited to the period type of the chosen end period,
                // which is reloaded by id to read fpy_periodtype. With no end period chosen, any
                // period is offered.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("fpy_period_end")).get("id"), "fpy_period");
                evt.getCustomQFilters().add(new QFilter("fpy_periodtype.id", "=", dynamicObject.getDynamicObject("fpy_periodtype").get("id")));
            }
        } else if ("fpy_period_end".equals(key)) {
            if (null != this.getModel().getValue("fpy_period_start")) {
                // This mirrors the start case: end-period choices follow the period type of the
                // chosen start period.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(((DynamicObject) this.getModel().getValue("fpy_period_start")).get("id"), "fpy_period");
                evt.getCustomQFilters().add(new QFilter("fpy_periodtype.id", "=", dynamicObject.getDynamicObject("fpy_periodtype").get("id")));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Choosing one period copies the new value into the other only if that one is still empty,
        // so filled values are never overwritten. If the copy raises this event for the other
        // field, the first is already filled and nothing more happens.
        if (!"fpy_period_start".equals(key)) {
            if ("fpy_period_end".equals(key)) {
                if (null == this.getModel().getValue("fpy_period_start")) {
                    this.getModel().setValue("fpy_period_start", e.getChangeSet()[0].getNewValue());
                }
            }
        } else if (null == this.getModel().getValue("fpy_period_end")) {
            this.getModel().setValue("fpy_period_end", e.getChangeSet()[0].getNewValue());
        }
    }
}
