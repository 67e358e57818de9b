/*
 * Drives a five-step wizard that registers an archive batch, hosting each step as a child form in
 * the eafc_tabap tab and caching the current step index (0 to 4) in the page cache under
 * STEP_CACHE. The "next" operation lets the current child validate through its "donothing"
 * operation, saves the base info form when leaving step 0, opens the following step and writes the
 * reached step into eafc_step. setCurrentStep updates the wizard control, the cached step and the
 * visibility of the last, next and done buttons together. Closing depends on the isClose
 * page-cache flag: beforeClosed cancels any close without it and routes to closePage, which on
 * step 0 asks whether to save before setting the flag and closing.
 */
package kd.eafc.collect.formplugin.rs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.eafc.collect.common.util.CommonUtils;
import kd.eafc.collect.formplugin.rs.utils.RSUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案归档过程插件
 */
public class RecordSaveProcessFormPlugin extends AbstractFormPlugin {

    /** 步骤关闭页面回调key */
    private static final String STEP_CLOSE_CALL_BACK_KEY = "stepform";
    /** 关闭时保存回调key */
    private static final String CONFIRM_CALL_BACK_KEY = "confirm_back";
    /** 关闭页面标志 */
    private static final String PAGE_ISCLOSE = "isClose";
    /** 不提示保存缓存Key */
    private static final String NO_SAVE_TIP_CACHE = "no_save_tips";
    /** 当前页缓存key */
    private static final String STEP_CACHE = "step_cache";
    /** 步骤控件 */
    private static final String EAFC_WIZARDAP = "eafc_wizardap";
    /** 按钮控件 */
    private static final String EAFC_TOOLBARAP = "eafc_toolbarap";
    /** 步骤按钮 */
    private static final String EAFC_BACK = "eafc_back";
    private static final String EAFC_LAST = "eafc_last";
    /**
     * EAFC_NEXT has no itemClick case; moving forward is handled by the "next" operation in
     * afterDoOperation, and this key is only used to toggle the button's visibility.
     */
    private static final String EAFC_NEXT = "eafc_next";
    private static final String EAFC_DONE = "eafc_done";
    /** 临时文件缓存 */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment file service that stores the generated summary-volume PDF; the path it returns
     * becomes eafc_recordtab_url and the src parameter of eafc_rs_recordtab.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    @SuppressWarnings("RedundantThrows")
    @Override
    public void registerListener(EventObject e) {
        // Only toolbar item clicks are listened to here; the forward step arrives through
        // afterDoOperation instead.
        this.addItemClickListeners(EAFC_TOOLBARAP);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String isClose = this.getPageCache().get(PAGE_ISCLOSE);
        // Any close that was not approved first (by closePage, a successful save or the don't-save
        // answer) is cancelled and rerouted to closePage so the save prompt can appear; the flag
        // must be "1" before getView().close() or the close lands back here.
        if (!StringUtils.equals(isClose, "1")) {
            e.setCancel(true);
            this.closePage();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Back and Done both go through closePage, so the step-0 save prompt applies to either;
        // EAFC_LAST moves back one page without closing anything.
        switch (itemKey) {
            case EAFC_BACK:
                closePage();
                break;
            case EAFC_LAST:
                lastPage();
                break;
            case EAFC_DONE:
                closePage();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // Runs after the platform finishes an operation; only the "next" key is acted on, every
        // other operation is ignored.
        switch (opKey) {
            case "next":
                nextPage();
                break;
            default:
                break;
        }
    }

    /**
     * 保存弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALL_BACK_KEY:
                // Result values match the button map built in closePage: 6 is the save button and
                // 7 the don't-save button; any other value, such as 2 for cancel, leaves the flag
                // unset and the page open.
                int value = evt.getResult().getValue();
                if (value == 6) {
                    // save() sets the isClose flag only when saving succeeds, so this close() is
                    // not intercepted again by beforeClosed.
                    save();
                    if (StringUtils.equals((String)this.getPageCache().get(PAGE_ISCLOSE), "1")) {
                        this.getView().close();
                    }
                } else if (value == 7) {
                    // Marks the close as approved so beforeClosed lets the following close()
                    // through without asking again.
                    this.getPageCache().put(PAGE_ISCLOSE, "1");
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        int step = 0;
        // A resumed batch arrives with an rsId custom parameter and its stored eafc_step picks the
        // starting step, e.g. eafc_step 2 opens eafc_rs_record with the wizard on step 2; a new
        // batch starts at step 0.
        if (getView().getFormShowParameter().getCustomParam("rsId") != null) {
            Object pkid = getView().getFormShowParameter().getCustomParam("rsId");
            DynamicObject rs = BusinessDataServiceHelper.loadSingle(pkid,"eafc_record_save");
            step = rs.getInt("eafc_step");
        }
        setCurrentStep(step, "process");
        openStepPage(step);
    }

    /**
     * 关闭页面信息
     */
    private void closePage() {
        int step = getCacheCurrentStep();
        // The prompt appears only on step 0 and only while NO_SAVE_TIP_CACHE is not "1", a flag
        // lastPage sets when it reopens a closed page; on any other step, including -1 when
        // nothing is cached, the page closes at once.
        if (step == 0 && !StringUtils.equals(this.getPageCache().get(NO_SAVE_TIP_CACHE), "1")) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CONFIRM_CALL_BACK_KEY, this);
            String msg = "是否保存？";
            String detailMsg = "1）保存，后续可在归档日志中继续完成该批次登记归档\n2）不保存，则自动删除该批次";
            // Keys are message-box result values, which confirmCallBack reads back as 6 and 7.
            Map<Integer, String> btnName = Maps.newHashMap();
            btnName.put(2, "取消");
            btnName.put(7, "不保存");
            btnName.put(6, "保存");
            this.getView().showConfirm(msg, detailMsg, MessageBoxOptions.YesNoCancel, ConfirmTypes.Save,
                    callBackListener, btnName);
        } else {
            this.getPageCache().put(PAGE_ISCLOSE, "1");
            this.getView().close();
        }
    }

