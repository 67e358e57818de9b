/*
 * Sets up the accounting-voucher volume form. On new data, it fills the business type and its
 * category from a type number passed by the opener, or "PZ" when none is given, then applies the
 * category settings for that type. Changing the year or month recalculates the period through the
 * inherited setPeriod.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;
import kd.eafc.common.util.StringUtil;

/**
 * (会计凭证)整理归档-案卷表单插件
 */
public class VoucherVolumeVouBillPlugin extends AbstractVoucherVolumeBillPlugin {

    private static final Log log = LogFactory.getLog(VoucherVolumeVouBillPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("进入 整理案卷_凭证类单据插件");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "eafc_year":
            case "eafc_month":
                setPeriod();
                break;
        }
    }

    @Override
    protected void setDefaultValue() {
        super.setDefaultValue();
        // A blank or missing PARAMS_INPUTBUSINESS falls back to the number "PZ".
        String filterBusiness = (String) this.getView().getFormShowParameter().getCustomParam("PARAMS_INPUTBUSINESS");
        QFilter queryFilter = new QFilter("number", "=",
                StringUtil.isNotBlank(filterBusiness) ? filterBusiness : "PZ");
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type",
                "id,number,name,eafc_category.id,eafc_category.number,eafc_category.name",
                queryFilter.toArray());
        // If several types share the number, the first is used. If none match, the business and
        // category fields are left unchanged.
        if (businessTypes.length > 0) {
            DynamicObject businessType = businessTypes[0];
            this.getModel().setValue("eafc_eafc_business", businessType);
            this.getModel().setValue("eafc_eafc_basedatafield", businessType.get("eafc_category"));
            setValueByCategoryManager(businessType.getLong("id"));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Type key reported to the base class; the list plugin for these volumes returns the same
     * value.
     */
    @Override
    protected String getInputFormType() {
        return "TYPE_PZ";
    }

}
