package kd.eafc.collect.collect;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.NodeFileDto;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.recognition.BankReceiptAnalysisService;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.beanutils.ConversionException;

@SuppressWarnings({"deprecation", "unchecked"})
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener, TreeNodeCheckListener, TreeNodeDragListener, TreeNodeClickListener {

    // Saves the bank receipt for the current entry row of the focused file node. It inserts or
    // rewrites the receipt and keeps the file's per-row id tag in step. Every failed check shows a
    // tip and returns without saving.
    private void saveBankReception() {
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeNode pageCacheRootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("root_node_key"), TreeNode.class);
        // 1.获取当前分录行
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        // 2.获取树中当前节点所对应的文件数据
        DynamicObject focusNodeFileObj = this.getFocusNodeFileObj();
        if (null == focusNodeFileObj) {
            return;
        }
        Object amountObj = this.getModel().getValue("eafc_amount", entryCurrentRowIndex);
        Date tradedate = (Date) this.getModel().getValue("eafc_tradedate_date", entryCurrentRowIndex);
        // 校验
        if (null == amountObj || "".equals(amountObj) || "0E-10".equals(amountObj.toString()) || null ==
                tradedate) {
            this.getView().showTipNotification("必填字段缺失，请填入必填字段");
            return;
        }
        //树服务
        FileTreeService fileTreeService = new FileTreeService();
        // The focus node is found inside the deserialized root. Recoloring it therefore changes
        // the tree that is pushed to the view and written back to the page cache.
        TreeNode focusNode = this.getFocusNode(pageCacheRootNode);
        focusNode.getText();
        String fileDetailTagStr = focusNodeFileObj.getString("eafc_file_detail_id_tag");
        // 3.当前节点没有已保存的对应回单
        if (StringUtils.isEmpty(fileDetailTagStr)) {
            // 重复校验
            if (this.checkBankExist(null)) {
                this.getView().showTipNotification("已存在重复数据，不能新增");
                return;
            }
            // 4.新增一条回单
            Object newId = this.newBankReceipt(focusNodeFileObj);
            // 为当前文件数据回写对应的回单ID
            focusNodeFileObj.set("eafc_file_detail_id_tag", String.valueOf(newId).concat(","));
            focusNodeFileObj.set("eafc_file_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{focusNodeFileObj});
            fileTreeService.recoverNormalNodeColor(focusNode);
            // 清空错误信息
            this.getView().getModel().setValue("eafc_error_info", "", entryCurrentRowIndex);
            this.getView().showSuccessNotification("保存成功");
            //重新加载当前树节点
            tree.updateNode(pageCacheRootNode);
            // The page cache holds the serialized tree that later events read. It must be
            // rewritten after the node changes, or the next read sees the old state.
            getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(pageCacheRootNode));
            return;
        }
        //5.当前节点文件数据中存在对应的回单ID
        String[] fileDetailIdArr = fileDetailTagStr.split(",");
        // The tag holds one receipt id per entry row, in row order, each followed by a comma.
        // split drops the trailing empty piece, so "101,null,103," gives three slots, and row 1
        // maps to "null".
        if (entryCurrentRowIndex >= fileDetailIdArr.length) {
            this.getView().showTipNotification("找不到位置为" + entryCurrentRowIndex + "对应的回单信息");
            return;
        }
        String bankReceiptIdStr = fileDetailIdArr[entryCurrentRowIndex];
        if (StringUtils.isEmpty(bankReceiptIdStr)) {
            this.getView().showTipNotification("回单id为空");
            return;
        }
        // The literal text "null" marks a row that has no saved receipt yet. This row gets a new
        // receipt, and its slot is replaced with the new id.
        if ("null".equals(bankReceiptIdStr)) {
            // 6.当前行没有对应的回单
            // 重复校验
            if (this.checkBankExist(null)) {
                this.getView().showTipNotification("已存在重复数据，无法保存");
                return;
            }
            // 新增一条回单
            Object newId = this.newBankReceipt(focusNodeFileObj);
            // 为当前文件数据回写对应的回单ID
            fileDetailIdArr[entryCurrentRowIndex] = String.valueOf(newId);
            // This rebuilds the tag in the same format, with a comma after every id. Filling slot
            // 1 above gives "101,205,103,".
            String fileDetailTagResult = "";
            for (String str : fileDetailIdArr) {
                fileDetailTagResult = fileDetailTagResult.concat(str).concat(",");
            }
            focusNodeFileObj.set("eafc_file_detail_id_tag", fileDetailTagResult);
            SaveServiceHelper.save(new DynamicObject[]{focusNodeFileObj});
        } else {
            // 6.当前行存在对应的回单
            Long bankReceiptId = Long.valueOf(bankReceiptIdStr);
            // The receipt's own id is passed so that it does not count as its own duplicate when
            // it is rewritten unchanged.
            if (this.checkBankExist(bankReceiptId)) {
                this.getView().showTipNotification("已存在重复数据，无法保存");
                return;
            }
            //对应的回单数据
            DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(bankReceiptId, "eafc_bank_receipt");
            // 7.用当前界面数据回写当前回单
            bankObj.set("eafc_tradetype", this.getModel().getValue("eafc_tradetype", entryCurrentRowIndex));
            bankObj.set("eafc_tradeid", this.getModel().getValue("eafc_tradeid", entryCurrentRowIndex));
            bankObj.set("eafc_amount", amountObj);
            bankObj.set("eafc_tradedate", DateUtils.format(tradedate, "yyyy-MM-dd"));
            bankObj.set("eafc_tradedate_date", tradedate);
            if (tradedate != null) {
                // The period is the first day of the trade month. A trade date on the 15th gives
                // the 1st of the same month.
                bankObj.set("eafc_period", DateUtils.getFirstDateOfMonth(tradedate));
            }
            bankObj.set("eafc_paymentbank", this.getModel().getValue("eafc_paymentbank", entryCurrentRowIndex));
            bankObj.set("eafc_paymentname", this.getModel().getValue("eafc_paymentname", entryCurrentRowIndex));
            bankObj.set("eafc_paymentaccount", this.getModel().getValue("eafc_paymentaccount", entryCurrentRowIndex));
            bankObj.set("eafc_payeebank", this.getModel().getValue("eafc_payeebank", entryCurrentRowIndex));
            bankObj.set("eafc_payeename", this.getModel().getValue("eafc_payeename", entryCurrentRowIndex));
            bankObj.set("eafc_payeeaccount", this.getModel().getValue("eafc_payeeaccount", entryCurrentRowIndex));
            bankObj.set("eafc_entity_status", this.getModel().getValue("eafc_entity_status", entryCurrentRowIndex));
            bankObj.set("eafc_bank_no", this.getModel().getValue("eafc_bank_no", entryCurrentRowIndex));
            bankObj.set("eafc_data_stauts", "2");
            bankObj.set("eafc_delete", "2");
            SaveServiceHelper.saveOperate("eafc_bank_receipt", new DynamicObject[]{bankObj}, OperateOption.create());
        }

        this.getView().showSuccessNotification("保存成功");
        this.getView().getModel().setValue("eafc_error_info", "", entryCurrentRowIndex);

        // 8.判断该节点下所有回单都保存入库了，如果是则更新节点状态
        boolean treeAllNodeAvailable = fileTreeService.checkTreeFile(fileDetailIdArr, "HD");
        if (treeAllNodeAvailable) {
            focusNodeFileObj.set("eafc_file_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{focusNodeFileObj});
            fileTreeService.recoverNormalNodeColor(focusNode);
            tree.updateNode(pageCacheRootNode);
            //保存成功,更新缓存树
            getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(pageCacheRootNode));
        }
    }

    // Checks whether a bank receipt with the same org, book type and all transaction fields of the
    // current row already exists. entityId, when given, is left out of the match.
    private boolean checkBankExist(Long entityId) {
        DynamicObject collectInfo = this.getCollectInfo();
        if (null == collectInfo) {
            this.getView().showTipNotification("找不到采集信息");
            // With no collect info, this reports no duplicate, so the caller goes on saving.
            return false;
        }
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        Long bookType = collectInfo.getDynamicObject("eafc_book_type").getLong("id");
        Long org = collectInfo.getDynamicObject("eafc_org").getLong("id");

        QFilter qFilter1 = new QFilter("org", "=", org);
        qFilter1 = qFilter1.and("eafc_book_type", "=", bookType);
        // An empty trade id is compared as a single space instead of a null value.
        qFilter1 = qFilter1.and("eafc_tradeid", "=", ObjectUtils.isEmpty(this.getModel().getValue("eafc_tradeid", entryCurrentRowIndex)) ? " " :
                this.getModel().getValue("eafc_tradeid", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_tradedate_date", "=", this.getModel().getValue("eafc_tradedate_date", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_tradetype", "=", this.getModel().getValue("eafc_tradetype", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_bank_no", "=", this.getModel().getValue("eafc_bank_no", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_amount", "=", this.getModel().getValue("eafc_amount", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_paymentaccount", "=", this.getModel().getValue("eafc_paymentaccount", entryCurrentRowIndex));
        // 付款银行
        qFilter1 = qFilter1.and("eafc_paymentbank", "=", this.getModel().getValue("eafc_paymentbank", entryCurrentRowIndex));
        // 付款人
        qFilter1 = qFilter1.and("eafc_paymentname", "=", this.getModel().getValue("eafc_paymentname", entryCurrentRowIndex));
        // 收款账号
        qFilter1 = qFilter1.and("eafc_payeeaccount", "=", this.getModel().getValue("eafc_payeeaccount", entryCurrentRowIndex));
        // 收款银行
        qFilter1 = qFilter1.and("eafc_payeebank", "=", this.getModel().getValue("eafc_payeebank", entryCurrentRowIndex));
        qFilter1 = qFilter1.and("eafc_payeename", "=", this.getModel().getValue("eafc_payeename", entryCurrentRowIndex));
        // 排除掉自身ID
        if (null != entityId && entityId != 0) {
            qFilter1 = qFilter1.and("id", "!=", entityId);
        }
        return QueryServiceHelper.exists("eafc_bank_receipt", qFilter1.toArray());
    }

    // Builds the recognition detail from entry row 0, the file data of the node and the collect
    // info. It then saves one receipt through the analysis service and returns the new receipt's
    // id.
    private Object newBankReceipt(DynamicObject focusNodeFileObj) {
        BankReceiptAnalysisService bankReceiptAnalysisService = new BankReceiptAnalysisService();
        // 构建回单详细信息
        JSONObject bankReceiptReconongnizeDetailObj = new JSONObject();
        bankReceiptReconongnizeDetailObj.put("ftradeId",
                getModel().getValue("eafc_tradeid", 0));
        bankReceiptReconongnizeDetailObj.put("fpaymentBank",
                getModel().getValue("eafc_paymentbank", 0));
        bankReceiptReconongnizeDetailObj.put("fpayeeAccount",
                getModel().getValue("eafc_payeeaccount", 0));
        bankReceiptReconongnizeDetailObj.put("fpayeeName",
                getModel().getValue("eafc_payeename", 0));
        bankReceiptReconongnizeDetailObj.put("fpaymentAccount",
                getModel().getValue("eafc_paymentaccount", 0));
        bankReceiptReconongnizeDetailObj.put("famount",
                getModel().getValue("eafc_amount", 0));
        Date tradeDate = (Date) getModel().getValue("eafc_tradedate_date", 0);
        bankReceiptReconongnizeDetailObj.put("ftradeDate",
                DateUtils.format(tradeDate, "yyyy-MM-dd"));
        bankReceiptReconongnizeDetailObj.put("fpayeeBank",
                getModel().getValue("eafc_payeebank", 0));
        bankReceiptReconongnizeDetailObj.put("ftradeType",
                getModel().getValue("eafc_tradetype", 0));
        bankReceiptReconongnizeDetailObj.put("fpaymentName",
                getModel().getValue("eafc_paymentname", 0));
        bankReceiptReconongnizeDetailObj.put("ftradeNumber",
                getModel().getValue("eafc_bank_no", 0));
        bankReceiptReconongnizeDetailObj.put("eafc_entity_status",
                getModel().getValue("eafc_entity_status", 0));
        // 文件节点
        NodeFileDto nodeFileDto = new NodeFileDto();
        nodeFileDto.setFileName(focusNodeFileObj.getString("eafc_file_name"));
        nodeFileDto.setFileSize(focusNodeFileObj.getLong("eafc_file_size"));
        nodeFileDto.setFileUrl(focusNodeFileObj.getString("eafc_file_url"));
        // 采集信息
        DynamicObject collectInfo = this.getCollectInfo();
        JSONObject collectInfoObj = new JSONObject();
        collectInfoObj.put("bookType", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        collectInfoObj.put("orgId", collectInfo.getDynamicObject("eafc_org").getLong("id"));
        collectInfoObj.put("arcorg", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"));

        return bankReceiptAnalysisService.saveSingleBankReceipt(bankReceiptReconongnizeDetailObj, nodeFileDto, collectInfoObj);
    }

    // Saves the invoice for the current entry row of the focused invoice or attach node. The first
    // save inserts the invoice and writes the file tag. Later saves update the invoice whose id
    // sits in this row's slot of the tag.
    private void saveInvoice(DynamicObject collectionInfo) {
        TreeNode pageCacheRootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("root_node_key"), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        // 获取当前分录行
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        String invoiceType = (String) this.getModel().getValue(ArchiveCollectService.INVOICE_TYPE_COMBO, entryCurrentRowIndex);
        // The type combo must hold a numeric string, because it is parsed to look up this type's
        // field map.
        Map<String, String> invoiceField = InvoiceCollectField.getInvoiceField(Long.valueOf(invoiceType));
        if (null != invoiceField && !invoiceField.isEmpty()) {
            //构造Json
            JSONObject invoiceInfo = new JSONObject();
            invoiceInfo.put("invoice_type", invoiceType);
            invoiceInfo.put("eafc_arcorg", collectionInfo.getDynamicObject("eafc_arcorg").getLong("id"));
            invoiceInfo.put("eafc_book_type", collectionInfo.getDynamicObject("eafc_book_type").getLong("id"));
            invoiceInfo.put("eafc_source_in_out", collectionInfo.getString("eafc_source_in_out"));
            for (Map.Entry<String, String> m : invoiceField.entrySet()) {
                String keys = m.getKey();
                String value = m.getValue();

                // A comma-joined key gives the same row value to each part and also to the whole
                // joined key. "a,b" fills "a", "b" and "a,b".
                if (keys.contains(",")){
                    String [] keysArray = keys.split(",");
                    if (keysArray.length>0){
                        for (int i =0; i< keysArray.length; i++){
                            String key = keysArray[i];
                            invoiceInfo.put(key, this.getModel().getValue(value, entryCurrentRowIndex));
                        }
                    }
                }

                invoiceInfo.put(keys, this.getModel().getValue(value, entryCurrentRowIndex));

                invoiceInfo.put("eafc_entity_status", this.getModel().getValue("eafc_entity_status", entryCurrentRowIndex));

            }

            TreeNode focusNode = this.getFocusNode(pageCacheRootNode);
            // This check also rejects nodes whose data is null.
            if (!(focusNode.getData() instanceof Map)) {
                this.getView().showTipNotification("节点信息有误");
                return;
            }
            String focusNodeType = focusNode.getType();
            if (!"invoice".equals(focusNodeType) && !"attach".equals(focusNodeType)) {
                this.getView().showTipNotification("请选中需要保存的发票节点");
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>) focusNode.getData();
            if (null == dataMap || dataMap.get("pkValue") == null) {
                this.getView().showTipNotification("找不到文件");
                return;
            }
            Long fileId = Long.valueOf(dataMap.get("pkValue").toString());
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "eafc_collect_tree");
            //保存
            InvoiceSaveService invoiceSaveService = new InvoiceSaveService();

            // 校验必填字段是否填充
            boolean checkFlag = this.checkMustInput(invoiceInfo);
            if (!checkFlag) {
                this.getView().showTipNotification("必填字段缺失，请填入必填字段");
                return;
            }
            //重复校验
            DynamicObject existInvoice = invoiceSaveService.checkInvoiceExist(invoiceInfo);
            // A match counts as a duplicate only when it has a non-empty serial_no.
            boolean existInvoiceFlag = null != existInvoice && !StringUtils.isEmpty(existInvoice.getString("serial_no"));
            String detailInvoiceIds = fileObj.getString("eafc_file_detail_id_tag");
            FileTreeService fileTreeService = new FileTreeService();
            // The file has no tag yet, so this is the first save. Any duplicate blocks it.
            if (StringUtils.isEmpty(detailInvoiceIds)) {
                if (existInvoiceFlag) {
                    this.getView().showTipNotification("保存失败，存在相同的发票");
                    return;
                }
                //内部保存
                Object mainInvoiceId = null;
                try {
                    JSONObject collectInfo = new JSONObject();
                    collectInfo.put("bookType", collectionInfo.getDynamicObject("eafc_book_type").getLong("id"));
                    collectInfo.put("orgId", collectionInfo.getDynamicObject("eafc_org").getLong("id"));
                    if (collectionInfo.getDynamicObject("eafc_arcorg") != null) {
                        collectInfo.put("arcorg", collectionInfo.getDynamicObject("eafc_arcorg").getLong("id"));
                    }
                    collectInfo.put("storeForm", collectionInfo.getString("eafc_store_form"));
                    invoiceInfo.put("file_name", fileObj.getString("eafc_file_name"));
                    invoiceInfo.put("download_url", fileObj.getString("eafc_file_url"));
                    invoiceInfo.put("eafc_source_system", "手工");

                    mainInvoiceId = invoiceSaveService.saveInsideInvoice(invoiceInfo, collectInfo, Boolean.FALSE, Boolean.FALSE);
                } catch (ConversionException exception) {
                    this.getView().showErrorNotification("保存失败,字段格式有误，请使用正确的字段格式保存");
                    return;
                }

                if (null == mainInvoiceId) {
                    this.getView().showErrorNotification("保存失败");
                } else {
                    DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(mainInvoiceId, "eafc_invoice");
                    // The tag becomes a single slot holding the new invoice id, such as "205,".
                    fileObj.set("eafc_file_detail_id_tag", mainObj.getPkValue().toString().concat(","));
                    fileObj.set("eafc_file_status", "0");
                    SaveServiceHelper.save(new DynamicObject[]{fileObj});
                    this.getView().getModel().setValue("eafc_error_info", "", entryCurrentRowIndex);
                    this.getView().showSuccessNotification("保存成功");
                    fileTreeService.recoverNormalNodeColor(focusNode);
                    tree.updateNode(pageCacheRootNode);
                    //保存成功,更新缓存树
                    getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(pageCacheRootNode));
                }
                return;
            }
            String[] fileDetailIdArr = detailInvoiceIds.split(",");
            // The tag must have a slot for this row. Otherwise the row count and the recognized
            // invoices disagree.
            if (entryCurrentRowIndex >= fileDetailIdArr.length) {
                this.getView().showTipNotification("识别的发票数量不符");
                return;
            }
            Long mainInvoiceId = Long.valueOf(fileDetailIdArr[entryCurrentRowIndex]);
            //存在相同的其他发票时不保存
            if (existInvoiceFlag && !mainInvoiceId.equals(existInvoice.getLong("id"))) {
                this.getView().showTipNotification("保存失败，存在相同的发票");
                return;
            }
            //更新发票
            Object mainInvoice = invoiceSaveService.updateInvoice(mainInvoiceId, invoiceInfo);
            if (mainInvoice == null) {
                this.getView().showErrorNotification("保存失败");
            } else {
                this.getView().showSuccessNotification("保存成功");
                this.getView().getModel().setValue("eafc_error_info", "", entryCurrentRowIndex);
                // The node turns back to the normal color only when every slot is checked as saved
                // under the invoice type code.
                boolean treeAllNodeAvailable = fileTreeService.checkTreeFile(fileDetailIdArr, "FP");
                if (treeAllNodeAvailable) {
                    fileObj.set("eafc_file_status", "0");
                    SaveServiceHelper.save(new DynamicObject[]{fileObj});
                    fileTreeService.recoverNormalNodeColor(focusNode);
                    tree.updateNode(pageCacheRootNode);
                    //保存成功,更新缓存树
                    getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(pageCacheRootNode));
                }
                //触发检测
                AbstractFourInspect.startHandleInspect((DynamicObject) mainInvoice, null);
            }
        } else {
            this.getView().showTipNotification("找不到当前发票类型的字段");
        }
    }

    /**
     * 校验必填字段
     * @param invoiceInfo invoiceInfo
     * @return flag
     */
    private boolean checkMustInput(JSONObject invoiceInfo) {

        Long invoiceType = invoiceInfo.getLong("invoice_type");
        InvoiceCollectField.getInvoiceField(invoiceType.longValue());

        // The required fields are looked up by invoice type. A type with no list fails the check
        // after showing its own tip.
        List<String> mustFieldList = (List<String>) InvoiceCollectField.getAllMustField().get(invoiceType);
        if(CollectionUtils.isEmpty(mustFieldList)){
            this.getView().showTipNotification("找不到当前发票类型的必填字段");
            return false;
        }

        for (String mustField : mustFieldList) {
            if(StringUtils.isEmpty(mustField)){
                continue;
            }
            // Only null and the empty string count as missing. Any other value, including a blank
            // space, passes.
            if(invoiceInfo.get(mustField) == null || "".equals(invoiceInfo.get(mustField))){
                return false;
            }
        }

        return true;
    }


}