    private void lastPage() {
        int step = getCacheCurrentStep();
        // Step 0 has no previous page; with no cached step (-1) lastStep becomes -2, whose form id
        // is null, so that case also returns.
        if (step == 0) {
            return;
        }
        int lastStep = step - 1;
        String lastFormId = getStepFormId(lastStep);
        if (StringUtils.isBlank(lastFormId)) {
            return;
        }
        // 如果上一页已经关闭，则以完成状态重新打开
        IFormView lastView = RSUtils.getChildView(this.getView(), lastFormId);
        // Both flags are set before reopening so that a later close is neither cancelled by
        // beforeClosed nor interrupted by the step-0 save prompt.
        if (lastView == null) {
            this.getPageCache().put(PAGE_ISCLOSE, "1");
            this.getPageCache().put(NO_SAVE_TIP_CACHE, "1");
            setCurrentStep(lastStep, "finish");
            openStepPage(lastStep);
            return;
        }
        // When the previous page is still open its data is kept; only the wizard state and the
        // active tab change.
        setCurrentStep(lastStep, "process");
        setCacheCurrentStep(lastStep);
        Tab tab = (Tab)this.getControl("eafc_tabap");
        tab.activeTab(lastFormId);
    }

    private void nextPage() {
        int step = getCacheCurrentStep();
        String formId = getStepFormId(step);
        if (StringUtils.isBlank(formId)) {
            return;
        }
        IFormView view = RSUtils.getChildView(this.getView(), formId);
        if (view == null) {
            return;
        }
        // Starts as a success so that a child whose entity has no "donothing" operation always
        // passes; otherwise that operation's result decides.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        @SuppressWarnings("deprecation")
        FormOperate formOperate = CommonUtils.getEntityOp(view.getEntityId(), "donothing");
        if (formOperate != null) {
            result = view.invokeOperation("donothing");
            // Sends the child view's updates to the client after invoking its operation.
            this.getView().sendFormAction(view);
        }
        // A successful result whose message is exactly "no" is still treated as a failure, and the
        // current step is marked error.
        if (result.isSuccess() && !StringUtils.equals(result.getMessage(), "no")) {
            if (step == 0) {
                // Leaving step 0 requires the base info to be saved; save() writes isClose "1"
                // only on success, and that flag is read back here as the success signal, so a
                // failed save keeps the wizard on step 0 in error.
                save();
                if (!StringUtils.equals((String)this.getPageCache().get(PAGE_ISCLOSE), "1")) {
                    setCurrentStep(step, "error");
                    return;
                }
            }
            // Steps 0 to 2 move to step + 1 in process state; from step 3 the wizard moves to step
            // 4 marked finish and opens eafc_rs_success. If "next" runs on step 4, step is set to
            // 4 again and openStepPage(5) finds no form and returns.
            if (step < 3) {
                setCurrentStep(step + 1, "process");
                openStepPage(step + 1);
            } else {
                setCurrentStep(4, "finish");
                openStepPage(step + 1);
            }
            // Reads the step just cached by setCurrentStep and stores it into the base info before
            // saving.
            saveStep();
        } else {
            setCurrentStep(step, "error");
        }
    }

