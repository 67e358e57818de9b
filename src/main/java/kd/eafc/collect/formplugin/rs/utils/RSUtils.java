/*
 * Helpers for record-save form views. They find an embedded base-info child view through a
 * page-cache entry keyed by form id, then read its data or load the saved record named by a "rsId"
 * custom parameter. From that data they fill check and record form fields. putChildPageIdCache
 * must have stored the child page id before getChildView, getBaseView or getBaseInfo can find
 * anything; until then they return null. refreshResult drives a progress bar from the success and
 * error counts, and getInspectInfo builds an InspectInfo from the parent view's base info.
 */
package kd.eafc.collect.formplugin.rs.utils;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.constant.collect.InspectConstant;

import org.apache.commons.lang.StringUtils;

public class RSUtils {

    /**
     * Prefix joined with the form id, so each child form gets its own cache slot, e.g.
     * "page_id_cacheeafc_rs_baseinfo".
     */
    private static final String FORM_PAGEID_CACHE = "page_id_cache";

    public static DynamicObject getBaseInfo(IFormView view) {
        // 获取子页面的view
        IFormView baseView = getBaseView(view);
        if (baseView == null) {
            return null;
        }
        // The rsId check runs only after a cached child view was found, so with no child the
        // method returns null even when rsId is present; when both exist, the saved record wins
        // over the live child model.
        if (view.getFormShowParameter().getCustomParam("rsId") != null) {
            return BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("rsId"),"eafc_record_save");
        }
        return baseView.getModel().getDataEntity(true);
    }

    public static IFormView getBaseView(IFormView view) {
        // 获取子页面的view
        IFormView baseView = getChildView(view, "eafc_rs_baseinfo");
        if (baseView == null) {
            return null;
        }
        return baseView;
    }

    /**
     * 通过子页面的name获取页面view
     *
     * @param view father view
     * @return child view
     */
    public static IFormView getChildView(IFormView view, String formId) {
        // Null here means putChildPageIdCache was never called for this formId on this view.
        String baseInfoPage = getChildPageIdCache(view, formId);
        if (baseInfoPage == null) {
            return null;
        }
        IFormView childView = view.getView(baseInfoPage);
        if (childView == null) {
            return null;
        }
        return childView;
    }

    public static void putChildPageIdCache(IFormView view, String childPageId, String formId) {
        view.getPageCache().put(FORM_PAGEID_CACHE + formId, childPageId);
    }

    public static String getChildPageIdCache(IFormView view, String formId) {
        return view.getPageCache().get(FORM_PAGEID_CACHE + formId);
    }

    /**
     * 初始化界面检测信息
     *
     * @param view form view
     */
    public static void initCheckInfo(IFormView view) {
        String billno = "-";
        //检测范围
        String checkRange = "-";

        //检测文件数量
        int count = 0;
        //检测类型
        int inspectType = 1;
        DynamicObject baseInfo;
        // A present rsId means an existing record is being shown, so the result reads as finished;
        // otherwise the data come from the parent's child base-info view and checking is still
        // running.
        if (view.getFormShowParameter().getCustomParam("rsId") != null) {
            baseInfo = BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("rsId"),"eafc_record_save");
            view.getModel().setValue("eafc_result", "已完成。");
        } else {
            baseInfo = getBaseInfo(view.getParentView());
            view.getModel().setValue("eafc_result", "进行中...");
        }
        if (baseInfo != null) {
            billno = baseInfo.getString("billno");
            count = baseInfo.getInt("eafc_count");
            inspectType = baseInfo.getInt("eafc_inspect_type");

            DynamicObjectCollection fileColl = baseInfo.getDynamicObjectCollection("eafc_file");

            // Counts files per business type name; a file whose eafc_file_business is empty would
            // fail on the next line.
            Map<String, Integer> typeCount = Maps.newHashMapWithExpectedSize(fileColl.size());
            for (DynamicObject file : fileColl) {
                DynamicObject fileTypeDyn = file.getDynamicObject("eafc_file_business");
                String curType = fileTypeDyn.getString("eafc_businessname");
                Integer curCount = typeCount.get(curType);
                if (curCount == null) {
                    curCount = 0;
                }
                curCount++;
                typeCount.put(curType, curCount);
            }

            StringBuilder sb = new StringBuilder();
            // Two files of type A and one of B give "A类2条数据;B类1条数据;" and the trailing semicolon is
            // then cut; order follows HashMap iteration and is not fixed.
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                sb.append(entry.getKey());
                sb.append("类");
                sb.append(entry.getValue());
                sb.append("条数据;");
            }
            // With no files the builder stays empty and the range keeps its "-" default.
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
                checkRange = sb.toString();
            }
        }
        view.getModel().setValue("eafc_range", checkRange);
        view.getModel().setValue("eafc_billno", billno);
        view.getModel().setValue("eafc_check_count", count);

        String userId = RequestContext.get().getUserId();
        // The request user id is a numeric string stored as a long; a non-numeric id throws
        // NumberFormatException.
        view.getModel().setValue("eafc_user", Long.parseLong(userId));

        if ("eafc_rs_check".equals(view.getEntityId())) {
            // Type 1 is system checking and any other value manual; without base info it defaults
            // to 1.
            view.getModel().setValue("eafc_type", inspectType == 1 ? "系统检测" : "人工检测");
            // Falls back to the current time when there is no base info or no stored check time.
            view.getModel().setValue("eafc_date", baseInfo != null && baseInfo.get("eafc_checktime") != null ? baseInfo.get("eafc_checktime") : new Date());
        } else if ("eafc_rs_record".equals(view.getEntityId())) {
            //归档时间
            view.getModel().setValue("eafc_date", baseInfo != null && baseInfo.get("eafc_archivetime") != null ? baseInfo.get("eafc_archivetime") : new Date());
        }
    }

    /**
     * 刷新界面检测结果信息
     */
    public static void refreshResult(IDataModel model, ProgressEvent evt) {
        // The casts expect Integer values in these fields; a null value would throw on unboxing.
        int errorCount = (int) model.getValue("eafc_check_error");
        int successCount = (int) model.getValue("eafc_check_success");
        int checkedCount = errorCount + successCount;
        int allCount = (int) model.getValue("eafc_check_count");
        // When allCount is 0 this branch is taken, so the division below never sees zero; e.g. 3
        // of 8 checked gives 300/8 = 37 percent.
        if (checkedCount >= allCount) {
            evt.setProgress(100);
            ProgressBar bar = (ProgressBar) evt.getSource();
            bar.stop();
        } else {
            int eafcCheckRate = checkedCount * 100 / allCount;
            evt.setProgress(eafcCheckRate);
        }
        model.setValue("eafc_result", successCount + "个文件通过，" + errorCount + "个未通过");
    }


    /**
     * Blank covers null, empty and whitespace-only values.
     */
    public static String ifNull(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

	public static InspectInfo getInspectInfo(IFormView view) {
		// Reads from the parent view, so the view passed in is the child form.
		DynamicObject baseInfo = RSUtils.getBaseInfo(view.getParentView());
        if (baseInfo == null) {
            return null;
        }
        String billno = baseInfo.getString("billno");
        DynamicObject eafcRecordUser = baseInfo.getDynamicObject("eafc_record_user");

		InspectInfo isInfo = new InspectInfo();
		isInfo.setBatchNo(billno);
		isInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
		// Expects eafc_record_user to be set on the base info.
		isInfo.setInspectUser(eafcRecordUser.getLocaleString("name").toString());				

		// Dotted paths read the id of the referenced org and book type records.
		isInfo.setOrg(baseInfo.getLong("eafc_arcorg.id"));
		isInfo.setBookTypeId(baseInfo.getLong("eafc_book_type.id"));

		return isInfo;
    }

}
