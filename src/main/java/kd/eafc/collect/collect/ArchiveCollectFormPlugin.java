/*
 * Collects files for one archive collect record and lets the user review and correct them. The
 * record is loaded from the collectInfoPk custom parameter. It builds a file tree from the record,
 * files uploaded or scanned documents as tree nodes and eafc_collect_tree rows, and fills the
 * right-hand panel for the node the user clicks. The root TreeNode is kept serialized in the page
 * cache under root_node_key. Handlers that change the tree deserialize it, change it, push it to
 * the TreeView with updateNode and write it back. loadData has to run first (from
 * afterCreateNewData or closedCallBack) so that root_node_key and current_classification_type
 * exist before clicks, uploads and saves. Closing runs through beforeClosed and confirmCallBack,
 * which save the task status, start recognition on a pool thread, hand vouchers to the sync
 * service or delete the tree.
 */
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
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.Date;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.RecognitionService;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.NodeFileDto;
import kd.eafc.collect.service.recognition.BankReceiptAnalysisService;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import org.apache.commons.beanutils.ConversionException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.eafc.collect.util.QRCodeUtil;
import java.util.Arrays;
import kd.bos.form.IPageCache;
import kd.eafc.collect.service.impl.BillServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import java.util.Set;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.util.BigDecimalUtil;
import java.util.Iterator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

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
        // The tree and toolbar are fetched without null checks, so any layout using this plugin
        // must contain eafc_treeviewap and eafc_toolbarap; the three buttons further down are
        // optional and null-checked.
        super.registerListener(e);
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeCheckListener(this);
        tree.addTreeNodeDragListener(this);
        tree.addTreeNodeClickListener(this);

        Toolbar toolBar = this.getView().getControl("eafc_toolbarap");
        // Toolbar item clicks arrive in itemClick; files finished by the toolbar's upload control
        // arrive in afterUpload, and removal requests arrive in remove.
        toolBar.addItemClickListener(this);
        toolBar.addUploadListener(this);

        Button saveFileButton = this.getControl("eafc_update_file");
        if (saveFileButton != null) {
            // Clicks on these buttons reach click(), which dispatches on the control key and the
            // cached business type rather than on a toolbar item key.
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
        // The scanner control is bound to this page id here; scannerUpload later starts a scan on
        // it, and the scanner_* events come back in customEvent.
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
        // Node ids are strings: file nodes use their primary key as text, while catalog nodes use
        // derived ids such as <pk>-0 or <pk>-2, so clickTree looks the id up in the cached tree
        // instead of parsing it.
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
        // The root comes from root_node_key, which buildFileTree writes and every tree-changing
        // method rewrites; the lookup fails when the clicked id is not in that cached copy.
        if (clickNode == null) {
            this.getView().showTipNotification("找不到节点信息");
            return;
        }
        // 档案采集信息
        DynamicObject collectInfo = getCollectInfo();
        // getCollectInfo reloads the record from the database on every call and already shows its
        // own tip when it fails, so a missing record produces two tips.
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
        // Task status "3", the value confirmCallBack writes for confirmSubmit, hides all upload
        // entries; any other status toggles the upload buttons by node type, business type and
        // collect dimension before a panel is chosen.
        if ("3".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE,"eafc_import_local","eafc_upload","eafc_upload_pdf_only");
        } else {
            //档案采集模式-点击凭证封面
            if ("voucher_album".equals(clickNodeType)
                    && "PZ".equals(classificationType) && !"3".equals(collectDimension)) {
                // A PZ album node outside dimension "3" is not a file, so only eafc_upload is
                // offered and the method returns without showing any detail.
                this.getView().setVisible(Boolean.TRUE,"eafc_upload");
                this.getView().setVisible(Boolean.FALSE,"eafc_import_local","eafc_update_file");
                return;
            }
            //非发票、非回单且非逐张采集时切换上传按钮
            if (!"FP".equals(classificationType) && !"HD".equals(classificationType) && !"3".equals(collectDimension)) {
                // Runs for every clicked node of types other than FP and HD outside dimension "3":
                // PZ offers eafc_import_local, and every other type offers eafc_upload.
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
        // Because && binds tighter than ||, the emptiness test only groups cover, voucher and
        // attach. The value is still true exactly for the six listed types, since equals on a null
        // type returns false. Catalog and album nodes fall through and change nothing more.
        Boolean isDetailNode = StringUtils.isNotEmpty(clickNodeType) && ("cover".equals(clickNodeType) || "voucher".equals(clickNodeType)
                || "attach".equals(clickNodeType)) || "invoice".equals(clickNodeType) || "slip".equals(clickNodeType) || "bill".equals(clickNodeType);
        if (isDetailNode) {
            // Detail nodes are created by the upload methods with a pkValue entry holding the
            // eafc_collect_tree key; it may be a Long or a String after the JSON round trip, so it
            // is parsed through toString.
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
            // Each file row names the album entry it belongs to; when that entry is empty or
            // absent from the cached tree, nothing is displayed.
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
            // getUrlList receives null for the related objects here; showOtherBookTypeInfo builds
            // its own list so that FP files can pass their invoice rows instead.
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            // 集合url
            List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
            // 档案类型
            String archiveType = fileInfo.getString("eafc_archive_type");
            //自定义业务显示
            if (customBusNumList.contains(classificationType)) {
                // Configured custom business numbers are checked first, so a custom type never
                // reaches the PZ or other-type branches below.
                this.showRightCustomBusiness(businessConfig,collectInfo, fileInfo, archiveType);
            } else {
                // 不是凭证的处理
                if (!"PZ".equals(classificationType)) {
                    // Types other than PZ and the custom ones, including FP, HD and DY, go through
                    // showOtherBookTypeInfo, which picks between an embedded edit form and the
                    // built-in panels.
                    this.showOtherBookTypeInfo(fileInfo, collectInfo);
                } else {
                    // PZ files in dimension "3" are shown on their own with an editable name;
                    // other PZ dimensions are matched to their album row so that album fields can
                    // fill the panel.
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
        // Shows a file that was collected one per voucher: its image, its size in KB, its name
        // without suffix and a warning for flagged statuses; eafc_fileid is stored so
        // saveVoucherFileInfo knows which row to rename.
        String fileType = fileInfo.getString("eafc_file_suffix");
        this.showImage(urlList, fileType);
        this.getView().setVisible(Boolean.TRUE, "eafc_file_size", "eafc_original_name");
        // Integer division truncates: 1,536,000 bytes gives 1500 and displays as 1500KB, while a
        // file under 1024 bytes shows 0KB.
        Integer fileSize = fileInfo.getInt("eafc_file_size") / 1024;
        String fileStatus = fileInfo.getString("eafc_file_status");
        // Statuses 4 to 8 are shown as a warning whose text is the status enum's name; status "5"
        // is what uploadVoucherByName writes when validateFileName returns an empty result.
        if ("5".equals(fileStatus) || "4".equals(fileStatus)
                || "6".equals(fileStatus) || "7".equals(fileStatus)
                || "8".equals(fileStatus)) {
            this.getView().setVisible(Boolean.TRUE, "eafc_warn_tips");
            this.getModel().setValue("eafc_warn_tips", EafcFileConstant.FileStatus.getEnumByValue(fileStatus).getName());
        } else {
            this.getView().setVisible(Boolean.FALSE, "eafc_warn_tips");
        }
        this.getModel().setValue("eafc_file_size", fileSize + "KB");
        // saveVoucherFileInfo reads this hidden field back, so it must hold the key of the file
        // being displayed.
        this.getModel().setValue("eafc_fileid", fileInfo.getPkValue());
        //显示名称去掉后缀
        String fileName = fileInfo.getString("eafc_file_name");
        // Cuts at the last dot, so a.b.pdf displays as a.b; saveVoucherFileInfo appends the stored
        // suffix again when saving. A name without a dot makes lastIndexOf return -1 and substring
        // throw.
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        this.getModel().setValue("eafc_original_name", fileName);
        //任务状态
        String taskStatus = collectInfo.getString("eafc_task_status");
        // The update button is only switched on here; for status "3" it stays hidden because
        // initRightInfo hides it while the tree is built.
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
        // Finds the eafc_archive_info_ent row whose key, as text, equals the file's album entry
        // id; the loop does not stop at the first match, so with duplicate keys the last one wins.
        if (voucherAlbumObjs != null && !voucherAlbumObjs.isEmpty()) {
            // 当前文件实体行凭证册
            DynamicObject currentAlbum = null;
            for (int i = 0; i < voucherAlbumObjs.size(); i++) {
                DynamicObject voucherAlbumObj = voucherAlbumObjs.get(i);
                if (voucherAlbumObj != null) {
                    if (voucherAlbumObj.getPkValue().toString().equals(voucherAlbumId)) {
                        currentAlbum = voucherAlbumObj;
                    }
                }
            }
            // Without a matching album row neither the image nor the panel is updated, because
            // showRightVoucher reads the period and voucher word from that row.
            if (currentAlbum == null) {
                this.getView().showTipNotification("找不到当前文件的凭证册信息");
                return;
            }
            // The image is shown before the panel, and the business type is passed on so that
            // showRightAlbumInfo routes PZ rows to showRightVoucher.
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
        // Builds a plain url list first; only the FP case with related invoice ids replaces it
        // with a list built together with those invoice rows.
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        // 集合url
        List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
        // clickTree, the only caller, already excludes PZ before calling, so this guard passes
        // there.
        if (!"PZ".equals(classificationType)) {
            // 发票
            if ("FP".equals(classificationType)) {
                // 从file里获取发票分录id
                String invoiceDetailIdsStr = fileInfo.getString("eafc_file_detail_id_tag");
                // The tag holds comma-separated eafc_invoice ids with a trailing comma, as
                // saveInvoice writes them: "12,34," splits into two ids because split drops
                // trailing empty strings. A tag of "," alone splits into an empty array, so no
                // image is shown at all.
                if (!StringUtils.isEmpty(invoiceDetailIdsStr)) {
                    //有关联发票,拆分发票id
                    String[] invoiceDetailIds = invoiceDetailIdsStr.split(",");
                    if (invoiceDetailIds.length > 0) {
                        List<Long> invoiceIds = new ArrayList<>(
                                invoiceDetailIds.length);
                        for (String invoiceId : invoiceDetailIds) {
                            // Each entry must parse as a long; all ids are loaded in one call
                            // against the eafc_invoice entity type.
                            invoiceIds.add(Long.valueOf(invoiceId));
                        }
                        // 发票数据
                        DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load(invoiceIds.toArray(),
                                (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_invoice"));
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
        // The built-in invoice, receipt and detail panels are hidden so that only the container
        // receiving the embedded form is visible.
        this.getView().setVisible(Boolean.FALSE, "eafc_invoice_detail_flex");
        this.getView().setVisible(Boolean.TRUE, "eafc_info_edit_area");

        // The embedded form receives everything as custom parameters: the type, the first related
        // archive id, the tree row id, the collect record id, and the org, archive org and book
        // type keys.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("type", archiveType);
        String fileDetailIdTag = fileInfo.getString("eafc_file_detail_id_tag");
        //fileDetailIdTag为采集文件生成的单据数据的id
        if (StringUtil.isNotEmpty(fileDetailIdTag)) {
            // Only the first id in the tag is passed, e.g. "55,66," passes 55; a parsed value of 0
            // leaves archiveId unset.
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
        // These three references are dereferenced without null checks, so the collect record must
        // have org, archive org and book type filled in before a file is clicked.
        formShowParameter.setCustomParam("eafc_org", collectInfo.getDynamicObject("eafc_org").getPkValue());
        formShowParameter.setCustomParam("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg").getPkValue());
        formShowParameter.setCustomParam("eafc_book_type", collectInfo.getDynamicObject("eafc_book_type").getPkValue());

        // InContainer with target eafc_info_edit_area places the form inside the area made visible
        // above instead of opening a separate window.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("eafc_info_edit_area");

        // The form id is looked up again from the type; a null id raises a business exception,
        // which showOtherBookTypeInfo avoids by checking the id before it calls.
        String archiveFormId = ArchiveCommonField.getArchiveFormId(archiveType);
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
        // A new service instance is created per click and handed this plugin.
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        if ("eafc_voucher_set".equals(itemKey)) {
            // Marking a node as voucher, attachment or cover is delegated to the service;
            // setAttach receives the target node type as a string.
            archiveCollectService.setVoucher();
        } else if ("eafc_attach_set".equals(itemKey)) {
            archiveCollectService.setAttach("attach");
        } else if ("eafc_cover_set".equals(itemKey)) {
            archiveCollectService.setAttach("cover");
        } else if ("eafc_scanner_button".equals(itemKey)) { // 扫描仪
            // The scanner item does not file anything itself; it starts a scan whose results
            // arrive through customEvent.
            this.scannerUpload();
        } else if ("eafc_delete_node".equals(itemKey)) {
            this.deleteNode();
        } else if ("eafc_save".equals(itemKey)) {

        } else if ("eafc_refresh".equals(itemKey)) {
            this.refreshTree();
        } else if ("eafc_import_local".equals(itemKey) || ("eafc_import_local_multi".equals(itemKey))) {
            // These two import items only answer with a tip when clicked as toolbar items.
            this.getView().showTipNotification("请先选中凭证册进行采集");
        } else if ("eafc_save_buttonap".equals(itemKey)) {

        } else if ("eafc_syn_bds_bill".equals(itemKey)) {
            archiveCollectService.synImageBillInfo();
        } else if ("eafc_submit".equals(itemKey)) {//提交生成电子档案
            // The three flags pick the submit variant: submit passes (false, false, false),
            // re-recognise (false, false, true), temporary save (true, false, false) and manual
            // submit (true, true, false); their handling lives in ArchiveCollectService.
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
        // The business type comes from current_classification_type, which loadData caches, so it
        // is not reloaded from the database here.
        if ("eafc_update_file".equals(key)) {
            if ("PZ".equals(classificationType)) {
                // eafc_update_file saves the right-hand panel for PZ and DY only; for any other
                // type the button does nothing.
                this.saveVoucherFileInfo();
            } else if ("DY".equals(classificationType)) {
                this.saveBillFileInfo();
            }
        } else if ("eafc_retract_buttonap".equals(key)) {

        } else if ("eafc_save_buttonap".equals(key)) {
            if ("FP".equals(classificationType)) {
                // 档案采集
                DynamicObject collectInfo = getCollectInfo();
                // FP and HD share eafc_save_buttonap; the save routine is chosen by the cached
                // type and works on the current card-entry row.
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
        // Every removal request from the upload control is cancelled, so uploaded files stay in
        // the control; collected files are removed through the delete node item instead.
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
        // Each uploaded url is checked or converted before any tree change: PDFs are scanned for
        // embedded JavaScript and OFDs are converted to PDF. Only then are all files filed in one
        // call to the upload routine for the business type.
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
                    // The url is resolved to a real path before it is read; the map keys below
                    // still use the original url.
                    urlStr = FileUtils.getRealPath(urlStr);
                    // One stream per file is opened here and closed both in the PDF branch and at
                    // the end of the iteration; closeQuietly tolerates the second close.
                    InputStream inputStream = fileService.getInputStream(urlStr);
                    //文件格式检验
                    if (urlStr.endsWith("pdf") || urlStr.endsWith("PDF")) {
                        //校验开关是否开启
                        String enableJsCheck = ConfigHelper.getValue("PARAMS_NO_ENABLE_UPLOAD_JS_CHECK");
                        boolean containJs = false;
                        if (!Boolean.TRUE.toString().equalsIgnoreCase(enableJsCheck)) {
                            containJs = archiveCollectService.containsJavaScript(inputStream);
                        }
                        IOUtils.closeQuietly(inputStream);
                        //校验比对确认是否包涵js脚本
                        if (containJs) {
                            this.getView().showErrorNotification("文件包含js脚本，不允许上传");
                            evt.setCancel(true);
                            return;
                        }
                    }
                    // Registers the file with an empty display url; an OFD then overwrites that
                    // entry with its PDF url.
                    urlMaps.put((String) url, "");

                    if (urlStr.endsWith("ofd") || urlStr.endsWith("OFD")) {
                        // 转pdf
                        byte[] fileByte = kd.eafc.collect.common.util.FileUtils.getByte(inputStream);
                        String pdfUrl = FileConvertUtil.ofd2pdf(fileByte);
                        urlMaps.put((String) url, pdfUrl);
                    }
                    IOUtils.closeQuietly(inputStream);
                }
            }
            // 档案采集数据
            DynamicObject collectInfo = getCollectInfo();
            // The business type is taken from the reloaded record here, not from the page cache.
            String classificationType = collectInfo.getString("eafc_business_type.number");
            boolean isSuccess = false;
            //凭证专用
            if ("PZ".equals(classificationType)) {
                // PZ files go to uploadVoucherFile with source "1"; scanner uploads in customEvent
                // pass "2".
                isSuccess = this.uploadVoucherFile("1", urlMaps);
            } else {
                boolean isSplit = false;
                // For the eafc_upload_multi callback the PDFs are split and the map is rebuilt
                // over the split urls. A split url keeps a display url only if it equals an
                // original key; otherwise it gets an empty one. The files are then filed as split.
                if ("eafc_upload_multi".equals(evt.getCallbackKey())) {
                    urls = archiveCollectService.splitPdfs(urls);
                    isSplit = true;
                    // the split pages are what is uploaded
                    Map<String, String> splitMaps = new HashMap<>(urls.length);
                    for (Object splitUrl : urls) {
                        splitMaps.put((String) splitUrl, urlMaps.containsKey(splitUrl) ? urlMaps.get(splitUrl) : "");
                    }
                    urlMaps = splitMaps;
                }
                isSuccess = this.uploadFile("1", urlMaps, isSplit);
            }
            if (isSuccess) {
                // The count is the size of the final map, so after a split it counts the split
                // outputs rather than the files the user picked.
                this.getView().showSuccessNotification("成功上传" + urlMaps.size() + "份文件");
            }
        } else {
            this.getView().showTipNotification("文件上传地址为空");
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        //上传附件的基本信息
        evt.getAttachInfos();
    }


    /*
 * 档案采集表单插件
 */

  /**
   * 关闭前提示
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    // Closing is intercepted for unfinished tasks: the first close shows a confirmation and is
    // cancelled, and the confirmed path calls trulyClose, which marks the cache so that this
    // method lets the second close through.
    super.beforeClosed(e);
    ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
    // confirm_result is "quit" only after trulyClose, so this branch runs for the close that
    // trulyClose itself triggers.
    String confirmQuit = getView().getPageCache().get("confirm_result");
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
    // A task in status "3" closes with no prompt.
    if ("3".equals(oldTaskStatus)) {
      return;
    }
    // Only status "0" asks for confirmation; any other status, such as "1", "4" or "5", closes
    // without a prompt and without refreshing the parent.
    if ("0".equals(oldTaskStatus)) {
      // Cancelling here keeps the form open; the answer arrives in confirmCallBack under the id
      // closeConfirm.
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

    // Handles the answers to four confirmation ids, and each branch acts only on Yes; a No leaves
    // the form open, because the close that raised closeConfirm was already cancelled.
    super.confirmCallBack(messageBoxClosedEvent);
    String backId = messageBoxClosedEvent.getCallBackId();
    String resultValue = messageBoxClosedEvent.getResultValue();
    DynamicObject collectInfo = getCollectInfo();
    // Without a collect record there is nothing to update, so the form closes through trulyClose
    // to skip the close prompt.
    if (collectInfo == null) {
      getView().showTipNotification("找不到采集信息");
      trulyClose();
      return;
    }
    // 获取虚拟树上文件总数重命名任务名称
    QFilter voucherFilter = new QFilter("eafc_archiveid", "=", collectInfo.getPkValue());
    DynamicObject[] treeFiles = BusinessDataServiceHelper.load("eafc_collect_tree",
        "id, eafc_file_detail_id_tag, eafc_file_url, eafc_file_status", voucherFilter.toArray());
    int fileNums = 0;
    if (treeFiles != null && treeFiles.length > 0) {
      fileNums = treeFiles.length;
    }
    String classificationStr = collectInfo.getString("eafc_business_type.number");
    // The task name is the name mapped to the business type, then the file count, then a
    // timestamp: 12 rows give <name>_12件_<yyyyMMddHHmmss>. It is set on every answer but persisted
    // only by the branches that save the record.
    String taskName = (String) EafcCollectConstant.getNameMap().get(classificationStr)
        + "_" + fileNums + "件_" + DateUtils.format(new Date(), "yyyyMMddHHmmss");
    collectInfo.set("eafc_task_name", taskName);
    // confirmSubmit moves the task to status "3", stores the count in the status text and sets an
    // end time, and saves the record before any related writes.
    if ("confirmSubmit".equals(backId) && "Yes".equals(resultValue)) {
      collectInfo.set("eafc_task_status", "3");
      collectInfo.set("eafc_status_describe", "采集成功数量:" + fileNums);

      // 记录结束时间
      collectInfo.set("eafc_end_date", new Date());
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});

      // 发票、回单采集完成后将文件设为启用状态
      if ("FP".equals(classificationStr) || "HD".equals(classificationStr)) {
        // For FP and HD the collected tree rows are switched to enabled after the task has been
        // saved.
        RecognitionService recognitionService = new RecognitionService();
        recognitionService.setFileEnableStatus(treeFiles, classificationStr);
      }

      // 以凭证维度采集进来时，记录凭证与单据的关联
      if (StringUtil.isNotEmpty(getPageCache().get("voucherPkId"))) {
        // The voucher keys are cached by saveBillFileInfo only when it found a linked voucher with
        // an allowed status; their presence leads to a voucher-to-bill link row and a relation
        // status update for that voucher.
        String voucherId = getPageCache().get("voucherPkId");
        String billUUid = getPageCache().get("billUUid");
        String voucherUUid = getPageCache().get("voucherUUid");
        QFilter qFilter = new QFilter("eafc_uniqueid", "=", billUUid);
        // The bill is found by the unique id that saveBillFileInfo cached as billUUid.
        DynamicObject bill =
            BusinessDataServiceHelper.loadSingle("eafc_bill", "fid,eafc_billno",
                qFilter.toArray());
        // The link row stores the keys and unique ids of both voucher and bill, with a fixed
        // manual source system text.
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
        // packageBaseDtoById builds the base records for the voucher id under PZ, and
        // syncVoucherRelStatus updates its relation status.
        voucherIds.add(Long.parseLong(voucherId));
        List<ArcBaseDto> baseDtoList = new ArrayList<>();
        baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("PZ", voucherIds));
        BusRelationHelper.syncVoucherRelStatus(baseDtoList);
      }
      // trulyClose runs last, so every save above is done before the form closes.
      trulyClose();
    } else if ("confirmRecog".equals(backId) && "Yes".equals(resultValue)) {
      // confirmRecog saves status "4" with progress 0.1 first, so the task shows as running before
      // recognition starts.
      collectInfo.set("eafc_task_status", "4");
      collectInfo.set("eafc_status_describe", "识别中");
      collectInfo.set("eafc_collect_progress", new BigDecimal("0.1"));
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});

      // 启动线程池执行识别任务
      String batchNo = collectInfo.getString("eafc_batch_no");
      // Recognition runs once on a pool thread that carries the current request context, and the
      // form closes without waiting. The lambda captures this collectInfo instance, so on failure
      // it saves status "5", progress 1 and the error text cut to 200 characters on top of the
      // values saved above.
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
      // The tip goes to the parent list page, because this form closes immediately afterwards.
      showListViewTips("提交成功，后续请在离线采集任务中查看结果");
      trulyClose();
    } else if ("voucherSubmit".equals(backId) && "Yes".equals(resultValue)) {
      // voucherSubmit saves status "1" before calling submitArrange, which continues only when the
      // record it receives is in status "1".
      collectInfo.set("eafc_task_status", "1");
      collectInfo.set("eafc_status_describe", "采集成功数量:" + fileNums);

      // 记录结束时间
      collectInfo.set("eafc_end_date", new Date());
      SaveServiceHelper.save(new DynamicObject[]{collectInfo});
      // 提交整理
      submitArrange(collectInfo);
    } else if ("closeConfirm".equals(backId) && "Yes".equals(resultValue)) {
      // closeConfirm with Yes deletes the whole tree of this collect record before closing, so
      // files that were not submitted are discarded.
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
    // Null becomes an empty string, and text at or under the limit is returned unchanged; a
    // 250-character message with maxLength 200 keeps its first 200 characters.
    if (message == null) {
      return "";
    }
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
    // Receives the scanner control's events: each successful scan is filed immediately and counted
    // in the page cache, and the finish event reports the total.
    super.customEvent(e);
    String eventName = e.getEventName();
    String eventArgs = e.getEventArgs();
    DynamicObject collectInfo = getCollectInfo();
    // The record is required before any event is handled, including failure and finish events.
    if (collectInfo == null) {
      getView().showTipNotification("找不到采集信息");
      return;
    }
    if ("scanner_success".equals(eventName)) {
      // 上传结果，返回上传的文件信息
      if (StringUtils.isEmpty(eventArgs)) {
        return;
      }
      // The payload is read as {"data":{"url":...,"name":...}}; the url is what gets filed, and
      // the name only goes to the log.
      JSONObject json = JSON.parseObject(eventArgs);
      JSONObject data = json.getJSONObject("data");

      String url = data.getString("url");
      String name = data.getString("name");
      logger.info("扫描仪上传成功：" + url + "," + name);
      try {
        // 每次事件只上传单个文件
        Map<String, String> urlMap = new HashMap<>();
        // One-entry map with an empty display url, filed with source "2" through the same routines
        // the toolbar upload uses with "1".
        urlMap.put(url, "");
        String classificationType = collectInfo.getString("eafc_business_type.number");

        boolean uploaded;
        if ("PZ".equals(classificationType)) {
          uploaded = uploadVoucherFile("2", urlMap);
        } else {
          uploaded = uploadFile("2", urlMap, false);
        }
        // A failed filing leaves the counter unchanged; the routines have already shown their own
        // tip.
        if (!uploaded) {
          return;
        }

        // uploadedFileSize counts the successful scans of one batch as a string: absent becomes
        // "1", then "2", "3" and so on.
        String uploadedFileSizeStr = getView().getPageCache().get("uploadedFileSize");
        if (StringUtils.isEmpty(uploadedFileSizeStr)) {
          getView().getPageCache().put("uploadedFileSize", "1");
        } else {
          int uploadedFileSize = Integer.parseInt(uploadedFileSizeStr);
          getView().getPageCache().put("uploadedFileSize", String.valueOf(uploadedFileSize + 1));
        }
      } catch (Exception exception) {
        // Errors are logged and shown but not rethrown, so later scans of the same batch are still
        // processed.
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
      // The count is shown and then removed, so the next batch starts counting from empty; a batch
      // with no successful file shows nothing.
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
    // Only the close of the bill image synchronisation dialog is handled; other dialogs return
    // without changes.
    String actionId = closedCallBackEvent.getActionId();
    if ("eafc_syn_bill_image".equals(actionId)) {
      //刷新附件视图
      TreeView tree = this.getView().getControl("eafc_treeviewap");
      // The tree is emptied and rebuilt from the database so that rows written during
      // synchronisation appear; loadData rewrites root_node_key, and refreshTree then pushes it
      // and resets the buttons.
      tree.deleteAllNodes();
      loadData();
      refreshTree();
    }
  }


  @Override
  @SuppressWarnings("squid:S3776")
  public void propertyChanged(PropertyChangedArgs e) {
    // Keeps the invoice JSON array cached under INVOICE_CACHE_KEY in step with the card entry:
    // element i belongs to card row i, since showInvoiceInfo appends one element per row in order.
    super.propertyChanged(e);
    String fieldKey = e.getProperty().getName();
    CardEntry cardEntry = (CardEntry) this.getControl("eafc_entryentity");
    // Both branches act on the current card row and return when it lies outside the row count or
    // the array is missing.
    int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
    int rowCount = getView().getModel().getEntryRowCount("eafc_entryentity");
    // Changing the invoice type redraws the row: fields of the old type are hidden, then fields of
    // the new type are shown and filled from the cached element.
    if (StringUtils.equals(ArchiveCollectService.INVOICE_TYPE_COMBO, fieldKey)) {
      // 改发票
      String newInvoiceType = "";
      ChangeData[] changeDatas = e.getChangeSet();
      // Only a single-row change is handled; a batch change set returns without touching the
      // cache.
      if (changeDatas.length == 1) {
        newInvoiceType = changeDatas[0].getNewValue().toString();
      } else {
        return;
      }
      logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
      // 缓存里的发票类型数组
      JSONArray invoiceArray = JSON.parseArray(
          this.getPageCache().get(ArchiveCollectService.INVOICE_CACHE_KEY));
      if (invoiceArray != null && invoiceArray.size() != 0 && rowIndex < rowCount) {
        JSONObject invoice = invoiceArray.getJSONObject(rowIndex);
        // 获取旧发票类型对应的字段映射关系
        Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getInvoiceField(
            invoice.getLong("invoice_type"));
        // 先隐藏掉所有上一轮发票类型的字段
        for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
          // getControl returns null for a mapped field that is not on this layout, so that field
          // is skipped.
          if (null != getControl(invoiceField.getValue())) {
            cardEntry.setChildVisible(Boolean.FALSE, rowIndex, invoiceField.getValue());
          }
        }

        // 再显示当前类型的所有字段
        invoice.put("invoice_type", newInvoiceType);
        // Switching to either electric type clears invoice_code in the cached element, so the code
        // field of the new type is filled empty.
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
          // Shows and fills each field of the new type for this row only, addressed by row index
          // on the card entry.
          if (null != getControl(invoiceField.getValue())) {
            cardEntry.setChildVisible(Boolean.TRUE, rowIndex, invoiceField.getValue());
            // 一个页面字段对应多个发票属性，取有值的属性填入
            if (invoiceField.getKey().contains(",")) {
              // A key such as "a,b" maps several JSON properties to one field; each non-empty
              // property is written in turn, so with a="1" and b="2" the field ends up showing
              // "2".
              String[] valueKeys = invoiceField.getKey().split(",");
              for (String valueKey : valueKeys) {
                if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                  getModel().setValue(invoiceField.getValue(),
                      invoice.getString(valueKey), rowIndex);
                }
              }
            } else {
              // Single keys are copied directly; invoice date, travel date and issue date fields
              // are formatted to yyyy-MM-dd strings first.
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
      // Any other field edit is copied into the cached element of the current row.
      ChangeData[] changeDatas = e.getChangeSet();
      if (changeDatas.length == 1) {
        newValue = changeDatas[0].getNewValue();
      } else {
        return;
      }
      logger.info("修改发票{}-{}", fieldKey, newValue);
      // 日期值特殊处理
      if (newValue instanceof Date) {
        // Dates are stored as yyyy-MM-dd strings and referenced objects as their id, so the cache
        // holds only plain JSON values.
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
      // Fields not mapped for the row's current type are ignored; a composite key such as "a,b"
      // receives the same value under both a and b.
      if (invoiceFieldMap.containsValue(fieldKey)) {
        // 当前修改的字段在当前类型的发票中
        for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
          if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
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
      // The array is written back even when nothing matched, which leaves its content unchanged.
      this.getPageCache().put(ArchiveCollectService.INVOICE_CACHE_KEY, invoiceArray.toJSONString());
    }
  }


  private void loadData() {

    // 根据采集任务重新加载页面数据
    DynamicObject collectInfo = getCollectInfo();
    // getCollectInfo has already shown a tip when the parameter or the record is missing.
    if (collectInfo == null) {
      return;
    }
    // A record without a business type stops here, before anything is cached or built.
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
    // The list page id arrives as the collectListPageId custom parameter; without it, or when that
    // view no longer exists, no tip is shown.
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
    // The flag must be cached before close(), because close triggers beforeClosed, which would
    // otherwise prompt again or cancel the close.
    getView().getPageCache().put("confirm_result", "quit");
    getView().close();
  }


  /**
   * 提交整理
   */
  private void submitArrange(DynamicObject collectInfo) {
    // Packs the tree and the collect record into one ArchiveVoucherDTO and hands the list to the
    // sync service; the form closes only when the service reports success.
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
    // Returns silently unless the record is in status "1", which confirmCallBack sets just before
    // calling.
    if (!"1".equals(taskStatus)) {
      return;
    }
    // Step 4: 采集维度不为"3"时构造虚拟树
    String collectDimension = collectInfo.getString("eafc_collect_dimension");
    //获取树的根节点
    TreeNode rootNode = null;
    // For dimension "3" no tree is built and the DTO carries a null root; other dimensions rebuild
    // the tree from the album rows with FileTreeService rather than reading the page cache.
    if (!"3".equals(collectDimension)) {
      // 获取凭证册信息
      DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
      // An empty album collection stops with a tip, since the tree is built from those rows.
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
    // saveVoucher receives a one-element list; the flag in its MsgDto decides between closing and
    // showing the returned message.
    MsgDto msgDto = archiveSyncService.saveVoucher(voucherNodeList);
    //Step 6：整理成功之后关闭表单
    if (msgDto.isFlag()) {
      getView().showSuccessNotification("离线采集成功");
      trulyClose();
    } else {
      // On failure the form stays open and the message from the service is shown.
      getView().showSuccessNotification(msgDto.getMsg());
    }
  }

  /**
   * 刷新父页面
   */
  private void refreshParentView() {
    // Called from beforeClosed on the final close; the list page id comes from the same custom
    // parameter that showListViewTips reads.
    String parentPageId = (String) getView().getFormShowParameter()
        .getCustomParam("collectListPageId");
    // A close parameter of "1" also closes the parent view, after marking its cache with isQuit
    // set to "1".
    if ("1".equals(getView().getFormShowParameter().getCustomParam("close"))) {
      // 需要将父界面也关闭
      getView().getParentView().getPageCache().put("isQuit", "1");
      getView().getParentView().close();
    }

    // 不存在父界面，就不刷新
    if (StringUtils.isEmpty(parentPageId)) {
      return;
    }
    // The list is refreshed by invoking its refresh operation, and sendFormAction is then called
    // for the parent so that the refresh reaches it.
    IFormView parentView = getView().getView(parentPageId);
    if (null != parentView) {
      parentView.invokeOperation("refresh");
      this.getView().sendFormAction(parentView);
    }

  }

    private void saveBankReception() {
        // Saves the current card row of an HD file node as an eafc_bank_receipt and records its id
        // in the file row's comma-separated tag, where position i of the tag belongs to card row
        // i.
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        // The root is deserialized once and every node change below is made on this instance, so
        // updateNode and the cache write push the same object.
        TreeNode pageCacheRootNode = SerializationUtils.fromJsonString(getPageCache().get("root_node_key"), TreeNode.class);
        // 1.获取当前分录行
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        // 2.获取树中当前节点所对应的文件数据
        DynamicObject focusNodeFileObj = this.getFocusNodeFileObj();
        // getFocusNodeFileObj has already shown a tip when the focused node has no numeric
        // pkValue.
        if (null == focusNodeFileObj) {
            return;
        }
        // Amount and trade date are required; "0E-10" is the string form of a zero BigDecimal with
        // scale 10, so a zero amount counts as missing.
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
        // The focus node is taken from pageCacheRootNode rather than a fresh copy, so
        // recoverNormalNodeColor changes the node that updateNode later sends.
        TreeNode focusNode = this.getFocusNode(pageCacheRootNode);
        focusNode.getText();
        // An empty tag means the file has no saved receipt yet; the new receipt id is written as
        // "id," and the file status is set to "0".
        String fileDetailTagStr = focusNodeFileObj.getString("eafc_file_detail_id_tag");
        // 3.当前节点没有已保存的对应回单
        if (StringUtils.isEmpty(fileDetailTagStr)) {
            // 重复校验
            if (this.checkBankExist(null)) {
                // checkBankExist(null) matches any receipt with the same org, book type and row
                // fields, without excluding an id.
                this.getView().showTipNotification("已存在重复数据，不能新增");
                return;
            }
            // 4.新增一条回单
            Object newId = this.newBankReceipt(focusNodeFileObj);
            // 为当前文件数据回写对应的回单ID
            focusNodeFileObj.set("eafc_file_detail_id_tag", String.valueOf(newId).concat(","));
            focusNodeFileObj.set("eafc_file_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{focusNodeFileObj});
            // The node colour is reset, the row's error text cleared, and the tree and cache are
            // updated before returning.
            fileTreeService.recoverNormalNodeColor(focusNode);
            // 清空错误信息
            this.getView().getModel().setValue("eafc_error_info", "", entryCurrentRowIndex);
            this.getView().showSuccessNotification("保存成功");
            //重新加载当前树节点
            tree.updateNode(pageCacheRootNode);
            getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(pageCacheRootNode));
            return;
        }
        //5.当前节点文件数据中存在对应的回单ID
        String[] fileDetailIdArr = fileDetailTagStr.split(",");
        if (entryCurrentRowIndex >= fileDetailIdArr.length) {
            this.getView().showTipNotification("找不到位置为" + entryCurrentRowIndex + "对应的回单信息");
            return;
        }
        String bankReceiptIdStr = fileDetailIdArr[entryCurrentRowIndex];
        // An empty entry, as the middle one in "11,,33", has no id and is rejected.
        if (StringUtils.isEmpty(bankReceiptIdStr)) {
            this.getView().showTipNotification("回单id为空");
            return;
        }
        // A literal "null" entry marks a row that has no receipt yet.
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
            // The tag is rebuilt with the new id in place and a trailing comma, so
            // ["11","77","33"] becomes "11,77,33,"; the file status is left to the completeness
            // check further down.
            String fileDetailTagResult = "";
            for (String str : fileDetailIdArr) {
                fileDetailTagResult = fileDetailTagResult.concat(str).concat(",");
            }
            focusNodeFileObj.set("eafc_file_detail_id_tag", fileDetailTagResult);
            SaveServiceHelper.save(new DynamicObject[]{focusNodeFileObj});
        } else {
            // 6.当前行存在对应的回单
            Long bankReceiptId = Long.valueOf(bankReceiptIdStr);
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
            // The date is stored twice, as a yyyy-MM-dd string and as a date, and the period is
            // set to the first day of that month.
            bankObj.set("eafc_tradedate", DateUtils.format(tradedate, "yyyy-MM-dd"));
            bankObj.set("eafc_tradedate_date", tradedate);
            if (tradedate != null) {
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
            // Both status fields are set to "2" on every update.
            bankObj.set("eafc_data_stauts", "2");
            bankObj.set("eafc_delete", "2");
            // Updates go through the entity's save operation with default options, whereas new
            // receipts are created by BankReceiptAnalysisService.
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

    private boolean checkBankExist(Long entityId) {
        // Returns true when another eafc_bank_receipt with the same org, book type and all row
        // fields exists; a missing collect record returns false after a tip, which lets the save
        // continue.
        DynamicObject collectInfo = this.getCollectInfo();
        if (null == collectInfo) {
            this.getView().showTipNotification("找不到采集信息");
            return false;
        }
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        Long bookType = collectInfo.getDynamicObject("eafc_book_type").getLong("id");
        Long org = collectInfo.getDynamicObject("eafc_org").getLong("id");

        QFilter qFilter1 = new QFilter("org", "=", org);
        qFilter1 = qFilter1.and("eafc_book_type", "=", bookType);
        // An empty trade id is compared as a single space rather than as null.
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
        // Only existence is queried; no rows are loaded.
        return QueryServiceHelper.exists("eafc_bank_receipt", qFilter1.toArray());
    }

    // Builds the recognition detail from the current entry row, the file data of the node and the collect
    // info. It then saves one receipt through the analysis service and returns the new receipt's
    // id.
    private Object newBankReceipt(DynamicObject focusNodeFileObj) {
        BankReceiptAnalysisService bankReceiptAnalysisService = new BankReceiptAnalysisService();
        // The current card row is read again instead of being passed in; within one click it is
        // the same row the caller validated.
        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        // 构建回单详细信息
        JSONObject bankReceiptReconongnizeDetailObj = new JSONObject();
        // The recognition detail uses f-prefixed keys, except eafc_entity_status, which keeps the
        // field key.
        bankReceiptReconongnizeDetailObj.put("ftradeId",
                getModel().getValue("eafc_tradeid", rowIndex));
        bankReceiptReconongnizeDetailObj.put("fpaymentBank",
                getModel().getValue("eafc_paymentbank", rowIndex));
        bankReceiptReconongnizeDetailObj.put("fpayeeAccount",
                getModel().getValue("eafc_payeeaccount", rowIndex));
        bankReceiptReconongnizeDetailObj.put("fpayeeName",
                getModel().getValue("eafc_payeename", rowIndex));
        bankReceiptReconongnizeDetailObj.put("fpaymentAccount",
                getModel().getValue("eafc_paymentaccount", rowIndex));
        bankReceiptReconongnizeDetailObj.put("famount",
                getModel().getValue("eafc_amount", rowIndex));
        // The caller has already rejected a null trade date, so a real date is formatted here as
        // yyyy-MM-dd.
        Date tradeDate = (Date) getModel().getValue("eafc_tradedate_date", rowIndex);
        bankReceiptReconongnizeDetailObj.put("ftradeDate",
                DateUtils.format(tradeDate, "yyyy-MM-dd"));
        bankReceiptReconongnizeDetailObj.put("fpayeeBank",
                getModel().getValue("eafc_payeebank", rowIndex));
        bankReceiptReconongnizeDetailObj.put("ftradeType",
                getModel().getValue("eafc_tradetype", rowIndex));
        bankReceiptReconongnizeDetailObj.put("fpaymentName",
                getModel().getValue("eafc_paymentname", rowIndex));
        bankReceiptReconongnizeDetailObj.put("ftradeNumber",
                getModel().getValue("eafc_bank_no", rowIndex));
        bankReceiptReconongnizeDetailObj.put("eafc_entity_status",
                getModel().getValue("eafc_entity_status", rowIndex));
        // 文件节点
        NodeFileDto nodeFileDto = new NodeFileDto();
        // The receipt is tied to the tree file through the file's name, size and url.
        nodeFileDto.setFileName(focusNodeFileObj.getString("eafc_file_name"));
        nodeFileDto.setFileSize(focusNodeFileObj.getLong("eafc_file_size"));
        nodeFileDto.setFileUrl(focusNodeFileObj.getString("eafc_file_url"));
        // 采集信息
        DynamicObject collectInfo = this.getCollectInfo();
        JSONObject collectInfoObj = new JSONObject();
        // Book type, org and archive org are dereferenced without checks, so all three must be set
        // on the record.
        collectInfoObj.put("bookType", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        collectInfoObj.put("orgId", collectInfo.getDynamicObject("eafc_org").getLong("id"));
        collectInfoObj.put("arcorg", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"));

        // The caller writes the returned id into the file row's tag.
        return bankReceiptAnalysisService.saveSingleBankReceipt(bankReceiptReconongnizeDetailObj, nodeFileDto, collectInfoObj);
    }

    private void saveInvoice(DynamicObject collectionInfo) {
        // Saves the current card row of an FP file node. A new invoice is created when the file's
        // tag is empty; otherwise the invoice at the row's tag position is updated, followed by
        // the completeness check and an inspection run.
        TreeNode pageCacheRootNode = SerializationUtils.fromJsonString(getPageCache().get("root_node_key"), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        // 获取当前分录行
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("eafc_entryentity");
        // The combo value is the invoice type code; the field map for that code has JSON keys as
        // map keys and card-field keys as values.
        String invoiceType = (String) this.getModel().getValue(ArchiveCollectService.INVOICE_TYPE_COMBO, entryCurrentRowIndex);
        Map<String, String> invoiceField = InvoiceCollectField.getInvoiceField(Long.valueOf(invoiceType));
        if (null != invoiceField && !invoiceField.isEmpty()) {
            //构造Json
            JSONObject invoiceInfo = new JSONObject();
            // Every JSON also carries the type, the archive org, the book type and the record's
            // in/out source flag.
            invoiceInfo.put("invoice_type", invoiceType);
            invoiceInfo.put("eafc_arcorg", collectionInfo.getDynamicObject("eafc_arcorg").getLong("id"));
            invoiceInfo.put("eafc_book_type", collectionInfo.getDynamicObject("eafc_book_type").getLong("id"));
            invoiceInfo.put("eafc_source_in_out", collectionInfo.getString("eafc_source_in_out"));
            for (Map.Entry<String, String> m : invoiceField.entrySet()) {
                String keys = m.getKey();
                String value = m.getValue();

                // A composite key such as "a,b" puts the field value under a, under b and, through
                // the put that follows, under "a,b" itself.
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

                // eafc_entity_status is copied once per mapping; every copy writes the same value.
                invoiceInfo.put("eafc_entity_status", this.getModel().getValue("eafc_entity_status", entryCurrentRowIndex));

            }

            TreeNode focusNode = this.getFocusNode(pageCacheRootNode);
            // Nodes whose data is not a map are rejected before the type test.
            if (!(focusNode.getData() instanceof Map)) {
                this.getView().showTipNotification("节点信息有误");
                return;
            }
            String focusNodeType = focusNode.getType();
            // Only invoice and attach nodes can be saved; catalog and album nodes are refused.
            if (!"invoice".equals(focusNodeType) && !"attach".equals(focusNodeType)) {
                this.getView().showTipNotification("请选中需要保存的发票节点");
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>) focusNode.getData();
            if (null == dataMap || dataMap.get("pkValue") == null) {
                this.getView().showTipNotification("找不到文件");
                return;
            }
            // The file row is reloaded from the database so that its current tag is used rather
            // than the copy held in the tree.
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
            // A found invoice counts as a duplicate only when it has a serial_no.
            boolean existInvoiceFlag = null != existInvoice && !StringUtils.isEmpty(existInvoice.getString("serial_no"));
            String detailInvoiceIds = fileObj.getString("eafc_file_detail_id_tag");
            FileTreeService fileTreeService = new FileTreeService();
            // With an empty tag a duplicate blocks the save; otherwise a new invoice is created
            // from the JSON.
            if (StringUtils.isEmpty(detailInvoiceIds)) {
                if (existInvoiceFlag) {
                    this.getView().showTipNotification("保存失败，存在相同的发票");
                    return;
                }
                //内部保存
                Object mainInvoiceId = null;
                try {
                    // Unlike the JSON above, the archive org is optional here; storeForm is passed
                    // along with book type and org.
                    JSONObject collectInfo = new JSONObject();
                    collectInfo.put("bookType", collectionInfo.getDynamicObject("eafc_book_type").getLong("id"));
                    collectInfo.put("orgId", collectionInfo.getDynamicObject("eafc_org").getLong("id"));
                    if (collectionInfo.getDynamicObject("eafc_arcorg") != null) {
                        collectInfo.put("arcorg", collectionInfo.getDynamicObject("eafc_arcorg").getLong("id"));
                    }
                    collectInfo.put("storeForm", collectionInfo.getString("eafc_store_form"));
                    // File name, download url and a fixed manual source are added only when a new
                    // invoice is created.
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
                    // The new invoice is reloaded to get its key; the tag becomes "id,", the file
                    // status "0", and the node colour, tree and cache are updated.
                    DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(mainInvoiceId, "eafc_invoice");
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
            // With a non-empty tag, row i updates the invoice at entry i: tag "12,34," with row 1
            // updates 34. A row past the entries stops with a tip.
            String[] fileDetailIdArr = detailInvoiceIds.split(",");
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
                // As with receipts, the file status returns to "0" only when checkTreeFile accepts
                // every tag entry for FP.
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

        // The stored type is a string; getLong parses it back into the Long key of the
        // required-field map.
        Long invoiceType = invoiceInfo.getLong("invoice_type");
        InvoiceCollectField.getInvoiceField(invoiceType.longValue());

        // A type with no required-field list fails with its own tip, and the caller then shows its
        // missing-field tip as well.
        List<String> mustFieldList = (List<String>) InvoiceCollectField.getAllMustField().get(invoiceType);
        if(CollectionUtils.isEmpty(mustFieldList)){
            this.getView().showTipNotification("找不到当前发票类型的必填字段");
            return false;
        }

        // Blank keys in the list are skipped; a value of null or the empty string fails, while
        // whitespace or 0 passes.
        for (String mustField : mustFieldList) {
            if(StringUtils.isEmpty(mustField)){
                continue;
            }
            if(invoiceInfo.get(mustField) == null || "".equals(invoiceInfo.get(mustField))){
                return false;
            }
        }

        return true;
    }


    /**
     * 获取聚焦节点关联的档案对象
     * @return 档案对象
     */
    private DynamicObject getFocusNodeFileObj(){
        // Uses the no-argument getFocusNode, which deserializes its own copy of the tree; the node
        // is only read here.
        TreeNode node = getFocusNode();
        Map<String, Object> nodeData = (Map) node.getData();
        if (nodeData==null||nodeData.get("pkValue")==null){
            getView().showTipNotification("找不到文件");
            return null;
        }
        // Catalog nodes carry pkValues such as "123-0", which fail Long.valueOf and produce the
        // select-node tip.
        Long pkValue = 0l;
        try{
            pkValue=Long.valueOf(nodeData.get("pkValue").toString());
        }catch (Exception e){
            getView().showTipNotification("请选中需要保存的节点");
            return null;
        }
        // The returned row may be null when the key is not in eafc_collect_tree.
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_collect_tree");
        return fileObj;
    }

    /**
     * 获取聚焦节点
     * @return
     */
    private TreeNode getFocusNode() {
        // Each call deserializes a separate tree from the cache, so changes made to the returned
        // node are lost unless the caller works from a root it writes back.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        // The focus id comes from the TreeView's state and is looked up in the cached tree; an id
        // not found there yields null.
        String focusNodeId = treeState.getFocusNodeId();
        TreeNode node = rootNode.getTreeNode(focusNodeId,5);
        return node;
    }

    /**
     * 获取聚焦节点
     * @return
     */
    private TreeNode getFocusNode(TreeNode rootNode) {
        // Returns a node inside the caller's root, so the caller can change it and then push and
        // cache that same root.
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
        // Loads the type "3" rows belonging to the given key and sets their voucher number;
        // isFileAttach picks whether they are matched by album entry id or by parent id.
        if (ObjectUtils.isEmpty(voucherAlbumId)){return;}
        if(isFileAttach){
            //查找关联的附件
            QFilter attachFilter = new QFilter("eafc_archive_entryid", "=",voucherAlbumId);
            attachFilter.and("eafc_archive_type", "=","3");
            // Only eafc_voucher_no is loaded, which is the one field changed and saved.
            attachObjs = BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_voucher_no", attachFilter.toArray());
        }else {
            //查找父节点下的所有附件
            QFilter attachFilter = new QFilter("eafc_parentid", "=", voucherAlbumId.toString());
            attachFilter.and("eafc_archive_type", "=","3");
            attachObjs = BusinessDataServiceHelper.load("eafc_collect_tree", "eafc_voucher_no", attachFilter.toArray());
        }
        if (attachObjs==null||attachObjs.length==0){return;}
        for (DynamicObject attachObj:attachObjs){
            if (attachObj==null) {
                continue;
            }
            attachObj.set("eafc_voucher_no",voucherNo);
        }
        // All matched rows are saved in one call.
        SaveServiceHelper.save(attachObjs);
    }

    /**
     * 上传文件
     * @param fileResource 文件来源的唯一标识
     * @param urls 上传的文件的真实路径和预览路径
     * @return boolean
     */
    private boolean uploadFile(String fileResource,Map<String, String> urls,boolean isSplit){
        // Files non-PZ uploads under an album node: the routine for the business type builds tree
        // nodes and unsaved eafc_collect_tree rows, which are saved in one batch before the tree
        // and cache are updated.
        TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);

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
            // Only dimension "2" selects an album, the first child of the root; with any other
            // dimension no album is chosen and the tip below is shown.
            currentAlbumNode=voucherAlbumNodes.get(0);
        }
        if (currentAlbumNode == null) {
            getView().showTipNotification("请选中要上传的册节点");
            return false;
        }

        //获取当前凭证册最大单据序号
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        // getMaxUploadIndex gives the highest index in the album; -1 stops the upload, otherwise
        // numbering continues after it, so a maximum of 4 makes the first new file 5.
        int uploadIndex = archiveCollectService.getMaxUploadIndex(currentAlbumNode);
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
        // Routing: DY goes to uploadBillFile, configured custom numbers to uploadCustomBusFile,
        // and everything else, including FP and HD, to uploadInvoiceFile.
        List< String> busNumList =  businessTypeConfig.getCustomBusNumList();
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
        // An empty list, for example when every FP file is over 10 MB, returns false without
        // touching the tree or cache, so no success tip is shown.
        if (CollectionUtils.isEmpty(fileTreeObjs)) {return false;}

        JSONObject collectInfoParam = new JSONObject();
        collectInfoParam.put("bookType",collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
        collectInfoParam.put("orgId",collectInfo.getDynamicObject("eafc_org").getLong("id"));
        // All rows are saved together; the nodes the routine added in memory reach the client only
        // after this save.
        DynamicObject[] savedFileObjs = SaveServiceHelper.save(fileTreeObjs.toArray(new DynamicObject[0]));
        //收集保存后的主键
        List<Long> fileIds = new ArrayList<>(savedFileObjs.length);
        for (int i = 0;i<savedFileObjs.length;i++){
            DynamicObject savedObj = savedFileObjs[i];
            fileIds.add((Long) savedObj.getPkValue());
        }
        new HashMap<>(8);
        // The same rootNode instance the routine changed is pushed, focused on the album and
        // written back to root_node_key.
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
        // Continues after the album's last bill node. A file with a readable cover code, or the
        // first file of an empty album, starts a new bill node with a cover; any other file joins
        // the latest bill as cover or attachment.
        TreeNode lastBillNode = null;
        int lastBillNodeIndex = 0;
        if (currentAlbumNode.getChildren() != null && !currentAlbumNode.getChildren().isEmpty()) {
            //取当前册最后一个单据节点
            lastBillNode = currentAlbumNode.getChildren().get(currentAlbumNode.getChildren().size() - 1);
            // lastBillNodeIndex starts at the number of album children and is used in generated
            // names; with 3 children the next generated name is 3_ followed by the default code.
            lastBillNodeIndex = currentAlbumNode.getChildren().size();
        }
        String currentAlbumId = currentAlbumNode.getId();
        FileTreeService fileTreeService = new FileTreeService();
        // coverNo is declared outside the loop and cleared at the start of each file, inside the
        // image branch, or by the comma and space check below.
        String coverNo = "";
        List<DynamicObject> fileTreeObjs = new ArrayList<>();
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            coverNo = "";
            //原始的真实路径
            String originalUrlStr = entry.getKey();
            //用于展示的路径
            String showUrlStr = originalUrlStr;
            // The display url is the converted one when the map supplies it, otherwise the
            // original.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                showUrlStr = entry.getValue();
            }
            //如果文件路径是ID类型,那么需要转换为文件真实路径
            String realPath = originalUrlStr;
            // Urls without a dot are treated as file ids and resolved only to test the suffix; the
            // original url is what gets stored.
            if(!originalUrlStr.contains(".")){
                realPath = kd.eafc.collect.common.util.FileUtils.getRealPath(realPath);
            }
            logger.info("文件的真实路径："+realPath);
            //图片文件进行条码识别
            if (realPath.endsWith("png")||realPath.endsWith("PNG")||realPath.endsWith("jpg")||realPath.endsWith("JPG")||realPath.endsWith("jpeg")||realPath.endsWith("JPEG")) {

                // Cover codes are read from the display url of image files only; codes longer than
                // 30 characters are dropped.
                coverNo = QRCodeUtil.getCoverNo(showUrlStr);
                if (coverNo != null && coverNo.length() > 30) {
                    coverNo = "";
                }
            }
            // Codes containing a comma or a space are dropped as well.
            if (coverNo.contains(",") || coverNo.contains(" ")) {
                coverNo = "";
            }

            // A fresh global id becomes both the tree node id and the row's primary key.
            Long pkValue = DBServiceHelper.genGlobalLongId();
            String pkValueStr = pkValue.toString();
            String businessName = collectInfo.getString("eafc_business_type.name");
            // The default code is the business type name followed by 编号.
            String defaultCoverNo = businessName + "编号";

            //第一个文件未识别到编码时使用【业务类型+编号】
            if(uploadIndex ==1){
                // uploadIndex is 1 only when getMaxUploadIndex returned 0, so only the first file
                // of an empty album gets the default code when no code was read.
                if (StringUtils.isEmpty(coverNo)) {
                    coverNo=defaultCoverNo;
                }
            }

            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            //存在编号,新建单据节点
            if (StringUtils.isNotEmpty(coverNo)) {

                String nodeName = "";
                // Generated codes are prefixed with the bill position; read codes name the node
                // directly.
                if(defaultCoverNo.equals(coverNo)){
                    //自动创建 序号_名字的格式
                    nodeName = String.valueOf(lastBillNodeIndex).concat("_").concat(coverNo);
                }else {
                    //识别到的编号
                    nodeName = coverNo;
                }
                //新建一个单据节点
                lastBillNode = new TreeNode(currentAlbumId, pkValue.toString(), nodeName, true);
                // Bill nodes hold their primary key and upload index as node data.
                JSONObject billData = new JSONObject();
                billData.put("pkValue", pkValue);
                billData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(lastBillNode, false, true, true, "bill", billData, null);
                //新增单据类型文件
                DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource,  pkValue, currentAlbumId,"7", currentAlbumId, uploadIndex,null);

                //如果超过50个字符 保留节点名后50个字符
                if(nodeName.length()>50){
                    // Keeps the last 50 characters, so a 60-character name loses its first 10.
                    nodeName =  nodeName.substring(nodeName.length() - 50);
                }
                // The shortened name is stored only on the row; the tree node keeps the full name.
                fileTreeObj.set("eafc_node_name",nodeName);
                //记录唯一编号
                if(!"自定义分类编号".equals(coverNo)){
                    fileTreeObj.set("eafc_image_no",coverNo);
                }
                fileTreeObjs.add(fileTreeObj);
                // The bill record takes uploadIndex and the cover file takes the next value, and
                // the increment at the end of the loop adds one more, so one coded file uses two indexes: starting at 5, the
                // bill gets 5, the cover 6, and the next file starts at 7.
                uploadIndex++;

                //增加派生节点 (封面目录)
                TreeNode coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                // The cover catalog uses the derived id <billPk>-0 with index 0 and has no row of
                // its own; only its child is saved.
                Map<String, Object> coverCatalogData = new HashMap<>(2);
                coverCatalogData.put("index",0);
                coverCatalogData.put("pkValue",pkValueStr.concat("-0"));
                coverCatalogNode.setData(coverCatalogData);
                coverCatalogNode.setType("cover_catalog");
                //增加子节点(封面)
                Long fileAttachPkValue = DBServiceHelper.genGlobalLongId();
                // 填充文件实体
                fileTreeObj =  fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, fileAttachPkValue, currentAlbumId,"1", lastBillNode.getId(), uploadIndex,null);
                // The same file is saved a second time as a type "1" row under the bill, with the
                // next upload index.
                fileTreeObjs.add(fileTreeObj);

                // 设置文件节点数据
                TreeNode fileTreeNode = new TreeNode(coverCatalogNode.getId(), fileAttachPkValue.toString(), fileTreeObj.getString("eafc_file_name"), false);
                JSONObject attachData = new JSONObject();
                attachData.put("pkValue", fileAttachPkValue);
                attachData.put("index", uploadIndex);
                // The cover file node is typed cover and carries its own key and index.
                archiveCollectService.setNodeInfo(fileTreeNode, true, true, true, "cover", attachData,null);
                //封面目录下加封面文件
                coverCatalogNode.addChild(fileTreeNode);

                //单据下加封面目录
                lastBillNode.addChild(coverCatalogNode);

                //册下加单据
                currentAlbumNode.addChild(lastBillNode);
                // Counting up keeps generated names distinct within this batch.
                lastBillNodeIndex++;

            }
            // 未识别到编码
            else {
                //如果存在上一个单据节点
                if (lastBillNode != null) {
                    //此处仅判断封面和附件目录是否存在,其余派生节点不作处理
                    List<TreeNode> billChildrenNode = lastBillNode.getChildren();
                    // Here the latest bill exists; a file that arrives without a code before any
                    // bill exists gets no row and no node. The loop looks for the attach and cover
                    // catalogs among the bill's children.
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


                    // The file's own key as text; its node and its row use the same value.
                    String attachPkValue = String.valueOf(DBServiceHelper.genGlobalLongId());

                    //当封面目录存在,但无文件时,直接将文件放在封面目录下
                    String type;
                    TreeNode targetNode;
                    DynamicObject fileTreeObj;
                    //封面存在,且没有文件
                    if(null!=coverCatalogNode&&(coverCatalogNode.getChildren()==null||coverCatalogNode.getChildren().isEmpty())){
                        // The first file after a bill whose cover catalog is empty becomes that
                        // bill's cover (type "1"); later files become attachments (type "3").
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
                    // The new node goes into the catalog chosen above with the current upload
                    // index.
                    archiveCollectService.setNodeInfo(fileTreeNode, true, true, true, type, attachData,null);
                    targetNode.addChild(fileTreeNode);
                }

            }
            if (lastBillNode != null) {
                // The latest bill is expanded so the client shows its new children.
                lastBillNode.setExpend(true);
                lastBillNode.setIsOpened(true);
            }
            // Advances once per entry, including entries skipped for having no bill.
            uploadIndex++;
        }
        return fileTreeObjs;
    }
    /**
     * 上传单据影像文件，生成单据、封面和附件节点
     */
    private List<DynamicObject> uploadBillFile(DynamicObject collectInfo, TreeNode currentAlbumNode, String fileResource, Map<String, String> urls, int uploadIndex) {
        // Works like uploadCustomBusFile for DY: coded files and the first file of an empty album
        // start bill nodes with row type "5" plus a cover, and uncoded files join the latest bill.
        TreeNode lastBillNode = null;
        int lastBillNodeIndex = 0;
        //获取影像下的单据
        if (currentAlbumNode.getChildren() != null && !currentAlbumNode.getChildren().isEmpty()) {
            lastBillNode = currentAlbumNode.getChildren().get(currentAlbumNode.getChildren().size() - 1);
            // With 3 existing children, a generated bill name is 3_影像单据编号.
            lastBillNodeIndex = currentAlbumNode.getChildren().size();
        }

        String currentAlbumId = currentAlbumNode.getId();

        FileTreeService fileTreeService = new FileTreeService();

        String coverNo = "";
        List<DynamicObject> fileTreeObjs = new ArrayList<>();
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            coverNo = "";
            String originalUrlStr = entry.getKey();
            String showUrlStr = originalUrlStr;
            if (StringUtils.isNotEmpty(entry.getValue())) {
                showUrlStr = entry.getValue();
            }
            String realPath = originalUrlStr;
            //没有点号时，获取真实路径
            if (!originalUrlStr.contains(".")) {
                // Only the suffix test uses the resolved path; the stored url stays the original.
                realPath = kd.eafc.collect.common.util.FileUtils.getRealPath(realPath);
            }
            //文件真实路径
            logger.info("文件的真实路径：" + realPath);
            if (realPath.endsWith("png") || realPath.endsWith("PNG") || realPath.endsWith("jpg") || realPath.endsWith("JPG")
                    || realPath.endsWith("jpeg") || realPath.endsWith("JPEG")) {
                //使用展示地址识别封面编号
                coverNo = QRCodeUtil.getCoverNo(showUrlStr);
                //判断编码不能超过30个字
                if ((coverNo != null) && (coverNo.length() > 30)) {
                    coverNo = "";
                }
            }
            // Codes with a comma or a space are discarded.
            if (coverNo.contains(",") || coverNo.contains(" ")) {
                coverNo = "";
            }
            Long pkValue = DBServiceHelper.genGlobalLongId();
            String pkValueStr = pkValue.toString();
            // Only the first file of an empty album gets the fixed default code when none was
            // read.
            if (uploadIndex == 1 && StringUtils.isEmpty(coverNo)) {
                coverNo = "影像单据编号";
            }

            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            if (StringUtils.isNotEmpty(coverNo)) {
                String nodeName = "";
                if ("影像单据编号".equals(coverNo)) {
                    nodeName = String.valueOf(lastBillNodeIndex).concat("_").concat(coverNo);
                } else {
                    nodeName = coverNo;
                }
                lastBillNode = new TreeNode(currentAlbumId, pkValue.toString(), nodeName, true);
                JSONObject billData = new JSONObject();
                billData.put("pkValue", pkValue);
                billData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(lastBillNode, false, true, true, "bill", billData, null);

                DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo
                        , fileResource, pkValue, currentAlbumId, "5", currentAlbumId, uploadIndex, null);
                // Only the row's name is cut to its last 50 characters; the node keeps the full
                // text.
                if (nodeName.length() > 50){
                    nodeName = nodeName.substring(nodeName.length()-50);
                }
                fileTreeObj.set("eafc_node_name", nodeName);
                // The default code is not stored as an image number.
                if (!"影像单据编号".equals(coverNo)) {
                    fileTreeObj.set("eafc_image_no", coverNo);
                }
                fileTreeObjs.add(fileTreeObj);
                // The bill record and its cover record take consecutive indexes, and the
                // increment at the end of the loop advances again. Starting at 1: bill 1, cover 2, next entry 3.
                uploadIndex++;

                TreeNode coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                Map<String, Object> coverCatalogData = new HashMap<>(2);
                coverCatalogData.put("index", 0);
                coverCatalogData.put("pkValue", pkValueStr.concat("-0"));
                coverCatalogNode.setData(coverCatalogData);
                coverCatalogNode.setType("cover_catalog");

                // The cover is a second row of type "1" for the same file under the bill, with a
                // separate key.
                Long coverPkValue = DBServiceHelper.genGlobalLongId();
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo
                        , fileResource, coverPkValue, currentAlbumId, "1", lastBillNode.getId(), uploadIndex, null);
                fileTreeObjs.add(fileTreeObj);

                TreeNode coverNode = new TreeNode(coverCatalogNode.getId(), coverPkValue.toString()
                        , fileTreeObj.getString("eafc_file_name"), false);
                JSONObject coverData = new JSONObject();
                coverData.put("pkValue", coverPkValue);
                coverData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(coverNode, true, true, true, "cover", coverData, null);

                coverCatalogNode.addChild(coverNode);
                lastBillNode.addChild(coverCatalogNode);
                currentAlbumNode.addChild(lastBillNode);
                lastBillNodeIndex++;
            } else if (lastBillNode != null) {
                // An uncoded file before any bill exists matches neither branch and is skipped.
                List<TreeNode> billChildrenNode = lastBillNode.getChildren();
                TreeNode attachCatalogNode = null;
                TreeNode coverCatalogNode = null;
                for (TreeNode childNode : billChildrenNode) {
                    if (childNode == null) {
                        continue;
                    }
                    if ("attach_catalog".equals(childNode.getType())) {
                        attachCatalogNode = childNode;
                    } else if ("cover_catalog".equals(childNode.getType())) {
                        coverCatalogNode = childNode;
                    }
                }
                // When the catalogs are missing, their ids are derived from this file's new key.
                if (attachCatalogNode == null) {
                    attachCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-2"), "附件", true);
                    Map<String, Object> attachCatalogData = new HashMap<>(2);
                    attachCatalogData.put("index", 2);
                    attachCatalogData.put("pkValue", pkValueStr.concat("-2"));
                    attachCatalogNode.setData(attachCatalogData);
                    attachCatalogNode.setType("attach_catalog");

                    lastBillNode.addChild(attachCatalogNode);
                }
                if (coverCatalogNode == null) {
                    coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                    Map<String, Object> coverCatalogData = new HashMap<>(2);
                    coverCatalogData.put("index", 0);
                    coverCatalogData.put("pkValue", pkValueStr.concat("-0"));
                    coverCatalogNode.setData(coverCatalogData);
                    coverCatalogNode.setType("cover_catalog");

                    lastBillNode.addChild(coverCatalogNode);
                }

                // An empty cover catalog takes the file as cover (type "1"); otherwise it becomes
                // an attachment (type "3").
                String attachPkValue = String.valueOf(DBServiceHelper.genGlobalLongId());
                DynamicObject coverDymObj;
                String nodeType;
                TreeNode fileCatalogNode;
                //封面目录下没有文件时放入封面，否则放入附件
                if (null != coverCatalogNode && (coverCatalogNode.getChildren() == null || coverCatalogNode.getChildren().isEmpty())) {
                    coverDymObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue
                            , currentAlbumId, "1", lastBillNode.getId(), uploadIndex, null);
                    nodeType = "cover";
                    fileCatalogNode = coverCatalogNode;
                } else {
                    coverDymObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue
                            , currentAlbumId, "3", lastBillNode.getId(), uploadIndex, null);
                    nodeType = "attach";
                    fileCatalogNode = attachCatalogNode;
                }
                fileTreeObjs.add(coverDymObj);
                TreeNode attachNode = new TreeNode(fileCatalogNode.getId(), attachPkValue, coverDymObj.getString("eafc_file_name"), false);
                JSONObject attachData = new JSONObject();
                attachData.put("pkValue", attachPkValue);
                attachData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(attachNode, true, true, true, nodeType, attachData, null);

                fileCatalogNode.addChild(attachNode);
            }

            if (lastBillNode != null) {
                lastBillNode.setExpend(true);
                lastBillNode.setIsOpened(true);
            }
            // Incremented for every entry, skipped ones included.
            uploadIndex++;
        }
        return fileTreeObjs;
    }

    private boolean uploadVoucherFile(String fileResource, Map<String, String> urls) {
        // Files PZ uploads into the focused album. The first file of an album without a cover
        // becomes the cover. Later files become attachments of the file catalog or, when the
        // catalog ends with a voucher node that has children, of that voucher.
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        logger.info("文件上传地址：", urls);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusVoucherNodeId = treeState.getFocusNodeId();

        DynamicObject archiveInfo = getCollectInfo();
        if (archiveInfo == null) {
            return false;
        }
        //采集维度为凭证
        if ("3".equals(archiveInfo.getString("eafc_collect_dimension"))) {
            // Dimension "3" has no album to focus; each file is uploaded as its own voucher.
            return uploadVoucherByName(fileResource, urls);
        }
        // The tree is rebuilt from the page cache. Changes below reach the UI and the cache only
        // through tree.updateNode and the page-cache write at the end.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        // The focused node must be an album; its id from the tree state is looked up in the cached
        // root.
        if (focusVoucherNodeId == null) {
            getView().showTipNotification("请先选中凭证册进行采集");
            return false;
        }
        TreeNode voucherAlbumNode = rootNode.getTreeNode(focusVoucherNodeId, 5);
        if (voucherAlbumNode == null || !"voucher_album".equals(voucherAlbumNode.getType())) {
            getView().showTipNotification("请先选中凭证册进行采集");
            return false;
        }
        int uploadIndex = 0;

        //先找到封面和文件节点
        List<TreeNode> voucherChildren = voucherAlbumNode.getChildren();
        TreeNode coverNode = null;
        TreeNode fileNode = null;
        // Finds the cover and file catalogs among the album's children; both must exist.
        for (TreeNode childNode : voucherChildren) {
            if (childNode == null) {
                continue;
            }
            if ("cover_catalog".equals(childNode.getType())) {
                coverNode = childNode;
            }
            if ("file_catalog".equals(childNode.getType())) {
                fileNode = childNode;
            }
        }
        if (coverNode == null || fileNode == null) {
            getView().showTipNotification("找不到封面，文件节点");
            return false;
        }

        String coverNodeId = coverNode.getId();
        TreeNode coverInfoNode = null;
        if (coverNode.getChildren() != null && !coverNode.getChildren().isEmpty()) {
            // The cover's first child, if any, is the existing cover file.
            coverInfoNode = coverNode.getChildren().get(0);
        }

        String fileNodeId = fileNode.getId();
        List<TreeNode> fileChildrenNode = fileNode.getChildren();
        TreeNode voucherNode = null;
        if (fileChildrenNode != null && !fileChildrenNode.isEmpty()) {
            int lastFileIndex = fileChildrenNode.size() - 1;
            TreeNode fileChildNode = fileChildrenNode.get(lastFileIndex);
            Map<String, Object> fileChildData = (Map<String, Object>) fileChildNode.getData();
            String fileChildNodeType = fileChildNode.getType();
            // Numbering continues after the file catalog's last child: index 7 makes the next file
            // 8. When that child is a voucher with children, its last child's index is used
            // instead, so 9 gives 10, and new files go under that voucher. An empty catalog starts
            // at 1.
            uploadIndex = Integer.parseInt(fileChildData.get("index").toString()) + 1;
            List<TreeNode> voucherChildNodes = fileChildNode.getChildren();
            boolean hasVoucherChildNodes = "voucher".equals(fileChildNodeType) && voucherChildNodes != null && !voucherChildNodes.isEmpty();
            if (hasVoucherChildNodes) {
                int lastVoucherChildIndex = voucherChildNodes.size() - 1;
                TreeNode lastVoucherChildNode = voucherChildNodes.get(lastVoucherChildIndex);
                uploadIndex = Integer.parseInt(
                        (((Map<String, Object>) lastVoucherChildNode.getData()).get("index").toString())) + 1;
                voucherNode = fileChildNode;
            }
        } else {
            uploadIndex = 1;
        }

// 批量插入
        List<DynamicObject> fileObjects = new ArrayList<>(urls.size());
        // index counts non-empty entries, so the cover rule below applies to the first usable
        // file.
        int index = 0;
        FileTreeService fileTreeService = new FileTreeService();
        for (Map.Entry<String, String> entry : urls.entrySet()) {

            String originalUrlStr = entry.getKey();
            String showUrlStr;
            if (StringUtils.isEmpty(entry.getValue())) {
                showUrlStr = originalUrlStr;
            } else {
                showUrlStr = entry.getValue();
            }
            // An empty key is skipped before index++, so "first" (index 0) below means the first
            // non-empty entry.
            if (StringUtils.isEmpty(originalUrlStr)) {
                continue;
            }

            // Each file gets a fresh key shared by its node and its row; the album node's data is
            // handed to buildNewTreeObj.
            Long pkValue = DBServiceHelper.genGlobalLongId();
            DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(originalUrlStr, showUrlStr, archiveInfo
                    , fileResource, pkValue, voucherAlbumNode.getData(), "3", null, null, null);
            String name = fileTreeObj.getString("eafc_file_name");
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            //第一个，并封面节点没有子节点，设为封面
            if (index == 0 && coverInfoNode == null) {
                // The cover takes index 0 and does not advance uploadIndex, so two files into an
                // empty album give a cover at 0 and an attachment at 1; the row type is then
                // changed to "1".
                coverInfoNode = new TreeNode(coverNodeId, pkValue.toString(), name, false);
                JSONObject coverData = new JSONObject();
                coverData.put("pkValue", pkValue);
                coverData.put("index", 0);
                archiveCollectService.setNodeInfo(coverInfoNode, true, true, true, "cover", coverData, null);
                coverNode.addChild(coverInfoNode);
                coverNode.setLeaf(false);
                // The cover catalog is renamed after it gains a child.
                fileTreeService.setNewNodeName(coverNode, archiveInfo.getString("eafc_collect_dimension"));
                fileTreeService.updateFileTreeObj(fileTreeObj, coverInfoNode.getText(), null, String.valueOf(pkValue), 0);
                fileTreeObj.set("eafc_archive_type", "1");
            } else if (voucherNode == null) {
                JSONObject fileData = new JSONObject();
                fileData.put("pkValue", pkValue);
                fileData.put("index", uploadIndex);

                // Attachments directly under the file catalog carry their own key as path.
                TreeNode fileInfoNode = new TreeNode(fileNodeId, String.valueOf(pkValue), name, false);
                archiveCollectService.setNodeInfo(fileInfoNode, true, true, true, "attach", fileData, String.valueOf(pkValue));

                fileNode.addChild(fileInfoNode);
                fileTreeService.updateFileTreeObj(fileTreeObj, fileInfoNode.getText(), null
                        , String.valueOf(pkValue), uploadIndex);
                uploadIndex++;
            } else {
                JSONObject fileData = new JSONObject();
                fileData.put("pkValue", pkValue);
                fileData.put("index", uploadIndex);
                String parentId = voucherNode.getId();
                TreeNode fileInfoNode = new TreeNode(parentId, String.valueOf(pkValue), name, false);
                archiveCollectService.setNodeInfo(fileInfoNode, true, true, true, "attach", fileData, String.valueOf(pkValue));

                voucherNode.addChild(fileInfoNode);
                // Attachments under a voucher record the voucher as parent and the dotted path
                // <voucherId>.<pk>.
                fileTreeService.updateFileTreeObj(fileTreeObj, fileInfoNode.getText(), parentId, parentId.concat(".").concat(String.valueOf(pkValue)), uploadIndex);
                uploadIndex++;
            }

            // The file catalog's name is recomputed after every file.
            fileTreeService.setNewNodeName(fileNode, archiveInfo.getString("eafc_collect_dimension"));
            fileObjects.add(fileTreeObj);
            index++;
        }
        // The rows are saved in one batch before the cached tree is touched.
        SaveServiceHelper.save(fileObjects.toArray(new DynamicObject[0]));
        // The album name is recomputed, then the changed root is pushed, the album focused and
        // root_node_key rewritten.
        fileTreeService.setVoucherName(voucherAlbumNode);
        tree.updateNode(rootNode);
        tree.focusNode(voucherAlbumNode);
        this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
        return true;
    }

    //文件名称已经为每份凭证的名字
    private boolean uploadVoucherByName(String fileResource, Map<String, String> urls) {
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        DynamicObject archiveInfo = getCollectInfo();
        // In dimension "3" the album node id is the collect record's own key, so that key must be
        // a node of the cached root.
        Object voucherAlbumId = archiveInfo.getPkValue();
        if (voucherAlbumId == null) {
            this.getView().showErrorNotification("找不到采集信息的id");
            return false;
        }
        String voucherAlbumIdStr = String.valueOf(voucherAlbumId);
        FileTreeService fileTreeService = new FileTreeService();
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeNode voucherAlbumNode = rootNode.getTreeNode(voucherAlbumIdStr, 5);
        if (voucherAlbumNode == null) {
            this.getView().showErrorNotification("找不到凭证目录节点");
            return false;
        }

        // Names of vouchers already under the album are collected so that an uploaded file whose
        // name already exists is skipped with a tip.
        List<TreeNode> voucherChild = voucherAlbumNode.getChildren();
        List<String> voucherNames = new ArrayList<>(8);
        if (voucherChild != null && !voucherChild.isEmpty()) {
            for (TreeNode voucher : voucherChild) {
                if (voucher == null) {
                    continue;
                }
                voucherNames.add(voucher.getText());
            }
        }
        String originalUrlStr = "";
        String showUrlStr = "";

        int uploadIndex = 0;

// 批量插入
        List<DynamicObject> voucherObjs = new ArrayList<>(urls.size());
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            originalUrlStr = entry.getKey();
            if (StringUtils.isEmpty(entry.getValue())) {
                showUrlStr = originalUrlStr;
            } else {
                showUrlStr = entry.getValue();
            }
            // Empty keys are skipped; the display url falls back to the original.
            if (StringUtils.isEmpty(originalUrlStr)) {
                continue;
            }

            // Each file becomes a type "2" row whose file name serves as the voucher name.
            Long pkValue = DBServiceHelper.genGlobalLongId();
            DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(originalUrlStr, showUrlStr, archiveInfo
                    , fileResource, pkValue, voucherAlbumNode.getData(), "2", null, null, null);
            String name = fileTreeObj.getString("eafc_file_name");
            if (voucherNames.contains(name)) {
                getView().showTipNotification("文件名称【" + name + "】重复");
                continue;
            }
            // validateFileName returns an empty object for an invalid name; valid names get status
            // "0" and invalid ones "5", which showVoucherByNameInfo later flags with a warning.
            JSONObject isLegal = archiveCollectService.validateFileName(name);
            if (!isLegal.isEmpty()) {
                fileTreeObj.set("eafc_file_status", "0");
            } else {
                fileTreeObj.set("eafc_file_status", "5");
            }

            // buildNewNode creates the tree node from the row, under the album.
            TreeNode voucherNode = fileTreeService.buildNewNode(fileTreeObj, voucherAlbumIdStr);
            voucherAlbumNode.addChild(voucherNode);
            // Indexes start at 0 here and advance only for files that were added.
            fileTreeService.updateFileTreeObj(fileTreeObj, voucherNode.getText(), null, String.valueOf(pkValue), uploadIndex);
            voucherObjs.add(fileTreeObj);
            uploadIndex++;
        }

        // Saves the batch, renames the album, pushes and caches the tree, and focuses the album.
        SaveServiceHelper.save(voucherObjs.toArray(new DynamicObject[0]));
        fileTreeService.setVoucherName(voucherAlbumNode);
        fileTreeService.setNewNodeName(voucherAlbumNode, archiveInfo.getString("eafc_collect_dimension"));
        tree.updateNode(rootNode);
        tree.focusNode(voucherAlbumNode);
        this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
        return true;
    }


    private List<DynamicObject> uploadInvoiceFile(DynamicObject collectInfo, TreeNode currentAlbumNode, String fileResource, Map<String, String> urls, int uploadIndex, boolean isSplit) {
        // Files uploads under one catalog node of the album: FP files as type "4" rows under an
        // invoice catalog, any other type as type "6" rows under a catalog named from the business
        // type name map.
        if (currentAlbumNode == null) {
            getView().showTipNotification( "找不到父节点信息");
            return new ArrayList<>(0);
        }
        String currentAlbumId = currentAlbumNode.getId();
        String classificationType = getView().getPageCache().get("current_classification_type");

        List<TreeNode> catalogNodes = currentAlbumNode.getChildren();
        TreeNode catalogNode = null;
        // An album without children gets a catalog with id <albumId>-0 and index 0; otherwise its
        // first child is reused, whatever its type.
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
        // Only a null first child leaves no catalog.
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
            if (StringUtils.isNotEmpty(url.getValue())) {
                showUrlStr = url.getValue();
            }

            String filePkValue = String.valueOf(DBServiceHelper.genGlobalLongId());
            // FP rows are limited to 10 × 1024 × 1024 = 10,485,760 bytes; a larger file is skipped
            // with a tip and the other files still upload.
            if ("FP".equals(classificationType)) {
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, filePkValue, currentAlbumId, "4", catalogNode.getId(), uploadIndex, null);
                if (fileTreeObj != null && fileTreeObj.getInt("eafc_file_size") > 10 * 1024 * 1024) {
                    getView().showTipNotification( "发票文件不允许超过10M");
                    continue;
                }
            } else {
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, filePkValue, currentAlbumId, "6", catalogNode.getId(), uploadIndex, null);
            }

            // A null row from buildNewTreeObj is skipped.
            if (fileTreeObj == null) {
                continue;
            }
            // Import format "2" marks files produced by the PDF split in afterUpload, and "1"
            // marks a direct upload.
            if (isSplit) {
                fileTreeObj.set("eafc_import_format","2");
            } else {
                fileTreeObj.set("eafc_import_format","1");
            }
            fileTreeObjs.add(fileTreeObj);
            // Each file node is an attach node directly under the catalog.
            TreeNode fileNode = new TreeNode(catalogNode.getId(), filePkValue, fileTreeObj.getString("eafc_file_name"), false);

            JSONObject attachData = new JSONObject();
            attachData.put("pkValue",filePkValue);
            attachData.put("index",uploadIndex);
            archiveCollectService.setNodeInfo(fileNode, true, true, true,"attach",attachData, null);

            catalogNode.addChild(fileNode);
            // Only added files advance the index, so skipped files leave no gap.
            uploadIndex++;
        }

        return fileTreeObjs;
    }

    private void scannerUpload() {
        TreeView tree = this.getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        // A focused node is required only for PZ, since uploadVoucherFile needs an album; other
        // types are filed by uploadFile without a focus.
        String focusVoucherNodeId = treeState.getFocusNodeId();

        String classificationType = getView().getPageCache().get("current_classification_type");
        if ("PZ".equals(classificationType) && focusVoucherNodeId == null) {
            getView().showTipNotification( "请先选中凭证册进行采集");
            return;
        }

        CustomControl control = this.getControl("eafc_custom_scanner");
        // Starts a scan on the scanner control; the results return through customEvent.
        ScannerService.scanner(control, getView().getPageId(), "attach");
    }

    private DynamicObject getCollectInfo() {
        // The record key comes from the collectInfoPk custom parameter, and the record is loaded
        // from the database on every call, so each handler sees the last saved state and separate
        // calls return separate objects.
        Object collectInfoPk = this.getView().getFormShowParameter().getCustomParam("collectInfoPk");
        if (collectInfoPk == null) {
            getView().showTipNotification( "没有传入采集信息的主键");
            return null;
        }

        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()), "eafc_archive_info");
        if (collectInfo == null) {
            getView().showTipNotification( "找不到采集信息");
            return null;
        }
        return collectInfo;
    }

    //单据信息保存事件
    private void saveBillFileInfo() {
        // Saves the DY panel of a focused bill node. The bill and its cover and attachment files
        // go through BillServiceImpl, and an optional voucher link is cached for confirmCallBack.
        // The tree row is then updated with the bill number, type and key.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeNode currentNode = getFocusNode(rootNode);
        Object currentNodeData = currentNode.getData();
        // The default category scheme is taken with zero ids.
        CategoryManagerHelper helper = new CategoryManagerHelper(0L, 0L);
        CategoryScheme categoryScheme = helper.defaultScheme();
        if (!"bill".equals(currentNode.getType())) {
            getView().showTipNotification("请先选中单据节点进行保存");
            return;
        }
        Object fileId = null;
        // The bill's key comes either from a pkValue map or from a Long data object.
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
        // All rows whose parent is this bill are queried; only covers (type "1") and attachments
        // (type "3") are sent, as file types "1" and "2".
        DynamicObjectCollection fileObjs = QueryServiceHelper.query("eafc_collect_tree", "", parentIdFilter.toArray());
        JSONArray fileParamArray = new JSONArray();
        if (fileObjs != null && !fileObjs.isEmpty()) {
            for (DynamicObject fileObj : fileObjs) {
                if (fileObj == null) {
                    continue;
                }
                JSONObject fileParam = new JSONObject();
                String archiveType = fileObj.getString("eafc_archive_type");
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
        // The bill's own tree row is reloaded so that its tag and names can be updated after
        // saving.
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
        // The service receives the bill number, type, maker and image number plus the record's
        // org, archive org, book type, batch number and store form.
        saveParam.put("eafc_billno", billNo);
        saveParam.put("eafc_creater", this.getModel().getValue("eafc_bill_maker"));
        saveParam.put("eafc_bill_type", billType);
        saveParam.put("eafc_image_no", relatedImageNo);
        saveParam.put("eafc_entity_status", collectInfo.getString("eafc_store_form"));

        BillServiceImpl billService = new BillServiceImpl();

        //判断同billno下有无相同billName，有则判断是否是本单据，不是则不保存
        QFilter billNoFilter = new QFilter("eafc_billno", "=", billNo).and("eafc_billname", "=", billType);
        // A bill with the same number and type may exist only if it is the one this row already
        // points to: the row's tag must be one of the found ids, otherwise the save stops. A tag
        // that reads as 0 stops the save as well.
        DynamicObject[] billObjArray = BusinessDataServiceHelper.load("eafc_bill", "id", billNoFilter.toArray());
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

        // saveBillInfo returns the saved bills; the first one is used for the voucher link and the
        // tag.
        DynamicObject[] billObjs = (DynamicObject[]) billService.saveBillInfo(categoryScheme, saveParam, this);

        //查找所关联的凭证
        String voucherWord = (String) this.getModel().getValue("eafc_voucher_word");
        String voucherNo = (String) this.getModel().getValue("eafc_voucher_no");
        String voucherPeriod = (String) this.getModel().getValue("eafc_period_new");

        // A linked voucher is accepted only in data statuses VAR_2, VAR_3 or VAR_11.
        List<String> relationStatus = Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
                EafcBaseBillConstant.DataStauts.VAR_3.getValue(), EafcBaseBillConstant.DataStauts.VAR_11.getValue());
        // Voucher word, number and period must all be filled to look up a voucher within the same
        // archive org and book type.
        if (StringUtil.isNotEmpty(voucherWord) && StringUtil.isNotEmpty(voucherNo) && StringUtil.isNotEmpty(voucherPeriod)) {
            QFilter relationFilter = new QFilter("eafc_voucher_type", "=", voucherWord)
                    .and("eafc_vouchernum", "=", voucherNo)
                    .and("eafc_period_new", "=", voucherPeriod)
                    .and("eafc_arcorg", "=", collectInfo.getDynamicObject("eafc_arcorg").getLong("id"))
                    .and("eafc_book_type", "=", collectInfo.getDynamicObject("eafc_book_type").getLong("id"));
            relationVoucher = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id,eafc_uniqueid,eafc_data_stauts", relationFilter.toArray());

            // confirmCallBack reads these four keys on confirmSubmit to store the voucher-to-bill
            // link.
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
            // Partly filled voucher fields only produce a tip; the bill is still saved.
            getView().showTipNotification("所关联的凭证不存在");
        }

        if (billObjs != null && billObjs.length != 0) {
            //改变文件树信息
            fileInfo.set("eafc_modifydate", new Date());
            fileInfo.set("eafc_image_bill_no", billNo);
            fileInfo.set("eafc_bill_type", billType);
            fileInfo.set("eafc_bill_maker", this.getModel().getValue("eafc_bill_maker"));
            fileInfo.set("eafc_image_no", relatedImageNo);
            // A non-empty image number also renames the row and the focused node, whose root is
            // then pushed and cached.
            if (StringUtils.isNotEmpty(relatedImageNo)) {
                fileInfo.set("eafc_node_name", relatedImageNo);
                currentNode.setText(relatedImageNo);
                TreeView tree = this.getControl("eafc_treeviewap");
                tree.updateNode(rootNode);
                getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
            }
            // The tag holds the bill key without a trailing comma, which the duplicate check above
            // reads back with getLong.
            fileInfo.set("eafc_file_detail_id_tag", billObjs[0].get("id"));
            SaveServiceHelper.save(new DynamicObject[]{fileInfo});
            getView().showSuccessNotification("保存成功");
        } else {
            getView().showSuccessNotification("保存失败");
        }
    }


    //凭证信息保存事件
    private void saveVoucherFileInfo() {
        // eafc_fileid is filled by showVoucherByNameInfo and showRightVoucher when a file is
        // shown.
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
            // In dimension "3" the edited name without suffix is validated; an empty
            // validateFileName result rejects it.
            String customName = (String) this.getModel().getValue("eafc_original_name");
            if (StringUtils.isEmpty(customName)) {
                getView().showTipNotification( "源文件名不能为空");
                return;
            }
            //校验命名规范
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            JSONObject legalJson = archiveCollectService.validateFileName(customName);
            if (legalJson.isEmpty()) {
                getView().showTipNotification( "源文件名不符合规范，保存失败");
                return;
            }
            TreeView tree = this.getControl("eafc_treeviewap");
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);

            // The stored suffix is appended again, so abc with suffix pdf becomes abc.pdf, and the
            // status is reset to "0".
            String newFileName = customName.concat(".").concat(fileInfo.getString("eafc_file_suffix"));
            fileInfo.set("eafc_file_name", newFileName);
            fileInfo.set("eafc_file_status","0");
            fileInfo.set("eafc_node_name",newFileName);

            //移除警告和错误颜色状态
            TreeNode focusNode = getFocusNode(rootNode);
            // The focused node, taken from the same root that is then pushed and cached, gets the
            // new name and its normal colour back.
            focusNode.setText(newFileName);
            fileTreeService.recoverNormalNodeColor(focusNode);
            tree.updateNode(rootNode);
            getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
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
        // Picks a display mode for the viewer: a single png, jpg or jpeg gives showImage, more
        // than one url of any type other than pdf or ofd gives markImage, and anything else gives
        // showOther. Three jpg urls give markImage, two pdf urls showOther, and a null type
        // showOther.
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
        // The payload carries the page id, the url list, the target flex selector and the mode.
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_image_view_flex");
        customControlMap.put("displayFlag", "showImage");
        if (StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }
        // The current time makes each payload differ from the previous one.
        customControlMap.put("time", System.currentTimeMillis());
        customControl.setData(customControlMap);
    }


    /**
     * 展开专辑右侧信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightAlbumInfo(DynamicObject dyVoucherAlbum,String archivesType,DynamicObject fileInfo,String type) {
        DynamicObject collectInfo = getCollectInfo();
        // Fills the built-in right panel: archive types "4" and "6" list card rows, and any other
        // type shows the PZ or DY fields.
        boolean enableRecog = collectInfo.getBoolean("eafc_enable_recog");
        String collectType = collectInfo.getString("eafc_task_status");
        boolean btnInvoiceFlag = true;
        //任务状态为3时不显示保存按钮
        if("3".equals(collectType)){
            // Task status "3" hides the per-row save buttons and the update button.
            btnInvoiceFlag = false;
        }
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        //发票(4)、回单(6)以外的类型
        if(!"4".equals(archivesType) && !"6".equals(archivesType)){
            // For types other than "4" and "6", only PZ and DY fill fields; for other business
            // types only the file type is set.
            getModel().setValue("eafc_file_type",archivesType);
            if("PZ".equals(type)){
                showRightVoucher(dyVoucherAlbum,archivesType,fileInfo);
            }
            if("DY".equals(type)){
                showRightBill(dyVoucherAlbum, archivesType,fileInfo);
            }
            if("3".equals(collectType)){
                this.getView().setVisible(false, "eafc_update_file");
            }
            this.getView().setVisible(true, "eafc_flexpanelap6");
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
            return;
        }
        Label label = this.getControl("eafc_labelap");
        String detailIds = fileInfo.getString("eafc_file_detail_id_tag");

        // Duplicate ids are read from fpy_file_repeat_id_tag and marked on the matching rows.
        String repeatFileDetailIds = fileInfo.getString("fpy_file_repeat_id_tag");
        String entryStatus = fileInfo.getString("eafc_collect_type");
        // Type "4" lists invoices; every other type reaching here lists receipts.
        if("4".equals(archivesType)){
            label.setText("发票信息");
            showInvoiceInfo(detailIds, repeatFileDetailIds, entryStatus,enableRecog,btnInvoiceFlag);
        }else{
            label.setText("回单信息");
            showBankReceiptInfo(detailIds, repeatFileDetailIds, enableRecog,btnInvoiceFlag);
        }
        this.getView().setVisible(false, "eafc_flexpanelap6");
        this.getView().setVisible(true, "eafc_invoice_detail_flex");
    }

    /**
     * 展示自定义业务类右侧信息
     * @param businessConfig
     * @param collectInfo
     * @param fileInfo
     * @param archiveType
     */
    private void showRightCustomBusiness(BusinessTypeConfig businessConfig, DynamicObject collectInfo, DynamicObject fileInfo, String archiveType) {

        // The collect type comes from the file row's eafc_collect_type, not from the task status.
        String collectType = fileInfo.getString("eafc_collect_type");
        //展示图片
        String url = fileInfo.getString("eafc_file_url");
        String fileType = fileInfo.getString("eafc_file_suffix");
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        List<Map<String, Object>> urlList = archiveCollectService.getUrlList(url, null);
        showImage(urlList,fileType);

        //右侧信息
        if ("1".equals(archiveType)) {
            //封面
            showCusBusCoverInfo("封面");
        }else if("7".equals(archiveType)){
            //自定义业务 凭证数据
            showCustomBusInfo(businessConfig,  collectInfo,  fileInfo,  archiveType);
        } else {
            // Other archive types show the attachment layout.
            showCusBusAttachInfo();
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
            //附件
        }
        //隐藏凭证信息
        this.getView().setVisible(false, "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_invoice_detail_flex");
        // A row collect type of "3" hides the update button; otherwise only archive type "5" shows
        // it.
        if("3".equals(collectType)){
            this.getView().setVisible(false, "eafc_update_file");
        }else if("5".equals(archiveType)){
            this.getView().setVisible(true, "eafc_update_file");
        }

    }

    /**
     * 右侧展示单据信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightBill(DynamicObject dyVoucherAlbum, String archivesType,DynamicObject fileInfo) {

        // Here too the row's eafc_collect_type decides whether editing stays available.
        String collectType = fileInfo.getString("eafc_collect_type");
        //右侧信息
        if ("1".equals(archivesType)) {
            //封面
            showCoverInfo("封面");
        } else if ("4".equals(archivesType)) {
            //发票
            String detailIds = fileInfo.getString("eafc_file_detail_id_tag");
            String repeatFileDetailIds = fileInfo.getString("fpy_file_repeat_id_tag");
            // Invoices inside a DY bill are shown without recognition flags and with their save
            // buttons hidden.
            showInvoiceInfo(detailIds, repeatFileDetailIds, collectType, false,false);
        } else if("5".equals(archivesType)){
            //单据
            showBillInfo(fileInfo);
        }else{
            //附件
            showAttachInfo();
            this.getView().setVisible(false, "eafc_invoice_detail_flex");
        }
        this.getView().setVisible(false, "eafc_invoice_detail_flex", "eafc_period_new");
        if("3".equals(collectType)){
            this.getView().setVisible(false, "eafc_update_file");
        }else if("5".equals(archivesType)){
            //单据 展示关联凭证信息
            this.getView().setVisible(true, "eafc_period_new", "eafc_voucher_word", "eafc_voucher_no", "eafc_relation_tip");
            // Bill rows make the voucher link fields visible and editable for saveBillFileInfo.
            this.getView().setEnable(true, "eafc_period_new", "eafc_voucher_word", "eafc_voucher_no");
            this.getView().setVisible(true, "eafc_update_file");


            // The link is pre-filled by following eafc_bill by number, then eafc_voucher_bill,
            // then eafc_voucher; showBillInfo has just set eafc_bill_number from the row.
            String billNum = (String) getModel().getValue("eafc_bill_number");
            if(StringUtil.isNotEmpty(billNum)){
                QFilter qFilter = new QFilter("eafc_billno","=", billNum);
                DynamicObject billDy = BusinessDataServiceHelper.loadSingle("eafc_bill","id",new QFilter[]{qFilter});
                if(StringUtil.isNotEmpty(billDy)){
                    QFilter param = new QFilter("eafc_billid","=",billDy.getPkValue());
                    DynamicObject dyVoucherBill = BusinessDataServiceHelper.loadSingle("eafc_voucher_bill","eafc_voucherid",new QFilter[]{param});
                    if(StringUtil.isNotEmpty(dyVoucherBill)){

                        QFilter filterVoucherId = new QFilter("id","=",dyVoucherBill.getLong("eafc_voucherid"));
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eafc_voucher","eafc_voucher_type,eafc_vouchernum,eafc_period_new",new QFilter[]{filterVoucherId});
                        getModel().setValue("eafc_voucher_word",dy.getString("eafc_voucher_type"));
                        getModel().setValue("eafc_voucher_no",dy.getString("eafc_vouchernum"));
                        getModel().setValue("eafc_period_new",dy.getString("eafc_period_new"));
                    }

                }
            }

        }
    }

    /**
     * 右侧展示凭证信息
     * @param dyVoucherAlbum
     * @param archivesType
     */
    private void showRightVoucher(DynamicObject dyVoucherAlbum,String archivesType,DynamicObject fileInfo){
        //右侧信息
        if("1".equals(archivesType)){
            //封面
            showCoverInfo("册封面");
        }else if("2".equals(archivesType)){
            //凭证
            showVoucherInfo();
        }else{
            //附件
            showAttachInfo();
        }
        //凭证期间,凭证字 ,凭证号 取 专辑上的
        //专辑会计年度
        Date date = dyVoucherAlbum.getDate("eafc_account_year");
        // Period and voucher word come from the album row; month 3 becomes "03", so the period
        // reads <year>-03.
        int month = dyVoucherAlbum.getInt("eafc_account_month");
        String monthTxt = String.valueOf(month);
        if(month < 10){
            monthTxt = "0".concat(monthTxt);
        }
        String voucherWord = dyVoucherAlbum.getString("eafc_voucher_word");


        String voucherNoStart = dyVoucherAlbum.getString("eafc_voucher_no_start");
        String voucherNoEnd = dyVoucherAlbum.getString("eafc_voucher_no_end");

        // The file's own voucher number wins; otherwise the album's starting number is shown.
        String voucherNo = fileInfo.getString("eafc_voucher_no");


        getModel().setValue("eafc_file_type",archivesType);
        getModel().setValue("eafc_voucher_period", DateUtils.format(date,"yyyy").concat("-").concat(monthTxt));
        getModel().setValue("eafc_voucher_word",voucherWord);
        if(!StringUtils.isEmpty(voucherNo)){
            getModel().setValue("eafc_voucher_no",voucherNo);
        }else{
            getModel().setValue("eafc_voucher_no",voucherNoStart);
        }
        getModel().setValue("eafc_fileid",fileInfo.getPkValue());

        //单据信息
        if("2".equals(archivesType)){
            // Person fields are shown only for voucher files (type "2"), matching what
            // saveVoucherFileInfo saves.
            getModel().setValue("eafc_bill_creater",fileInfo.getString("eafc_bill_creater"));
            getModel().setValue("eafc_bill_auditor",fileInfo.getString("eafc_bill_auditor"));
            getModel().setValue("eafc_bill_reviewer",fileInfo.getString("eafc_bill_reviewer"));
            getModel().setValue("eafc_bill_bookkeeper",fileInfo.getString("eafc_bill_bookkeeper"));
            getModel().setValue("eafc_bill_poster",fileInfo.getString("eafc_bill_poster"));
        }
    }

    /**
     * 展开银行回单信息
     * @param fileDetailIdStr
     */
    private void showBankReceiptInfo(String fileDetailIdStr,String repeatFileDetailIds, boolean enableRecog,boolean btnInvoiceFlag) {

        // Rebuilds the card entry with one row per tag entry, so row i and entry i refer to the
        // same receipt, as saveBankReception expects.
        DynamicObject collectInfo = getCollectInfo();

        String storeForm = null;
        String collectType = null;
        if (collectInfo != null) {
            storeForm = collectInfo.getString("eafc_store_form");
            collectType = collectInfo.getString("eafc_task_status");
        }

        CardEntry card = this.getControl("eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_entryentity");
        // An empty tag becomes "null", which gives one blank row to type into.
        if (StringUtils.isEmpty(fileDetailIdStr)) {
            fileDetailIdStr = "null";
        }
        String[] split = fileDetailIdStr.split(",");
        if (split != null && split.length != 0) {


            for (int i = 0; i < split.length; i++) {
                // The row is created before the empty check, so "11,,33" gives three rows with the
                // middle one left blank.
                int index = this.getView().getModel().createNewEntryRow("eafc_entryentity");
                if (StringUtils.isEmpty(split[i])) {
                    continue;
                }
                Long fileDetailId = null;
                if (split[i] != null && !"".equals(split[i]) && !"null".equals(split[i])) {
                    fileDetailId = Long.valueOf(split[i]);
                }

                JSONObject resultJson = null;
                // Only non-zero keys are queried; "null" and 0 leave the result empty.
                if (fileDetailId != null && fileDetailId != 0) {
                    RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
                    resultJson = recognitionQueryService.queryBankReceiptIdById(fileDetailId);
                }
                // With recognition on, a missing result marks a recognition error and an
                // eafc_delete of "0" marks missing fields; otherwise a key listed among the
                // duplicates is marked. A row with none of these marks hides its save panel when
                // saving is not allowed.
                if (resultJson == null && enableRecog) {
                    this.getModel().setValue("eafc_error_info", "识别错误", index);
                } else if (enableRecog && resultJson != null && "0".equals(resultJson.getString("eafc_delete"))) {
                    this.getModel().setValue("eafc_error_info", "必填字段缺失", index);
                } else if (StringUtils.isNotEmpty(repeatFileDetailIds) && repeatFileDetailIds.contains(fileDetailId + "")) {
                    this.getModel().setValue("eafc_error_info", "已存在相同的银行回单", index);
                }else if(!btnInvoiceFlag){
                    card.setChildVisible(false, index, "eafc_cardentryflexpanelap1");
                }
                if (resultJson == null) {
                    resultJson = new JSONObject();
                }
                // Status "0" hides the tip area of every row.
                if (collectType != null && collectType.equals("0")) {
                    // 任务状态为0时不显示提示信息
                    card.setChildVisible(false, index, "eafc_tips_flex");
                }
                card.setChildVisible(false, index, "eafc_order_num_flex");
                card.setChildVisible(false, index, "eafc_invoice_card");
                // The row's entity status falls back to the collect record's store form.
                if (StringUtils.isNotEmpty(resultJson.getString("eafc_entity_status"))) {
                    this.getModel().setValue("eafc_entity_status", resultJson.getString("eafc_entity_status"), index);
                } else if (storeForm != null) {
                    this.getModel().setValue("eafc_entity_status", storeForm, index);
                }
                String tradedate = resultJson.getString("eafc_tradedate");
                Date tradeDate = null;
                if (StringUtils.isNotBlank(tradedate)) {
                    // A date string that DateUtils cannot parse leaves the date empty and shows a
                    // tip naming the text.
                    tradeDate = DateUtils.getTradeDate(tradedate);
                    if(tradeDate == null){
                        this.getView().showTipNotification("无法格式化日期"+tradedate+"，请联系管理员配置该日期格式。");
                    }
                }
                this.getModel().setValue("eafc_tradetype", resultJson.getString("eafc_tradetype"), index);
                this.getModel().setValue("eafc_tradeid", resultJson.getString("eafc_tradeid"), index);
                this.getModel().setValue("eafc_amount", resultJson.getString("eafc_amount"), index);
                this.getModel().setValue("eafc_tradedate", tradedate, index);
                this.getModel().setValue("eafc_tradedate_date", tradeDate, index);
                this.getModel().setValue("eafc_paymentbank", resultJson.getString("eafc_paymentbank"), index);
                this.getModel().setValue("eafc_paymentname", resultJson.getString("eafc_paymentname"), index);
                this.getModel().setValue("eafc_paymentaccount", resultJson.getString("eafc_paymentaccount"), index);
                this.getModel().setValue("eafc_payeebank", resultJson.getString("eafc_payeebank"), index);
                this.getModel().setValue("eafc_payeename", resultJson.getString("eafc_payeename"), index);
                this.getModel().setValue("eafc_payeeaccount", resultJson.getString("eafc_payeeaccount"), index);
                this.getModel().setValue("eafc_bank_no", resultJson.getString("eafc_bank_no"), index);
            }
        }
    }

    /**
     * 展开发票信息
     * @param fileDetailIdStr
     * @param entryStatus
     * @param enableRecognition
     *
     */
    private void showInvoiceInfo(String fileDetailIdStr,String repeatFileDetailIds, String entryStatus, boolean enableRecognition,boolean btnInvoiceFlag) {

        // Rebuilds the card entry with one row per tag entry and writes the matching JSON array to
        // INVOICE_CACHE_KEY, which propertyChanged relies on.
        DynamicObject collectInfo = getCollectInfo();

        String storeForm = null;
        String collectType = null;
        if (collectInfo != null) {
            storeForm = collectInfo.getString("eafc_store_form");
            collectType = collectInfo.getString("eafc_task_status");
        }

        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        CardEntry card = this.getControl("eafc_entryentity");
        this.getView().getModel().deleteEntryData("eafc_entryentity");
        if (StringUtils.isEmpty(fileDetailIdStr)) {
            // An empty tag becomes "null,", which splits into one entry and so one blank row.
            fileDetailIdStr = "null,";
        }
        String[] split = fileDetailIdStr.split(",");
        if (split.length == 0) {
            return;
        }

        JSONArray fileJsonArray = new JSONArray();
        for (int i = 0; i < split.length; i++) {
            int index = this.getView().getModel().createNewEntryRow("eafc_entryentity");

            // Rows are numbered from 1, and each row is made current while it is filled.
            this.getModel().setValue("eafc_order_num", index + 1, index);
            this.getView().getModel().setEntryCurrentRowIndex("eafc_entryentity", index);

            // All invoice fields and the receipt card start hidden; only the fields of the row's
            // type are shown below.
            card.setChildVisible(false, index, allInvoiceField.toArray(new String[allInvoiceField.size()]));
            card.setChildVisible(false, index, "eafc_bank_receipt_card");
            //保存按钮显隐
            if(btnInvoiceFlag){
                card.setChildVisible(true, index,"eafc_cardentryflexpanelap1");
            }else{
                card.setChildVisible(false, index,"eafc_cardentryflexpanelap1");
            }

            Long fileDetailId = null;
            if (split[i] != null && !"".equals(split[i]) && !"null".equals(split[i])) {
                fileDetailId = Long.valueOf(split[i]);
            }
            logger.info("编辑预览界面文件id：" + fileDetailId);

            JSONObject resultJson = new JSONObject();
            if (fileDetailId != null && fileDetailId != 0 && !"null".equals(fileDetailId)) {

                RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
                resultJson = recognitionQueryService.queryInvoiceById(fileDetailId);

            }

            //识别为空
            if (enableRecognition && (resultJson == null || resultJson.size() == 0)) {
                // Order of marks: a recognition error when recognition is enabled and the result
                // is empty, then missing fields when eafc_delete is "0", then a duplicate.
                this.getModel().setValue("eafc_error_info", "识别错误", index);
            } else if ("0".equals(resultJson.getString("eafc_delete"))) { //必填 字段
                this.getModel().setValue("eafc_error_info", "必填字段缺失", index);
            } else if (StringUtils.isNotEmpty(repeatFileDetailIds) && repeatFileDetailIds.contains(fileDetailId + "")) { //查重
                this.getModel().setValue("eafc_error_info", "已存在相同的发票", index);
            }

            if (collectType != null && collectType.equals("0")) {
                // 任务状态为0时不显示提示信息
                card.setChildVisible(false, index, "eafc_tips_flex");
            }

            // Rows without a recognised type default to the other-invoice code, which is also
            // written into the JSON so that later lookups find a type.
            Long type = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
            if ( resultJson != null && resultJson.getLong("invoice_type") != null){
                type = resultJson.getLong("invoice_type");
            }else {
                if (resultJson == null) {
                    resultJson = new JSONObject();
                }
                resultJson.put("invoice_type", type);
            }
            // detail_button is a view-level control, so one row whose type is outside the detail
            // list hides it for all rows.
            List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
            if(!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(resultJson.getString("invoice_type")))){
                this.getView().setVisible(false, "detail_button");
            }
            // The cache is rewritten after each row, so it holds one element for every row created
            // so far.
            fileJsonArray.add(resultJson);
            this.getPageCache().put(ArchiveCollectService.INVOICE_CACHE_KEY, fileJsonArray.toJSONString());


            // The combo receives the type before the fields are filled.
            this.getModel().setValue("eafc_invoice_type_combo", type, index);
            if (StringUtils.isNotEmpty(resultJson.getString("eafc_entity_status"))) {
                this.getModel().setValue("eafc_entity_status", resultJson.getString("eafc_entity_status"), index);
            } else if (storeForm != null) {
                this.getModel().setValue("eafc_entity_status", storeForm, index);
            }
            Map<String, String> invoiceField = InvoiceCollectField.getInvoiceField(type);
            Boolean editAllowFlag = Boolean.FALSE;
            if (invoiceField != null) {
                List<String> amountField = InvoiceCollectField.getAmountField();
                for (Map.Entry<String, String> entry : invoiceField.entrySet()) {
                    if (null != this.getControl(entry.getValue())) {
                        card.setChildVisible(true, index, entry.getValue());
                        // encryptField decides per field whether the value is shown masked through
                        // InvoiceCollectField.encrypt.
                        Boolean encrypt = InvoiceCollectField.encryptField(entry.getValue(), editAllowFlag);
                        //合并多个栏位
                        if (entry.getKey().contains(",")) {
                            String[] fieldSplit = entry.getKey().split(",");
                            for (String fieldName : fieldSplit) {
                                String value = resultJson.getString(fieldName);
                                //加密
                                if (StringUtils.isNotEmpty(value)) {
                                    if (amountField.contains(fieldName)) {
                                        value = BigDecimalUtil.transToPoint(value, 2);
                                    }
                                    this.getModel().setValue(entry.getValue(), encrypt ? InvoiceCollectField.encrypt(value) : value, index);
                                }

                            }
                            continue;
                        }
                        String value = resultJson.getString(entry.getKey());
                        if (StringUtils.isNotEmpty(value)) {
                            if (amountField.contains(entry.getKey())) {
                                value = BigDecimalUtil.transToPoint(value, 2);
                            }

                        }
                        Control control = this.getControl(entry.getValue());
                        // Date controls receive a Date from the JSON rather than a string.
                        if(control instanceof DateEdit){
                            this.getModel().setValue(entry.getValue(), resultJson.getDate(entry.getKey()), index);
                        }else{
                            this.getModel().setValue(entry.getValue(), encrypt ? InvoiceCollectField.encrypt(value) : value, index);
                        }


                    }
                }
            }
        }
    }


    private void deleteNode() {
        // Deletes the focused voucher, attach, cover, invoice or bill node together with its row
        // and the rows directly under it. It then renames affected catalogs and the album, focuses
        // a neighbouring node and redraws the panel.
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        String focusNodeId = archiveCollectService.getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification("请先选择要删除的节点");
        } else {
            TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 5);
            if (focusNode == null) {
                this.getView().showTipNotification("找不到要删除的节点");
            } else {
                String nodeType = focusNode.getType();
                if (!"voucher".equals(nodeType) && !"attach".equals(nodeType) && !"cover".equals(nodeType) && !"invoice".equals(nodeType) && !"bill".equals(nodeType)) {
                    this.getView().showTipNotification("只能删除凭证，封面，单据及附件节点");
                } else {
                    String parentId = focusNode.getParentid();
                    if (StringUtils.isEmpty(parentId)) {
                        this.getView().showTipNotification("找不到父节点，无法删除");
                    } else {
                        TreeNode parentNode = rootNode.getTreeNode(parentId, 5);
                        if (parentNode == null) {
                            this.getView().showTipNotification("找不到父节点，无法删除");
                        } else {
                            // Position of the node among its non-null siblings, used to pick the
                            // next focus.
                            int nodeIndex = 0;
                            List<TreeNode> childrenNode = parentNode.getChildren();
                            Iterator<TreeNode> childIterator = childrenNode.iterator();

                            while(childIterator.hasNext()) {
                                TreeNode childNode = childIterator.next();
                                if (childNode != null) {
                                    if (focusNodeId.equals(childNode.getId())) {
                                        break;
                                    }

                                    ++nodeIndex;
                                }
                            }

                            parentNode.deleteChildNode(focusNodeId);
                            QFilter filter = null;
                            // Rows are deleted by key and by parent key, one level deep; the key
                            // must be numeric, which holds for the deletable node types.
                            filter = (new QFilter("id", "=", Long.parseLong(focusNodeId))).or("eafc_parentid", "=", focusNodeId);
                            DeleteServiceHelper.delete("eafc_collect_tree", filter.toArray());
                            parentNode.setExpend(true);
                            parentNode.setIsOpened(true);
                            String collectDimension = "1";
                            DynamicObject collectInfo = this.getCollectInfo();
                            if (collectInfo != null) {
                                collectDimension = collectInfo.getString("eafc_collect_dimension");
                            }

                            String parentNodeType = parentNode.getType();
                            // Because && binds tighter than ||, cover and file catalogs are always
                            // renamed, and albums only in dimension "3".
                            if ("cover_catalog".equals(parentNodeType) || "file_catalog".equals(parentNodeType) || "voucher_album".equals(parentNodeType) && "3".equals(collectDimension)) {
                                FileTreeService fileTreeService = new FileTreeService();
                                fileTreeService.setNewNodeName(parentNode, collectDimension);
                            }

                            // The grandparent is renamed as well when it is an album node.
                            String voucherAlbumNodeId = parentNode.getParentid();
                            if (StringUtils.isNotEmpty(voucherAlbumNodeId)) {
                                TreeNode voucherAlbumNode = rootNode.getTreeNode(voucherAlbumNodeId, 5);
                                if (voucherAlbumNode != null && "voucher_album".equals(voucherAlbumNode.getType())) {
                                    FileTreeService fileTreeService = new FileTreeService();
                                    fileTreeService.setVoucherName(voucherAlbumNode);
                                }
                            }

                            TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                            // The changed root is pushed and cached before refreshTree, which
                            // reads the cache again.
                            tree.updateNode(rootNode);
                            this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                            this.refreshTree();
                            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area"});
                            String newFocusNodeId = "";
                            // Focus moves to the previous sibling, or to the parent when the first
                            // child was deleted; deleting the third child focuses the second.
                            if (nodeIndex == 0) {
                                tree.focusNode(parentNode);
                                newFocusNodeId = parentNode.getId();
                            } else if (nodeIndex > 0) {
                                TreeNode newFocusNode = parentNode.getChildren().get(nodeIndex - 1);
                                tree.focusNode(newFocusNode);
                                newFocusNodeId = newFocusNode.getId();
                            }

                            // clickTree redraws the right panel for the new focus.
                            this.clickTree(newFocusNodeId);
                        }
                    }
                }
            }
        }
    }

    private void buildTree(DynamicObject collectInfo) {
        // Builds the tree; task status "3" then hides every editing and upload item, and status
        // "5" hides eafc_pdf_upload.
        this.buildFileTree(collectInfo);
        String taskStatus = collectInfo.getString("eafc_task_status");
        if ("3".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_scanner_button", "eafc_attach_set", "eafc_voucher_set", "eafc_submit_hand", "eafc_import_local_multi", "eafc_delete_node", "eafc_import_local", "eafc_save", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_temp_save", "eafc_re_recog", "eafc_pdf_upload", "eafc_submit", "eafc_upload", "eafc_upload_pdf_only"});
        } else if ("5".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_pdf_upload"});
        }

    }

    private boolean buildFileTree(DynamicObject collectInfo) {
        String classificationType = collectInfo.getString("eafc_business_type.number");
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // PZ needs album rows unless dimension "3" collects files one by one.
        boolean isVoucherEmpty = "PZ".equals(classificationType) && (voucherInfos == null || voucherInfos.isEmpty());
        boolean isFileNameCollect = "3".equals(collectDimension);
        if (isVoucherEmpty && !isFileNameCollect) {
            this.getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再进行采集");
            return false;
        } else {
            // Temporary save is offered only for PZ in dimension "1".
            if ("PZ".equals(classificationType) && "1".equals(collectDimension)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_temp_save"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_temp_save"});
            }

            String taskStatus = collectInfo.getString("eafc_task_status");
            // FP and HD tasks in status "5" replace submit with manual submit and re-recognise.
            if ("5".equals(taskStatus) && ("FP".equals(classificationType) || "HD".equals(classificationType))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_submit_hand", "eafc_re_recog"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_submit"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_submit_hand", "eafc_re_recog"});
            }

            // Both branches build the same tree; dimensions "2" and "3" also hide the voucher and
            // attachment marking items.
            if (!"2".equals(collectDimension) && !"3".equals(collectDimension)) {
                this.getView().getPageCache().put("current_dimension", collectDimension);
                TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                tree.setRootVisible(false);
                FileTreeService fileTreeService = new FileTreeService();
                // The tree is built from the database, cached as root_node_key and added to the
                // TreeView with a hidden root.
                TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
                this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                tree.addNode(rootNode);
                this.updateRightMainInfo(collectInfo);
                return true;
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_voucher_set", "eafc_attach_set"});
                this.getView().getPageCache().put("current_dimension", collectDimension);
                TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                tree.setRootVisible(false);
                FileTreeService fileTreeService = new FileTreeService();
                TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
                this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                tree.addNode(rootNode);
                this.updateRightMainInfo(collectInfo);
                return true;
            }
        }
    }

    private void refreshTree() {
        // Re-sends the cached tree without reloading rows, resets the upload buttons for the type
        // and dimension, refreshes the header and, for status "3", hides the editing items.
        TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        DynamicObject collectInfo = this.getCollectInfo();
        if (collectInfo == null) {
        } else {
            tree.updateNode(rootNode);
            String classificationType = this.getView().getPageCache().get("current_classification_type");
            if ("PZ".equals(classificationType)) {
                String collectDimension = collectInfo.getString("eafc_collect_dimension");
                if (!"3".equals(collectDimension)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_import_local"});
                } else {
                    // PZ in dimension "3" uploads through eafc_upload; other PZ dimensions use
                    // eafc_import_local.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload_pdf_only", "eafc_import_local"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload"});
                }
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local"});
            }

            this.updateRightMainInfo(collectInfo);
            String taskStatus = collectInfo.getString("eafc_task_status");
            if ("3".equals(taskStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_scanner_button", "eafc_attach_set", "eafc_voucher_set", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_delete_node", "eafc_import_local", "eafc_save", "eafc_pdf_upload", "eafc_upload_pdf_only", "eafc_upload"});
            }

        }
    }

    private void updateRightMainInfo(DynamicObject archiveInfo) {
        // initRightInfo runs first to reset visibility; the header then shows org, archive org,
        // book type name, creator and creation time from the record.
        this.initRightInfo(archiveInfo);
        if (archiveInfo == null) {
            this.getView().showTipNotification("档案信息为空");
        } else {
            Object org = archiveInfo.get("eafc_org");
            Object arcorg = archiveInfo.get("eafc_arcorg");
            String bookType = archiveInfo.getDynamicObject("eafc_book_type").getString("name");
            Object creater = archiveInfo.get("creator");
            Object creatTime = archiveInfo.get("createtime");
            this.getModel().setValue("eafc_arcorg", arcorg);
            this.getModel().setValue("eafc_org", org);
            this.getModel().setValue("eafc_book_type", bookType);
            this.getModel().setValue("eafc_createrfield", creater);
            this.getModel().setValue("eafc_createdatefield", creatTime);
        }
    }

    private void initRightInfo(DynamicObject collectInfo) {
        // Resets the panel to its neutral state: the label, hidden voucher and person fields, a
        // hidden update button, and upload items chosen by type and dimension.
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("档案信息");
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        String classificationType = this.getView().getPageCache().get("current_classification_type");
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_general_org", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_update_file"});
        if ("PZ".equals(classificationType)) {
            if ("1".equals(collectDimension)) {
                label.setText("凭证册信息");
            } else {
                label.setText("凭证信息");
            }
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_invoice_detail_flex"});
        if ("PZ".equals(classificationType)) {
            if ("3".equals(collectDimension)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_scanner_button", "eafc_upload_pdf_only"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_upload_pdf_only"});
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload", "eafc_cover_set", "eafc_attach_set"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_upload_pdf_only"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap6"});
            // FP and HD upload through eafc_pdf_upload only.
            if ("FP".equals(classificationType) || "HD".equals(classificationType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_pdf_upload"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_upload"});
            }
        }

        // DY keeps bill synchronisation; other non-PZ types hide the marking, scanner and
        // synchronisation items.
        if ("DY".equals(classificationType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_syn_bds_bill"});
        } else if (!"PZ".equals(classificationType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_cover_set", "eafc_attach_set", "eafc_scanner_button", "eafc_syn_bds_bill"});
        }

    }

    private void showVoucherInfo() {
        // Shows the voucher period and person fields with the update button so that
        // saveVoucherFileInfo can save them.
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("凭证信息");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_update_file"});
    }

    private void showCustomBusInfo(BusinessTypeConfig businessConfig, DynamicObject collectInfo, DynamicObject fileInfo, String archiveType) {
        // Embeds the custom type's edit form: the business number is resolved to its configuration
        // and the form id comes from its layout view, and either one missing raises a business
        // exception.
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap5"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_invoice_detail_flex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_info_edit_area"});
        String businessNum = collectInfo.getString("eafc_business_type.number");
        BusinessTypeDto businessTypeDto = businessConfig.getBusinessObjByBusNum(businessNum);
        if (businessTypeDto == null) {
            throw new KDBizException("找不到当前分类,无法打开");
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("type", archiveType);
            String fileDetailIdTag = fileInfo.getString("eafc_file_detail_id_tag");
            String[] split;
            if (StringUtil.isNotEmpty(fileDetailIdTag)) {
                split = fileDetailIdTag.split(",");
                if (split.length > 0) {
                    // Only the first id of the tag is passed as archiveId, and 0 is left out.
                    long id = Long.parseLong(split[0]);
                    if (id != 0L) {
                        formShowParameter.setCustomParam("archiveId", id);
                    }
                }
            }

            formShowParameter.setCustomParam("businessNum", businessNum);
            formShowParameter.setCustomParam("fileInfoId", fileInfo.getPkValue());
            // This form receives the record key as collectInfoPk together with the business
            // number, while showRightAlbumInfoByOpenForm passes collectInfoId.
            formShowParameter.setCustomParam("collectInfoPk", collectInfo.getPkValue());
            formShowParameter.setCustomParam("eafc_org", collectInfo.getDynamicObject("eafc_org").getPkValue());
            formShowParameter.setCustomParam("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg").getPkValue());
            formShowParameter.setCustomParam("eafc_book_type", collectInfo.getDynamicObject("eafc_book_type").getPkValue());
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("eafc_info_edit_area");
            String cateViewFormId = businessTypeDto.getLayoutCateView();
            if (StringUtil.isBlank(cateViewFormId)) {
                throw new KDBizException("无法根据档案类型找到对应编辑页面");
            } else {
                formShowParameter.setFormId(cateViewFormId);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private void showBillInfo(DynamicObject fileInfo) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("单据信息");
        // Fills bill type, number, maker and image number from the row and shows only the bill
        // fields.
        this.getModel().setValue("eafc_bill_type", fileInfo.getString("eafc_bill_type"));
        this.getModel().setValue("eafc_bill_number", fileInfo.getString("eafc_image_bill_no"));
        this.getModel().setValue("eafc_bill_maker", fileInfo.getString("eafc_bill_maker"));
        this.getModel().setValue("eafc_related_image_no", fileInfo.getString("eafc_image_no"));
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_update_file"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_voucher_period_date"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
    }

    private void showAttachInfo() {
        // Attachment layout: period and voucher word stay visible, while bill and person fields
        // and the update button are hidden.
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("附件信息");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }

    private void showCoverInfo(String text) {
        // Cover layout under the label text the caller passes, with the update button hidden.
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText(text);
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no", "eafc_voucher_period_date", "eafc_voucher_word", "eafc_relation_tip"});
    }

    private void showCusBusCoverInfo(String text) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText(text);
        // Sets file type "1" and shows the built-in panels while hiding the embedded edit area.
        this.getModel().setValue("eafc_file_type", "1");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }

    private void showCusBusAttachInfo() {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("附件信息");
        // Same layout as the custom cover, with file type "3".
        this.getModel().setValue("eafc_file_type", "3");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }
}