    /**
     * 获取指定步骤Form
     */
    private String getStepFormId(int step) {
        // Indexes outside 0 to 4, including the -1 returned when no step is cached, give null,
        // which every caller treats as nothing to do.
        switch (step) {
            case 0:
                return "eafc_rs_baseinfo";
            case 1:
                return "eafc_rs_check";
            case 2:
                return "eafc_rs_record";
            case 3:
                return "eafc_rs_recordtab";
            case 4:
                return "eafc_rs_success";
            default:
                return null;
        }
    }

    private void initParam(String formId, Map<String, Object> param) {
        // The first three step forms receive all of this wizard's own custom params, so rsId
        // reaches them when a batch is resumed.
        switch (formId) {
            case "eafc_rs_baseinfo":
            case "eafc_rs_check":
            case "eafc_rs_record":
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                param.putAll(params);
                break;
            case "eafc_rs_recordtab":
                // 优先使用基本信息页面的页面ID
                String pageId = RSUtils.getChildPageIdCache(this.getView(), "eafc_rs_baseinfo");
                // pageId is passed to createPdfUrl; it falls back to this wizard's own page id
                // when no base info page id is cached.
                if (pageId == null) {
                    pageId = this.getView().getPageId();
                }
                DynamicObject baseInfo = RSUtils.getBaseInfo(this.getView());
                // Base info comes from the open child view when one is found, otherwise it is
                // loaded from eafc_record_save by rsId.
                if (baseInfo == null && this.getView().getFormShowParameter().getCustomParam("rsId") != null) {
                    baseInfo = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("rsId"), "eafc_record_save");
                }
                String src = baseInfo.getString("eafc_recordtab_url");
                if (StringUtil.isEmpty(src)) {
                    // 检查是否已生成归档总册，没有则生成
                    String tempUrl = PrintServiceHelper.createPdfUrl(pageId, "eafc_record_save",
                            "eafc_record_save_prt", baseInfo.getPkValue());
                    // The print service returns a temp-file-cache URL; its stream is uploaded as
                    // billno.pdf under the record directory, and the path returned by the upload
                    // becomes src.
                    InputStream inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
                    try {
                        FileItem fileItem = new FileItem(baseInfo.getString("billno") + ".pdf",
                                EafcUtil.getInvoiceDir("record") + baseInfo.getString("billno") + ".pdf", inputStream);
                        src = FILE_SERVICE.upload(fileItem);
                    } finally {
                        // The stream is closed even when the upload throws.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                                // 关闭失败不影响上传结果
                            }
                        }
                    }
                    // The generated path is written back into the open base info view, so the next
                    // save() of that view can store it and a later visit skips regeneration.
                    IFormView view = RSUtils.getBaseView(this.getView());
                    if (null != view) {
                        view.getModel().setValue("eafc_recordtab_url", src);
                    }
                }
                param.put("src", src);
                break;
            case "eafc_rs_success":
                Object rsId = this.getView().getFormShowParameter().getCustomParam("rsId");
                // 新登记的批次没有rsId参数，取已保存的基本信息主键
                if (rsId == null && RSUtils.getBaseInfo(this.getView()) != null) {
                    rsId = RSUtils.getBaseInfo(this.getView()).getPkValue();
                }
                param.put("rsId", rsId);
                break;
            default:
                break;
        }
    }

    /**
     * 打开指定步骤页面
     */
    private void openStepPage(int step) {
        String formId = getStepFormId(step);
        if (StringUtils.isBlank(formId)) {
            return;
        }
        // Any later step first makes sure the base info form is open in the background, because
        // save, saveStep and initParam look it up through RSUtils.
        if (step != 0) {
            initStepPage(getStepFormId(0));
        }
        openStepPage(formId);
    }

    private void openStepPage(String formId) {
        // 如果已经打开过，则直接切换页签
        IFormView view = RSUtils.getChildView(this.getView(), formId);
        if (view != null) {
            Tab tab = (Tab)this.getControl("eafc_tabap");
            tab.activeTab(formId);
            return;
        }
        // Base info opens as a bill; with rsId it loads that saved record, otherwise it opens
        // without a primary key.
        FormShowParameter fsp = new FormShowParameter();
        if (StringUtil.equals(formId, "eafc_rs_baseinfo")) {
            fsp = new BillShowParameter();
            if (this.getView().getFormShowParameter().getCustomParam("rsId") != null) {
                Object pkid = this.getView().getFormShowParameter().getCustomParam("rsId");
                ((BillShowParameter)fsp).setPkId(pkid);
            }
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        // The target key equals formId, so the page opens in the tab keyed by its form id, which
        // activeTab below then selects.
        fsp.getOpenStyle().setTargetKey(formId);
        fsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        initParam(formId, param);
        fsp.setCustomParams(param);
        fsp.setCloseCallBack(new CloseCallBack(this, STEP_CLOSE_CALL_BACK_KEY));
        this.getView().showForm(fsp);
        // Records the child page id under its form id for later lookups through RSUtils.
        RSUtils.putChildPageIdCache(this.getView(), fsp.getPageId(), formId);
        Tab tab = (Tab)this.getControl("eafc_tabap");
        tab.activeTab(formId);
    }

    /**
     * 预先打开指定步骤页面，但不切换页签
     */
    private void initStepPage(String formId) {
        // Same setup as openStepPage(String) without switching tabs; it does nothing when RSUtils
        // already finds the form.
        IFormView view = RSUtils.getChildView(this.getView(), formId);
        if (view != null) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        if (StringUtil.equals(formId, "eafc_rs_baseinfo")) {
            fsp = new BillShowParameter();
            if (this.getView().getFormShowParameter().getCustomParam("rsId") != null) {
                Object pkid = this.getView().getFormShowParameter().getCustomParam("rsId");
                ((BillShowParameter)fsp).setPkId(pkid);
            }
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.getOpenStyle().setTargetKey(formId);
        fsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        initParam(formId, param);
        fsp.setCustomParams(param);
        fsp.setCloseCallBack(new CloseCallBack(this, STEP_CLOSE_CALL_BACK_KEY));
        this.getView().showForm(fsp);
        RSUtils.putChildPageIdCache(this.getView(), fsp.getPageId(), formId);
    }

    private void setCacheCurrentStep(int step) {
        this.getPageCache().put(STEP_CACHE, step + "");
    }

    private int getCacheCurrentStep() {
        // Returns -1 when no step has been cached; the value is written only by
        // setCacheCurrentStep as a decimal string.
        String stepStr = this.getPageCache().get(STEP_CACHE);
        if (stepStr != null) {
            return Integer.parseInt(stepStr);
        }
        return -1;
    }

    private void setCurrentStep(int step, String status) {
        Wizard wizard = (Wizard)this.getControl(EAFC_WIZARDAP);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
        setStepInfo(step, status);
        setCacheCurrentStep(step);
        // Last is hidden on step 0, and Done replaces Next only on step 4, so the wizard can be
        // finished only from the success page.
        if (step == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {EAFC_LAST});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {EAFC_LAST});
        }
        if (step == 4) {
            this.getView().setVisible(Boolean.TRUE, new String[] {EAFC_DONE});
            this.getView().setVisible(Boolean.FALSE, new String[] {EAFC_NEXT});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {EAFC_DONE});
            this.getView().setVisible(Boolean.TRUE, new String[] {EAFC_NEXT});
        }
    }

    private void setStepInfo(int step, String status) {
        Wizard wizard = (Wizard)this.getControl(EAFC_WIZARDAP);
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        // Earlier steps become finish, later ones process, and the given step takes status; e.g.
        // step 2 with "error" over five options gives finish, finish, error, process, process.
        for (int i = 0; i < stepsOptions.size(); i++) {
            StepsOption stepOp = stepsOptions.get(i);
            if (i < step) {
                stepOp.setStatus("finish");
            } else if (i > step) {
                stepOp.setStatus("process");
            } else {
                stepOp.setStatus(status);
            }
        }
        // The updated statuses are serialised again and pushed to the client by calling the
        // control's setWizardStepsOptions method.
        List<Map<String, Object>> stepOps = Lists.newArrayList();
        for (int i = 0; i < stepsOptions.size(); i++) {
            StepsOption stepOp = stepsOptions.get(i);
            Map<String, Object> map = stepOp.toMap();
            map.put("status", stepOp.getStatus());
            stepOps.add(map);
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(EAFC_WIZARDAP, "setWizardStepsOptions", new Object[] {stepOps});
    }

    /**
     * 基本信息是否保存了
     */
    @SuppressWarnings("unused")
    private boolean isSaved() {
        IFormView view = RSUtils.getBaseView(this.getView());
        if (view == null) {
            return false;
        }
        Long id = (Long)view.getModel().getDataEntity(true).getLong("id");
        if (id == null || id == 0) {
            return false;
        }
        return true;
    }

    /**
     * 保存基本信息
     */
    private void save() {
        // Does nothing when the base info page is absent. The isClose flag is set only when "save"
        // succeeds.
        IFormView view = RSUtils.getBaseView(this.getView());
        if (view == null) {
            return;
        }
        OperationResult result = view.invokeOperation("save");
        this.getView().sendFormAction(view);

        // The flag is overwritten with "0" on failure, which nextPage and confirmCallBack read to
        // decide whether to move on or close.
        this.getPageCache().put(PAGE_ISCLOSE, result.isSuccess() ? "1" : "0");
    }

    private void saveStep() {
        int curStep = getCacheCurrentStep();
        DynamicObject baseInfo = RSUtils.getBaseInfo(this.getView());
        if (baseInfo == null) {
            return;
        }
        int eafcStep = baseInfo.getInt("eafc_step");
        // 已保存的步骤落后于当前步骤时才更新
        if (curStep > eafcStep) {
            baseInfo.set("eafc_step", curStep);
            // For a resumed batch the step is also set on the base view's model; for a new batch
            // only the object returned by getBaseInfo is changed.
            if (getView().getFormShowParameter().getCustomParam("rsId") != null) {
                IFormView baseView = RSUtils.getBaseView(this.getView());
                if (baseView != null) {
                    baseView.getModel().setValue("eafc_step", curStep);
                }
            }
        }
        // The base info is saved on every call, even when the step did not move forward.
        save();

    }
}
