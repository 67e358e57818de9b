/*
 * Form plugin for the report-type volume bill. On creation it picks a business type, either the
 * one passed in the PARAMS_INPUTBUSINESS show parameter or YB, and fills the business and category
 * fields from it. When the business field changes or data is about to bind, setPeriodHide hides
 * the half-year, quarter and month fields and reshows only the one the business number calls for.
 * Changes to the year or to any of those three fields call setPeriod, which turns the year plus a
 * month, quarter or half-year into the eafc_eafc_period date.
 */
package kd.eafc.collect.formplugin.sort.report;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 整理案卷_报告类单据插件
 */
public class VoucherVolumeRepBillPlugin extends AbstractVoucherVolumeBillPlugin {
    private static final Log log = LogFactory.getLog(VoucherVolumeRepBillPlugin.class);

    @Override
    protected void setDefaultValue() {
        super.setDefaultValue();
        String filterBusiness = (String) this.getView().getFormShowParameter().getCustomParam("PARAMS_INPUTBUSINESS");
        // Business types are matched by number; a blank or missing show parameter falls back to
        // YB.
        QFilter queryFilter = new QFilter("number", QCP.equals, StringUtil.isNotBlank(filterBusiness)?filterBusiness:"YB");
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load("eafc_business_type", "id,number,name,eafc_category.id,eafc_category.number,eafc_category.name", queryFilter.toArray());
        // Only the first match is used; if no type has that number, the business, category and
        // manager values stay as the parent left them.
        if (businessTypes.length > 0) {
            DynamicObject businessType = businessTypes[0];
            this.getModel().setValue("eafc_eafc_business", businessType);
            // The category is the loaded type's eafc_category reference, whose id, number and name
            // the select list above loads.
            this.getModel().setValue("eafc_eafc_basedatafield",businessType.get("eafc_category"));
            this.setValueByCategoryManager(businessType.getLong("id"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "eafc_year":
            case "eafc_halfyear":
            case "eafc_quarter":
            case "eafc_month":
                setPeriod();
                break;
            // A new business type can change which period field applies, so visibility is
            // recomputed here; the period value itself is not recalculated.
            case "eafc_eafc_business":
                setPeriodHide();
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("进入 整理案卷_报告类单据插件");
        // Runs on every bind, so an existing bill opens showing the same period field it was
        // edited with.
        setPeriodHide();
    }

    private void setPeriodHide() {
        DynamicObject businessObj = (DynamicObject) getModel().getValue("eafc_eafc_business");
        if (businessObj == null) {
            return;
        }
        String busNum = businessObj.getString("number");

        // All three period fields are hidden first and then at most one is shown; a business
        // number other than YB, JB or BNB leaves all three hidden.
        String[] hdieElements = {"eafc_halfyear", "eafc_quarter", "eafc_month"};
        String[] showElements = null;
        if ("YB".equals(busNum)) {
            // 月报 只显示月
            showElements = new String[]{"eafc_month"};
        } else if ("JB".equals(busNum)) {
            // 季报 只显示季
            showElements = new String[]{"eafc_quarter"};
        } else if ("BNB".equals(busNum)) {
            // 半年报 只显示半年
            showElements = new String[]{"eafc_halfyear"};
        }

        // 根据类别设置隐藏
        this.getView().setVisible(false, hdieElements);
        if (showElements != null) {
            this.getView().setVisible(true, showElements);
        }
    }

    @Override
    protected void setPeriod() {
        Date yearDate = (Date) getModel().getValue("eafc_year");
        DynamicObject business = (DynamicObject) getModel().getValue("eafc_eafc_business");
        String halfYearStr = (String) getModel().getValue("eafc_halfyear");
        String quarterStr = (String) getModel().getValue("eafc_quarter");
        String monthStr = (String) getModel().getValue("eafc_month");

        // Both year and business are needed to build a period; the tip names the missing one and
        // the period field is left unchanged.
        if (yearDate == null) {
            this.getView().showTipNotification("请先选择年度");
            return;
        }
        if (business == null) {
            this.getView().showTipNotification("请先选择类别");
            return;
        }
        String busNum = business.getString("number");

        // A quarterly (JB) or half-year (BNB) report takes the first month of its quarter or
        // half-year in place of the month field.
        if ("JB".equals(busNum) && StringUtil.isInteger(quarterStr)) {
            // Quarter n maps to month (n-1)*3+1, e.g. quarter 3 gives 7; a quarter that is not an
            // integer leaves the month value as read.
            monthStr = String.valueOf((Integer.parseInt(quarterStr.trim()) - 1) * 3 + 1);
        } else if ("BNB".equals(busNum) && StringUtil.isInteger(halfYearStr)) {
            // Half-year n maps to month (n-1)*6+1, e.g. half-year 2 gives 7.
            monthStr = String.valueOf((Integer.parseInt(halfYearStr.trim()) - 1) * 6 + 1);
        }
        // 根据年度和月份字段取总期间
        Date period = VolumeUtil.getPeriodByYearAndMonth(yearDate, monthStr);

        // The period is the first day of that month in the chosen year.
        getModel().setValue("eafc_eafc_period", period);
    }

    @Override
    protected String getInputFormType() {
        // Returns the same type key as VoucherVolumeRepListPlugin.
        return "TYPE_BB";
    }
}
