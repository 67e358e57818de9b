package kd.eafc.collect.collect;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.constant.ArchiveCommonField;
import kd.eafc.collect.common.service.ScannerService;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.common.constant.collect.EafcFileConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.file.FileConvertUtil;
import org.apache.commons.io.IOUtils;

/**
 * 电子档案采集
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener,
        TreeNodeCheckListener, TreeNodeDragListener, TreeNodeClickListener {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(ArchiveCollectFormPlugin.class);

    /**
     * 关联凭证
     */
    private DynamicObject relationVoucher;

    /**
     * 是否存在关联关系
     */
    private boolean relation;

    /**
     * 单据唯一标识
     */
    private String billUniqueId;

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeCheckListener(this);
        tree.addTreeNodeDragListener(this);
        tree.addTreeNodeClickListener(this);

        Toolbar toolBar = this.getView().getControl("eafc_toolbarap");
        toolBar.addItemClickListener(this);
        toolBar.addUploadListener(this);

        // These buttons may be absent from the form, so a click listener is added only when
        // getControl returns one.
        Button saveFileButton = this.getControl("eafc_update_file");
        if (saveFileButton != null) {
            saveFileButton.addClickListener(this);
        }
        Button invoiceSaveButton = this.getControl("eafc_save_buttonap");
        if (invoiceSaveButton != null) {
            invoiceSaveButton.addClickListener(this);
        }
        Button retractButton = this.getControl("eafc_retract_buttonap");
        if (retractButton != null) {
            retractButton.addClickListener(this);
        }
    }

    /**
     * 加载数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scanner control is initialised before loadData, and the voucher word, number and
        // period fields stay hidden until a node is clicked.
        CustomControl scannerControl = (CustomControl) this.getControl("eafc_custom_scanner");
        //初始化自定义控件
        ScannerService.init(scannerControl, this.getView().getPageId());
        //初始化不显示单据信息
        this.getView().setVisible(false, "eafc_voucher_word", "eafc_voucher_no", "eafc_period_new");
        // 加载数据
        loadData();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        treeNodeCheckEvent.getNodeId();
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        treeNodeDragEvent.getNodeId();
    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String clickNodeId = (String) evt.getNodeId();

        this.clickTree(clickNodeId);
    }

    /**
     * 点击左侧树事件
     *
     * @param clickNodeId
     */
    private void clickTree(String clickNodeId) {
        // 左侧树根节点
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        // 当前点击节点
        TreeNode clickNode = rootNode.getTreeNode(clickNodeId, 5);
        if (clickNode == null) {
            this.getView().showTipNotification("找不到节点信息");
            return;
        }
        // 档案采集信息
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            this.getView().showTipNotification("找不到采集信息");
            return;
        }
        // 当前点击节点类型
        String clickNodeType = clickNode.getType();
        // 档案采集业务分类类型
        String classificationType = collectInfo.getString("eafc_business_type.number");
        //采集维度类型
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        //任务状态
        String taskStatus = collectInfo.getString("eafc_task_status");
        // With task status "3" all three upload entries are hidden, but the method still goes on
        // to show the clicked node's details.
        if ("3".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE,"eafc_import_local","eafc_upload","eafc_upload_pdf_only");
        } else {
            //档案采集模式-点击凭证封面
            if ("voucher_album".equals(clickNodeType)
                    && "PZ".equals(classificationType) && !"3".equals(collectDimension)) {
                // A voucher album node under PZ, outside collect dimension "3", only switches
                // buttons. It returns early because an album node is not a detail node.
                this.getView().setVisible(Boolean.TRUE,"eafc_upload");
                this.getView().setVisible(Boolean.FALSE,"eafc_import_local","eafc_update_file");
                return;
            }
            //非发票、非回单且非逐张采集时切换上传按钮
            if (!"FP".equals(classificationType) && !"HD".equals(classificationType) && !"3".equals(collectDimension)) {
                // PZ shows local import and hides upload, and other types do the reverse. FP, HD
                // and collect dimension "3" leave the buttons as they are.
                if ("PZ".equals(classificationType)) {
                    this.getView().setVisible(Boolean.FALSE, "eafc_upload");
                    this.getView().setVisible(Boolean.TRUE, "eafc_import_local");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "eafc_upload");
                    this.getView().setVisible(Boolean.FALSE, "eafc_import_local");
                }
            }
        }
        //业务示例工厂
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        //自定义业务实现分类信息
        List<String> customBusNumList = businessConfig.getCustomBusNumList();
        // The isNotEmpty guard binds only to the first three types, through operator precedence. A
        // null type still yields false everywhere because the literals are the equals receivers.
        Boolean isDetailNode = StringUtils.isNotEmpty(clickNodeType) && ("cover".equals(clickNodeType) || "voucher".equals(clickNodeType)
                || "attach".equals(clickNodeType)) || "invoice".equals(clickNodeType) || "slip".equals(clickNodeType) || "bill".equals(clickNodeType);
        if (isDetailNode) {
            // The node data must carry a numeric "pkValue". If it is missing, Long.valueOf fails
            // with an exception before any tip is shown.
            LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) clickNode.getData();
            Long fileId = Long.valueOf(data.get("pkValue").toString());
            // 文件信息
            DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(fileId, "eafc_collect_tree");
            if (fileInfo == null) {
                this.getView().showTipNotification("找不到文件信息");
                return;
            }
            // 当前文件所归属的凭证册id
            String voucherAlbumId = fileInfo.getString("eafc_archive_entryid");
            // The album id must be set on the file and must also resolve to a node in the cached
            // tree. Both failures show the same tip.
            if (StringUtils.isEmpty(voucherAlbumId)) {
                this.getView().showTipNotification("找不到凭证册节点");
                return;
            }
            TreeNode voucherAlbumNode = rootNode.getTreeNode(voucherAlbumId, 5);
            if (voucherAlbumNode == null) {
                this.getView().showTipNotification("找不到凭证册节点");
                return;
            }
            // 图片url
            String url = fileInfo.getString("eafc_file_url");
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            // 集合url
            List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
            // 档案类型
            String archiveType = fileInfo.getString("eafc_archive_type");
            //自定义业务显示
            if (customBusNumList.contains(classificationType)) {
                // Custom business numbers take precedence over the built-in PZ and non-PZ
                // handling.
                this.showRightCustomBusiness(businessConfig,collectInfo, fileInfo, archiveType);
            } else {
                // 不是凭证的处理
                if (!"PZ".equals(classificationType)) {
                    this.showOtherBookTypeInfo(fileInfo, collectInfo);
                } else {
                    // Collect dimension "3" shows a single file. Any other value shows the file
                    // within its voucher album.
                    if ("3".equals(collectDimension)) {
                        //展示文件信息
                        this.showVoucherByNameInfo(fileInfo, urlList, collectInfo);
                    } else {
                        // 凭证册信息
                        this.showVoucherAlbumInfo(fileInfo, collectInfo, urlList);
                    }
                }
            }
        }
    }

    /**
     * 逐张采集时显示文件信息
     * @param fileInfo
     * @param urlList
     * @param collectInfo
     */
    private void showVoucherByNameInfo(DynamicObject fileInfo, List<Map<String, Object>> urlList, DynamicObject collectInfo) {
        String fileType = fileInfo.getString("eafc_file_suffix");
        this.showImage(urlList, fileType);
        this.getView().setVisible(Boolean.TRUE, "eafc_file_size", "eafc_original_name");
        // Integer division truncates to whole KB. For example, 1500 bytes shows as "1KB", and
        // anything under 1024 bytes shows as "0KB".
        Integer fileSize = fileInfo.getInt("eafc_file_size") / 1024;
        String fileStatus = fileInfo.getString("eafc_file_status");
        // Statuses "4" to "8" show their enum name as a warning. Any other status hides the
        // warning field.
        if ("5".equals(fileStatus) || "4".equals(fileStatus)
                || "6".equals(fileStatus) || "7".equals(fileStatus)
                || "8".equals(fileStatus)) {
            this.getView().setVisible(Boolean.TRUE, "eafc_warn_tips");
            this.getModel().setValue("eafc_warn_tips", EafcFileConstant.FileStatus.getEnumByValue(fileStatus).getName());
        } else {
            this.getView().setVisible(Boolean.FALSE, "eafc_warn_tips");
        }
        this.getModel().setValue("eafc_file_size", fileSize + "KB");
        this.getModel().setValue("eafc_fileid", fileInfo.getPkValue());
        //显示名称去掉后缀
        String fileName = fileInfo.getString("eafc_file_name");
        // Only the last suffix is removed, so "a.b.pdf" becomes "a.b". A name with no dot makes
        // lastIndexOf return -1, and substring then throws.
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        this.getModel().setValue("eafc_original_name", fileName);
        //任务状态
        String taskStatus = collectInfo.getString("eafc_task_status");
        // The update button is only ever made visible here, never hidden.
        if (!"3".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "eafc_update_file");
        }
    }

    /**
     * 显示凭证册信息
     */
    private void showVoucherAlbumInfo(DynamicObject fileInfo, DynamicObject collectInfo, List<Map<String, Object>> urlList) {
        // 当前文件所归属的凭证册id
        String voucherAlbumId = fileInfo.getString("eafc_archive_entryid");
        // 文件类型
        String fileType = fileInfo.getString("eafc_file_suffix");
        // 档案类型
        String archiveType = fileInfo.getString("eafc_archive_type");
        // 档案采集业务分类
        String classificationType = collectInfo.getString("eafc_business_type.number");
        // 档案采集 - 档案明细实体行
        DynamicObjectCollection voucherAlbumObjs = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        if (voucherAlbumObjs != null && !voucherAlbumObjs.isEmpty()) {
            // 当前文件实体行凭证册
            DynamicObject currentAlbum = null;
            // The loop does not break, so if several rows match, the last one wins. Rows are
            // matched on the string form of their primary key.
            for (int i = 0; i < voucherAlbumObjs.size(); i++) {
                DynamicObject voucherAlbumObj = (DynamicObject) voucherAlbumObjs.get(i);
                if (voucherAlbumObj != null) {
                    if (voucherAlbumObj.getPkValue().toString().equals(voucherAlbumId)) {
                        currentAlbum = voucherAlbumObj;
                    }
                }
            }
            if (currentAlbum == null) {
                this.getView().showTipNotification("找不到当前文件的凭证册信息");
                return;
            }
            this.showImage(urlList, fileType);
            this.showRightAlbumInfo(currentAlbum, archiveType, fileInfo, classificationType);
        } else {
            this.getView().showTipNotification("找不到凭证册信息");
        }
    }

    /**
     * 显示其他账簿类型，凭证的业务类型的档案信息
     */
    private void showOtherBookTypeInfo(DynamicObject fileInfo, DynamicObject collectInfo) {
        // 图片url
        String url = fileInfo.getString("eafc_file_url");
        // 文件类型
        String fileType = fileInfo.getString("eafc_file_suffix");
        // 档案类型
        String archiveType = fileInfo.getString("eafc_archive_type");
        // 档案采集业务分类
        String classificationType = collectInfo.getString("eafc_business_type.number");
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        // 集合url
        List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
        if (!"PZ".equals(classificationType)) {
            // 发票
            if ("FP".equals(classificationType)) {
                // 从file里获取发票分录id
                String invoiceDetailIdsStr = fileInfo.getString("eafc_file_detail_id_tag");
                // The tag holds comma-separated invoice ids, and every piece must parse as a long.
                // An empty piece such as the middle of "1,,2" throws.
                if (!StringUtils.isEmpty(invoiceDetailIdsStr)) {
                    //有关联发票,拆分发票id
                    String[] invoiceDetailIds = invoiceDetailIdsStr.split(",");
                    if (invoiceDetailIds.length > 0) {
                        List<Long> invoiceIds = new ArrayList<>(
                                invoiceDetailIds.length);
                        for (String invoiceId : invoiceDetailIds) {
                            invoiceIds.add(Long.valueOf(invoiceId));
                        }
                        // 发票数据
                        DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load(invoiceIds.toArray(),
                                (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_invoice"));
                        // The URL list is rebuilt with the loaded invoices before the image is
                        // shown.
                        urlList = archiveCollectService.getUrlList(url, invoiceObjs);
                        this.showImage(urlList, fileType);
                    }
                } else {
                    this.showImage(urlList, fileType);
                }
            } else {
                this.showImage(urlList, fileType);
            }
            // 根据档案类型，去获取对应的编辑页面，直接在（原）业务信息页面采集显示
            String archiveFormId = ArchiveCommonField.getArchiveFormId(classificationType);
            // Types with no edit form get the inline album info. Types that have one open it
            // embedded in the right-hand area.
            if (archiveFormId == null) {
                this.showRightAlbumInfo(null, archiveType, fileInfo, classificationType);
            } else {
                this.showRightAlbumInfoByOpenForm(fileInfo, collectInfo, classificationType);
            }
        }
    }

    /**
     * 通过打开档案类型对应的档案编辑页面方式显示
     *
     * @param fileInfo
     * @param collectInfo 档案采集信息
     * @param archiveType 档案类型
     */
    private void showRightAlbumInfoByOpenForm(DynamicObject fileInfo, DynamicObject collectInfo, String archiveType) {
        //隐藏发票数据
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap5");
        //隐藏银行回单数据
        this.getView().setVisible(Boolean.FALSE, "eafc_flexpanelap6");
        this.getView().setVisible(Boolean.FALSE, "eafc_invoice_detail_flex");
        this.getView().setVisible(Boolean.TRUE, "eafc_info_edit_area");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("type", archiveType);
        String fileDetailIdTag = fileInfo.getString("eafc_file_detail_id_tag");
        //fileDetailIdTag为采集文件生成的单据数据的id
        if (StringUtil.isNotEmpty(fileDetailIdTag)) {
            // Only the first id in the tag is passed on. An id of 0 is left out, so the opened
            // form gets no "archiveId".
            String[] split = fileDetailIdTag.split(",");
            //取第一个id
            if (split.length > 0) {
                long l = Long.parseLong(split[0]);
                if (l != 0) {
                    formShowParameter.setCustomParam("archiveId", l);
                }
            }
        }
        //fileInfoId为采集树节点id
        formShowParameter.setCustomParam("fileInfoId", fileInfo.getPkValue());
        // collectInfoId为采集单据id
        formShowParameter.setCustomParam("collectInfoId", collectInfo.getPkValue());
        // Org, archive org and book type must all be set on the collect info, or getPkValue is
        // called on null.
        formShowParameter.setCustomParam("eafc_org", collectInfo.getDynamicObject("eafc_org").getPkValue());
        formShowParameter.setCustomParam("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg").getPkValue());
        formShowParameter.setCustomParam("eafc_book_type", collectInfo.getDynamicObject("eafc_book_type").getPkValue());

        // The form opens inside "eafc_info_edit_area", which was made visible above.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("eafc_info_edit_area");

        String archiveFormId = ArchiveCommonField.getArchiveFormId(archiveType);
        // This exception aborts the click before any form is shown.
        if (archiveFormId == null) {
            throw new KDBizException("无法根据档案类型找到对应编辑页面");
        }
        formShowParameter.setFormId(archiveFormId);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        if ("eafc_voucher_set".equals(itemKey)) {
            archiveCollectService.setVoucher();
        } else if ("eafc_attach_set".equals(itemKey)) {
            archiveCollectService.setAttach("attach");
        } else if ("eafc_cover_set".equals(itemKey)) {
            archiveCollectService.setAttach("cover");
        } else if ("eafc_scanner_button".equals(itemKey)) { // 扫描仪
            this.scannerUpload();
        } else if ("eafc_delete_node".equals(itemKey)) {
            this.deleteNode();
        } else if ("eafc_save".equals(itemKey)) {

        } else if ("eafc_refresh".equals(itemKey)) {
            this.refreshTree();
        } else if ("eafc_import_local".equals(itemKey) || ("eafc_import_local_multi".equals(itemKey))) {
            this.getView().showTipNotification("请先选中凭证册进行采集");
        } else if ("eafc_save_buttonap".equals(itemKey)) {

        } else if ("eafc_syn_bds_bill".equals(itemKey)) {
            archiveCollectService.synImageBillInfo();
        } else if ("eafc_submit".equals(itemKey)) {//提交生成电子档案
            archiveCollectService.submitFile(false, false, false);
        } else if ("eafc_re_recog".equals(itemKey)) {//重新识别
            archiveCollectService.submitFile(false, false, true);
        } else if ("eafc_temp_save".equals(itemKey)) {//暂存
            archiveCollectService.submitFile(true, false, false);
        } else if ("eafc_submit_hand".equals(itemKey)) {//提交生成手工补录
            archiveCollectService.submitFile(true, true, false);
        }

    }

    /**
     * 凭证修改保存按钮操作
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 事件控件对象
        Control control = (Control) evt.getSource();
        // 控件标识
        String key = control.getKey();
        // 当前业务分类
        String classificationType = this.getView().getPageCache().get("current_classification_type");
        // The action depends on the classification type cached for the page. For update_file, only
        // PZ and DY do anything.
        if ("eafc_update_file".equals(key)) {
            if ("PZ".equals(classificationType)) {
                this.saveVoucherFileInfo();
            } else if ("DY".equals(classificationType)) {
                this.saveBillFileInfo();
            }
        } else if ("eafc_retract_buttonap".equals(key)) {

        } else if ("eafc_save_buttonap".equals(key)) {
            // For the save button, FP saves invoices against the current collect info and HD saves
            // the bank receipt.
            if ("FP".equals(classificationType)) {
                // 档案采集
                DynamicObject collectInfo = getCollectInfo();
                this.saveInvoice(collectInfo);
            } else if ("HD".equals(classificationType)) {
                this.saveBankReception();
            }
        }
    }
    /**
     * 取消删除已上传文件
     *
     * @param evt
     */
    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        //取消删除
        evt.setCancel(true);
    }

    /**
     * 事后处理
     * @param evt The event
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        logger.info("档案采集文件上传地址：{}",evt.getUrls());
        if (urls != null && urls.length != 0) {
            // 上传文件地址与转换后的pdf地址
            Map<String, String> urlMaps = new HashMap<>(urls.length);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            for (int i = 0; i < urls.length; i++) {
                Object url = urls[i];
                if (url != null) {
                    String urlStr = (String) url;
                    // The storage stream is opened from the real path, while urlMaps stays keyed
                    // by the original URL.
                    urlStr = FileUtils.getRealPath(urlStr);
                    InputStream inputStream = fileService.getInputStream(urlStr);
                    //文件格式检验
                    if (urlStr.endsWith("pdf") || urlStr.endsWith("PDF")) {
                        //校验开关是否开启
                        String enableJsCheck = ConfigHelper.getValue("PARAMS_NO_ENABLE_UPLOAD_JS_CHECK");
                        boolean containJs = false;
                        if (!Boolean.TRUE.toString().equalsIgnoreCase(enableJsCheck)) {
                            containJs = archiveCollectService.containsJavaScript(inputStream);
                        }
                        // The PDF stream is closed here, after the script check and before the OFD
                        // branch. A PDF name never ends in "ofd", so the closed stream is not read
                        // again.
                        IOUtils.closeQuietly(inputStream);
                        //校验比对确认是否包涵js脚本
                        if (containJs) {
                            this.getView().showErrorNotification("文件包含js脚本，不允许上传");
                            evt.setCancel(true);
                            // The first PDF with script cancels the whole upload event. Files
                            // already collected in urlMaps are not passed on for upload.
                            return;
                        }
                    }
                    // An empty value means there is no converted PDF for this URL. The OFD branch
                    // below replaces it.
                    urlMaps.put((String) url, "");

                    if (urlStr.endsWith("ofd") || urlStr.endsWith("OFD")) {
                        // 转pdf
                        byte[] fileByte = kd.eafc.collect.common.util.FileUtils.getByte(inputStream);
                        // The OFD bytes are read from the same stream opened above, and the map
                        // then stores the converted PDF's URL.
                        String pdfUrl = FileConvertUtil.ofd2pdf(fileByte);
                        urlMaps.put((String) url, pdfUrl);
                    }
                }
            }
            // 档案采集数据
            DynamicObject collectInfo = getCollectInfo();
            // The upload path depends on the business type of the current collect record.
            String classificationType = collectInfo.getString("eafc_business_type.number");
            boolean isSuccess = false;
            //凭证专用
            if ("PZ".equals(classificationType)) {
                // PZ uploads ignore the multi callback key, so they are never split.
                isSuccess = this.uploadVoucherFile("1", urlMaps);
            } else {
                boolean isSplit = false;
                // Only the "eafc_upload_multi" callback splits the PDFs, and isSplit tells
                // uploadFile that this happened.
                if ("eafc_upload_multi".equals(evt.getCallbackKey())) {
                    urls = archiveCollectService.splitPdfs(urls);
                    isSplit = true;
                }
                isSuccess = this.uploadFile("1", urlMaps, isSplit);
            }
            if (isSuccess) {
                // The count is the number of distinct original URLs in the map, so a duplicated
                // URL is counted once.
                this.getView().showSuccessNotification("成功上传" + urlMaps.size() + "份文件");
            }
        } else {
            // A null or empty URL array ends with this tip and uploads nothing.
            this.getView().showTipNotification("文件上传地址为空");
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        //上传附件的基本信息
        evt.getAttachInfos();
    }
}
