/*
 * Shows the documents of one archive volume, or of a historical batch snapshot of it, in a paged
 * tree entry grid, with filter fields, page navigation buttons, a collapsible filter panel, a
 * batch split action and hyperlinks to document details. After new data is created, the filter
 * defaults are filled from the volume or its history record, and initEntryData caches the filter
 * map, builds an AbstractEntryDataDto (history or volume variant, chosen by CUS_TYPE) and loads
 * page 1. Page changes come from the navigation buttons in click or from edits of the current-page
 * field in propertyChanged, and both end in updateEntryData, which clamps the page and replaces
 * the entry rows. The isChangeDataListener flag is switched off around programmatic page writes so
 * that propertyChanged does not start a second reload. Filter values reach the page cache under
 * CACHE_FILTER_SER_TAB only through updateFilter, which runs before each full reload.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.dto.AbstractEntryDataDto;
import kd.eafc.collect.dto.EntryDataHisDto;
import kd.eafc.collect.dto.EntryDataVolDto;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Registers itself on the grid, toolbar, buttons and base-data fields, so all user actions on the
 * form pass through the overridden callbacks below.
 */
public class VoucherTreeDyFormPlugin extends AbstractCommonFormPlugin implements PagerClickListener, Consumer<PackageDataEvent>, BeforeF7SelectListener, SearchEnterListener, HyperLinkClickListener {

    /**
     * 档案分录
     */
    private static final String TREE_ENTRY_ENTITY = "eafc_treeentryentity";
    /**
     * 档案分录总数，前端展示使用
     */
    private static final String TOTAL_COUNT_VAL = "eafc_total_count";
    /**
     * Display text such as "共7页" written by updatePageNum, not a number that can be read back.
     */
    private static final String TOTAL_PAGE_VAL = "eafc_total_page";
    /**
     * Integer field holding the 1-based page shown; click and propertyChanged cast its value
     * straight to int.
     */
    private static final String CURRENT_PAGE_VAL = "eafc_current_page";
    /**
     * Page size field stored as text; every reader parses it with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException.
     */
    private static final String QUERY_SIZE_VAL = "eafc_query_size";
    private static final String HIDE_PAGE_VAL = "eafc_hide_page_no";
    /**
     * Business type filter; its F7 list is narrowed by the chosen category in beforeF7Select.
     */
    private static final String BUSINESS_TYPE_F_VAL = "eafc_business_type_f";
    /**
     * Category and organization filters are preset from the volume and disabled in beforeBindData
     * when a volume id is given.
     */
    private static final String CATEGORY_TYPE_F_VAL = "eafc_category_type_f";
    private static final String ORG_F_VAL = "eafc_org_f";
    private static final String ENTITY_STATUS_F_VAL = "eafc_entity_status_f";
    /**
     * 缓存上一次的每页显示条数
     */
    private static final String PREV_QUERY_SIZE_CACHE = "PREV_QUERY_SIZE_CACHE";

    /**
     * Keys of the four vector controls that page through the grid; getPageBtn groups them for
     * click.
     */
    private static final String FIRST_PAGE_BTN = "eafc_first_page";
    private static final String PREV_PAGE_BTN = "eafc_prev_page";
    private static final String NEXT_PAGE_BTN = "eafc_next_page";
    private static final String LAST_PAGE_BTN = "eafc_last_page";
    private static final String QUERY_PAGE_BTN = "eafc_query_btn";
    /**
     * Fetched as a Button in registerListener to attach the click listener, and as a Label in
     * click to change its text.
     */
    private static final String FOLDING_FILTER_LAB = "eafc_folding_lab";
    private static final String FOLDING_VECTORAP = "eafc_folding_vectorap";
    private static final String SEARCHAP = "eafc_searchap";


    /**
     * 删除文件callbackId
     */
    private static final String DELETE_FILE_CALLBACK_ID = "DELETE_FILE_CALLBACK_ID";

    /**
     * Page cache key holding "true" or "false"; click treats "true" as the collapsed state, and
     * beforeBindData starts it at "true".
     */
    private static final String CACHE_IS_FOLDING_FILTER = "CACHE_IS_FOLDING_FILTER";


    /**
     * Builds a new fixed list on each call; the query and folding keys are left out so click sends
     * them to their own branches.
     */
    private List<String> getPageBtn() {
        return Arrays.asList(FIRST_PAGE_BTN, PREV_PAGE_BTN, NEXT_PAGE_BTN, LAST_PAGE_BTN);
    }

