/*
 * Generates archive numbers for one batch on a background thread and polls the result table
 * eafc_archivenum_fail through a progress bar. It follows the same start and refresh pattern as
 * CheckFormPlugin. Every result row is added to the main grid, while only failed rows go to the
 * problem grid. On "donothing", a batch where every file passed gets status "2" and an archive
 * time and is saved. Otherwise only an OK message is shown and nothing is saved.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.DoArchiveNum;
import kd.eafc.collect.formplugin.rs.utils.RSUtils;
import kd.eafc.collect.model.inspect.InspectInfo;

import org.apache.commons.lang.StringUtils;

public class RecordFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * 日志
	 */
	private static final Log LOGGER = LogFactory.getLog(RecordFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		ProgressBar bar = this.getView().getControl("eafc_check_rate");
		if (bar != null) { bar.addProgressListener(this); }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化基本信息
		RSUtils.initCheckInfo(this.getView());
		// Generation restarts for a saved record only when it has no archive time and the result
		// table has no row for its bill number.
		if (this.getView().getFormShowParameter().getCustomParam("rsId") == null) {
			this.doDoArchiveNum();
		} else {
			DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle(
					this.getView().getFormShowParameter().getCustomParam("rsId"), "eafc_record_save");
			if (baseInfo != null && baseInfo.getDate("eafc_archivetime") == null && !ORM.create()
					.exists("eafc_archivenum_fail", new QFilter("eafc_batchno", "=", baseInfo.get("billno")).toArray())) {
				this.doDoArchiveNum();
			}
		}
		// 清空单据体
		this.getModel().deleteEntryData("eafc_check_entity");
		this.getModel().deleteEntryData("eafc_error_entry");

		ProgressBar bar = this.getView().getControl("eafc_check_rate");
		bar.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		try {
			// 获取日志信息
			this.refreshCheckEntry();
			// 刷新结果
			RSUtils.refreshResult(this.getModel(), evt);
		} catch (Exception e) {
			LOGGER.info("进度执行过程中中断：{}", e);
			// 提醒一下用户，后台执行失败了
			ProgressBar bar = (ProgressBar) evt.getSource();
			bar.stop();
			this.getView().showErrorNotification("程序发生错误：" + e.getMessage());
		}
	}

	/**
	 * A null info skips generation. Errors in the pool thread are logged and also sent to the view
	 * as a notification.
	 */
	private void doDoArchiveNum() {
		InspectInfo isInfo = RSUtils.getInspectInfo(this.getView());
		if (isInfo == null) { return; }
		// 后台线程生成档案号
		String billno = isInfo.getBatchNo();
		ThreadPools.executeOnceIncludeRequestContext(this.getPluginName(), () -> {
			LOGGER.info("开始生成 档案号，批次：{}，isInfo：{}", billno, isInfo);
			try {
				// 生成档案号
				DoArchiveNum doAn = new DoArchiveNum();
				doAn.doArchiveNum(isInfo);
			} catch (Exception e) {
				// 提醒一下用户，后台执行失败了
				LOGGER.info("生成档案号错误，批次：{}， 错误信息：{}", billno, e);
				this.getView().showErrorNotification("程序发生错误：" + e.getMessage());
			}
			LOGGER.info("生成档案号结束，批次：{}", billno);
		});
	}

	/**
	 * New rows are those whose unique id is not already in the main grid. Example: 5 new rows, 3
	 * with status "1", add 3 to success and 2 to error, create 5 main rows and 2 problem rows.
	 */
	private void refreshCheckEntry() {
		// 获取批次号
		String billno = (String) this.getModel().getValue("eafc_billno");
		// 已经处理过的文件
		Set<String> checkedUuid = this.getModel().getEntryEntity("eafc_check_entity").stream()
				.map(v -> v.getString("eafc_uniqueid")).collect(Collectors.toSet());

		QFilter checkedQf = new QFilter("eafc_uniqueid", "not in", checkedUuid);
		// 编目结果信息
		String selectClumn =
				"eafc_uniqueid, eafc_file_code, eafc_file_sign," + "eafc_result_status, eafc_result_desc, "
						+ "eafc_batchno, eafc_archivenum";
		QFilter batchNoQf = new QFilter("eafc_batchno", "=", billno);
		// 批次号的且未处理过的结果信息
		DynamicObjectCollection checkColl = QueryServiceHelper
				.query("eafc_archivenum_fail", selectClumn, new QFilter[] { batchNoQf, checkedQf });

		int errorCount = (int) this.getModel().getValue("eafc_check_error");
		int successCount = (int) this.getModel().getValue("eafc_check_success");

		// 当前记录全部处理过了，不动任何东西
		if (checkColl.size() > 0) {

			long curSuCount = checkColl.stream().filter(v -> StringUtils.equals(v.getString("eafc_result_status"), "1"))
					.count();
			successCount = successCount + (int) curSuCount;
			// Any status other than "1", including null, counts as an error.
			long curErCount = checkColl.size() - curSuCount;
			errorCount = errorCount + (int) curErCount;
			// 创建这一批的录入行
			int[] entryIndex = this.getModel().batchCreateNewEntryRow("eafc_check_entity", checkColl.size());
			// 当前批次的问题信息不为空时才新增单据体
			int[] errorIndex = null;
			// errorIndex stays null when there are no errors, and the loop then skips every
			// problem-row write.
			if (curErCount > 0) {
				// 创建这一批的问题行
				errorIndex = this.getModel().batchCreateNewEntryRow("eafc_error_entry", (int) curErCount);
			}
			// This separate cursor advances only on failed rows, so failures fill the problem rows
			// in order. Example: statuses 1,2,1,2 put the second and fourth files into
			// errorIndex[0] and errorIndex[1].
			int erIndexIndex = 0;

			for (int i = 0; i < checkColl.size(); i++) {
				// 获取每一个文件的结果信息
				DynamicObject check = checkColl.get(i);
				// 结果状态
				String result = check.getString("eafc_result_status");

				String fileCode = check.getString("eafc_file_code");
				String fileSign = check.getString("eafc_file_sign");

				// 实体行平面更新
				this.getModel().setValue("eafc_uniqueid", check.getString("eafc_uniqueid"), entryIndex[i]);
				this.getModel().setValue("eafc_file_code", fileCode, entryIndex[i]);
				this.getModel().setValue("eafc_file_sign", fileSign, entryIndex[i]);
				// A missing archive number is shown as "-".
				this.getModel()
						.setValue("eafc_current_file_no", RSUtils.ifNull(check.getString("eafc_archivenum"), "-"),
								entryIndex[i]);
				this.getModel().setValue("eafc_file_result", result, entryIndex[i]);
				this.getModel().setValue("eafc_file_mark", check.getString("eafc_result_desc"), entryIndex[i]);

				// eafc_result_status 结果状态(1.通过2.不通过)
				// 错误行平面更新
				if (StringUtils.equals(result, "2") && errorIndex != null) {
					this.getModel().setValue("eafc_file_code_sign", fileCode + " " + fileSign,
							errorIndex[erIndexIndex]);
					this.getModel().setValue("eafc_error_mark",
							RSUtils.ifNull(check.getString("eafc_result_desc"), "-"), errorIndex[erIndexIndex]);
					// 注意排布顺序，这里是因为有的 file_result 是通过的
					erIndexIndex++;
				}

				// The totals were already computed before the loop, so each iteration writes the
				// same values.
				this.getModel().setValue("eafc_check_error", errorCount);
				this.getModel().setValue("eafc_check_success", successCount);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// 操作标识
		String opKey = evt.getOperateKey();
		switch (opKey) {
		case "donothing":
			// 通过份数量
			int successCount = (int) this.getModel().getValue("eafc_check_success");
			// 总数量
			int allCount = (int) this.getModel().getValue("eafc_check_count");
			// Unlike CheckFormPlugin, there is no way to continue: any gap between passed and
			// total counts only shows the message and returns.
			if (successCount != allCount) {
				// 如果不想弹框，给定一个消息，无消息框
				evt.getOperationResult().setMessage("no");
				this.showNextTips();
				return;
			}
			// 获取基本信息页面
			IFormView baseView = RSUtils.getBaseView(this.getView().getParentView());
			// 基本信息数据模型
			IDataModel baseModel = baseView.getModel();
			// 修改状态并填写归档时间
			baseModel.setValue("eafc_status", "2");
			// A non-null archive time is what keeps afterCreateNewData from generating numbers
			// again on reopen.
			baseModel.setValue("eafc_archivetime", this.getModel().getValue("eafc_date"));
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
		// The OK-only box has no callback, so closing it changes no state.
		String msg = "有编目失败的，不能继续，可暂存该批次（点击返回列表）";
		this.getView().showConfirm(msg, MessageBoxOptions.OK);
	}

}
