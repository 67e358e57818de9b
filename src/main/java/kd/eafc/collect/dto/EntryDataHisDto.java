/*
 * Loads, one page at a time, the archive entries that match the filters cached by the main page.
 * The constructor counts matches in one of two ways. For HD, DY and FP it runs native SQL that
 * collects voucher ids into mainIds; for other types it counts eafc_arc_record_bil_log rows
 * through ORM filters. getCurrentPageData takes the current page of ids, either by slicing mainIds
 * or with a paged ORM query, and hands them to VolumeBackLogHelper with the batch number. It
 * stores the result on the object and in the page cache, then turns each flagged entry into an
 * entry row. Counting must finish first, because dataPager is sized from count.
 */
package kd.eafc.collect.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArcRecordBilLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;

/**
 * 序时簿辅助数据
 */
public class EntryDataHisDto extends AbstractEntryDataDto {

  /**
   * Passed to VolumeBackLogHelper on each page load; counting does not use it.
   */
  private String batchNum;

  public EntryDataHisDto(IFormView view, DynamicObjectType entryType, int querySize,
      String batchNum) {
    super(view, entryType, querySize);
    ORM orm = ORM.create();
    int pzCount = 0;
    // HD, DY and FP take the SQL path, which also fills mainIds for later slicing; PZ and any
    // other type count log rows through the ORM.
    if (isFilterBaseFilter() && isPzCategory()) {
      pzCount = searchBaseFilterByDb();
    } else {
      pzCount = orm.count(this.getClass().getName(), "eafc_arc_record_bil_log",
          getBaseFilter().toArray(new QFilter[0]));
    }
    this.batchNum = batchNum;
    this.count = pzCount;
    // dataPager is sized from count, which is why the count is computed before this line.
    this.dataPager = new DataPager(querySize, count);
  }