    /**
     * Attaches this plugin to the entry grid for pager clicks, row packaging (accept) and item
     * clicks.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("eafc_treeentryentity");
        entryGrid.addPagerClickListener(this);
        entryGrid.addPackageDataListener(this);
        entryGrid.addItemClickListener(this);


        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
    }


    /**
     * Wires toolbar item clicks to itemClick, grid hyperlinks to hyperLinkClick, the navigation,
     * query and folding controls to click, and F7 opening of the business type and entity status
     * fields to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarap = this.getView().getControl("eafc_toolbarap");
        TreeEntryGrid entryGrid = this.getView().getControl("eafc_treeentryentity");
        toolbarap.addItemClickListener(this);
        entryGrid.addHyperClickListener(this);

        Vector firstPageControl = this.getControl(FIRST_PAGE_BTN);
        Vector prevPageControl = this.getControl(PREV_PAGE_BTN);
        Vector nextPageControl = this.getControl(NEXT_PAGE_BTN);
        Vector lastPageControl = this.getControl(LAST_PAGE_BTN);
        Button queryPageControl = this.getControl(QUERY_PAGE_BTN);
        Button foldingFilterLab = this.getControl(FOLDING_FILTER_LAB);

        BasedataEdit businessTypeControl = this.getControl(BUSINESS_TYPE_F_VAL);
        BasedataEdit entityStatusControl = this.getControl(ENTITY_STATUS_F_VAL);

        firstPageControl.addClickListener(this);
        prevPageControl.addClickListener(this);
        nextPageControl.addClickListener(this);
        lastPageControl.addClickListener(this);
        queryPageControl.addClickListener(this);
        foldingFilterLab.addClickListener(this);

        businessTypeControl.addBeforeF7SelectListener(this);
        entityStatusControl.addBeforeF7SelectListener(this);


    }

    /**
     * When a volume id is passed, presets the organization, book type, business type and category
     * filters from that volume before the first load, so the initial query is narrowed to its
     * classification.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long volumeId = (Long) this.getView().getFormShowParameter().getCustomParam("CUS_ID");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        getModel().setValue("eafc_title", showParameter.getCaption());


        // History views take the values from the volume log row matched by batch number and volume
        // pk; live views take them from the volume itself, whose field names carry the eafc_eafc_
        // prefix.
        if (volumeId != 0) {
            // The multi-select organization field's collection is handed to QueryUtil together
            // with the volume's archive organization; no setValue follows for this field.
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) getModel().getValue("eafc_org_f");
            if (isHistory()) {
                // 历史案卷
                String batchNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_BATCH_NUM");

                DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load(
                        // 历史批次
                        "eafc_arc_record_vol_log",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_archivenum,eafc_volume_name,eafc_volume,eafc_showperiod,eafc_catalogue,eafc_org," +
                                "eafc_book_type,eafc_status,eafc_status_desc,eafc_pkid,eafc_eafc_basedatafield,eafc_business,eafc_arcorg",
                        new QFilter("billno", QCP.equals, batchNum).and("eafc_pkid", QCP.equals, volumeId).toArray()
                );

                // With no log row the method returns before initEntryData, so the grid stays empty
                // and the count labels are not written.
                if (volumeDyObjs.length == 0) {
                    this.getView().showTipNotification("找不到当前案卷的历史记录!");
                    return;
                }

                DynamicObject volumeObj = volumeDyObjs[0];
                QueryUtil.dynamicObjectArrConvertMulDynamicCollection(orgDyCol, new DynamicObject[]{volumeObj.getDynamicObject("eafc_arcorg")});
                getModel().setValue("eafc_book_type_f", volumeObj.getDynamicObject("eafc_book_type"));
                DynamicObject businessObj = volumeObj.getDynamicObject("eafc_business");
                // The log's business reference is reloaded as an eafc_business_type record before
                // its eafc_category is read on the next lines.
                businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", businessObj, true);
                getModel().setValue(BUSINESS_TYPE_F_VAL, businessObj);
                getModel().setValue(CATEGORY_TYPE_F_VAL, businessObj.getDynamicObject("eafc_category"));
            } else {
                DynamicObject volumeObj =
                        QueryUtil.getDynamicObjectOrId("eafc_volume", volumeId, true);
                QueryUtil.dynamicObjectArrConvertMulDynamicCollection(orgDyCol, new DynamicObject[]{volumeObj.getDynamicObject("eafc_arcorg")});
                getModel().setValue("eafc_book_type_f", volumeObj.getDynamicObject("eafc_eafc_book_type"));
                DynamicObject businessObj = volumeObj.getDynamicObject("eafc_eafc_business");
                getModel().setValue(BUSINESS_TYPE_F_VAL, businessObj);
                getModel().setValue(CATEGORY_TYPE_F_VAL, businessObj.getDynamicObject("eafc_category"));
            }
        }
        // 初始化批次数据
        initEntryData();

    }

    /**
     * The order matters: updateFilter must write the filter cache before the DTO is built, then
     * the count labels are set, then the rows of page 1 are loaded; CURRENT_PAGE_VAL itself is not
     * written here.
     */
    private void initEntryData() {
        // 1.根据过滤条件获取档案总数
        updateFilter();
        int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
        // 1.1获取数据分页统一对象
        AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
        // 2.更新页码信息
        updatePageNum(dataDto);
        // 3.更新当前页码数据
        updateCurrentPageData(dataDto, 1);
    }

