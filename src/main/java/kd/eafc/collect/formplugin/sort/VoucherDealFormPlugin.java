/*
 * Drives a form for arranging archive volumes. A card entry lists the volumes passed in through
 * the PARAMS_VOLUMEIDS custom parameter, and a bill list shows the base bills linked to the
 * selected card, narrowed by a paper-marking radio field and a business-type field. On binding it
 * builds the cards, shows the stored error message, sets the type field and filters the list, and
 * card clicks, property changes and dialog callbacks repeat that refresh. Toolbar items add bills,
 * remove them, mark or unmark them as paper, open other volume forms, and run a volume check that
 * saves statuses and reloads the cards. Two page-cache flags are shared across the handlers:
 * whether a card has been clicked yet, which lets card row 0 stand in for an empty selection, and
 * a guard that stops list refreshes while the type field is being reset.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves as the card entry's cell-click listener and the type field's F7 listener, so
 * registerListener passes this to each control; state between events lives only in the model and
 * the page cache.
 */
public class VoucherDealFormPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {
    protected static final Log log = LogFactory.getLog(VoucherDealFormPlugin.class);
    /**
     * Action id of the close callback for the volume edit form opened by openVoucherVolume;
     * closedCallBack answers it by rebuilding the cards and reselecting the first one.
     */
    protected final static String VOLUME_DEAL_OPEN_TAB = "VOLUME_DEAL_OPEN_TAB";
    /**
     * 组卷页面加载传递的卷ids
     */
    public static final String PARAMS_VOLUMEIDS = "PARAMS_VOLUMEIDS";
    /**
     * 案卷类型
     */
    public static final String PARAMS_INPUT_FORMTYPE = "PARAMS_INPUT_FORMTYPE";
    /**
     * 选择文件回调到当前表单
     */
    public static final String ADD_FILE_TAB = "ADD_FILE_TAB";
    /**
     * 卷等卡片体
     */
    protected final static String CARD_ENT = "eafc_card_ent";
    /**
     * 卡片的控件体
     */
    protected final static String CARD_ENTRYVIEWAP = "eafc_cardentryviewap";
    protected final static String CARD_ENTRYROWAP = "eafc_cardentryrowap";
    /**
     * 选择档案列表
     */
    protected final static String BILLLISTAP = "eafc_billlistap";
    /**
     * 卡片中的卷id
     */
    protected final static String CARD_FIELD_ID = "eafc_card_key";
    /**
     * 是否第一次查看
     */
    protected final static String IS_FIRST_GO_VIEW = "IS_FIRST_GO_VIEW";
    /**
     * 归档失败
     */
    protected final static String CARD_PICTURE_ARCHIVINGFAIL = "type6";
    /**
     * 检查不通过
     */
    protected final static String CARD_PICTURE_CHECKERR = "type5";
    /**
     * 未盖章
     */
    protected final static String CARD_PICTURE_MASK = "type4";
    /**
     * 可归档
     */
    protected final static String CARD_PICTURE_ARCHIVEABLE = "type3";
    /**
     * 检查中
     */
    protected final static String CARD_PICTURE_UNDERFILE = "type2";
    /**
     * 待保存
     */
    protected final static String CARD_PICTURE_SAVE = "type1";
    /**
     * 记录上一行选中
     */
    protected final static String CACHE_CARD_PREV_SELECT_ROW = "CACHE_CARD_PREV_SELECT_ROW";
    /**
     * 用于设置是否按showtype刷新列表
     */
    protected final static String CACHE_SHOWTYPE_ISNOUPDATELIST_KEY = "CACHE_SHOWTYPE_ISNOUPDATELIST_KEY";
    /**
     * 案卷
     */
    protected final static String VOLUME_EDIT_OPEN_TAB = "VOLUME_EDIT_OPEN_TAB";
    /**
     * 表单加载数据之前事件
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The first-view flag must be set before the steps below, because refreshShowTypeSel and
        // getBilllistapFilter fall back to card row 0 only while it is true and no card is
        // selected yet.
        getPageCache().put(IS_FIRST_GO_VIEW, Boolean.TRUE.toString());
        // Cards are built first because the error box, the type field and the list filter that
        // follow all read volume ids from the card rows.
        updateCardEntryData();
        //展示错误提示
        showErrMsgBox(true);
        //刷新档案类型
        refreshShowTypeSel();
        //再刷新档案列表
        queryByFilterBilllistap(false);
    }

    /**
     * 刷新档案类型
     */
    protected void refreshShowTypeSel() {
        // Raising this flag makes queryByFilterBilllistap return at once, so setting
        // eafc_showtype_sel below, which fires propertyChanged, does not reload the list; callers
        // reload it themselves afterwards.
        getPageCache().put(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY,Boolean.TRUE.toString());
        // The finally block lowers the flag even if a query throws; without it every later list
        // refresh on this page would be skipped.
        try {
            //档案类型按卡片选中的id过滤,先清空
            this.getModel().setValue("eafc_showtype_sel", null);
            // The cached flag is stored as text, so it is parsed back; a missing entry parses as
            // false.
            Boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));
            Long[] volumeIds = getSelectVolumeIds();
            //如果没有选中，并且是第一次进来默认选第一个
            if (volumeIds.length == 0 && isFirstGoView) {
                int entryRowCount = this.getModel().getEntryRowCount(CARD_ENT);
                if (entryRowCount > 0) {
                    // Falls back to the first card's id only before the first card click; after
                    // that an empty selection stays empty and getBusinessIdByVolumeId receives an
                    // empty array.
                    volumeIds = new Long[]{(Long) this.getModel().getValue(CARD_FIELD_ID, 0)};
                }
            }
            //得到卷中的BusinessId值
            Long businessId = getBusinessIdByVolumeId(volumeIds);
            //赋值
            this.getModel().setValue("eafc_showtype_sel", businessId);
        } finally {
            getPageCache().put(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY,Boolean.FALSE.toString());
        }
    }

    /**
     * 按卷ids得到单据业务类型id默认值
     * @param volumeIds
     * @return
     */
    protected Long getBusinessIdByVolumeId(final Long[] volumeIds) {
        //拿刚创建好的组卷数据
        QFilter billstapFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        // Reads the business type of every base bill linked to the given volumes; grouping by that
        // id leaves each type once.
        DataSet bookDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                "eafc_business.id", billstapFilter.toArray(), null);
        bookDataSet = bookDataSet.groupBy(new String[]{"eafc_business.id"}).finish();
        // Zero means "not found" here and in the fallback below, and is what the caller receives
        // when both lookups fail.
        Long businessId = 0L;
        while (bookDataSet.hasNext()) {
            Row nextRow = bookDataSet.next();
            // Keeps the first non-zero id the dataset yields, e.g. grouped rows 0, 12, 15 give 12;
            // a row with 0 does not stop the loop.
            businessId = nextRow.getLong("eafc_business.id");
            //找到了提前结束
            if (businessId != 0L) {
                break;
            }
        }
        // The dataset is closed before the fallback query so it is released whether or not a type
        // was found.
        bookDataSet.close();
        //还是没有找到
        if (businessId == 0L && volumeIds.length > 0) {
            Long bookId = volumeIds[0];
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_volume", "eafc_eafc_book_type",
                    new QFilter[]{new QFilter("eafc_entryentity.id", "=", bookId)});
            if (query.size() > 0) {
                businessId = query.get(0).getLong("eafc_eafc_book_type.id");
            }
        }
        return businessId;
    }

    /**
     * 校验时序号
     */
    protected void checkBreakNumOfSx(DynamicObject volumeDyObj,final List<DynamicObject> pzBills) {
        //错误区间map
        List<JSONObject> errCodeMaps = new ArrayList<>();
        // Collects only bills whose check status is set or cleared here, so unchanged bills are
        // not written back.
        List<DynamicObject> breakSxPzBills = new ArrayList<>();
        pzBills.stream().forEach(dynamicObject -> {
            // The number from VolumeUtil.getPzNum is what is tested against each error range.
            Long currentNum = VolumeUtil.getPzNum(dynamicObject);
            // A range matches only when the number lies strictly inside it, e.g. start 3 and end 8
            // match 4 to 7 but not 3 or 8; the first matching range wins.
            Optional<JSONObject> firstOpt = errCodeMaps.stream()
                    .filter(item -> item.getInteger("start") < currentNum && currentNum < item.getInteger("end"))
                    .findFirst();
            if (firstOpt.isPresent()) {
                //有时序号错误
                JSONObject breakObj = firstOpt.get();
                String bookNum = breakObj.getString("bookNum");
                // A bill inside a range gets status VAR_2 and a message naming the bookNum stored
                // on that range as the book it belongs in.
                dynamicObject.set("eafc_volcheck_status", EafcBaseBillConstant.VolcheckStatus.VAR_2.getValue());
                dynamicObject.set("eafc_volcheck_result", "出现时序错误,应放在:" +bookNum+" 册中");
                breakSxPzBills.add(dynamicObject);
            }
            else {
                // A bill outside every range that was earlier flagged VAR_2 is reset to VAR_1 with
                // its message cleared; bills in any other status are neither changed nor saved.
                String checkStatus = dynamicObject.getString("eafc_volcheck_status");
                if(EafcBaseBillConstant.VolcheckStatus.VAR_2.getValue().equals(checkStatus)){
                    dynamicObject.set("eafc_volcheck_status", EafcBaseBillConstant.VolcheckStatus.VAR_1.getValue());
                    dynamicObject.set("eafc_volcheck_result",null);
                    breakSxPzBills.add(dynamicObject);
                }

            }
        });
        //保存时序错误的数据
        if (breakSxPzBills.size() > 0) {
            // Full eafc_base_bill objects are loaded by id and only the two check fields are
            // copied onto them, so the sync writes whole records rather than the objects passed
            // in.
            MainEntityType baseBillType = EntityMetadataCache.getDataEntityType("eafc_base_bill");
            DynamicObject[] baseBillDyObjArr = BusinessDataServiceHelper.load(breakSxPzBills.stream()
                    .map(item -> item.getLong("id")).toArray(), baseBillType);
            Map<Long, DynamicObject> baseBillDyObjMap = Arrays.stream(baseBillDyObjArr).collect(Collectors.toMap(item -> item.getLong("id"), (dynamicObject) -> dynamicObject));
            breakSxPzBills.forEach(item -> {
                DynamicObject obj = baseBillDyObjMap.get(item.getLong("id"));
                // An id that did not load is skipped, so its status change is not saved.
                if (obj != null) {
                    obj.set("eafc_volcheck_status", item.get("eafc_volcheck_status"));
                    obj.set("eafc_volcheck_result", item.get("eafc_volcheck_result"));
                }
            });
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBillDyObjArr);
            // Only a sync where nothing succeeded shows a tip; a partial success shows nothing.
            if (successPkIds.size() == 0) {
                getView().showTipNotification("时序错误的结果在保存时出错");
            }
        }
    }

    /**
     * 卷检测
     */
    protected void checkVolume() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Takes the id of every card row, not only the selected ones, so a check covers every
        // volume on the page.
        List<Long> cardBookIds = this.getModel().getEntryEntity(CARD_ENT).stream().map((dynamicObject)
                -> dynamicObject.getLong(CARD_FIELD_ID)).collect(Collectors.toList());

        //记住之前选中的行
        CardEntry cardEntry = this.getView().getControl(CARD_ENT);
        // The selection is captured now because updateCardEntryData deletes and recreates all card
        // rows, which drops it.
        int[] selectRows = cardEntry.getSelectRows();
        DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load(cardBookIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
        //卷盒service
        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        // One batch call maps each volume id to its linked base bills; both the status pass and
        // the broken-number check use this same map.
        Map<Long, DynamicObjectCollection> baseBillMap = boxService.getBaseBillMap(volumeDyObjs);
        for (DynamicObject volumeDyObj : volumeDyObjs) {
            //卷id
            long volumeId = volumeDyObj.getLong("id");
            //得到卷关联的档案
            DynamicObjectCollection queryBaseBills = baseBillMap.get(volumeId);
            //划分状态
            writeVolumeStatus(volumeDyObj,queryBaseBills);
        }
        //不分组的情况下检测断号断页
        JSONObject errorInfo = boxService.checkBrokenNumber(volumeDyObjs,baseBillMap);
        //将错误信息写入页面
        if (errorInfo != null && (!StringUtils.isEmpty(errorInfo.getString("errMsg")))) {
            // The message is written only when non-empty, so a clean check leaves the previous
            // text; showErrMsgBox below then shows the message stored on the selected volume when
            // it is non-blank.
            this.getModel().setValue("eafc_errmsg", errorInfo.getString("errMsg"));
        }
        //无论如何都保存也就是保存状态
        SaveServiceHelper.save(volumeDyObjs);
        //刷新一遍保存的数据
        updateCardEntryData();
        //恢复之前选中的行
        if (selectRows.length > 0) {
            // Only the first previously selected row is restored, matched by position in the
            // rebuilt card rather than by volume id.
            cardEntry.selectRows(selectRows[0],true);
        }
        //展示错误提示
        showErrMsgBox(false);
        //执行检测
        AbstractFourInspect.startHandleInspect(volumeDyObjs);
        // Shown after the inspection call returns, so a failure there prevents the notification.
        getView().showSuccessNotification("检测完毕");
    }

    /**
     * 更新卡片
     */
    protected void updateCardEntryData() {
        //从页面接受参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Reads the ids the form was opened with on every call, so the rebuilt cards always
        // reflect that parameter list.
        List<Long> volumeIds = (List<Long>) formShowParameter.getCustomParam(PARAMS_VOLUMEIDS);
        //清空卡片 重新生成
        if (volumeIds != null && volumeIds.size() != 0) {
            Long volumeId = volumeIds.get(0);
            // The first volume id is cached as text; the cache holds strings, hence the
            // concatenation with an empty string.
            this.getView().getPageCache().put("FORM_DEAL_VOLUME_ID", volumeId+"");
            //清空卡片
            CardEntry cardEntry = this.getView().getControl(CARD_ENT);
            // All card rows are removed before reloading; if no volume loads below, the card is
            // left empty.
            this.getModel().deleteEntryData(CARD_ENT);

            //批量查询这些id的组卷案卷
            DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), new QFilter("id", "in", volumeIds).toArray());
            if (volumeDyObjs == null || volumeDyObjs.length == 0) {
                return;
            }
            // The page name comes from the first loaded volume only, prefixed, e.g. name A becomes
            // "组卷-A"; a blank name leaves any earlier cached name in place.
            if (volumeDyObjs.length > 0) {
                DynamicObject volumeDyObj = volumeDyObjs[0];
                String volumeName = volumeDyObj.getString("eafc_volume_name");
                if (StringUtils.isNotBlank(volumeName)) {
                    volumeName = "组卷-"+volumeName;
                    //设置左上角名称
                    this.getView().getPageCache().put("FORM_DEAL_PAGE_NAME", volumeName+"");
                }
            }
            //组装为卡片所需的格式
            for (DynamicObject volumeDyObj : volumeDyObjs) {
                //创建一行
                int newEntryRow = this.getModel().createNewEntryRow(CARD_ENT);
                //赋值
                this.getModel().setValue(CARD_FIELD_ID, volumeDyObj.getLong("id"), newEntryRow);
            }
            // Display fields are filled only after every row exists, because updateEntryAndTip
            // finds each row by scanning for its volume id.
            updateEntrysAndTip(volumeDyObjs);
        }
    }

    /**
     * 根据案卷更新eafc_card_ent
     * @param volumeDyObjs
     */
    protected void updateEntrysAndTip(final DynamicObject[] volumeDyObjs) {
        // Combo option lists are read from metadata once per batch instead of once per volume.
        MainEntityType volumeMet = MetadataServiceHelper.getDataEntityType("eafc_volume");
        DynamicProperty vEncryptTypeDp = volumeMet.getProperty("eafc_eafc_encrypt_type");
        DynamicProperty vStoragePeriodDp = volumeMet.getProperty("eafc_eafc_storage_period");
        List<ValueMapItem> encryptItems = new ArrayList<>();
        // If either property is not a combo, its list stays empty and every card shows "空" for
        // that field.
        if (vEncryptTypeDp instanceof ComboProp) {
            ComboProp vEncryptTypeProp = (ComboProp) vEncryptTypeDp;
            encryptItems = vEncryptTypeProp.getComboItems();
        }
        List<ValueMapItem> storagePeriodItems = new ArrayList<>();
        if (vStoragePeriodDp instanceof ComboProp) {
            ComboProp vStoragePeriodProp = (ComboProp) vStoragePeriodDp;
            storagePeriodItems = vStoragePeriodProp.getComboItems();
        }
        for (DynamicObject volumeDyObj : volumeDyObjs) {
            updateEntryAndTip(encryptItems, storagePeriodItems, volumeDyObj);
        }
    }

    /**
     * 由volumeID得到cardEntrys的index
     * @param volumeId
     * @return
     */
    protected Integer getCardIndexByVolumeId(final long volumeId) {
        // Linear scan of the card rows by stored volume id.
        int rowCount = this.getModel().getEntryRowCount(CARD_ENT);
        for(int i = 0; i < rowCount;i++) {
            Long rowVolumeId = (Long) this.getModel().getValue(CARD_FIELD_ID,i);
            if(volumeId == rowVolumeId) {
                return i;
            }
        }
        // -1 signals that the volume has no card row, which updateEntryAndTip treats as "skip".
        return -1;
    }


    /**
     * 根据案卷更新eafc_card_ent和提示语
     * @param encryptItems
     * @param storagePeriodItems
     * @param volumeDyObj
     */
    protected void updateEntryAndTip(final List<ValueMapItem> encryptItems, final List<ValueMapItem> storagePeriodItems, DynamicObject volumeDyObj) {
        Integer rowNum = getCardIndexByVolumeId(volumeDyObj.getLong("id"));
        if(rowNum == -1) return;
        Object encryptType = volumeDyObj.get("eafc_eafc_encrypt_type");
        Object storagePeriod = volumeDyObj.get("eafc_eafc_storage_period");
        Object book = volumeDyObj.get("eafc_book");
        Object bookTotal = volumeDyObj.get("eafc_book_total");
        // Builds the "book/total" label, e.g. book 2 of total 5 gives "2/5"; String.format prints
        // a null value as "null".
        String bookNum = String.format("%s/%s",book,bookTotal);
        String boxNum = volumeDyObj.getString("eafc_boxnumber");
        //设置加密状态和年度、装盒状态、卷名（册数）
        //加密状态
        Optional<ValueMapItem> encryptTypeItemOpt = encryptItems.stream().filter(item -> encryptType.equals(item.getValue())).findFirst();
        if (encryptTypeItemOpt.isPresent()) {
            this.getModel().setValue("eafc_card_encrypt_type", encryptTypeItemOpt.get().getName(), rowNum);
        } else
            this.getModel().setValue("eafc_card_encrypt_type", "空", rowNum);
        //年度
        Optional<ValueMapItem> storagePeriodItemOpt = storagePeriodItems.stream().filter(item -> storagePeriod.equals(item.getValue())).findFirst();
        if (storagePeriodItemOpt.isPresent()) {
            this.getModel().setValue("eafc_card_year", storagePeriodItemOpt.get().getName(), rowNum);
        } else
            this.getModel().setValue("eafc_card_year", "空", rowNum);
        //装盒状态
        if(StringUtils.isNotBlank(boxNum)) {
            this.getModel().setValue("eafc_card_package", StringUtils.isNotBlank(boxNum) ? "已装盒" : "未装盒", rowNum);
        } else {
            this.getModel().setValue("eafc_card_package", "未装盒", rowNum);
        }
        //卷名（册数）
        this.getModel().setValue("eafc_card_title", volumeDyObj.getString("eafc_volume_name") + " (" + bookNum + ")", rowNum);
        //盒号
        this.getModel().setValue("eafc_card_boxnumber", boxNum, rowNum);
        //册数
        this.getModel().setValue("eafc_card_book", bookNum, rowNum);
    }

    /**
     * 写案卷状态
     * @param volumeDyObj
     * @param queryBaseBills
     */
    protected void writeVolumeStatus(DynamicObject volumeDyObj, DynamicObjectCollection queryBaseBills) {
        // Both branches write VolumeStauts.VAR_2, so every checked volume ends in that status
        // whether or not it has linked bills.
        if (queryBaseBills.size() > 0) {
            volumeDyObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
        }
        else {
            volumeDyObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
        }

    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        //注册卡片点击
        CardEntry cardEntry = this.getView().getControl("eafc_card_ent");
        // The card is registered for plain clicks as well as cell clicks; click only acts on the
        // error-box close button, while cellClick drives the refresh.
        cardEntry.addClickListener(this);
        cardEntry.addCellClickListener(this);
        // 注册工具条按钮的事件
        Toolbar toolbarap = this.getControl("eafc_toolbarap");
        // Toolbar item clicks are routed to itemClick.
        toolbarap.addItemClickListener(this);
        //档案分类按钮
        BasedataEdit showtypeSel = this.getControl("eafc_showtype_sel");
        // Lets beforeF7Select narrow the business types offered in the type field.
        showtypeSel.addBeforeF7SelectListener(this);
        //注册错误提示块关闭
        Button errboxclose = this.getView().getControl("eafc_errboxclose");
        // Routes the error box's close button to click, which hides the box.
        errboxclose.addClickListener(this);
    }

    /**
     * 属性改变事件
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the paper-marking radio and the type field change the list filter, so only they
        // reload it; while refreshShowTypeSel holds its cache flag the reload is suppressed.
        List<String> filterItemList = Arrays.asList("eafc_paper_rg","eafc_showtype_sel");
        if(filterItemList.contains(name)) {
            queryByFilterBilllistap(true);
        }
    }

    /**
     * 数据绑定后事件
     * @param e
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        //初始选中第一个
        CardEntry cardEnt = this.getControl("eafc_card_ent");
        // Selection must wait until after binding because the card rows are created in
        // beforeBindData.
        int entryRowCount = this.getModel().getEntryRowCount(CARD_ENT);
        if(entryRowCount>0) {
            // Selecting row 0 makes the visible selection match the row-0 fallback the filters use
            // while the first-view flag is set.
            cardEnt.selectRows(0, true);
            BillList billList = this.getControl("eafc_billlistap");
            //按卷内排序
            billList.setRowSort("eafc_volume_serial_no",1);
        }
    }

    /**
     * 展示错误提示
     */
    protected void showErrMsgBox(final boolean isInit) {
        Container errmsgboxCtl = getView().getControl("eafc_errmsgbox");
        Long[] selectVolumeIds = new Long[0];
        // During binding nothing is selected yet, so the first card's volume is used instead of
        // the selection.
        if(isInit) {
            int rowCount = this.getModel().getEntryRowCount(CARD_ENT);
            if(rowCount>0) {
                selectVolumeIds = new Long[] {(Long) this.getModel().getValue(CARD_FIELD_ID, 0)};
            }
        }
        else {
            selectVolumeIds = getSelectVolumeIds();
        }
        // With no volume the box keeps its current visibility.
        if (selectVolumeIds.length == 0) return;
        QFilter qFilter = new QFilter("id", "=", selectVolumeIds[0]);
        // Reads the message stored on the first selected volume only, so a value written to the
        // form field but not saved is not seen here.
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_volume", "eafc_errmsg", qFilter.toArray());
        if(query.size() == 0) return;
        String errMsg = query.get(0).getString("eafc_errmsg");
        // A non-blank message is copied into the form field and the box shown; a blank one hides
        // the box.
        if(StringUtils.isNotBlank(errMsg)) {
            this.getModel().setValue("eafc_errmsg",errMsg);
            this.getView().setVisible(true,new String[]{"eafc_errmsgbox"});
        }
        else {
            this.getView().setVisible(false,new String[]{"eafc_errmsgbox"});
        }
    }

    /**
     * 隐藏提示框
     */
    protected void hideErrMsgBox() {
        this.getView().setVisible(false,new String[]{"eafc_errmsgbox"});
    }

    /**
     * 组卷按钮点击
     * @param evt
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Dispatches on the toolbar item key; unknown keys do nothing.
        if ("eafc_addfile_btn".equals(itemKey)) {
            //打开添加档案界面
            openAddFile();
        }
        else if ("eafc_batchspilt_btn".equals(itemKey)) {
            //批量移除
            batchSpiltClick();
        }
        else if("eafc_markpaper_btn".equals(itemKey)){
            //标识纸制
            batchMarkPaperClick();
        }
        else if("eafc_unmarkpaper_btn".equals(itemKey)){
            //取消标识纸质
            batchUnMarkPaperClick();
        }
        else if("eafc_selothervou_btn".equals(itemKey)){
            // Opens the selection list of other vouchers for the selected bills.
            batchSelOtherVouClick();
        }
        //卷检测
        else if("eafc_check_btn".equals(itemKey)){
            this.checkVolume();
        }
        else if("eafc_baritemap2".equals(itemKey)){
            // Prints the cached first-view flag to standard output and changes nothing on the
            // form.
            String s = getPageCache().get(IS_FIRST_GO_VIEW);
            System.out.println(s);
        }
    }

    /**
     * 选择其他凭证
     */
    protected void batchSelOtherVouClick() {
        //列表选中的单据ids
        Long[] selectBillIds = getSelectBillIds();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //formType TYPE_PZ凭证案卷 TYPE_ZB账簿案卷 TYPE_BB报表案卷 TYPE_QT其他案卷
        String formType = (String)formShowParameter.getCustomParam(PARAMS_INPUT_FORMTYPE);
        // Requires at least one selected bill; otherwise only a tip is shown.
        if (selectBillIds.length > 0) {
            BillShowParameter billShowParameter = new BillShowParameter();
            // The form id follows the volume type parameter: TYPE_PZ, TYPE_ZB, TYPE_BB and TYPE_QT
            // each map to their own volume form.
            if("TYPE_PZ".equals(formType))
                billShowParameter.setFormId("eafc_voucher_volume_vou");
            else if("TYPE_ZB".equals(formType))
                billShowParameter.setFormId("eafc_voucher_volume_acc");
            else if("TYPE_BB".equals(formType))
                billShowParameter.setFormId("eafc_voucher_volume_rep");
            else if("TYPE_QT".equals(formType))
                billShowParameter.setFormId("eafc_voucher_volume_qt");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            //设计查询管理列表
            billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_list");
            billShowParameter.setCustomParam("PARAMS_IDS", selectBillIds);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("768");
            styleCss.setWidth("1366");
            billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // On close, VOLUME_EDIT_OPEN_TAB makes closedCallBack refresh the type field and the
            // bill list.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_EDIT_OPEN_TAB));
            getView().showForm(billShowParameter);
        }
        else {
            getView().showTipNotification("请选择行!");
        }
    }

    /**
     * 标识为纸质
     */
    protected void batchMarkPaperClick(){
        //选中行对应得单据
        Long[] selectBillIds = getSelectBillIds();
        // Stops with a tip when no list row is selected.
        if(selectBillIds == null || selectBillIds.length == 0){
            getView().showTipNotification("请先选择执行数据。");
            return;
        }
        String baseBillSql =EafcUtil.getAllFieldSql("eafc_base_bill",new String[]{"eafc_base_bill"});
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql, new QFilter("id", "in", selectBillIds).toArray());
        if(baseBills.length>0){
            // "2" is the value getBilllistapFilter treats as marked paper under radio option "3".
            Arrays.stream(baseBills).forEach(item -> item.set("eafc_entity_status","2"));
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
            if(successPkIds.size() == 0){
                getView().showTipNotification("标识失败");
            }
            else if(selectBillIds.length != successPkIds.size()){
                getView().showTipNotification("部分数据标识失败");
            }
            else {
                getView().showSuccessNotification("标识成功");
            }
            // The list reloads only when some bills loaded; if none loaded there is neither a
            // message nor a reload.
            queryByFilterBilllistap(true);
        }
    }

    /**
     * 取消标识纸质
     */
    protected void batchUnMarkPaperClick(){
        //选中行对应得单据
        Long[] selectBillIds = getSelectBillIds();
        if(selectBillIds == null || selectBillIds.length == 0){
            getView().showTipNotification("请先选择执行数据。");
            return;
        }
        String baseBillSql =EafcUtil.getAllFieldSql("eafc_base_bill",new String[]{"eafc_base_bill"});
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql, new QFilter("id", "in", selectBillIds).toArray());
        if(baseBills.length>0){
            // "1" is one of the values getBilllistapFilter treats as unmarked under radio option
            // "2".
            Arrays.stream(baseBills).forEach(item -> item.set("eafc_entity_status","1"));
            List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
            if(successPkIds.size() == 0){
                getView().showTipNotification("取消失败");
            }
            else if(selectBillIds.length != successPkIds.size()){
                getView().showTipNotification("部分数据取消失败");
            }
            else {
                getView().showSuccessNotification("取消成功");
            }
            queryByFilterBilllistap(true);
        }
    }

    /**
     * 批量移除
     */
    protected void batchSpiltClick(){
        //选中行对应得单据
        Long[] selectBillIds = getSelectBillIds();
        if(selectBillIds == null || selectBillIds.length == 0){
            getView().showTipNotification("请选择执行数据。");
            return;
        }
        IVolumeService volumeService = new VolumeServiceImpl();
        // Removal is delegated to the volume service, which returns the ids it succeeded on.
        List<Object> successPkIds = volumeService.splitFileAndBook(Arrays.asList(selectBillIds));
        if(successPkIds.size() == 0){
            getView().showTipNotification("移除失败");
        }
        else if(selectBillIds.length != successPkIds.size()){
            getView().showTipNotification("部分数据移除失败");
        }
        else {
            getView().showSuccessNotification("已从案卷中删除");
        }
        // The list reloads after any outcome, including total failure.
        queryByFilterBilllistap(true);
    }

    /**
     * 打开添加文件列表
     */
    protected void openAddFile() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        //formType TYPE_PZ凭证案卷 TYPE_ZB账簿案卷 TYPE_BB报表案卷 TYPE_QT其他案卷
        String formType = (String)formShowParameter.getCustomParam(PARAMS_INPUT_FORMTYPE);
        //卡片选中的卷ids，只取第一个
        Long[] selectVolumeIds = getSelectVolumeIds();
        // Adding bills needs a target volume, so the dialog is not opened without a selected card.
        if (selectVolumeIds.length == 0) {
            getView().showTipNotification("请选择卷再选择文件!");
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        // Opens a generic modal list over the base bill layout, with a close callback that carries
        // the chosen ids back.
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_base_bill_layout");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCaption("添加文件");
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580");
        styleCss.setWidth("960");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("menu", "search");
        lsp.setCustomParam("selectdata", "selectdata");
        // Passes this page's id so the list can identify the page that opened it.
        lsp.setCustomParam("parentViewId", getView().getPageId());
        //仅获取和此组卷同组织和账簿类型的文件来用于选择
        List<QFilter> qFilters = new ArrayList<>();
        //获取卷信息
        DataSet volumeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume", "eafc_year,eafc_month,eafc_org.id,eafc_eafc_book_type.id,eafc_eafc_business.id", new QFilter("id", "in", selectVolumeIds).toArray(),null);
        // Adds an organisation and a book-type equality filter for each selected volume.
        while (volumeDataSet.hasNext()) {
            Row nextRow = volumeDataSet.next();
            Long businessId = nextRow.getLong("eafc_eafc_business.id");
            Long orgId = nextRow.getLong("eafc_org.id");
            Long bookTypeId = nextRow.getLong("eafc_eafc_book_type.id");

            qFilters.add(new QFilter("org.id", "=", orgId));
            qFilters.add(new QFilter("eafc_book_type.id", "=", bookTypeId));
        }
        volumeDataSet.close();
        //根据卷信息读取年度和月份
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_volume",
                "id,eafc_year,eafc_halfyear,eafc_quarter,eafc_month,eafc_eafc_basedatafield.id,eafc_eafc_basedatafield.number,eafc_eafc_business.id,eafc_eafc_business.number",
                new QFilter("id", "=", selectVolumeIds[0]).toArray());
        // The period and type filters come from the first selected volume, so it must still exist.
        if (query.isEmpty()) {
            getView().showTipNotification("册不存在");
            return;
        }
        DynamicObject volumnDyObj = query.get(0);
        // VolumeUtil derives the volume's date range from its year, half-year, quarter and month
        // fields for the given volume type; the filter keeps bills whose period falls within both
        // ends inclusive.
        Date[] startAndEnd = VolumeUtil.getVolumeStartAndEnd(volumnDyObj,formType);
        QFilter qFilterPeriod = new QFilter("eafc_period", ">=", startAndEnd[0]).and(new QFilter("eafc_period", "<=", startAndEnd[1]));

        // Each of the four volume types takes the volume's own business id as the single allowed
        // type.
        List<Long> volumnAllowTypeIds = null;
        if("TYPE_PZ".equals(formType))
            volumnAllowTypeIds = Arrays.asList(volumnDyObj.getLong("eafc_eafc_business.id"));
        else if("TYPE_ZB".equals(formType))
            volumnAllowTypeIds = Arrays.asList(volumnDyObj.getLong("eafc_eafc_business.id"));
        else if("TYPE_BB".equals(formType))
            volumnAllowTypeIds = Arrays.asList(volumnDyObj.getLong("eafc_eafc_business.id"));
        else if("TYPE_QT".equals(formType))
            volumnAllowTypeIds = Arrays.asList(volumnDyObj.getLong("eafc_eafc_business.id"));
        // A relation id of 0 keeps only bills not yet linked to a volume; getSelectVolumeIds
        // likewise treats id 0 as no volume.
        qFilters.add(new QFilter("eafc_volume_relationid", "=", 0L));
        qFilters.add(new QFilter("eafc_business.id", "in", volumnAllowTypeIds));
        qFilters.add(qFilterPeriod);
        // Only bills whose data status is DataStauts.VAR_2 can be added.
        qFilters.add(new QFilter("eafc_data_stauts", "in", new String[]{EafcBaseBillConstant.DataStauts.VAR_2.getValue()}));
        // The filters are combined for the list, which is sorted by eafc_file_code.
        ListFilterParameter listParameter = new ListFilterParameter(qFilters, "eafc_file_code");
        lsp.setListFilterParameter(listParameter);
        lsp.setShowTitle(true);
        //关闭回调 ADD_FILE_TAB
        lsp.setCloseCallBack(new CloseCallBack(this,ADD_FILE_TAB));
        getView().showForm(lsp);
    }

    /**
     * 关闭回调事件
     * @param evt
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (ADD_FILE_TAB.equals(actionId)) {
            // A null return means the list was closed without confirming a selection.
            if (returnData == null) {
                return;
            }
            //卡片选中的卷ids，只取第一个
            Long[] volumeIds = getSelectVolumeIds();
            if (volumeIds.length == 0) {
                return;
            }
            Long volumeId = volumeIds[0];
            // 选中的单据id list
            JSONObject jsonObject = (JSONObject) returnData;
            JSONArray returnIds = jsonObject.getJSONArray("PARAMS_RETURN_IDS");
            // The returned JSON array elements are cast straight to Long.
            List<Long> returnIdList = returnIds.stream().map((item) -> (Long) item).collect(Collectors.toList());
            boolean relRet = false;
            try {
                relRet = VolumeUtil.relationFileAndVolume(returnIdList, volumeId);
            } catch (EafcVolumeException e) {
                // The volume exception is rethrown as the platform's business exception, so the
                // callback stops here and the refreshes below do not run.
                throw new KDBizException(e.getMessage());
            }
            // A false result only shows a tip; the refreshes still run.
            if (!relRet) {
                getView().showTipNotification("添加失败");
            }
            //刷新档案类型
            refreshShowTypeSel();
            //新增单据后主动刷新卷和主列表
            queryByFilterBilllistap(true);
        }
        else if(VOLUME_EDIT_OPEN_TAB.equals(actionId)) {
            //刷新档案类型
            refreshShowTypeSel();
            //新增单据后主动刷新卷和主列表
            queryByFilterBilllistap(true);
        }
        else if(VOLUME_DEAL_OPEN_TAB.equals(actionId)) {
            // After the volume edit form closes, the cards are rebuilt from the original ids, then
            // row 0 is reselected and the list sort reapplied, as afterBindData does on first
            // load.
            updateCardEntryData();
            CardEntry cardEnt = this.getControl("eafc_card_ent");
            int entryRowCount = this.getModel().getEntryRowCount(CARD_ENT);
            if(entryRowCount>0) {
                cardEnt.selectRows(0, true);
                BillList billList = this.getControl("eafc_billlistap");
                //按卷内排序
                billList.setRowSort("eafc_volume_serial_no",1);
            }
        }

    }

    protected Long[] getSelectVolumeIds() {
        //卡片选中的ids
        CardEntry cardEnt = this.getView().getControl("eafc_card_ent");
        // Returns an empty array, never null, when nothing is selected.
        int[] selectRows = cardEnt.getSelectRows();
        Long[] volumeIds = new Long[0];
        if (selectRows == null || selectRows.length == 0) {
            return volumeIds;
        }
        //过滤掉ID为0的行
        volumeIds = Arrays.stream(selectRows).boxed().map((item) ->
                (Long) getModel().getValue(CARD_FIELD_ID, item)).filter((id) -> id != 0).toArray(Long[]::new);
        return volumeIds;
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Card clicks also reach this handler, but only the error-box close button has an effect.
        if("eafc_errboxclose".equals(key)){
            hideErrMsgBox();
        }
    }
    /**
     * 查询档案管理列表
     */
    public void queryByFilterBilllistap(final boolean isUpdate) {
        BillList billList = this.getControl(BILLLISTAP);
        String isCacheNoUpdate = getPageCache().get(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY);
        boolean isNoUpdateBool = Boolean.parseBoolean(isCacheNoUpdate);
        // While refreshShowTypeSel is resetting the type field, the refresh is skipped entirely,
        // filter included.
        if(isNoUpdateBool) return;
        // 获取过滤参数
        FilterParameter filterParameter = new FilterParameter();
        // The filter is rebuilt from the current radio value, type field and card selection each
        // time.
        QFilter billlistapFilter = getBilllistapFilter();
        filterParameter.setFilter(billlistapFilter);
        billList.setQueryFilterParameter(filterParameter);
        //清空行选择
        billList.clearSelection();
        // With isUpdate false, as during binding, only the filter is set and the list loads with
        // the form; otherwise the list control is redrawn and its sort reapplied.
        if (isUpdate) {
            this.getView().updateView(BILLLISTAP);
            //按卷内排序
            billList.setRowSort("eafc_volume_serial_no",1);
        }
    }

    /**
     *档案列表表过滤参数
     * @return
     */
    protected QFilter getBilllistapFilter() {
        // Radio value "2" shows unmarked bills, "3" marked ones, and any other value applies no
        // paper condition.
        String paperRg = (String) this.getModel().getValue("eafc_paper_rg");
        DynamicObject showtypeSel = (DynamicObject) this.getModel().getValue("eafc_showtype_sel");
        Boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));
        Long[] volumeIds = getSelectVolumeIds();
        // Same row-0 fallback as refreshShowTypeSel, so before the first card click the list shows
        // the first volume's bills.
        if (volumeIds.length == 0 && isFirstGoView) {
            int entryRowCount = this.getModel().getEntryRowCount(CARD_ENT);
            if (entryRowCount > 0) {
                volumeIds = new Long[]{(Long) this.getModel().getValue(CARD_FIELD_ID, 0)};
            }
        }
        //拿刚创建好的组卷数据
        QFilter billstapFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
        switch (paperRg) {
            //未标识纸质
            case "2": {
                // Unmarked covers status "1", an empty string and null, since bills never marked
                // may hold either of the last two.
                billstapFilter.and(new QFilter("eafc_entity_status", "=", "1")
                        .or(new QFilter("eafc_entity_status", "=", "")).or(new QFilter("eafc_entity_status", "is null", "")));
                break;
            }
            //已标识纸质
            case "3":
                // Falls through into the empty default, which adds nothing.
                billstapFilter.and(new QFilter("eafc_entity_status", "=", "2"));
            //全部
            default:
        }
        //有档案类型按档案类型过滤 eafc_showtype_sel
        if (showtypeSel != null) {
            // The selected business type is ANDed on by primary key.
            Object showTypeId = showtypeSel.getPkValue();
            billstapFilter.and(new QFilter("eafc_business.id", "=", showTypeId));
        }
        return billstapFilter;
    }
    /**
     * 操作之前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        args.getListSelectedData();
        // Read once before the switch; only the cardedit branch uses it.
        Long[] selectVolumeIds = this.getSelectVolumeIds();
        switch (operate.getOperateKey()) {
            //刷新
            case "eafc_refresh":
                // Redraws the whole view without rebuilding cards or the filter.
                this.getView().updateView();
                break;
            case "cardedit":
                if (selectVolumeIds.length == 0) {
                    getView().showTipNotification("请选择卷!");
                    break;
                }
                // Only the first selected volume is opened for editing.
                Long selectVolumeId = selectVolumeIds[0];
                openVoucherVolume(selectVolumeId, OperationStatus.EDIT);
                break;
            // 显示隐藏刷新的时候按卡片点击刷新
            case "cardmask":
                // Refreshes the type field and list from the current card selection, then falls
                // into the empty default.
                refreshShowTypeSel();
                queryByFilterBilllistap(true);
            default:
        }
    }

    private void openVoucherVolume(Long id, OperationStatus status) {
        FormMetadataCache.getFormConfig(getVolumeFormId());
        // Editing is allowed only when the volume's stored status is "1", "2" or "5".
        List<String> allowList = Arrays.asList("1", "2", "5");
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("eafc_volume_stauts","in",allowList);

        // The status check runs against the database, so a status saved by a recent volume check
        // is taken into account.
        if (!QueryServiceHelper.exists("eafc_volume", qFilter.toArray())) {
            getView().showTipNotification("当前案卷不可编辑");
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        // The form id is chosen by volume type, as in getVolumeFormId.
        billShowParameter.setFormId(getVolumeFormId());
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置打开状态
        billShowParameter.setStatus(status);
        //这里按编辑
        billShowParameter.getCustomParams().put("PARAMS_INPUTTYPE","eafc_voucher_volume_deal_edit");
        //设置主键
        billShowParameter.getCustomParams().put("PARAMS_ID",id);
        billShowParameter.setPkId(id);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("768");
        styleCss.setWidth("1366");
        billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Closing the form triggers VOLUME_DEAL_OPEN_TAB, which rebuilds the cards.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_DEAL_OPEN_TAB));
        getView().showForm(billShowParameter);
    }
    /**
     * 卡片点击事件
     *
     * @param evt
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        Integer row = evt.getRow();
        Object source = evt.getSource();
        // The flag is read before the click clears it, though the branch below only uses it to
        // decide whether to clear it.
        boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));
        // Only clicks on the volume card entry trigger a refresh; the clicked field and row are
        // not used.
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            if (CARD_ENT.equals(cardEntry.getKey())) {
                if (isFirstGoView) {
                    // The first click after loading clears the first-view flag, so the row-0
                    // fallback ends; every click then rebuilds the type field and the list.
                    getPageCache().put(IS_FIRST_GO_VIEW, Boolean.FALSE.toString());
                }
                refreshShowTypeSel();
                queryByFilterBilllistap(true);
            }
        }
    }

    /**
     * 单元格双击事件
     *
     * @param evt
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    //得到选中的单据行ids
    protected Long[] getSelectBillIds() {
        BillList billlistap = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectRows = billlistap.getSelectedRows();
        // Primary keys of the selected list rows, cast to Long below.
        Object[] listPks = selectRows.getPrimaryKeyValues();
        Long[] billIds = new Long[0];
        // Returns an empty array, never null, when nothing is selected.
        if (listPks.length == 0) {
            return billIds;
        }
        billIds = Arrays.stream(listPks).map((item) -> (Long) item).toArray(Long[]::new);
        return billIds;
    }

    /**
     * 过滤
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> customQfilters = evt.getCustomQFilters();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("eafc_showtype_sel".equals(key)) {
            // Uses only the selected cards, without the row-0 fallback applied elsewhere.
            Long[] bookIds = getSelectVolumeIds();
            //拿刚创建好的组卷数据
            QFilter billstapFilter = new QFilter("eafc_book_relationid", "in", bookIds);
            DataSet bookDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
                    "eafc_business.id", billstapFilter.toArray(), null);
            bookDataSet = bookDataSet.groupBy(new String[]{"eafc_business.id"}).finish();
            Set<Long> businessIds = new HashSet<>();
            while (bookDataSet.hasNext()) {
                Row nextRow = bookDataSet.next();
                Long businessId = nextRow.getLong("eafc_business.id");
                businessIds.add(businessId);
            }
            bookDataSet.close();
            // Limits the F7 choices to the business types found on those bills; if none are found
            // the set passed to the filter is empty.
            customQfilters.add(new QFilter("id", "in", businessIds));
        }
    }

    public  String getVolumeFormId(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formType = (String)formShowParameter.getCustomParam(PARAMS_INPUT_FORMTYPE);
        // Any volume type other than the four known ones, or a missing one, yields an empty form
        // id.
        String formId = "";
        if("TYPE_PZ".equals(formType))
            formId =  "eafc_voucher_volume_vou";
        else if("TYPE_ZB".equals(formType))
            formId =  "eafc_voucher_volume_acc";
        else if("TYPE_BB".equals(formType))
            formId = "eafc_voucher_volume_rep";
        else if("TYPE_QT".equals(formType))
            formId =   "eafc_voucher_volume_qt";
        return formId;
    }

}
