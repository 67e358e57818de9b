/*
 * Sets up the other-category volume bill. Default values take the business type named by the
 * PARAMS_INPUTBUSINESS show parameter, or YETJB when it is blank, and copy its category before the
 * parent's category-manager lookup runs. Changing year or month recomputes the period, and TYPE_QT
 * is reported to the parent as the input form type.
 */
package kd.eafc.collect.formplugin.sort.qt;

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
 * 其他类卷单据插件
 */
public class VoucherVolumeQtBillPlugin extends AbstractVoucherVolumeBillPlugin {
    private static final Log log = LogFactory.getLog(VoucherVolumeQtBillPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("进入 整理案卷_其他类单据插件");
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
            default:
                break;
        }

    }

    @Override
    protected void setDefaultValue() {
        super.setDefaultValue();
        //PARAMS_INPUTBUSINESS
        String filterBusiness = (String) this.getView().getFormShowParameter().getCustomParam("PARAMS_INPUTBUSINESS");
        // A null or blank show parameter falls back to the YETJB business type.
        QFilter queryFilter = new QFilter("number", "=", StringUtil.isNotBlank(filterBusiness) ? filterBusiness : "YETJB");
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type",
                "id,number,name,eafc_category.id,eafc_category.number,eafc_category.name", queryFilter.toArray());
        // Only the first matching business type is used. With no match, the fields keep whatever
        // the parent's setDefaultValue left in them.
        if (businessTypes.length > 0) {
            DynamicObject businessType = businessTypes[0];
            this.getModel().setValue("eafc_eafc_business", businessType);
            this.getModel().setValue("eafc_eafc_basedatafield", businessType.get("eafc_category"));
            // Business and category are set first, then the category manager values are filled
            // from the business type's id.
            setValueByCategoryManager(businessType.getLong("id"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected String getInputFormType() {
        return "TYPE_QT";
    }
}