    private void updateCurrentPageData(AbstractEntryDataDto dataDto, int curPage) {
        // The DTO fetches the rows of one page; callers pass 1, a clamped page or the page typed
        // into the field.
        DynamicObjectCollection currentPageData = dataDto.getCurrentPageData(curPage);
        // 根据档案条件 更新档案分录
        updateEntry(currentPageData);
    }

    /**
     * 用批量插入的方式批量插入分录，不会导致单据大数据耗时
     */
    private void updateEntry(DynamicObjectCollection dynamicObjectCollection) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectType headType = dataEntity.getDynamicObjectType();
        EntryProp entryProp = (EntryProp) headType.getProperty(TREE_ENTRY_ENTITY);
        // Existing rows are cleared first so the grid holds only the requested page;
        // batchInsertEntryRow then adds the whole collection at index 0 in one model call.
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        this.getModel().batchInsertEntryRow(entryProp, 0, dynamicObjectCollection);
    }

    /**
     *
     * @return 获取过滤区域
     */
    private List<String> getFilterArea() {
        // Returns a new one-item list containing "PZ" on each call.
        List<String> filterArea = new ArrayList<>();
        filterArea.add("PZ");
        return filterArea;
    }

    /**
     * 更新页码信息
     *
     * @param dataDto
     */
    private void updatePageNum(AbstractEntryDataDto dataDto) {
        // The DTO supplies both numbers; for example, 125 documents are shown as "共125条", with the
        // page count as the DTO reports it.
        int count = dataDto.getEntryCount();
        this.getModel().setValue(TOTAL_COUNT_VAL, "共" + count + "条");
        this.getModel().setValue(TOTAL_PAGE_VAL, "共" + dataDto.getTotalPage() + "页");
    }

    /**
     * 添加分录行
     */
    private void addBatchEntry() {
        // Builds 300 top-level rows, each with a fresh id from ID.genLongId and random UUID text
        // in eafc_textfield to eafc_textfield16. Unlike updateEntry, it inserts them at index 0
        // without clearing the existing rows.
        TreeEntryGrid entryGrid = this.getControl("eafc_treeentryentity");

        // 表单分录行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_treeentryentity");
        // 实体类型
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        // 包含分录的单据数据体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectType headType = dataEntity.getDynamicObjectType();
        EntryProp entryProp = (EntryProp) headType.getProperty(TREE_ENTRY_ENTITY);


        // 批量插入分录
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (int i = 0; i < 300; i++) {
            DynamicObject dynamicObject = new DynamicObject(entryType);

            // A pid of 0 puts each generated row at the root of the tree.
            dynamicObject.set("pid", 0L);
            dynamicObject.set("id", ID.genLongId());
            dynamicObject.set("eafc_textfield", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield1", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield2", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield3", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield4", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield5", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield6", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield7", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield8", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield9", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield10", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield11", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield12", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield13", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield14", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield15", UUID.randomUUID().toString());
            dynamicObject.set("eafc_textfield16", UUID.randomUUID().toString());
            dynamicObjects.add(dynamicObject);

        }

        this.getModel().batchInsertEntryRow(entryProp, 0, dynamicObjects);
    }



    /**
     * Toolbar dispatch: the split button goes to batchSpiltClick, which asks for confirmation
     * first, and refresh goes to queryData, which rebuilds the filter and returns to page 1.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_bartest2".equals(itemKey)) {
            List<String> filterArea = new ArrayList<>();
        } else if ("eafc_batch_spilt_btn".equals(itemKey)){
            // 批量拆件
            this.batchSpiltClick();
        } else if ("eafc_refresh_btn".equals(itemKey)) {
            this.queryData();
        }
    }

    /**
     * 拆卷表格
     */
    protected void batchSpiltClick() {
        // Checks that rows are selected, refuses a split that would leave a boxed volume with only
        // VAR_1-status files, then asks for confirmation under DELETE_FILE_CALLBACK_ID; the split
        // itself runs in confirmCallBack.
        List<Long> selectBillIds = getSelectEntryIds();
        if (selectBillIds == null || selectBillIds.isEmpty()){
            this.getView().showTipNotification("请选择执行数据。");
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_treeentryentity");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_FILE_CALLBACK_ID, this);

        String busType = (String) this.getView().getFormShowParameter().getCustomParam("bus_type");
        // The box check only looks at the collection's insert rows whose business number equals
        // the bus_type parameter and whose id is selected.
        List<DynamicObject> insertRows = entryEntity.getInsertRows();

        List<DynamicObject> selectedRowsObj = insertRows.stream().filter(item -> busType.equals(item.getString("eafc_business_number")) && selectBillIds.contains(item.getLong("id"))).collect(Collectors.toList());
        if(!selectedRowsObj.isEmpty()){
            List<Long> selectRows = selectedRowsObj.stream().map(row -> row.getLong("eafc_base_pk")).collect(Collectors.toList());
            // The volume is found from the first matching row's base record alone, so the rows are
            // expected to share one volume.
            long eafcBasePk = selectRows.get(0);
            DynamicObject[] baseBill = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_volume_relationid", new QFilter[]{new QFilter("id", QCP.equals, eafcBasePk)});
            Long relationVolumeId = baseBill[0].getLong("eafc_volume_relationid");
            DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "eafc_boxnumber", new QFilter[]{new QFilter("id", QCP.equals, relationVolumeId)});
            // The remaining-file rule applies only when the volume has a non-empty box number.
            if (StringUtil.isNotEmpty(volumes[0].getString("eafc_boxnumber"))) {
                DynamicObject[] volumeBill = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_entity_status", new QFilter[]{new QFilter("eafc_volume_relationid", QCP.equals, relationVolumeId).and("eafc_business.number", QCP.equals, busType)});

                // Remaining files are the volume's base bills of this business type whose id is
                // not among the selected rows' eafc_base_pk values.
                List<DynamicObject> remainingFiles = Arrays.stream(volumeBill).filter(obj -> !selectRows.contains(obj.getLong("id"))).collect(Collectors.toList());

                // True only when at least one file remains and each remaining file has status
                // VAR_1. For example, with three files, one selected and the other two at VAR_1,
                // the split is blocked; if a remaining file has another status, or none remain,
                // the code goes on.
                boolean eafcEntityStatus = !remainingFiles.isEmpty() && remainingFiles.stream().noneMatch(item -> !EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(item.getString("eafc_entity_status")));
                if (eafcEntityStatus) {
                    this.getView().showTipNotification("该案卷已装盒，卷内文件存储形式不可全为【电子】，请先解绑盒号后再拆件！");
                    return;
                }
            }

        }
        // entryEntity holds only the current page, so "all selected" also requires a single page.
        int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
        // A fresh DTO is built here only for its page count. Both prompts use the same callback
        // id, so confirmCallBack handles them the same way; only the warning text differs, and the
        // first warns that the volume will be deleted and its box unbound.
        if (entryEntity.size() == selectBillIds.size() && this.getEntryDataDto(querySize).getTotalPage() <= 1){
            this.getView().showConfirm("卷内文件全部删除后，该案卷会自动删除且同时解绑盒号，确定要继续拆件？",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }else {
            this.getView().showConfirm("删除选中记录后将无法恢复，确定要删除改记录么？",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 获取当前选择的档案BillIds
     *
     * @return
     */
    protected List<Long> getSelectEntryIds() {

        // Maps each selected grid row index to the id of that row in the entry collection, which
        // holds only the current page; with no selection the list is empty.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("eafc_treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_treeentryentity");
        List<Long> billIds = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject entryObj = entryEntity.get(rowIndex);
            // 档案收集表Id
            Long entryId = entryObj.getLong("id");
            billIds.add(entryId);
        }

        return billIds;
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Sets the pager and folding icons, then, for a volume view, hides the split button and
        // the operation panels as the volume status and view mode require, and disables the
        // category and organization filters.
        super.beforeBindData(e);
        Vector firstPageControl = this.getControl(FIRST_PAGE_BTN);
        Vector prevPageControl = this.getControl(PREV_PAGE_BTN);
        Vector nextPageControl = this.getControl(NEXT_PAGE_BTN);
        Vector lastPageControl = this.getControl(LAST_PAGE_BTN);

        // Starting at "true" matches the collapsed branch in click, so the first click on the
        // folding label runs the expand branch.
        this.getView().getPageCache().put(CACHE_IS_FOLDING_FILTER, Boolean.TRUE.toString());
        // 左右箭头
        Vector foldingVec = this.getControl(FOLDING_VECTORAP);
        foldingVec.setFontClass("kdfont kdfont-xiala");

        firstPageControl.setFontClass("kdicon kdicon-first");
        prevPageControl.setFontClass("kdicon kdicon-arrow-left");
        nextPageControl.setFontClass("kdicon kdicon-arrow-right");
        lastPageControl.setFontClass("kdicon kdicon-last");

        firstPageControl.addClickListener(this);
        prevPageControl.addClickListener(this);
        nextPageControl.addClickListener(this);
        lastPageControl.addClickListener(this);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long volumeId = (Long) showParameter.getCustomParam("CUS_ID");
        String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
        if(volumeId != 0){

            // 需要隐藏的控件
            Set<String> hideBtn = new HashSet<>();
            // History views skip the status lookup, so the split button stays visible for them
            // unless other code hides it.
            if (!isHistory()) {
                // 根据案卷状态决定是否隐藏拆件按钮
                DynamicObject volumeObj =
                        QueryUtil.getDynamicObjectOrId("eafc_volume", volumeId, true);
                String volumeStauts = volumeObj.getString("eafc_volume_stauts");
                // A live volume in status VAR_8 loses the split button.
                if (EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volumeStauts)) {
                    hideBtn.add("eafc_batch_spilt_btn");
                }
            }

            // 查看模式下隐藏操作面板
            if("CUS_TYPE_TREE_VOLUME_HISTORY_VIEW".equals(cusType) || "CUS_TYPE_TREE_VOLUME_VIEW".equals(cusType)){
                hideBtn.add("eafc_flexpanelap7");
                hideBtn.add("eafc_flexpanelap6");

                TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("eafc_treeentryentity");
                entryGrid.getEntryData();
                AbstractGrid.GridState entryState = entryGrid.getEntryState();
                entryState.getState();
            }

            // Hides the gathered controls in one call; the set can be empty.
            this.getView().setVisible(false, hideBtn.toArray(new String[0]));
            this.getView().setEnable(false, CATEGORY_TYPE_F_VAL, ORG_F_VAL);
        }


    }

    /**
     * Sends page navigation, the query button and the folding label to separate branches; the
     * current page and page size are read up front for navigation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int currentPage = (int) this.getModel().getValue(CURRENT_PAGE_VAL);
        int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));

        // The page count comes from a fresh DTO. For example, on page 3 of 3, next gives 4, which
        // is clamped back to 3, and previous on page 1 gives 0, which is raised to 1.
        if (getPageBtn().contains(key)) {
            // 翻页需要加载数据
            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            // 总页数
            int totalPage = dataDto.getTotalPage();

            if (FIRST_PAGE_BTN.equals(key)) {
                // 首页
                currentPage = 1;
            } else if (PREV_PAGE_BTN.equals(key)) {
                // 点击上一页
                currentPage--;
                if (currentPage < 1) {
                    currentPage = 1;
                }
            } else if (NEXT_PAGE_BTN.equals(key)) {
                currentPage++;
                if (currentPage > totalPage) {

                    currentPage = totalPage;
                }
            } else if (LAST_PAGE_BTN.equals(key)) {
                // 去末尾一页
                currentPage = totalPage;
            }
            // 头 左 右 尾
            Object oldValue = this.getModel().getValue(CURRENT_PAGE_VAL);
            // The model still holds the page from before the click, because the new value is
            // written only below. When it equals the new page, as with next on the last page,
            // updateEntryData returns without querying.
            final int oldPage = oldValue == null ? 0 : (int) oldValue;
            try {
                // With the flag off, the setValue below does not make propertyChanged reload a
                // second time; updateEntryData turns the flag back on in its own finally, and this
                // finally sets it again.
                this.setIsChangeDataListener(false);
                this.getModel().setValue(CURRENT_PAGE_VAL, currentPage);
                this.updateEntryData(querySize, oldPage, currentPage);
            } finally {
                this.setIsChangeDataListener(true);
            }

        }else if (QUERY_PAGE_BTN.equals(key)){
            queryData();
        }else if (FOLDING_FILTER_LAB.equals(key)){
            // 展开/收起过滤条件
            String foldingCache = this.getView().getPageCache().get(CACHE_IS_FOLDING_FILTER);
            Vector foldingVec = this.getControl(FOLDING_VECTORAP);
            Label filterLab = this.getControl(FOLDING_FILTER_LAB);
            // 收起
            if(StringUtil.isBlank(foldingCache) || Boolean.FALSE.toString().equals(foldingCache)){
                foldingCache = Boolean.TRUE.toString();
                foldingVec.setFontClass("kdfont kdfont-xiala");
                filterLab.setText("展开过滤");
                this.getView().setVisible(false, "eafc_flexpanelap4");
            }else {
                // 展开
                foldingCache = Boolean.FALSE.toString();
                foldingVec.setFontClass("kdfont kdfont-shangla");
                filterLab.setText("收起过滤");
                this.getView().setVisible(true, "eafc_flexpanelap4");
            }
            this.getView().getPageCache().put(CACHE_IS_FOLDING_FILTER, foldingCache);

        }

    }

    /**
     * 批量拆件
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // On Yes, maps each selected entry id to the root node of its tree in the cached
        // collection DTO and collects the root ids in a set. For example, three selected rows
        // under two roots give two ids; if the service reports one success, the partial-failure
        // tip is shown.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (DELETE_FILE_CALLBACK_ID.equals(callBackId) && result.getValue() == MessageBoxResult.Yes.getValue()) {
            // The selection is read again here, so it reflects the grid at the moment of
            // confirmation.
            List<Long> selectBillIds = getSelectEntryIds();
            ArcCollectionDataDto cacheDataDto = AbstractEntryDataDto.getCacheArcCollectionDataDto(this.getView());
            Set<Long> voucherIds = new HashSet<>();
            for (int i = 0; i < selectBillIds.size(); i++) {
                Long uuid = selectBillIds.get(i);
                ArcBaseDto baseDto = cacheDataDto.getRootByTree(uuid);
                voucherIds.add(baseDto.getId());
            }
            IVolumeService volumeService = new VolumeServiceImpl();
            List<Object> successPkIds = volumeService.splitFileAndBook(voucherIds);
            // No successes means failure, a count different from the submitted set means partial
            // failure, and an equal count means success; queryData runs after each outcome.
            if (successPkIds.size() == 0) {
                this.getView().showTipNotification("移除失败");
            } else if (voucherIds.size() != successPkIds.size()) {
                this.getView().showTipNotification("部分数据移除失败");
            } else {
                this.getView().showSuccessNotification("已从案卷中删除");
            }
            queryData();

        }
    }

    /**
     * 查询数据等同于刷新数据
     */
    private void queryData() {
        // 更新过滤条件
        updateFilter();
        // The page is reset to 1 with the flag off, and oldPage 0 is passed so the same-page guard
        // in updateEntryData never skips this reload.
        try {
            this.setIsChangeDataListener(false);
            int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));
            this.getModel().setValue(CURRENT_PAGE_VAL, 1);
            // 根据过滤条件更新表格
            this.updateEntryData(querySize,0,1);
        } finally {
            this.setIsChangeDataListener(true);
        }

    }
    /**
     * Builds a filter map keyed by filter field names and stores it serialized in the page cache.
     * Blank or empty values are left out, except the two period dates, which are always put even
     * when null. Organizations go in as a list of ids, book type as an id, and business type and
     * entity status as their number codes.
     */
    private void updateFilter() {
        // 过滤条件set
        Long volumeId =
                (Long) this.getView().getFormShowParameter().getCustomParam("CUS_ID");
        Map<String,Object> filterMap = new HashMap<>();
        // A null or zero id adds no volume condition.
        if(volumeId != null && volumeId != 0){
            // 走卷三级页面 条件加入卷Id
            filterMap.put("eafc_volume_relationid_f", volumeId);
        }

        // 归档号
        String fileCode = (String) this.getModel().getValue("eafc_file_code_f");
        if(StringUtil.isNotBlank(fileCode)){
            filterMap.put("eafc_file_code_f",fileCode);
        }
        // 档号
        String fileSign = (String) this.getModel().getValue("eafc_file_sign_f");
        if(StringUtil.isNotBlank(fileSign)){
            filterMap.put("eafc_file_sign_f",fileSign);
        }

        // 所属组织
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue(ORG_F_VAL);
        if(orgCol != null && !orgCol.isEmpty()){
            List<DynamicObject> orgList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(orgCol);
            filterMap.put(ORG_F_VAL, orgList.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        }

        // 账簿类型
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("eafc_book_type_f");
        if(bookType != null){
            filterMap.put("eafc_book_type_f", bookType.getLong("id"));
        }

        // 业务类型 Nunmber
        DynamicObject businessType = (DynamicObject) this.getModel().getValue(BUSINESS_TYPE_F_VAL);
        if(businessType != null){
            filterMap.put(BUSINESS_TYPE_F_VAL, businessType.getString("number"));
        }
        // 实体存在状态
        DynamicObject entityStatus = (DynamicObject) this.getModel().getValue(ENTITY_STATUS_F_VAL);
        if(entityStatus != null){
            filterMap.put(ENTITY_STATUS_F_VAL, entityStatus.getString("number"));
        }

        // 起始日期
        filterMap.put("eafc_period_f_startdate", this.getModel().getValue("eafc_period_f_startdate"));
        // 截止日期
        filterMap.put("eafc_period_f_enddate", this.getModel().getValue("eafc_period_f_enddate"));

        // 缓存过滤条件,便于后续查询
        PageUtils.putPageCacheSer(this.getView().getPageCache(), "CACHE_FILTER_SER_TAB", filterMap);
    }

    private void getPageDataLimit(int start, int end) {
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if (CURRENT_PAGE_VAL.equals(name) && isChangeDataListener() || QUERY_SIZE_VAL.equals(name)) {
        }

    }


    /**
     * 根据当前卷Id等查询条件得到批次分页对象
     *
     * @param querySize 每页加载数量
     * @return
     */
    protected AbstractEntryDataDto getEntryDataDto(int querySize) {

        // Builds a new DTO on each call, so its counts reflect the data at that moment; only the
        // grid's entry type comes from the model, and history views also pass CUS_BATCH_NUM.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        String batchNum = (String) this.getView().getFormShowParameter().getCustomParam("CUS_BATCH_NUM");
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        if (this.isHistory()) {
            return new EntryDataHisDto(getView(), entryType, querySize, batchNum);
        }

        return new EntryDataVolDto(getView(), entryType, querySize);
    }


    /**
     * 是否为历史案卷
     *
     * @return
     */
    protected boolean isHistory() {
        // Only this exact CUS_TYPE value counts as history; CUS_TYPE_TREE_VOLUME_VIEW and a
        // missing parameter are treated as a live volume.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("CUS_TYPE");
        return "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW".equals(type);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        String name = property.getName();
        if (CURRENT_PAGE_VAL.equals(name) && this.isChangeDataListener()) {

            ChangeData changeData = changeSet[0];
            int currentPage = (int) changeData.getNewValue();
            // A missing old value becomes 0, which never equals a valid page, so the reload is not
            // skipped.
            int oldPage = (changeData.getOldValue() == null) ? 0 : (int) changeData.getOldValue();
            int querySize = Integer.parseInt((String) this.getModel().getValue(QUERY_SIZE_VAL));

            // 加载数据
            this.updateEntryData(querySize, oldPage, currentPage);
        } else if (QUERY_SIZE_VAL.equals(name)) {
            ChangeData changeData = changeSet[0];
            int currentPage = (int) this.getModel().getValue(CURRENT_PAGE_VAL);
            int querySize = Integer.parseInt((String) changeData.getNewValue());

            // This write happens with the flag on, so when the page was not already 1 it fires
            // propertyChanged for the page field, which reloads page 1 with the new size. For
            // example, moving from page 4 at size 20 to size 50 reloads through that event, while
            // page 1 has no value change and is reloaded by the check below.
            this.getModel().setValue(CURRENT_PAGE_VAL, 1);
            // The previous size is cached as 0 when there was none.
            Integer prevValue =
                    (changeData.getOldValue() == null) ? 0 : Integer.parseInt((String) changeData.getOldValue());
            PageUtils.putPageCacheSer(this.getPageCache(), PREV_QUERY_SIZE_CACHE, prevValue);

            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            // 更新分页信息
            this.updatePageNum(dataDto);
            if (currentPage == 1) {
                // 重新加载当前页数据
                this.updateCurrentPageData(dataDto, currentPage);
            }

        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    /**
     * 更新档案数据、只会更新，的是单据对象级的数据
     *
     * @param querySize 每页数据条数
     * @param oldPage 原页码
     * @param currentPage 当前页码
     */
    private void updateEntryData(int querySize, int oldPage, int currentPage) {
        // The loading mask and the flag-off state wrap the whole method; the finally turns the
        // flag back on and hides the mask even after the early return.
        try {
            this.getView().showLoading(new LocaleString("加载数据中..."));
            this.setIsChangeDataListener(false);
            // 当前页码相同不处理(同步分页反向同步影响，会导致数据被重复查询)
            if(currentPage == oldPage){
                return;
            }
            AbstractEntryDataDto dataDto = this.getEntryDataDto(querySize);
            int totalPage = dataDto.getTotalPage();
            // The labels are refreshed before clamping, so the count text is current even when the
            // requested page is out of range.
            this.updatePageNum(dataDto);
            // 将当前页码限制在有效范围内
            if (currentPage < 1) {

                currentPage = 1;
                // The clamped page is written back with the flag off, so no nested reload starts.
                // For example, typing 9 when the DTO reports 5 pages sets the field to 5 and loads
                // page 5.
                this.getModel().setValue(CURRENT_PAGE_VAL,  currentPage);
            } else if (currentPage > totalPage) {

                currentPage = totalPage;
                this.getModel().setValue(CURRENT_PAGE_VAL,  currentPage);
            }

            // 更新分录对象
            this.updateCurrentPageData(dataDto, currentPage);

        } finally {
            this.setIsChangeDataListener(true);
            this.getView().hideLoading();
        }
    }



    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Object source = e.getSource();
        Object value = e.getValue();

        if (source instanceof DecimalEdit) {
            DecimalEdit field = (DecimalEdit) source;
            String key = field.getKey();

            if (CURRENT_PAGE_VAL.equals(key)) {
            }
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * 行 在点击分页条上会触发此事件
     *
     * @param evt
     *            Click event
     */
    @Override
    public void pagerClick(PagerClickEvent evt) {

        Object source = evt.getSource();

    }

    /**
     * 分录数据打包时触发
     *
     * @param evt
     */
    @Override
    public void accept(PackageDataEvent evt) {
        Object rowData = evt.getRowData();
    }

    /**
     * 所列属性监听，用户控制全局监听那些属性需要被拦截
     *
     * @return
     */
    protected List<String> getListenerCustomKeys() {
        // Returns a new empty list on each call; the method is protected, so subclasses can supply
        // keys.
        List<String> listenerCustomKeys = new ArrayList<>();
        return listenerCustomKeys;
    }

    /**
     * Narrows only the business type F7 list, to types whose category number equals the chosen
     * category; with no category, or for the entity status field, no filter is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String propName = property.getName();

        if (BUSINESS_TYPE_F_VAL.equals(propName)) {
            // 业务类型
            DynamicObject category = (DynamicObject) getModel().getValue(CATEGORY_TYPE_F_VAL);
            if (category != null) {
                // 获取档案类别的编号
                String categoryNum = category.getString("number");
                // 添加过滤器
                evt.getCustomQFilters().add(new QFilter("eafc_category.number", QCP.equals, categoryNum));
            }
        }

    }

    @Override
    public void search(SearchEnterEvent evt) {
        evt.getFieldNames();
        evt.getSearchFields();
    }

    /**
     * Only the eafc_file_code column opens anything: the document details form, in view mode in a
     * new main tab, carrying the row's base pk, the watermark text, the user and the batch
     * download flag.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        try {
            Object lineVisit = showParameter.getCustomParam("CUS_VOLUME_LINE_VISIT");
            // Only the string "false" disables links; any other value, a missing parameter or an
            // exception while reading it lets the click go on.
            if (Boolean.FALSE.toString().equals(lineVisit)) {
                // 点击无效
                return;
            }
        } catch (Exception e) {
            // 报错说找不到,则默认支持超链接点击。
        }

        if ("eafc_file_code".equals(fieldName)) {
            // 卷内档案详情
            String isBatchViewDownload = (String) showParameter.getCustomParam("HAS_BATCH_VIEW_DOWNLOAD");
            String remark = (String) showParameter.getCustomParam("PARAM_WATERMASK_REMARK");
            Long userId = (Long) showParameter.getCustomParam("PARAM_WATERMASK_USER");

            // The base pk is read as a string from the clicked row; when it is blank, no form
            // opens.
            String pkId = (String) this.getModel().getValue("eafc_base_pk", rowIndex);
            String busNum = (String) this.getModel().getValue("eafc_business_number", rowIndex);

            if (StringUtil.isBlank(pkId)) {
                // 查看详情pId不能为空
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eafc_voucher_details");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            // The details form receives the single pk wrapped in a one-element list.
            parameter.setCustomParam("voucherId", Collections.singletonList(pkId));
            // 带入水印的文本
            parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
            // 带入用户id
            parameter.setCustomParam("PARAM_WATERMASK_USER", userId);
            parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isBatchViewDownload);
            // 发票类业务带入来源类型标记
            if("FP".equals(busNum)){
                parameter.setCustomParam("sourceType","3");
            }
            this.getView().showForm(parameter);
        }

    }
}
