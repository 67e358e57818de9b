package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.RecognitionService;
import kd.eafc.collect.common.service.ScannerService;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.service.ArchiveOperateService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.impl.ArchiveCollectSyncServiceImpl;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 档案采集表单插件
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener,
    TreeNodeQueryListener, TreeNodeCheckListener, TreeNodeDragListener, TreeNodeClickListener {

  private static final Log logger = LogFactory.getLog(ArchiveCollectFormPlugin.class);

  /**
   * 关闭前提示
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
    String confirmQuit = getView().getPageCache().get("confirm_result");
    // This flag is set only by trulyClose. Without this check, a close the user has already
    // confirmed would be cancelled and prompted again.
    if ("quit".equals(confirmQuit)) {
      // 已确认退出，不拦截，刷新父页面
      refreshParentView();


      return;
    }
    DynamicObject collectInfo = getCollectInfo();
    if (collectInfo == null) {
      return;
    }
    String oldTaskStatus = collectInfo.getString("eafc_task_status");
    if ("3".equals(oldTaskStatus)) {
      return;
    }
    // Status "0" cancels the close and asks first, and the answer comes back to confirmCallBack
    // under "closeConfirm". Status "3" and every other status close without asking.
    if ("0".equals(oldTaskStatus)) {
      e.setCancel(true);
      // 弹出确认框
      archiveCollectService.showConfirmForm("是", "否", "当前采集数据尚未提交，退出后该采集任务将删除！是否继续？",
          "closeConfirm");
    }


  }


  /**
   * 确认框回调
   */
  @Override
  @SuppressWarnings("squid:S3776")
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    super.confirmCallBack(messageBoxClosedEvent);
    String backId = messageBoxClosedEvent.getCallBackId();
    String resultValue = messageBoxClosedEvent.getResultValue();
    DynamicObject collectInfo = getCollectInfo();
    if (collectInfo == null) {
      getView().showTipNotification("找不到采集信息");
      // Closing through trulyClose keeps beforeClosed from intercepting this close.
      trulyClose();
      return;
    }
    // 获取虚拟树上文件总数重命名任务名称
    QFilter voucherFilter = new QFilter("eafc_archiveid", "=", collectInfo.getPkValue());
    DynamicObject[] treeFiles = BusinessDataServiceHelper.load("eafc_collect_tree",
        "id, eafc_file_detail_id_tag, eafc_file_url, eafc_file_status", voucherFilter.toArray());
    int fileNums = 0;
    // A null or empty result leaves the count at 0.
    if (treeFiles != null && treeFiles.length > 0) {
      fileNums = treeFiles.length;
    }
    String classificationStr = collectInfo.getString("eafc_business_type.number");
    // The name is rebuilt on every callback but is saved only by branches that save. Example: 12
    // tree files give "<type name>_12件_yyyyMMddHHmmss".
    String taskName = (String) EafcCollectConstant.getNameMap().get(classificationStr)
        + "_" + fileNums + "件_" + DateUtils.format(new Date(), "yyyyMMddHHmmss");
    collectInfo.set("eafc_task_name", taskName);
    if ("confirmSubmit".equals(backId) && "Yes".equals(resultValue)) {
      // Status "3" is the one beforeClosed lets through without a prompt.
      collectInfo.set("eafc_task_status", "3");
      collectInfo.set("eafc_status_describe", "采集成功数量:" + fileNums);

      // 记录结束时间
      collectInfo.set("eafc_end_date", new Date());
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});

      // 发票、回单采集完成后将文件设为启用状态
      if ("FP".equals(classificationStr) || "HD".equals(classificationStr)) {
        RecognitionService recognitionService = new RecognitionService();
        recognitionService.setFileEnableStatus(treeFiles, classificationStr);
      }

      // 以凭证维度采集进来时，记录凭证与单据的关联
      if (StringUtil.isNotEmpty(getPageCache().get("voucherPkId"))) {
        String voucherId = getPageCache().get("voucherPkId");
        String billUUid = getPageCache().get("billUUid");
        String voucherUUid = getPageCache().get("voucherUUid");
        QFilter qFilter = new QFilter("eafc_uniqueid", "=", billUUid);
        DynamicObject bill =
            BusinessDataServiceHelper.loadSingle("eafc_bill", "fid,eafc_billno",
                qFilter.toArray());
        DynamicObject voucherBill =
            BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
        voucherBill.set("eafc_voucherid", voucherId);
        voucherBill.set("eafc_voucher_no", voucherUUid);
        voucherBill.set("eafc_billid", bill.getLong("id"));
        voucherBill.set("eafc_bill_no", billUUid);
        voucherBill.set("eafc_source_system", "手工");
        SaveServiceHelper.save(new DynamicObject[]{voucherBill});

        //更新凭证关联状态为已关联
        List<Long> voucherIds = new ArrayList<Long>();
        voucherIds.add(Long.parseLong(voucherId));
        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
        BusRelationHelper.syncVoucherRelStatus(baseDtoList);
      }
      trulyClose();
    } else if ("confirmRecog".equals(backId) && "Yes".equals(resultValue)) {
      collectInfo.set("eafc_task_status", "4");
      collectInfo.set("eafc_status_describe", "识别中");
      collectInfo.set("eafc_collect_progress", new BigDecimal("0.1"));
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});

      // 启动线程池执行识别任务
      String batchNo = collectInfo.getString("eafc_batch_no");
      // Recognition runs after this form has closed, so its result is never shown here. On
      // failure, the captured collectInfo is saved again from the pool thread with status "5" and
      // progress 1.
      ThreadPools.executeOnceIncludeRequestContext(getPluginName(), () -> {
        logger.info("开始识别，批次：{}，isInfo：{}", batchNo);
        try {
          RecognitionService recognitionService1 = new RecognitionService();
          recognitionService1.startRecognition(batchNo);
        } catch (Exception e) {
          // 识别失败时将错误信息记录到描述中
          collectInfo.set("eafc_task_status", "5");
          collectInfo.set("eafc_status_describe",
              truncateMessage("识别失败：" + e.getMessage(), 200));
          collectInfo.set("eafc_collect_progress", new BigDecimal("1"));
          SaveServiceHelper.save(new DynamicObject[]{collectInfo});
          logger.info("识别错误，批次：{}， 错误信息：{}", batchNo, e);
        }
        logger.info("识别结束，批次：{}", batchNo);
      });
      showListViewTips("提交成功，后续请在离线采集任务中查看结果");
      trulyClose();
    } else if ("voucherSubmit".equals(backId) && "Yes".equals(resultValue)) {
      // Status "1" is the only status submitArrange accepts, so it must be set and saved before
      // that call.
      collectInfo.set("eafc_task_status", "1");
      collectInfo.set("eafc_status_describe", "采集成功数量:" + fileNums);

      // 记录结束时间
      collectInfo.set("eafc_end_date", new Date());
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});
      // 提交整理
      submitArrange(collectInfo);
    } else if ("closeConfirm".equals(backId) && "Yes".equals(resultValue)) {
      ArchiveOperateService archiveOperateService = new ArchiveOperateService();
      // 清除虚拟树
      archiveOperateService.deleteByCollectInfoId(collectInfo.getLong("id"));
      trulyClose();
    }
  }

  /**
   * 截取字符串
   *
   * @param message   信息
   * @param maxLength 长度
   */
  public static String truncateMessage(String message, int maxLength) {
    if (message == null) {
      return "";
    }
    // A null message gives "". A 250-character message with maxLength 200 returns its first 200
    // characters. A negative maxLength makes substring throw.
    if (message.length() <= maxLength) {
      return message;
    }
    return message.substring(0, maxLength);
  }

  /**
   * 监听自定义事件（控件自带的事件）
   */
  @Override
  @SuppressWarnings("squid:S3776 squid:MethodCyclomaticComplexity squid:S3457")
  public void customEvent(CustomEventArgs e) {
    super.customEvent(e);
    String eventName = e.getEventName();
    String eventArgs = e.getEventArgs();
    DynamicObject collectInfo = getCollectInfo();
    if (collectInfo == null) {
      getView().showTipNotification("找不到采集信息");
      return;
    }
    if ("scanner_success".equals(eventName)) {
      // 上传结果，返回上传的文件信息
      if (StringUtils.isEmpty(eventArgs)) {
        return;
      }
      JSONObject json = JSON.parseObject(eventArgs);
      JSONObject data = json.getJSONObject("data");

      String url = data.getString("url");
      String name = data.getString("name");
      logger.info("扫描仪上传成功：" + url + "," + name);
      try {
        // 每次事件只上传单个文件
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put(url, "");
        String classificationType = collectInfo.getString("eafc_business_type.number");

        // Voucher tasks use a separate upload path. The same one-entry map is passed either way.
        if ("PZ".equals(classificationType)) {
          uploadVoucherFile("2", urlMap);
        } else {
          uploadFile("2", urlMap, false);
        }

        String uploadedFileSizeStr = getView().getPageCache().get("uploadedFileSize");
        if (StringUtils.isEmpty(uploadedFileSizeStr)) {
          getView().getPageCache().put("uploadedFileSize", "1");
        } else {
          // This counts only uploads that did not throw, since an exception skips this step. The
          // total is shown and cleared on scanner_uploadFinish, so each batch counts again from 1.
          int uploadedFileSize = Integer.parseInt(uploadedFileSizeStr);
          getView().getPageCache().put("uploadedFileSize", String.valueOf(uploadedFileSize + 1));
        }
      } catch (Exception exception) {
        logger.error("扫描仪上传文件失败", exception);
        getView().showErrorNotification("文件上传失败");
      }
    } else if ("scanner_fail".equals(eventName)) {
      // 页面提示错误消息
      if (ScannerService.scannerFail(this, eventArgs)) {
        return;
      }
    } else if ("scanner_uploadFinish".equals(eventName)) {
      // 上传结束后提示已上传的文件数
      ScannerService.uploadFinish(eventArgs);
      String uploadedFileSize = getView().getPageCache().get("uploadedFileSize");
      if (StringUtils.isNotEmpty(uploadedFileSize)) {
        getView().showSuccessNotification("成功上传" + uploadedFileSize + "份文件");
        getView().getPageCache().remove("uploadedFileSize");
      }
    }
  }

  /**
   * 弹窗关闭回调，同步单据影像后重新加载虚拟树
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    if ("eafc_syn_bill_image".equals(actionId)) {
      //刷新附件视图
      TreeView tree = this.getView().getControl("eafc_treeviewap");
      // Existing nodes are removed first so the reload builds on an empty tree.
      tree.deleteAllNodes();
      loadData();
      refreshTree();
    }
  }


  @Override
  @SuppressWarnings("squid:S3776")
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String fieldKey = e.getProperty().getName();
    CardEntry cardEntry = (CardEntry) this.getControl("eafc_entryentity");
    int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
    int rowCount = getView().getModel().getEntryRowCount("eafc_entryentity");
    if (StringUtils.equals(ArchiveCollectService.INVOICE_TYPE_COMBO, fieldKey)) {
      // 改发票
      String newInvoiceType = "";
      ChangeData[] changeDatas = e.getChangeSet();
      // Only single-value changes are handled. Batch changes return without touching the cache.
      if (changeDatas.length == 1) {
        // The new type must be numeric text, because it is parsed with Long.parseLong below.
        newInvoiceType = changeDatas[0].getNewValue().toString();
      } else {
        return;
      }
      logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
      // 缓存里的发票类型数组
      JSONArray invoiceArray = JSON.parseArray(
          this.getPageCache().get(ArchiveCollectService.INVOICE_CACHE_KEY));
      // The cached invoice array is indexed by card entry row, so element N must describe row N.
      // The guard skips a current row that lies beyond the entry.
      if (invoiceArray != null && invoiceArray.size() != 0 && rowIndex < rowCount) {
        JSONObject invoice = invoiceArray.getJSONObject(rowIndex);
        // 获取旧发票类型对应的字段映射关系
        Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getInvoiceField(
            invoice.getLong("invoice_type"));
        // 先隐藏掉所有上一轮发票类型的字段
        for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
          if (null != getControl(invoiceField.getValue())) {
            cardEntry.setChildVisible(Boolean.FALSE, rowIndex, invoiceField.getValue());
          }
        }

        // 再显示当前类型的所有字段
        invoice.put("invoice_type", newInvoiceType);
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(Long.parseLong(newInvoiceType))
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
            .equals(Long.parseLong(newInvoiceType))) {
          // 切换为电子发票时清空发票代码
          invoice.put("invoice_code", "");
        }
        // 放回缓存
        this.getPageCache().put(ArchiveCollectService.INVOICE_CACHE_KEY,
            invoiceArray.toJSONString());

        // 获取新的发票类型对应的字段映射关系
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(
            invoice.getLong("invoice_type"));
        // 放到页面才会显示字段
        for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
          if (null != getControl(invoiceField.getValue())) {
            cardEntry.setChildVisible(Boolean.TRUE, rowIndex, invoiceField.getValue());
            // 一个页面字段对应多个发票属性，取有值的属性填入
            if (invoiceField.getKey().contains(",")) {
              String[] valueKeys = invoiceField.getKey().split(",");
              for (String valueKey : valueKeys) {
                if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                  getModel().setValue(invoiceField.getValue(),
                      invoice.getString(valueKey), rowIndex);
                }
              }
            } else {
              String fieldModelKey = invoiceField.getValue();
              Object fieldModelValue = invoice.get(invoiceField.getKey());
              // 日期字段需要转换下格式
              if (fieldModelKey.startsWith("eafc_invoicedate") ||
                  fieldModelKey.startsWith("eafc_traveldate") ||
                  fieldModelKey.startsWith("eafc_issuedate")) {
                fieldModelValue = DateUtils.format(
                    invoice.getDate(invoiceField.getKey()), "yyyy-MM-dd");
              }
              getModel().setValue(fieldModelKey, fieldModelValue, rowIndex);
            }

          }
        }
      }
    } else {
      // 改别的
      Object newValue = null;
      ChangeData[] changeDatas = e.getChangeSet();
      if (changeDatas.length == 1) {
        newValue = changeDatas[0].getNewValue();
      } else {
        return;
      }
      logger.info("修改发票{}-{}", fieldKey, newValue);
      // 日期值特殊处理
      if (newValue instanceof Date) {
        newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
      } else if (newValue instanceof DynamicObject) {
        newValue = ((DynamicObject) newValue).get("id");
      }

      // 缓存里的发票类型数组
      JSONArray invoiceArray = JSONObject.parseArray(
          this.getPageCache().get(ArchiveCollectService.INVOICE_CACHE_KEY));
      if (invoiceArray == null || invoiceArray.size() == 0 || rowIndex >= rowCount) {
        // 初始化没有创建缓存 或者 表格没有行
        return;
      }

      JSONObject invoice = invoiceArray.getJSONObject(rowIndex);
      // 获取当前发票类型对应的字段映射关系
      Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(
          invoice.getLong("invoice_type"));
      if (invoiceFieldMap.containsValue(fieldKey)) {
        // 当前修改的字段在当前类型的发票中
        for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
          if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
            // A field mapped to several properties gets the same value written to each of them.
            if (invoiceField.getKey().contains(",")) {
              String[] valueKeys = invoiceField.getKey().split(",");
              for (String valueKey : valueKeys) {
                invoice.put(valueKey, newValue);
              }
            } else {
              invoice.put(invoiceField.getKey(), newValue);
            }
          }
        }
      }
      // The cache is written back even when the changed field is not in the current type's
      // mapping.
      this.getPageCache().put(ArchiveCollectService.INVOICE_CACHE_KEY, invoiceArray.toJSONString());
    }
  }


  private void loadData() {

    // 根据采集任务重新加载页面数据
    DynamicObject collectInfo = getCollectInfo();
    if (collectInfo == null) {
      return;
    }
    String classificationType = collectInfo.getString("eafc_business_type.number");
    if (StringUtils.isEmpty(classificationType)) {
      getView().showTipNotification("请填入采集类型");
      return;
    }
    // 获取当前采集类型，存入缓存里
    getView().getPageCache().put("current_classification_type",
        classificationType);

    // 构造虚拟树
    buildTree(collectInfo);
  }


  /**
   * 显示提示消息
   */
  private void showListViewTips(String tipsContent) {
    // 在父列表界面显示提示
    String parentPageId = (String) getView().getFormShowParameter()
        .getCustomParam("collectListPageId");
    // No tip is shown when the list page id was not passed or that page is no longer found.
    if (StringUtils.isEmpty(parentPageId)) {
      return;
    }
    IFormView parentView = getView().getView(parentPageId);
    if (null != parentView) {
      parentView.showSuccessNotification(tipsContent);
    }
  }

  /**
   * 真实关闭
   */
  private void trulyClose() {
    // The flag must be written before close(), because close() runs beforeClosed again and only
    // this value lets it through without the unsaved-task prompt.
    getView().getPageCache().put("confirm_result", "quit");
    getView().close();
  }


  /**
   * 提交整理
   */
  private void submitArrange(DynamicObject collectInfo) {
    List<ArchiveVoucherDTO> voucherNodeList = new ArrayList<>(8);
    // Step 1: 校验采集任务实体
    if (collectInfo == null) {
      getView().showTipNotification("找不到采集信息，无法提交整理");
      return;
    }
    // Step 2: 获取业务类型Number，如果是凭证类型，就继续，如果是其他类型，停止并提示
    String businessType = collectInfo.getString("eafc_business_type.number");
    if (!"PZ".equals(businessType)) {
      getView().showTipNotification("目前只支持凭证类的整理");
      return;
    }
    // Step 3: 是否完成采集状态，如果是，就继续,如果不是，就停止
    String taskStatus = collectInfo.getString("eafc_task_status");
    if (!"1".equals(taskStatus)) {
      return;
    }
    // Step 4: 采集维度不为"3"时构造虚拟树
    String collectDimension = collectInfo.getString("eafc_collect_dimension");
    //获取树的根节点
    TreeNode rootNode = null;
    // Dimension "3" passes a null root node to saveVoucher. Other dimensions need at least one
    // volume entry.
    if (!"3".equals(collectDimension)) {
      // 获取凭证册信息
      DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
      if (voucherInfos == null || voucherInfos.isEmpty()) {
        getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再进行采集");
        return;
      }
      FileTreeService fileTreeService = new FileTreeService();
      //获取树的根节点
      rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
    }
    // 将树和采集信息打包为ArchiveVoucherDTO对象
    ArchiveVoucherDTO archiveVoucherDTO = new ArchiveVoucherDTO(rootNode, collectInfo);
    voucherNodeList.add(archiveVoucherDTO);
    //Step 5：整理(进行入库)
    ArchiveCollectSyncService archiveSyncService = new ArchiveCollectSyncServiceImpl();
    MsgDto msgDto = archiveSyncService.saveVoucher(voucherNodeList);
    //Step 6：整理成功之后关闭表单
    if (msgDto.isFlag()) {
      getView().showSuccessNotification("离线采集成功");
      trulyClose();
    } else {
      getView().showSuccessNotification(msgDto.getMsg());
    }
  }

  /**
   * 刷新父页面
   */
  private void refreshParentView() {
    String parentPageId = (String) getView().getFormShowParameter()
        .getCustomParam("collectListPageId");
    // When the "close" parameter is "1", the parent is marked "isQuit" in its own cache and
    // closed. The list page, if given, is still refreshed afterwards.
    if ("1".equals(getView().getFormShowParameter().getCustomParam("close"))) {
      // 需要将父界面也关闭
      getView().getParentView().getPageCache().put("isQuit", "1");
      getView().getParentView().close();
    }

    // 不存在父界面，就不刷新
    if (StringUtils.isEmpty(parentPageId)) {
      return;
    }
    IFormView parentView = getView().getView(parentPageId);
    if (null != parentView) {
      parentView.invokeOperation("refresh");
      this.getView().sendFormAction(parentView);
    }

  }
}
