package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.util.QRCodeUtil;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.FileUtils;

public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener,TreeNodeCheckListener,TreeNodeDragListener,TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(ArchiveCollectFormPlugin.class);


    /**
     * 获取聚焦节点关联的档案对象
     * @return 档案对象
     */
    private DynamicObject getFocusNodeFileObj(){
        TreeNode node = getFocusNode();
        Map<String, Object> nodeData = (Map) node.getData();
        // Derived catalog nodes carry ids such as "123-0", which pass this check but fail
        // Long.valueOf below.
        if (nodeData==null||nodeData.get("pkValue")==null){
            getView().showTipNotification("找不到文件");
            return null;
        }
        Long pkValue = 0l;
        try{
            pkValue=Long.valueOf(nodeData.get("pkValue").toString());
        }catch (Exception e){
            getView().showTipNotification("请选中需要保存的节点");
            return null;
        }
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_collect_tree");
        return fileObj;
    }

    /**
     * 获取聚焦节点
     * @return
     */
    private TreeNode getFocusNode() {
        // The tree is read from its JSON copy in the page cache, not from the control.
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        TreeNode node = rootNode.getTreeNode(focusNodeId,5);
        return node;
    }

    /**
     * 获取聚焦节点
     * @return
     */
    private TreeNode getFocusNode(TreeNode rootNode) {
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        TreeNode node = rootNode.getTreeNode(focusNodeId,5);
        return node;
    }

    /**
     * 根据凭证(或单据)主键,设置附件的凭证号
     * @param voucherAlbumId 凭证(或单据)主键
     * @param voucherNo 设置的凭证(单据)号
     * @param isFileAttach 为true时按eafc_archive_entryid查找附件,否则按eafc_parentid查找
     */
    private void setAttachVoucherNo(Long voucherAlbumId,String voucherNo, boolean isFileAttach) {
        DynamicObject[] attachObjs;
        if (ObjectUtils.isEmpty(voucherAlbumId)){return;}
        if(isFileAttach){
            //查找关联的附件
            QFilter attachFilter = new QFilter("eafc_archive_entryid", "=",voucherAlbumId);
            attachFilter.and("eafc_archive_type", "=","3");
            // Only eafc_voucher_no is loaded, and only that field is changed before saving.
            attachObjs = BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_voucher_no", attachFilter.toArray());
        }else {
            //查找父节点下的所有附件
            QFilter attachFilter = new QFilter("eafc_parentid", "=", voucherAlbumId.toString());
            attachFilter.and("eafc_archive_type", "=","3");
            attachObjs = BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_voucher_no", attachFilter.toArray());
        }
        // Returns without saving when no attachment matches.
        if (attachObjs==null||attachObjs.length==0){return;}
        for (DynamicObject attachObj:attachObjs){
            if (attachObj==null) {
                continue;
            }
            attachObj.set("eafc_voucher_no",voucherNo);
        }
        SaveServiceHelper.save(attachObjs);
    }

    /**
     * 上传文件
     * @param fileResource 文件来源的唯一标识
     * @param urls 上传的文件的真实路径和预览路径
     * @return boolean
     */
    private boolean uploadFile(String fileResource,Map<String, String> urls,boolean isSplit){
        TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("root_node_key"), TreeNode.class);

        DynamicObject collectInfo = this.getCollectInfo();
        if (collectInfo == null) {
            getView().showTipNotification("采集信息为空");
            return false;
        }
        String collectType=collectInfo.getString("eafc_collect_dimension");

        //获取加载的凭证册节点
        List<TreeNode> voucherAlbumNodes = rootNode.getChildren();
        if (voucherAlbumNodes == null || voucherAlbumNodes.isEmpty()) {
            getView().showTipNotification("找不到任何节点");
            return false;
        }
        TreeNode currentAlbumNode = null;
        //采集维度为2时取第一个册节点
        if("2".equals(collectType)){
            currentAlbumNode=voucherAlbumNodes.get(0);
        }
        if (currentAlbumNode == null) {
            getView().showTipNotification("请选中要上传的册节点");
            return false;
        }

        //获取当前凭证册最大单据序号
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        int uploadIndex = archiveCollectService.getMaxUploadIndex(currentAlbumNode);
        // -1 means the album has no bill node. Otherwise the next file continues one past the
        // highest existing index.
        if (uploadIndex == -1) {
            getView().showTipNotification("找不到单据节点");
            return false;
        }
        uploadIndex++;

        List<DynamicObject> fileTreeObjs = null;
        //构建文件树对象
        FileTreeService fileTreeService = new FileTreeService();
        // 分类号
        String classificationType = getView().getPageCache().get("current_classification_type");
        //获取所有自定义分类的业务类型
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        List< String> busNumList =  businessTypeConfig.getCustomBusNumList();
        // "DY" builds bill files, configured custom business numbers build custom files, and
        // anything else builds invoice files.
        if("DY".equals(classificationType)){
            fileTreeObjs = this.uploadBillFile(collectInfo, currentAlbumNode, fileResource, urls, uploadIndex);
            //往文件节点补充凭证册的信息
            fileTreeService.setVoucherName(currentAlbumNode);
        }else if(busNumList.contains(classificationType)){
            fileTreeObjs = this.uploadCustomBusFile(collectInfo, currentAlbumNode, fileResource, urls, uploadIndex);
            fileTreeService.setVoucherName(currentAlbumNode);
        }
        else{
            fileTreeObjs = this.uploadInvoiceFile(collectInfo, currentAlbumNode, fileResource, urls, uploadIndex, isSplit);
            //往文件节点补充凭证册的信息
            fileTreeService.setVoucherName(currentAlbumNode);

        }
        // When nothing was built, nothing is saved and the cached tree is not rewritten.
        if (CollectionUtils.isEmpty(fileTreeObjs)) {return false;}

        JSONObject collectInfoParam = new JSONObject();
        collectInfoParam.put("bookType",collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        collectInfoParam.put("orgId",collectInfo.getDynamicObject("eafc_org").getLong("id"));
        DynamicObject[] savedFileObjs = (DynamicObject[]) SaveServiceHelper.save(fileTreeObjs.toArray(new DynamicObject[0]));
        //收集保存后的主键
        List<Long> fileIds = new ArrayList<>(savedFileObjs.length);
        for (int i = 0;i<savedFileObjs.length;i++){
            DynamicObject savedObj = savedFileObjs[i];
            fileIds.add((Long) savedObj.getPkValue());
        }
        new HashMap<>(8);
        // Nodes were appended under currentAlbumNode, which belongs to rootNode. The view and the
        // page cache are both refreshed from rootNode, so later getFocusNode calls see the new
        // nodes.
        tree.updateNode(rootNode);
        tree.focusNode(currentAlbumNode);
        this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));

        return true;
    }

    /**
     * 上传自定义业务类型的文件
     * @param collectInfo 采集信息
     * @param currentAlbumNode 当前的册节点对象
     * @param fileResource 文件来源的唯一标识
     * @param urls 上传的文件的真实路径和预览路径
     * @return List<DynamicObject>
     */
    private List<DynamicObject> uploadCustomBusFile(DynamicObject collectInfo, TreeNode currentAlbumNode, String fileResource, Map<String, String> urls, int uploadIndex) {
        // Numbering continues after existing bills: lastBillNodeIndex is the current child count,
        // so with 3 bills already present the first default name is "3_" plus the business name
        // and "编号".
        TreeNode lastBillNode = null;
        int lastBillNodeIndex = 0;
        if (currentAlbumNode.getChildren() != null && !currentAlbumNode.getChildren().isEmpty()) {
            //取当前册最后一个单据节点
            lastBillNode = currentAlbumNode.getChildren().get(currentAlbumNode.getChildren().size() - 1);
            lastBillNodeIndex = currentAlbumNode.getChildren().size();
        }
        String currentAlbumId = currentAlbumNode.getId();
        FileTreeService fileTreeService = new FileTreeService();
        // coverNo is declared outside the loop, so it is only cleared inside the image branch or
        // by the comma and space check below.
        String coverNo = "";
        List<DynamicObject> fileTreeObjs = new ArrayList<>();
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            //原始的真实路径
            String originalUrlStr = entry.getKey();
            //用于展示的路径
            String showUrlStr = originalUrlStr;
            if (StringUtils.isNotEmpty(entry.getValue())) {
                showUrlStr = entry.getValue();
            }
            //如果文件路径是ID类型,那么需要转换为文件真实路径
            String realPath = originalUrlStr;
            // A path without a dot is taken as a file id and resolved to the real path before its
            // extension is checked.
            if(!originalUrlStr.contains(".")){
                realPath = kd.eafc.collect.common.util.FileUtils.getRealPath(realPath);
            }
            logger.info("文件的真实路径："+realPath);
            //图片文件进行条码识别
            if (realPath.endsWith("png")||realPath.endsWith("PNG")||realPath.endsWith("jpg")||realPath.endsWith("JPG")||realPath.endsWith("jpeg")||realPath.endsWith("JPEG")) {

                // Recognition reads the display url, not the resolved real path.
                coverNo = QRCodeUtil.getCoverNo(showUrlStr);
                // Codes longer than 30 characters, or containing a comma or space, are discarded
                // and the file is treated as having no code.
                if (coverNo != null && coverNo.length() > 30) {
                    coverNo = "";
                }
            }
            if (coverNo.contains(",") || coverNo.contains(" ")) {
                coverNo = "";
            }

            Long pkValue = DBServiceHelper.genGlobalLongId();
            String pkValueStr = pkValue.toString();
            String businessName = collectInfo.getString("eafc_business_type.name");
            String defaultCoverNo = businessName + "编号";

            //第一个文件未识别到编码时使用【业务类型+编号】
            if(uploadIndex ==1){
                if (StringUtils.isEmpty(coverNo)) {
                    coverNo=defaultCoverNo;
                }
            }

            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            //存在编号,新建单据节点
            if (StringUtils.isNotEmpty(coverNo)) {

                String nodeName = "";
                if(defaultCoverNo.equals(coverNo)){
                    //自动创建 序号_名字的格式
                    nodeName = String.valueOf(lastBillNodeIndex).concat("_").concat(coverNo);
                }else {
                    //识别到的编号
                    nodeName = coverNo;
                }
                //新建一个单据节点
                lastBillNode = new TreeNode(currentAlbumId, pkValue.toString(), nodeName, true);
                JSONObject billData = new JSONObject();
                billData.put("pkValue", pkValue);
                billData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(lastBillNode, false, true, true, "bill", billData, null);
                //新增单据类型文件
                DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource,  pkValue, currentAlbumId,"7", currentAlbumId, uploadIndex,null);

                //如果超过50个字符 保留节点名后50个字符
                if(nodeName.length()>50){
                    nodeName =  nodeName.substring(nodeName.length() - 50);
                }
                fileTreeObj.set("eafc_node_name",nodeName);
                //记录唯一编号
                if(!"自定义分类编号".equals(coverNo)){
                    fileTreeObj.set("eafc_image_no",coverNo);
                }
                fileTreeObjs.add(fileTreeObj);
                // The bill record takes uploadIndex and the cover file takes the next value, and
                // line 399 adds one more, so one coded file uses two indexes: starting at 5, the
                // bill gets 5, the cover 6, and the next file starts at 7.
                uploadIndex++;

                //增加派生节点 (封面目录)
                TreeNode coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                Map<String, Object> nodeDataTemp4 = new HashMap<>(2);
                nodeDataTemp4.put("index",0);
                nodeDataTemp4.put("pkValue",pkValueStr.concat("-0"));
                coverCatalogNode.setData(nodeDataTemp4);
                coverCatalogNode.setType("cover_catalog");
                //增加子节点(封面)
                Long fileAttachPkValue = DBServiceHelper.genGlobalLongId();
                // 填充文件实体
                fileTreeObj =  fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, fileAttachPkValue, currentAlbumId,"1", lastBillNode.getId(), uploadIndex,null);
                fileTreeObjs.add(fileTreeObj);

                // 设置文件节点数据
                TreeNode fileTreeNode = new TreeNode(coverCatalogNode.getId(), fileAttachPkValue.toString(), fileTreeObj.getString("eafc_file_name"), false);
                JSONObject attachData = new JSONObject();
                attachData.put("pkValue", fileAttachPkValue);
                attachData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(fileTreeNode, true, true, true, "cover", attachData,null);
                //封面目录下加封面文件
                coverCatalogNode.addChild(fileTreeNode);

                //单据下加封面目录
                lastBillNode.addChild(coverCatalogNode);

                //册下加单据
                currentAlbumNode.addChild(lastBillNode);
                lastBillNodeIndex++;

            }
            // 未识别到编码
            else {
                //如果存在上一个单据节点
                if (lastBillNode != null) {
                    //此处仅判断封面和附件目录是否存在,其余派生节点不作处理
                    List<TreeNode> billChildrenNode = lastBillNode.getChildren();
                    TreeNode attachCatalogNode = null;
                    TreeNode coverCatalogNode = null;
                    for (TreeNode childNode : billChildrenNode) {
                        if (childNode == null) {
                            continue;
                        }
                        if ("attach_catalog".equals(childNode.getType())) {
                            attachCatalogNode = childNode;
                        }else if("cover_catalog".equals(childNode.getType())) {
                            coverCatalogNode = childNode;
                        }
                    }
                    //如果不存在附件目录,补全目录
                    if (attachCatalogNode == null) {
                        //增加派生节点 (附件目录)
                        attachCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-2"), "附件", true);
                        Map<String, Object> nodeData2 = new HashMap<>(2);
                        nodeData2.put("index", 2);
                        nodeData2.put("pkValue", pkValueStr.concat("-2"));
                        attachCatalogNode.setData(nodeData2);
                        attachCatalogNode.setType("attach_catalog");

                        lastBillNode.addChild(attachCatalogNode);
                    }
                    //如果不存在封面目录,补全目录
                    if(coverCatalogNode == null){
                        //增加派生节点 (封面目录)
                        coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                        Map<String, Object> nodeData2 = new HashMap<>(2);
                        nodeData2.put("index", 0);
                        nodeData2.put("pkValue", pkValueStr.concat("-0"));
                        coverCatalogNode.setData(nodeData2);
                        coverCatalogNode.setType("cover_catalog");

                        lastBillNode.addChild(coverCatalogNode);
                    }


                    String attachPkValue = String.valueOf(DBServiceHelper.genGlobalLongId());

                    //当封面目录存在,但无文件时,直接将文件放在封面目录下
                    String type;
                    TreeNode targetNode;
                    DynamicObject fileTreeObj;
                    //封面存在,且没有文件
                    if(null!=coverCatalogNode&&(coverCatalogNode.getChildren()==null||coverCatalogNode.getChildren().isEmpty())){
                        fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue, currentAlbumId,"1", lastBillNode.getId(), uploadIndex,null);

                        type= "cover";
                        targetNode = coverCatalogNode;
                    }else{
                        fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue, currentAlbumId,"3", lastBillNode.getId(), uploadIndex,null);

                        type= "attach";
                        targetNode = attachCatalogNode;
                    }
                    fileTreeObjs.add(fileTreeObj);

                    // 新建文件节点
                    TreeNode fileTreeNode = new TreeNode(targetNode.getId(), attachPkValue, fileTreeObj.getString("eafc_file_name"), false);
                    JSONObject attachData = new JSONObject();
                    attachData.put("pkValue", attachPkValue);
                    attachData.put("index", uploadIndex);
                    archiveCollectService.setNodeInfo(fileTreeNode, true, true, true, type, attachData,null);
                    targetNode.addChild(fileTreeNode);
                }

            }
            // Keeps the bill that received the file expanded and opened in the view.
            if (lastBillNode != null) {
                lastBillNode.setExpend(true);
                lastBillNode.setIsOpened(true);
            }
            uploadIndex++;
        }
        return fileTreeObjs;
    }


}
