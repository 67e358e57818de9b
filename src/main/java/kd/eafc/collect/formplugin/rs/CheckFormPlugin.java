/*
 * Runs a quality inspection for one batch on a background thread and polls the inspection log
 * through a progress bar, filling a per-file result grid and a per-file problem grid with running
 * pass and fail counts. afterCreateNewData decides whether to start the inspection, clears both
 * grids and starts the bar. Each onProgress tick calls refreshCheckEntry, which appends only the
 * log rows whose unique id is not yet in the result grid. On the "donothing" operation, a gap
 * between passed and total counts opens a confirm dialog. Choosing the next step there sets the
 * page-cache flag "goOn" and reruns the operation, which writes the outcome and check time to the
 * parent base-info view and saves it.
 */
package kd.eafc.collect.formplugin.rs;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.util.CommonUtils;
import kd.eafc.collect.formplugin.rs.utils.RSUtils;
import kd.eafc.collect.model.inspect.InspectInfo;

import org.apache.commons.lang.StringUtils;

public class CheckFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static Log logger = LogFactory.getLog(CheckFormPlugin.class);
	/**
	 * 交接质检结果确认回调 Id
	 */
	private final static String CONFIRM_CALL_BACK_KEY = "continue";

	@Override
	public void registerListener(EventObject e) {
		// The listener is attached only when the bar control exists on the form, and onProgress is
		// the only path that refreshes the grids.
		ProgressBar bar = this.getView().getControl("eafc_check_rate");
		if (bar != null) { bar.addProgressListener(this); }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化基本信息
		RSUtils.initCheckInfo(this.getView());
		// Without an rsId custom parameter the form is for a new batch, so inspection always
		// starts. Otherwise it restarts only when the saved record has no check time and the log
		// has no row for its bill number, so reopening a checked or already started batch does not
		// run it again.
		if (this.getView().getFormShowParameter().getCustomParam("rsId") == null) {
			this.doInsect();
		} else {
			DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle(
					this.getView().getFormShowParameter().getCustomParam("rsId"), "eafc_record_save");
			if (baseInfo != null && baseInfo.getDate("eafc_checktime") == null && !ORM.create()
					.exists("eafc_standard_inspect_log", new QFilter("eafc_batchno", "=", baseInfo.get("billno")).toArray())) {
				this.doInsect();
			}
		}

		// Clearing both grids means the first refresh sees no known unique ids and reloads every
		// log row of the batch.
		this.getModel().deleteEntryData("eafc_check_entity");
		this.getModel().deleteEntryData("eafc_error_entry");

		ProgressBar bar = this.getView().getControl("eafc_check_rate");
		// Starting the bar begins the periodic onProgress callbacks that pick up rows written by
		// the background thread.
		bar.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		// This handler logs the failure and notifies the user but does not stop the bar itself.
		try {
			// 获取日志信息
			this.refreshCheckEntry();
			// 刷新结果
			RSUtils.refreshResult(this.getModel(), evt);
		} catch (Exception e) {
			logger.info("进度执行过程中中断：{}", e);
			// 提醒一下用户，后台执行失败了
			this.getView().showErrorNotification("程序发生错误：" + e.getMessage());
		}
	}

	/**
	 * When no inspection info can be built, nothing starts. The inspection runs on a pool thread
	 * that keeps the request context, so the form returns at once and results reach the user only
	 * through the log table. Exceptions in that thread are only logged, not shown.
	 */
	private void doInsect() {
		InspectInfo isInfo = RSUtils.getInspectInfo(this.getView());
		if (isInfo == null) { return; }
		// 后台线程执行质检
		String billno = isInfo.getBatchNo();
		ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), () -> {
			logger.info("开始质检，批次：{}，isInfo：{}", billno, isInfo);
			try {
				// 执行质检
				AbstractDoInspect.startInspect(isInfo);
			} catch (Exception e) {
				// 记录后台执行失败
				logger.info("质检错误，批次：{}， 错误信息：{}", billno, e);
			}
			logger.info("质检结束，批次：{}", billno);
		});
	}

	/**
	 * Counts are read back from the model and increased, so they accumulate across ticks. Example:
	 * error 1 and success 3, then two new rows, one passing all four checks and one failing
	 * safety, give success 4 and error 2.
	 */
	private void refreshCheckEntry() {
		// 获取批次号
		String billno = (String) this.getModel().getValue("eafc_billno");
		// 质检信息
		String selectClumn = "eafc_uniqueid, eafc_file_code, eafc_file_sign," + "eafc_inspect_trust, eafc_trust_desc, "
				+ "eafc_inspect_completeness, eafc_completeness_desc," + "eafc_inspect_safety, eafc_safety_desc, "
				+ "eafc_inspect_usability, eafc_usability_desc";
		// 已经质检过的文件
		Set<String> checkedUuid = this.getModel().getEntryEntity("eafc_check_entity").stream()
				.map(v -> v.getString("eafc_uniqueid")).collect(Collectors.toSet());

		QFilter barchNoQf = new QFilter("eafc_batchno", "=", billno);
		QFilter checkedQf = new QFilter("eafc_uniqueid", "not in", checkedUuid);

		// 批次号的且未质检过的质检信息
		DynamicObjectCollection checkInfoColl = QueryServiceHelper.query("eafc_standard_inspect_log", selectClumn,
				new QFilter[] { barchNoQf, checkedQf });

		int errorCount = (int) this.getModel().getValue("eafc_check_error");
		int successCount = (int) this.getModel().getValue("eafc_check_success");

		// 当前质检记录全部质检过了，不动任何东西
		if (checkInfoColl.size() > 0) {
			// 创建这一批的录入行
			int[] entryIndex = this.getModel().batchCreateNewEntryRow("eafc_check_entity", checkInfoColl.size());
			// 创建这一批的问题行
			int[] errorIndex = this.getModel().batchCreateNewEntryRow("eafc_error_entry", checkInfoColl.size());

			// Both grids received exactly checkInfoColl.size() new rows, so index i fills the
			// matching row in each, and the problem grid gets a row for passing files too.
			for (int i = 0; i < checkInfoColl.size(); i++) {
				// 获取每一个文件的质检信息
				DynamicObject checkInfo = checkInfoColl.get(i);

				String fileCode = checkInfo.getString("eafc_file_code");
				String fileSign = checkInfo.getString("eafc_file_sign");
				// 可信性是否校验通过
				boolean inspectTrust = StringUtils.equals(checkInfo.getString("eafc_inspect_trust"), "1");
				// 完整性是否校验通过
				boolean inspectCompleteness = StringUtils.equals(checkInfo.getString("eafc_inspect_completeness"), "1");
				// 安全性是否校验通过
				boolean inspectSafety = StringUtils.equals(checkInfo.getString("eafc_inspect_safety"), "1");
				// 可用性是否校验通过
				boolean inspectUsability = StringUtils.equals(checkInfo.getString("eafc_inspect_usability"), "1");

				// 实体行平面更新
				this.getModel().setValue("eafc_uniqueid", checkInfo.getString("eafc_uniqueid"), entryIndex[i]);
				this.getModel().setValue("eafc_file_code", fileCode, entryIndex[i]);
				this.getModel().setValue("eafc_file_sign", fileSign, entryIndex[i]);
				this.getModel().setValue("eafc_check_trust", inspectTrust, entryIndex[i]);
				this.getModel().setValue("eafc_check_completeness", inspectCompleteness, entryIndex[i]);
				this.getModel().setValue("eafc_check_safety", inspectSafety, entryIndex[i]);
				this.getModel().setValue("eafc_check_usability", inspectUsability, entryIndex[i]);

				// 错误行平面更新
				this.getModel().setValue("eafc_file_code_sign", fileCode + " " + fileSign, errorIndex[i]);
				// A missing description is shown as "通过", the passed text.
				this.getModel().setValue("eafc_error_trust",
						RSUtils.ifNull(checkInfo.getString("eafc_trust_desc"), "通过"), errorIndex[i]);
				this.getModel().setValue("eafc_error_completeness",
						RSUtils.ifNull(checkInfo.getString("eafc_completeness_desc"), "通过"), errorIndex[i]);
				this.getModel().setValue("eafc_error_safety",
						RSUtils.ifNull(checkInfo.getString("eafc_safety_desc"), "通过"), errorIndex[i]);
				this.getModel().setValue("eafc_error_usability",
						RSUtils.ifNull(checkInfo.getString("eafc_usability_desc"), "通过"), errorIndex[i]);
				// 这个文件是否通过了，并计数
				if (inspectTrust && inspectCompleteness && inspectSafety && inspectUsability) {
					successCount = successCount + 1;
				} else {
					errorCount = errorCount + 1;
				}
			}
		}
		// Written even when no new rows arrived, which just rewrites the current values.
		this.getModel().setValue("eafc_check_error", errorCount);
		this.getModel().setValue("eafc_check_success", successCount);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// 操作标识
		String opKey = evt.getOperateKey();
		switch (opKey) {
		case "donothing":
			// "isShow" is set before any check and cleared only in confirmCallBack, so a repeated
			// donothing while the dialog is open returns at once. After a successful save it stays
			// set, so later runs do nothing.
			String isShow = this.getPageCache().get("isShow");
			if (StringUtils.equals(isShow, "1")) { return; }
			this.getPageCache().put("isShow", "1");
			// 质检通过份数量
			int successCount = (int) this.getModel().getValue("eafc_check_success");
			// 质检总数量
			int allCount = (int) this.getModel().getValue("eafc_check_count");
			// "goOn" is set only by the next-step answer in confirmCallBack and lets a batch with
			// failures pass. The "no" message keeps the operation from showing its own message
			// box.
			if (successCount != allCount && !StringUtils.equals(this.getPageCache().get("goOn"), "1")) {
				// 如果不想弹框，给定一个消息，无消息框
				evt.getOperationResult().setMessage("no");
				this.showNextTips();
				return;
			}
			// 获取基本信息页面
			IFormView baseView = RSUtils.getBaseView(this.getView().getParentView());
			// 基本信息数据模型
			IDataModel baseModel = baseView.getModel();

			DynamicObjectCollection checkEntity = this.getModel().getEntryEntity("eafc_check_entity");
			// 四个质检内容中都没有失败项
			boolean checkTrust = checkEntity.stream().allMatch(v -> v.getBoolean("eafc_check_trust"));
			boolean checkCompleteness = checkEntity.stream().allMatch(v -> v.getBoolean("eafc_check_completeness"));
			boolean checkSafety = checkEntity.stream().allMatch(v -> v.getBoolean("eafc_check_safety"));
			boolean checkUsability = checkEntity.stream().allMatch(v -> v.getBoolean("eafc_check_usability"));
			// 质检结果取消勾选
			if (!checkTrust) {
				baseModel.setValue("eafc_inspect_trust", Boolean.FALSE); // 可信性已取消
				baseModel.setValue("eafc_inspect", "2");
			} else if (!checkCompleteness) {
				baseModel.setValue("eafc_inspect_completeness", Boolean.FALSE); // 完整性已取消
				baseModel.setValue("eafc_inspect", "2");
			} else if (!checkSafety) {
				baseModel.setValue("eafc_inspect_safety", Boolean.FALSE); // 安全性已取消
				baseModel.setValue("eafc_inspect", "2");
			} else if (!checkUsability) {
				baseModel.setValue("eafc_inspect_usability", Boolean.FALSE); // 可用性已取消
				baseModel.setValue("eafc_inspect", "2");
			}
			// 填写质检时间
			baseModel.setValue("eafc_checktime", this.getModel().getValue("eafc_date"));
			// 保存该主页单据
			baseView.invokeOperation("save");
			// 将基本信息页面的变更推送到前端
			this.getView().sendFormAction(baseView);
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义确认框
	 */
	public void showNextTips() {
		// 为自定义确认框提供回调
		ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CONFIRM_CALL_BACK_KEY, this);
		String msg = "是否继续？";
		String detailMsg = "点击下一步，查验不通过也会进行编目归档";
		// 自定义按钮名称
		Map<Integer, String> btnName = Maps.newHashMap();
		// confirmCallBack treats result value 6 as the "下一步" button; any other result is treated
		// as cancel.
		btnName.put(7, "取消");
		btnName.put(6, "下一步");
		this.getView().showConfirm(msg, detailMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener,
				btnName);
	}

	/**
	 * 自定义确认框的回调方法，和 showNextTips() 方法共同使用，页面的所有回调信息会自动跳转到此方法
	 *
	 * @param evt 回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// 获取回调标识
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
		case CONFIRM_CALL_BACK_KEY:
			int value = evt.getResult().getValue();
			// Clearing "isShow" passes the repeat guard and "goOn" bypasses the count check, so
			// the rerun of donothing saves the results. The parent's "next" operation runs only if
			// its entity defines one.
			if (value == 6) {
				// 先记录质检结果到基本信息
				this.getPageCache().remove("isShow");
				this.getPageCache().put("goOn", "1");
				this.getView().invokeOperation("donothing");
				// 下一步操作如果存在，直接执行下一步
				FormOperate formOperate = CommonUtils.getEntityOp(this.getView().getParentView().getEntityId(), "next");
				if (formOperate != null) {
					this.getView().getParentView().invokeOperation("next");
					this.getView().sendFormAction(this.getView().getParentView());
				}
			} else {
				// Cancelling leaves "goOn" unset, so the next donothing shows the dialog again.
				this.getPageCache().remove("isShow");
			}
			break;
		default:
			break;
		}
	}

}
