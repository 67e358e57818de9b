package kd.eafc.common.plugin.treetab;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;

/**
 * 整理工作台标签页中的报表（表单插件基类）。Before each query the report learns from the tab it
 * is shown in what to list: DATA_SHOW_MODE is "NOREL" on the first tab (records not related to a
 * voucher yet), "REL" on the second (related, ready to archive) and "ARCHIVE" on the third
 * (archived); the business number and the report form id go along.
 */
public abstract class AbstractTreeTabCommonReportFormPlugin extends AbstractReportFormPlugin {

    public static final String DATA_SHOW_MODE = "DATA_SHOW_MODE";

    public static final String REPORT_FORM_ID = "REPORT_FORM_ID";

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        if (customParam == null) {
            customParam = new HashMap<>();
            queryParam.setCustomParam(customParam);
        }
        FormShowParameter showParameter = getView().getFormShowParameter();
        customParam.put(REPORT_FORM_ID, showParameter.getFormId());
        Object busNum = showParameter.getCustomParam("CUS_TYPE_BUSINESS_NUM");
        if (busNum != null) {
            customParam.put("CUS_TYPE_BUSINESS_NUM", busNum);
        }
        String tabKey = getTabKey(showParameter);
        if (customParam.get(DATA_SHOW_MODE) == null) {
            if (AbstractTreeTabFormPlugin.TAB_PAGEAP2.equals(tabKey)) {
                customParam.put(DATA_SHOW_MODE, "REL");
            } else if (AbstractTreeTabFormPlugin.TAB_PAGEAP3.equals(tabKey)) {
                customParam.put(DATA_SHOW_MODE, "ARCHIVE");
            } else {
                customParam.put(DATA_SHOW_MODE, "NOREL");
            }
        }
    }

    /**
     * 报表所在的标签页（由标签页目录名 FILTER_UNIQUE_ID_CACHE 得到）；null outside the workbench
     */
    private static String getTabKey(FormShowParameter showParameter) {
        String uniqueId = showParameter.getCustomParam("FILTER_UNIQUE_ID_CACHE");
        if (uniqueId == null) {
            return null;
        }
        TidyMenuTreeCategoryDto tabEnum = new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"})
                .getTidyMenuTreeTipEnumByName(uniqueId);
        return tabEnum == null ? null : tabEnum.getTabKey();
    }
}
