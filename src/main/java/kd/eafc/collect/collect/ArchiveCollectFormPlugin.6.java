package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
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
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.ScannerService;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.impl.BillServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.StringUtil;

/**
 * Form plugin for archive collection. It builds the collect file tree, uploads and scans files
 * into it, and saves bill and voucher details for the focused tree node.
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener,
        TreeNodeCheckListener, TreeNodeDragListener, TreeNodeClickListener {
    private DynamicObject relationVoucher;

    /**
     * Adds one file node per url under the album's catalog node and returns the built tree records
     * in url order. Files that are skipped take no index, so uploadIndex stays consecutive over
     * the files that are kept. Nothing is saved here; the caller owns persisting the returned
     * records. Empty urls still create the catalog node and return an empty list.
     */
    private List<DynamicObject> uploadInvoiceFile(DynamicObject collectInfo, TreeNode currentAlbumNode, String fileResource, Map<String, String> urls, int uploadIndex, boolean isSplit) {
        if (currentAlbumNode == null) {
            getView().showTipNotification( "找不到父节点信息");
            return new ArrayList<>(0);
        }
        String currentAlbumId = currentAlbumNode.getId();
        String classificationType = getView().getPageCache().get("current_classification_type");

        // Only the album's first child is treated as the catalog. A new one gets the id albumId +
        // "-0", for example "1001-0".
        List<TreeNode> catalogNodes = currentAlbumNode.getChildren();
        TreeNode catalogNode = null;
        if (CollectionUtils.isEmpty(catalogNodes)) {
            Map<String, Object> dataMap = new HashMap<>(8);
            String catalogNodeId = currentAlbumId.concat("-0");
            dataMap.put("index",0);
            dataMap.put("pkValue",catalogNodeId);
            if ("FP".equals(classificationType)) {
                //凭证发票
                //创建目录节点
                catalogNode = new TreeNode(currentAlbumId, catalogNodeId, "发票");
                catalogNode.setType("invoice_catalog");
                catalogNode.setData(dataMap);
            } else {
                Map<String, String> nameMap = EafcCollectConstant.getNameMap();
                catalogNode = new TreeNode(currentAlbumId, catalogNodeId, nameMap.get(classificationType));
                catalogNode.setType("slip_catalog");
                catalogNode.setData(dataMap);
            }

            currentAlbumNode.addChild(catalogNode);
        } else {
            catalogNode = catalogNodes.get(0);
        }
        if (catalogNode == null) {
            getView().showTipNotification( "暂不支持的采集类型");
            return new ArrayList<>(0);
        }

        DynamicObject fileTreeObj = null;
        List<DynamicObject> fileTreeObjs = new ArrayList<>();
        FileTreeService fileTreeService = new FileTreeService();
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        for (Map.Entry<String, String> url : urls.entrySet()) {
            String originalUrlStr = url.getKey();
            String showUrlStr = originalUrlStr;
            // The map value is the display url and the key is the original. An empty value falls
            // back to the key for both.
            if (StringUtils.isNotEmpty(url.getValue())) {
                showUrlStr = url.getValue();
            }

            String filePkValue = String.valueOf(DBServiceHelper.genGlobalLongId());
            if ("FP".equals(classificationType)) {
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, filePkValue, currentAlbumId, "4", catalogNode.getId(), uploadIndex, null);
                // The limit is 10 * 1024 * 1024 = 10485760 bytes and applies to FP uploads only.
                // An oversized file is dropped with a tip while the rest of the batch continues.
                if (fileTreeObj != null && fileTreeObj.getInt("eafc_file_size") > 10 * 1024 * 1024) {
                    getView().showTipNotification( "发票文件不允许超过10M");
                    continue;
                }
            } else {
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, filePkValue, currentAlbumId, "6", catalogNode.getId(), uploadIndex, null);
            }

            if (fileTreeObj == null) {
                continue;
            }
            // Import format "2" marks a split upload and "1" marks a whole one.
            if (isSplit) {
                fileTreeObj.set("eafc_import_format","2");
            } else {
                fileTreeObj.set("eafc_import_format","1");
            }
            fileTreeObjs.add(fileTreeObj);
            TreeNode fileNode = new TreeNode(catalogNode.getId(), filePkValue, fileTreeObj.getString("eafc_file_name"), false);

            JSONObject attachData = new JSONObject();
            attachData.put("pkValue",filePkValue);
            attachData.put("index",uploadIndex);
            archiveCollectService.setNodeInfo(fileNode, true, true, true,"attach",attachData, null);

            catalogNode.addChild(fileNode);
            uploadIndex++;
        }

        return fileTreeObjs;
    }

    private void scannerUpload() {
        TreeView tree = this.getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        String focusVoucherNodeId = treeState.getFocusNodeId();

        String classificationType = getView().getPageCache().get("current_classification_type");
        // Only PZ collection needs a focused voucher volume; other types can start scanning with
        // no focus.
        if ("PZ".equals(classificationType) && focusVoucherNodeId == null) {
            getView().showTipNotification( "请先选中凭证册进行采集");
            return;
        }

        CustomControl control = this.getControl("eafc_custom_scanner");
        ScannerService.scanner(control, getView().getPageId(), "attach");
    }

    private DynamicObject getCollectInfo() {
        Object collectInfoPk = this.getView().getFormShowParameter().getCustomParam("collectInfoPk");
        if (collectInfoPk == null) {
            getView().showTipNotification( "没有传入采集信息的主键");
            return null;
        }

        // The key is parsed as a long, so a non-numeric collectInfoPk throws rather than showing a
        // tip.
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()), "eafc_archive_info");
        if (collectInfo == null) {
            getView().showTipNotification( "找不到采集信息");
            return null;
        }
        return collectInfo;
    }

    //单据信息保存事件
    private void saveBillFileInfo() {
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeNode currentNode = getFocusNode(rootNode);
        Object currentNodeData = currentNode.getData();
        CategoryManagerHelper helper = new CategoryManagerHelper(0L, 0L);
        CategoryScheme categoryScheme = helper.defaultScheme();
        if (!"bill".equals(currentNode.getType())) {
            getView().showTipNotification("请先选中单据节点进行保存");
            return;
        }
        Object fileId = null;
        // Node data is either a map carrying pkValue or the bare long id.
        if (currentNodeData instanceof Map) {
            Map<String, Object> dataMap = (Map) currentNode.getData();
            if (dataMap != null && !dataMap.isEmpty()) {
                fileId = dataMap.get("pkValue");
            }
        } else if (currentNodeData instanceof Long) {
            fileId = currentNode.getData();
        }

        if (fileId == null || "0".equals(fileId)) {
            getView().showTipNotification("找不到文件的id");
            return;
        }

        String billNo = (String) this.getModel().getValue("eafc_bill_number");
        String billType = (String) this.getModel().getValue("eafc_bill_type");

        if (StringUtils.isEmpty(billNo) || StringUtils.isEmpty(billType)) {
            getView().showTipNotification("单据编号，单据类型不能为空");
            return;
        }
        //将所关联的文件信息填入，保存到单据中
        QFilter parentIdFilter = new QFilter("eafc_parentid", "=", fileId.toString());
        DynamicObjectCollection fileObjs = QueryServiceHelper.query("eafc_collect_tree", "", parentIdFilter.toArray());
        JSONArray fileParamArray = new JSONArray();
        if (fileObjs != null && !fileObjs.isEmpty()) {
            for (DynamicObject fileObj : fileObjs) {
                if (fileObj == null) {
                    continue;
                }
                JSONObject fileParam = new JSONObject();
                String archiveType = fileObj.getString("eafc_archive_type");
                // Only archive types "1" and "3" are carried over, as file types "1" and "2". Any
                // other child is left out of the bill.
                if ("1".equals(archiveType)) {
                    fileParam.put("eafc_filetype", "1");
                } else if ("3".equals(archiveType)) {
                    fileParam.put("eafc_filetype", "2");
                } else {
                    continue;
                }

                fileParam.put("eafc_file_suffix", fileObj.getString("eafc_file_suffix"));
                fileParam.put("eafc_file_name", fileObj.getString("eafc_file_name"));
                fileParam.put("eafc_file_url", fileObj.getString("eafc_file_url"));
                fileParam.put("createtime", fileObj.getDate("createtime"));
                fileParam.put("modifytime", fileObj.getDate("modifytime"));
                fileParam.put("eafc_file_hash", fileObj.getString("eafc_file_hash"));
                fileParam.put("eafc_file_size", fileObj.getBigDecimal("eafc_file_size"));
                fileParamArray.add(fileParam);
            }
        }
        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(fileId.toString()), "eafc_collect_tree");

        JSONObject saveParam = new JSONObject();
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            getView().showTipNotification( "找不到采集信息");
            return;
        }
        String relatedImageNo = (String) this.getModel().getValue("eafc_related_image_no");
        saveParam.put("relatedFileArray", fileParamArray);
        saveParam.put("eafc_book_type", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        saveParam.put("eafc_org", collectInfo.getDynamicObject("eafc_org").getLong("id"));
        saveParam.put("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"));
        saveParam.put("eafc_batch_no", collectInfo.getString("eafc_batch_no"));
        saveParam.put("eafc_billno", billNo);
        saveParam.put("eafc_creater", this.getModel().getValue("eafc_bill_maker"));
        saveParam.put("eafc_bill_type", billType);
        saveParam.put("eafc_image_no", relatedImageNo);
        saveParam.put("eafc_entity_status", collectInfo.getString("eafc_store_form"));

        BillServiceImpl billService = new BillServiceImpl();

        //判断同billno下有无相同billName，有则判断是否是本单据，不是则不保存
        QFilter billNoFilter = new QFilter("eafc_billno", "=", billNo).and("eafc_billname", "=", billType);
        DynamicObject[] billObjArray = BusinessDataServiceHelper.load("eafc_bill", "id", billNoFilter.toArray());
        // A bill with the same number and type may already exist. The save is allowed only when
        // this file is already tagged with one of those bills, which means it is a re-save of its
        // own bill. An untagged file (tag 0) is always rejected here.
        if (billObjArray != null && billObjArray.length != 0) {
            long existedBillId = fileInfo.getLong("eafc_file_detail_id_tag");
            if (existedBillId == 0L) {
                getView().showTipNotification("存在相同的单据");
                return;
            }

            List<Long> sameBillNoList = new ArrayList<>(8);
            for (DynamicObject billObj : billObjArray) {
                if (billObj != null) {
                    sameBillNoList.add(billObj.getLong("id"));
                }
            }
            //判断同单据编号下有无相同的单据类型
            if (!sameBillNoList.contains(existedBillId)) {
                getView().showTipNotification("存在相同的单据");
                return;
            }
        }

        DynamicObject[] billObjs = (DynamicObject[]) billService.saveBillInfo(categoryScheme, saveParam, this);

        //查找所关联的凭证
        String voucherWord = (String) this.getModel().getValue("eafc_voucher_word");
        String voucherNo = (String) this.getModel().getValue("eafc_voucher_no");
        String voucherPeriod = (String) this.getModel().getValue("eafc_period_new");

        List<String> relationStatus = Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
                EafcBaseBillConstant.DataStauts.VAR_3.getValue(), EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        // A voucher is looked up only when word, number and period are all filled. A partly filled
        // set gets the same "not found" tip and no lookup.
        if (StringUtil.isNotEmpty(voucherWord) && StringUtil.isNotEmpty(voucherNo) && StringUtil.isNotEmpty(voucherPeriod)) {
            QFilter relationFilter = new QFilter("eafc_voucher_type", "=", voucherWord)
                    .and("eafc_vouchernum", "=", voucherNo)
                    .and("eafc_period_new", "=", voucherPeriod)
                    .and("eafc_arcorg", "=", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"))
                    .and("eafc_book_type", "=", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
            relationVoucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id,eafc_uniqueid,eafc_data_stauts", relationFilter.toArray());

            // A found voucher counts only in status VAR_2, VAR_3 or VAR_11. Its ids and the new
            // bill's ids are kept in the page cache under voucherPkId, voucherUUid, billPkId and
            // billUUid.
            if (StringUtil.isNotEmpty(relationVoucher) && relationStatus.contains(relationVoucher.getString("eafc_data_stauts"))) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put("voucherPkId", relationVoucher.getString("id"));
                pageCache.put("voucherUUid", relationVoucher.getString("eafc_uniqueid"));
                pageCache.put("billPkId", billObjs[0].getString("id"));
                pageCache.put("billUUid", billObjs[0].getString("eafc_uniqueid"));
            } else {
                getView().showTipNotification("所关联的凭证不存在");
            }
        } else if (StringUtil.isNotEmpty(voucherWord) || StringUtil.isNotEmpty(voucherNo) || StringUtil.isNotEmpty(voucherPeriod)) {
            getView().showTipNotification("所关联的凭证不存在");
        }

        if (billObjs != null && billObjs.length != 0) {
            //改变文件树信息
            fileInfo.set("eafc_modifydate", new Date());
            fileInfo.set("eafc_image_bill_no", billNo);
            fileInfo.set("eafc_bill_type", billType);
            fileInfo.set("eafc_bill_maker", this.getModel().getValue("eafc_bill_maker"));
            fileInfo.set("eafc_image_no", relatedImageNo);
            // The node is renamed to the related image number only when one is given. The root is
            // written back to the page cache so the cached tree matches the view.
            if (StringUtils.isNotEmpty(relatedImageNo)) {
                fileInfo.set("eafc_node_name", relatedImageNo);
                currentNode.setText(relatedImageNo);
                TreeView tree = this.getControl("eafc_treeviewap");
                tree.updateNode(rootNode);
                getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
            }
            // This tag is what the duplicate check above reads on the next save of this node.
            fileInfo.set("eafc_file_detail_id_tag", billObjs[0].get("id"));
            SaveServiceHelper.save(new DynamicObject[]{fileInfo});
            getView().showSuccessNotification("保存成功");
        } else {
            getView().showSuccessNotification("保存失败");
        }
    }


    //凭证信息保存事件
    private void saveVoucherFileInfo() {
        Object fileId = this.getModel().getValue("eafc_fileid");
        if (ObjectUtils.isEmpty(fileId)) {
            getView().showTipNotification( "找不到文件的id");
            return;
        }

        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(fileId.toString()), "eafc_collect_tree");
        FileTreeService fileTreeService = new FileTreeService();
        //采集维度为3时保存并校验源文件名
        if ("3".equals(collectDimension)) {
            String customName = (String) this.getModel().getValue("eafc_original_name");
            if (StringUtils.isEmpty(customName)) {
                getView().showTipNotification( "源文件名不能为空");
                return;
            }
            //校验命名规范
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            JSONObject legalJson = archiveCollectService.validateFileName(customName);
            // An empty result from validateFileName means the name breaks the naming rule.
            if (legalJson.isEmpty()) {
                getView().showTipNotification( "源文件名不符合规范，保存失败");
                return;
            }
            TreeView tree = this.getControl("eafc_treeviewap");
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);

            // The stored suffix is appended to the entered name, so "abc" with suffix "pdf"
            // becomes "abc.pdf".
            String newFileName = customName.concat(".").concat(fileInfo.getString("eafc_file_suffix"));
            fileInfo.set("eafc_file_name", newFileName);
            // Status "0", the normal node colour and the hidden warning tip are reset together.
            // This clears the warning state once a valid name is saved.
            fileInfo.set("eafc_file_status","0");
            fileInfo.set("eafc_node_name",newFileName);

            //移除警告和错误颜色状态
            TreeNode focusNode = getFocusNode(rootNode);
            focusNode.setText(newFileName);
            fileTreeService.recoverNormalNodeColor(focusNode);
            tree.updateNode(rootNode);
            getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
            // The tree was changed in memory, so the root is serialized back into the page cache.
            this.getView().setVisible(Boolean.FALSE, "eafc_warn_tips");
        } else {
            //其他采集维度保存凭证人员信息
            fileInfo.set("eafc_modifydate", new Date());
            fileInfo.set("eafc_bill_creater", this.getModel().getValue("eafc_bill_creater"));
            fileInfo.set("eafc_bill_auditor", this.getModel().getValue("eafc_bill_auditor"));
            fileInfo.set("eafc_bill_reviewer", this.getModel().getValue("eafc_bill_reviewer"));
            fileInfo.set("eafc_bill_bookkeeper", this.getModel().getValue("eafc_bill_bookkeeper"));
            fileInfo.set("eafc_bill_poster", this.getModel().getValue("eafc_bill_poster"));
        }

        SaveServiceHelper.save(new DynamicObject[]{fileInfo});
        getView().showSuccessNotification("保存成功");
    }

    /**
     * fileType为null时按非图片文件显示
     *
     */
    private void showImage(List<Map<String, Object>> urlList, String fileType) {
        String displayFlag;
        if ("png".equalsIgnoreCase(fileType) || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showImage";
        } else {
            //不是图片则按其他文件显示
            displayFlag = "showOther";
        }
        //选中多图
        if (null != urlList && urlList.size() > 1) {
            //多个文件且不是pdf、ofd时按标记图片显示
            if (!"pdf".equalsIgnoreCase(fileType) && !"ofd".equalsIgnoreCase(fileType)) {
                displayFlag = "markImage";
            }
        }
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_image_view_flex");
        // displayFlag is always non-empty here, so the check below always replaces this default.
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        // The timestamp differs on every call, so repeated calls with the same list still send
        // distinct data to the control.
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }


}