  //查询序时簿实体 获取到当前页码条目数据
  @Override
  public DynamicObjectCollection getCurrentPageData(int curPage) {
    // Sets the page first, so currStart and currSize below refer to curPage.
    this.dataPager.setCurrentHtmlPages(curPage);
    int currStart = this.dataPager.getCurrStart();
    int currSize = this.dataPager.getCurrSize();
    DataSet curDataSet = null;
    DynamicObjectCollection dyObjCol = new DynamicObjectCollection();
    try {
      List<Long> voucherIds = new ArrayList<>();
      ORM orm = ORM.create();
      if (isFilterBaseFilter() && isPzCategory()) {
        //从 mainIds 中截取当前页的ID
        if (currSize == 0 && mainIds.size() < currStart) {
          return dyObjCol;
        }
        // For example, currStart 20 and currSize 10 take the ids at positions 20 through 29 of
        // mainIds.
        int currEnd = currStart + currSize;
        // subList returns a view backed by mainIds, not a copy.
        voucherIds = mainIds.subList(currStart, currEnd);
      } else {
        //分页查询当前页的档案记录
        curDataSet = orm.queryDataSet(this.getClass().getName(), "eafc_arc_record_bil_log",
            "id,eafc_pkid,eafc_code",
            getBaseFilter().toArray(new QFilter[0]),
            "eafc_volume_serial_no asc",
            currStart,
            currSize
        );
        // Keeps each log row's eafc_pkid, in eafc_volume_serial_no order, as the voucher ids for
        // the helper.
        Iterator<Row> iterator = curDataSet.iterator();
        while (iterator.hasNext()) {
          Row row = iterator.next();
          voucherIds.add(row.getLong("eafc_pkid"));

        }
      }

      ArcCollectionDataDto arcCollectionData = null;
      VolumeBackLogHelper backHelper = new VolumeBackLogHelper(this.batchNum);
      // The SQL path always asks with PZ, because its SQL binds the PZ business id, so mainIds
      // holds PZ base-bill ids whatever type was filtered. The ORM path passes the actual business
      // type.
      if (isFilterBaseFilter() && isPzCategory()) {
        arcCollectionData = backHelper.getArcCollectionData(voucherIds, "PZ", false);
      } else {
        arcCollectionData = backHelper.getArcCollectionData(voucherIds, this.businessType, false);
      }
      // Rows are built from this list rather than from voucherIds, so the helper decides which
      // entries appear and in what order.
      List<ArcBaseDto> flagBaseDto = arcCollectionData.getFlagHistoryVoucherDtoList(true);
      this.curArcCollectionDataDto = arcCollectionData;
      // Overwritten on every page load, so the cache always reflects the most recently shown page.
      String serialize = SerializationUtils.serializeToBase64(arcCollectionData);
      this.view.getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, serialize);
      List<DynamicObject> queryList = new ArrayList<>();
      for (int i = 0; i < flagBaseDto.size(); i++) {
        // Parent id, id, base pk and business text are set before the null check, so an entry
        // without a query object still appears with these fields.
        DynamicObject entryObject = new DynamicObject(entryType);
        ArcBaseDto arcBaseDto = flagBaseDto.get(i);
        DynamicObject queryObj = arcBaseDto.getQueryObj();
        entryObject.set("pid", arcBaseDto.getParentId());
        entryObject.set("id", arcBaseDto.getUuid());
        entryObject.set("eafc_base_pk", arcBaseDto.getId() + "");
        entryObject.set("eafc_business", arcBaseDto.getText());
        if (queryObj == null) {
          dyObjCol.add(entryObject);
          continue;
        }
        entryObject.set("eafc_org_name", queryObj.get("eafc_arcorg.name"));
        entryObject.set("eafc_org_number", queryObj.get("eafc_arcorg.number"));
        entryObject.set("eafc_book_type_name", queryObj.get("eafc_book_type.name"));
        entryObject.set("eafc_book_type_number", queryObj.get("eafc_book_type.number"));
        // The volume serial number is copied only for voucher entries.
        if (arcBaseDto instanceof ArcVoucherDto) {
          entryObject.set("eafc_volume_serial_no", queryObj.getInt("eafc_volume_serial_no"));
        }
        entryObject.set("eafc_file_code", queryObj.get("eafc_code"));
        entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));
        entryObject.set("eafc_period", queryObj.get("eafc_period"));
        String storagePeriod = queryObj.getString("eafc_storage_period");
        // Each enum lookup turns a stored code into its display name; when the lookup returns
        // null, the field stays unset rather than showing the raw code.
        EafcArcRecordBilLogConstant.StoragePeriod storagePeriodEnum = EafcArcRecordBilLogConstant.StoragePeriod.getEnumByValue(
            storagePeriod);
        if (storagePeriodEnum != null) {
          entryObject.set("eafc_storage_period", storagePeriodEnum.getName());
        }
        String encryptType = queryObj.getString("eafc_encrypt_type");
        EafcArcRecordBilLogConstant.EncryptType encryptTypeEnum = EafcArcRecordBilLogConstant.EncryptType.getEnumByValue(
            encryptType);
        if (encryptTypeEnum != null) {
          entryObject.set("eafc_encrypt_type", encryptTypeEnum.getName());
        }
        String entityStatus = queryObj.getString("eafc_entity_status");
        EafcArcRecordBilLogConstant.EntityStatus entityStatusEnum = EafcArcRecordBilLogConstant.EntityStatus.getEnumByValue(
            entityStatus);
        if (entityStatusEnum != null) {
          entryObject.set("eafc_entity_status", entityStatusEnum.getName());
        }
        entryObject.set("eafc_filecount", queryObj.get("eafc_filecount"));
        entryObject.set("eafc_pagecount", queryObj.get("eafc_pagecount"));
        entryObject.set("eafc_duty_user", queryObj.get("eafc_duty_user"));
        String openLog = queryObj.getString("eafc_open_log");
        EafcBaseBillConstant.OpenLog openLogEnum = EafcBaseBillConstant.OpenLog.getEnumByValue(
            openLog);
        if (openLogEnum != null) {
          entryObject.set("eafc_open_log",
              openLogEnum.getName());
        }
        String sourceSystem = queryObj.getString("eafc_source_system");
        entryObject.set("eafc_source_system",
            sourceSystem);
        entryObject.set("eafc_business_number", queryObj.getString("eafc_business.number"));
        queryList.add(queryObj);
        dyObjCol.add(entryObject);
      }
    } finally {
      // Closes the ORM data set on every exit, including the early empty-page return.
      if (curDataSet != null) {
        curDataSet.close();
      }
    }
    return dyObjCol;
  }

  /**
   * Collects the matching base-bill ids into a set, which drops duplicates, then appends them to
   * mainIds and returns its size as the total. DY and HD each select PZ base bills in the chosen
   * volume relation whose id appears in a link table joined to a filtered detail table. FP runs
   * two queries, one for direct voucher-invoice links and one for links through bills, and merges
   * both results in the set.
   */
  private int searchBaseFilterByDb() {
    ORM orm = ORM.create();
    DataSet dataSet = null;
    Iterator<Row> iterator = null;
    try {
      // Every native query here uses the database route of the base-bill entity.
      String routeKey = EafcBaseBillConstant.DT.getDBRouteKey();
      List<Object> sbbParams = new ArrayList<>();
      // sbbParams receives the values for sbbFilter's placeholders in order, so they can follow
      // the two leading parameters.
      String sbbFilter = getBaseFilterSql("sbb", sbbParams);
      Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
      // A missing relation becomes 0, so the SQL then matches bills whose
      // fk_eafc_volume_relationid is 0.
      if (volumeRelationid == null) {
        volumeRelationid = 0L;
      }
      // Bound to bb.fk_eafc_business in every query, so only PZ base bills are returned whichever
      // linked type is filtered.
      Long pzId = busMap.get("PZ");
      String sql = "";
      Set<Long> voucherIds = new HashSet<>();
      // For PZ, the base bills are read through the ORM filters instead of SQL.
      if ("PZ".equals(this.businessType)) {
        dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill",
            "id,eafc_file_code,eafc_business.number", getBaseFilter().toArray(new QFilter[0]));
        iterator = dataSet.iterator();
        while (iterator.hasNext()) {
          Row row = iterator.next();
          Long baseId = row.getLong("id");
          voucherIds.add(baseId);
        }
      } else if ("DY".equals(this.businessType)) {
        // DY keeps the vouchers linked in tk_eafc_voucher_bill to a bill that passes sbbFilter.
        sql =
            "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bill_id "
                + sbbFilter + ")";
        DB.query(new DBRoute(routeKey), sql, buildSqlParams(pzId, volumeRelationid, sbbParams), rs -> {
          while (rs.next()) {
            voucherIds.add(rs.getLong("bb_fid"));
          }
          // The callback's return value is discarded; results are gathered in voucherIds.
          return 0;
        });
      }
      // HD goes through the bank-receipt link table, filtering the receipt with sbbFilter.
      if ("HD".equals(this.businessType)) {
        sql =
            "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucherid from tk_eafc_voucher_bank vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bank_receipt_id "
                + sbbFilter + ")";
        DB.query(new DBRoute(routeKey), sql, buildSqlParams(pzId, volumeRelationid, sbbParams), rs -> {
          while (rs.next()) {
            voucherIds.add(rs.getLong("bb_fid"));
          }
          return 0;
        });
      }

      if ("FP".equals(this.businessType)) {
        List<Object> invParams = new ArrayList<>();
        // Invoice conditions apply to t_eafc_invoice, so they are built separately; both FP
        // queries reuse invFilter and invParams unchanged.
        String invFilter = getInvoiceFilterSql("inv", invParams);
        sql =
            "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vi.fk_eafc_voucher_id from tk_eafc_voucher_invoice vi left join t_eafc_invoice inv on inv.fid = vi.fk_eafc_invoice_id "
                + invFilter + ")";
        DB.query(new DBRoute(routeKey), sql, buildSqlParams(pzId, volumeRelationid, invParams), rs -> {
          while (rs.next()) {
            voucherIds.add(rs.getLong("bb_fid"));
          }
          return 0;
        });

        // This second query reaches invoices through the bills linked to a voucher.
        sql =
            "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_bill_invoice bi  on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id left join t_eafc_invoice inv on inv.fid = bi.fk_eafc_invoice_id "
                + invFilter + ")";
        DB.query(new DBRoute(routeKey), sql, buildSqlParams(pzId, volumeRelationid, invParams), rs -> {
          while (rs.next()) {
            voucherIds.add(rs.getLong("bb_fid"));
          }
          return 0;
        });

      }
      // mainIds is appended to, not replaced, and its order follows HashSet iteration order rather
      // than any sort.
      mainIds.addAll(voucherIds);
    } finally {
      if (dataSet != null) {
        dataSet.close();
      }
    }
    return mainIds.size();
  }

  /**
   * 业务类型、卷关系参数在前，筛选条件参数在后
   */
  private Object[] buildSqlParams(Long pzId, Long volumeRelationid, List<Object> filterParams) {
    // For example, pzId 5, relation 0 and filter values [s1] give [5, 0, s1], which matches the
    // two leading placeholders in each query.
    List<Object> params = new ArrayList<>();
    params.add(pzId);
    params.add(volumeRelationid);
    params.addAll(filterParams);
    return params.toArray();
  }

  /**
   * Always includes the business condition, so the result is never empty. String filters become
   * placeholders whose values are appended to params, while the business id, organizations and
   * book type are written into the text.
   */
  private String getBaseFilterSql(String alise, List<Object> params) {
    List<String> filterList = new ArrayList<>();
    // Uses the id of the current type, for example DY's id when DY bills are filtered.
    filterList.add(alise + ".fk_eafc_business = " + busMap.get(this.businessType));
    String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
    if (StringUtil.isNotBlank(entityStatusNum)) {
      filterList.add(alise + ".fk_eafc_entity_status = ?");
      params.add(entityStatusNum);
    }
    String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
    if (StringUtil.isNotBlank(fileCode)) {
      filterList.add(alise + ".fk_eafc_code = ?");
      params.add(fileCode);
    }
    String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
    if (StringUtil.isNotBlank(fileSign)) {
      filterList.add(alise + ".fk_eafc_file_sign = ?");
      params.add(fileSign);
    }
    //公共字段筛选
    filterList.addAll(getCommonFilterSql(alise));
    return " where " + String.join(" and ", filterList);
  }

  /**
   * Takes the same optional conditions as the base filter, minus the business condition, so it
   * returns an empty string when nothing is set and leaves the subquery unfiltered.
   */
  private String getInvoiceFilterSql(String alise, List<Object> params) {
    List<String> filterList = new ArrayList<>();
    String entityStatusNum = (String) cacheFilterMap.get("eafc_entity_status_f");
    if (StringUtil.isNotBlank(entityStatusNum)) {
      filterList.add(alise + ".fk_eafc_entity_status = ?");
      params.add(entityStatusNum);
    }
    String fileCode = (String) cacheFilterMap.get("eafc_file_code_f");
    if (StringUtil.isNotBlank(fileCode)) {
      filterList.add(alise + ".fk_eafc_file_cod = ?");
      params.add(fileCode);
    }
    String fileSign = (String) cacheFilterMap.get("eafc_file_sign_f");
    if (StringUtil.isNotBlank(fileSign)) {
      filterList.add(alise + ".fk_eafc_file_sign = ?");
      params.add(fileSign);
    }
    // Org ids are written into an IN list: [1, 2] gives inv.fk_eafc_org in (1,2).
    List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
    if (orgListId != null) {
      filterList.add(
          alise + ".fk_eafc_org in (" + orgListId.stream().map(item -> item + "").collect(
              Collectors.joining(","))
              + ")"
      );
    }
    Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
    // A book type of 0 counts as no selection.
    if (bookType != null && bookType != 0) {
      filterList.add(alise + ".fk_eafc_book_type = " + bookType);
    }
    if (filterList.size() > 0) {
      return " where " + String.join(" and ", filterList);
    }
    return "";
  }

  /**
   * ORM counterpart of the SQL filters, used to count log rows and to read PZ base bills. It
   * combines the business number with an optional volume relation, status, fuzzy file code and
   * sign, a period range, and the organization and book type conditions.
   */
  private List<QFilter> getBaseFilter() {
    List<QFilter> filterList = new ArrayList<>();
    Long volumeRelationid = (Long) cacheFilterMap.get("eafc_volume_relationid_f");
    // Unlike the SQL path, a missing or 0 relation adds no condition here.
    if (volumeRelationid != null && volumeRelationid != 0) {
      filterList.add(new QFilter("eafc_rel_volume_id", "=", volumeRelationid));
    }
    filterList.add(new QFilter("eafc_business.number", "=", this.businessType));
    String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
    if (StringUtil.isNotBlank(entityStatusNum)) {
      filterList.add((new QFilter("eafc_entity_status", "=", entityStatusNum)));
    }
    String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
    if (StringUtil.isNotBlank(fileCode)) {
      // Code and sign match as substrings, so code 12 also matches A123; the SQL filters compare
      // exactly.
      filterList.add((new QFilter("eafc_code", "like", "%" + fileCode + "%")));
    }
    String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
    if (StringUtil.isNotBlank(fileSign)) {
      filterList.add((new QFilter("eafc_file_sign", "like", "%" + fileSign + "%")));
    }

    Date startDate = (Date) this.cacheFilterMap.get("eafc_period_f_startdate");
    Date endDate = (Date) this.cacheFilterMap.get("eafc_period_f_enddate");
    // Only when both ends are set is the period filtered; a single bound is ignored.
    if (startDate != null && endDate != null) {
      filterList.add((new QFilter("eafc_period", ">=", startDate)));
      filterList.add((new QFilter("eafc_period", "<=", endDate)));
    }
    //公共字段筛选
    filterList.addAll(getCommonFilter());
    return filterList;
  }

  /**
   * 公共筛选条件
   */
  private List<QFilter> getCommonFilter() {
    // Organization and book type conditions added to getBaseFilter; getCommonFilterSql writes the
    // same conditions as SQL text.
    List<QFilter> filterList = new ArrayList<>();
    List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
    if (orgListId != null) {
      filterList.add(new QFilter("eafc_arcorg", "in", orgListId));
    }
    Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
    if (bookType != null && bookType != 0) {
      filterList.add(new QFilter("eafc_book_type", "in", bookType));
    }
    return filterList;
  }

  /**
   * 获取公共筛选sql
   */
  private List<String> getCommonFilterSql(String alise) {
    // Values are written straight into the text, so this adds no placeholder parameters.
    List<String> filterList = new ArrayList<>();
    List<Long> orgListId = (List<Long>) cacheFilterMap.get("eafc_org_f");
    if (orgListId != null) {
      filterList.add(alise + ".forgid in (" + orgListId.stream().map(item -> item + "")
          .collect(Collectors.joining(",")) + ")");
    }
    Long bookType = (Long) cacheFilterMap.get("eafc_book_type_f");
    if (bookType != null && bookType != 0) {
      filterList.add(alise + ".fk_eafc_book_type = " + bookType);
    }
    return filterList;
  }

}
