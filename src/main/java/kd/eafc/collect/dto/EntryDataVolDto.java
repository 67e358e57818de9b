/*
 * Builds the entry rows for a volume view, one page at a time. The constructor counts all matching
 * records once and sizes the inherited DataPager from that count. getCurrentPageData then turns
 * one page of ids into rows. When the inherited checks isFilterBaseFilter and isPzCategory both
 * pass, the constructor runs SQL that collects matching PZ base-bill ids into the inherited
 * mainIds list, and each page is a slice of that list. Otherwise the count and every page come
 * from ORM queries on eafc_base_bill with offset and size. Filter values are read from the
 * inherited cacheFilterMap and rendered either as QFilter lists or as SQL fragments with
 * positional values.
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
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.StringUtil;

/**
 * Entry data source whose total is fixed at construction; count and dataPager must be set before
 * any page is requested.
 */
public class EntryDataVolDto extends AbstractEntryDataDto {

	
	/**
	 * super runs first so the filter cache and business type are ready. The counting path is
	 * chosen by the same condition getCurrentPageData later uses to choose its paging path, so the
	 * count and the pages come from the same source.
	 */
	public EntryDataVolDto(IFormView view, DynamicObjectType entryType,int querySize) {
		super(view, entryType,querySize);
		int pzCount = 0;
		ORM orm = ORM.create();
		if(isFilterBaseFilter() && isPzCategory()) {
			pzCount = searchBaseFilterByDb();
		}else {
			// Counts with getBaseFilter, the same filter the ORM page query applies, so the total
			// matches the rows those pages can return.
			pzCount = orm.count(this.getClass().getName(), "eafc_base_bill", this.getBaseFilter().toArray(new QFilter[] {}));
		}
		//凭证的总数
		count = pzCount;
		// Built only after the total is known; getCurrentPageData reads page start and size from
		// it.
		dataPager = new DataPager(querySize, count);
	}
	
	/**
	 * Collects matching ids into a HashSet so an id reached through several link rows is kept
	 * once, appends them to mainIds and returns the size of mainIds. For PZ the ORM base filter
	 * selects the bills directly; for DY, HD and FP the SQL selects base bills of business pzId in
	 * the chosen volume relation whose id appears in a link table joined to filtered source
	 * records.
	 */
	private int searchBaseFilterByDb() {
		
		
		ORM orm = ORM.create();
		DataSet dataSet = null;
		Iterator<Row> iterator = null;
		try {
			
			String routeKey =  EafcBaseBillConstant.DT.getDBRouteKey();
			DbPreQueryValue sbbFilter = getBaseFilterSql("sbb");
			Long volumeRelationid = (Long) this.cacheFilterMap.get("eafc_volume_relationid_f");
			// A missing relation id becomes 0 so the bound parameter is never null; the SQL then
			// only matches bills whose relation id is 0.
			if(volumeRelationid == null) volumeRelationid = 0L;
			// Bound as the first parameter in every SQL branch, so only base bills of the PZ
			// business are returned.
			Long pzId = busMap.get("PZ");
			String sql = "";
			Set<Long> voucherIds =  new HashSet<Long>();
			//凭证类：
			if("PZ".equals(businessType)) {
				// Here the base bills themselves are the result, so no link table is needed.
				dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code,eafc_business.number",
						this.getBaseFilter().toArray(new QFilter[] {}));
				iterator = dataSet.iterator();
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long baseId = row.getLong("id");
					voucherIds.add(baseId);
				}
				
			}else if("DY".equals(businessType)) {
				// The alias sbb must match the one passed to getBaseFilterSql, because every
				// column in the fragment is prefixed with it.
				sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
						+ "and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bill_id " +sbbFilter.getSql()+")";
				// The array holds the values for the two placeholders written before the filter
				// fragment, in order: pzId, then the relation id. The fragment's own values follow
				// them.
				DB.query(new DBRoute(routeKey), sql, sbbFilter.margeValFront(new Object[]{pzId, volumeRelationid}),  rs->{
					while(rs.next()) {
						voucherIds.add(rs.getLong("bb_fid"));
					}
					// The handler's return value is discarded; ids reach the caller only through
					// the captured set.
					return 0;
				});
			}
			
			// Not chained with else-if, but businessType can equal only one code, so at most one
			// branch runs.
			if("HD".equals(businessType)) {
				// Same shape as the DY query, but it goes through the voucher to bank-receipt link
				// table.
				sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
						+"and bb.fid in (select vb.fk_eafc_voucherid from tk_eafc_voucher_bank vb left join tk_eafc_base_bill sbb on sbb.fid = vb.fk_eafc_bank_receipt_id " + sbbFilter.getSql() +")";
				DB.query(new DBRoute(routeKey), sql, sbbFilter.margeValFront(new Object[] {pzId, volumeRelationid}), rs->{
					while(rs.next()) {
						voucherIds.add(rs.getLong("bb_fid"));
					}
					return 0;
				});
			}
			
			if("FP".equals(businessType)) {
				// The invoice fragment has no business condition and is empty when no filter value
				// is set, leaving a plain left join with no where clause.
				DbPreQueryValue invFilter = getInvoiceFilterSql("inv");
				// First route: vouchers linked directly to a filtered invoice.
				sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
						+ "and bb.fid in (select vi.fk_eafc_voucher_id from tk_eafc_voucher_invoice vi left join t_eafc_invoice inv on inv.fid = vi.fk_eafc_invoice_id " + invFilter.getSql() + ")"; 
				DB.query(new DBRoute(routeKey), sql,	
						invFilter.margeValFront(new Long[] {pzId, volumeRelationid}), rs->{
							while(rs.next()) {
								voucherIds.add(rs.getLong("bb_fid"));
							}
							return 0;
						});
				
				// Second route: vouchers linked to a bill that is itself linked to a filtered
				// invoice. Both routes feed the same set, so a voucher reached both ways counts
				// once.
				sql = "select bb.fid as bb_fid from tk_eafc_base_bill bb where bb.fk_eafc_business = ? and bb.fk_eafc_volume_relationid = ? "
						+ "and bb.fid in (select vb.fk_eafc_voucher_id from tk_eafc_voucher_bill vb left join tk_eafc_bill_invoice bi  on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id "
						+ "left join t_eafc_invoice inv on inv.fid = bi.fk_eafc_invoice_id "+ invFilter.getSql() + ")";
				
				DB.query(new DBRoute(routeKey), sql,	
						invFilter.margeValFront(new Long[] {pzId, volumeRelationid}), rs->{
							while(rs.next()) {
								voucherIds.add(rs.getLong("bb_fid"));
							}
							return 0;
						});
			}
			
			// The order of ids here is the set's iteration order, and it becomes the order in
			// which pages are cut from mainIds.
			mainIds.addAll(voucherIds);
			
		}finally {
			// Only the PZ branch opens a DataSet; the DB.query branches read their result sets
			// inside the handlers.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		
		return mainIds.size();
	}

	/**
	 * ORM-only way to collect ids. Filtered records are split by business number (for FP, filtered
	 * invoices are collected instead). BusRelationHelper resolves the related voucher ids, the
	 * directly matched PZ ids are added, and all of them are appended to mainIds sorted by period,
	 * then by file code, both descending.
	 */
	private int searchBaseFilterByDataSet(ORM orm) {
		DataSet dataSet = null; 
		Iterator<Row> iterator = null;
		int pzCount;
		try {
			//凭证
			Set<Long> vouIds = new HashSet<Long>();
			//单据
			Set<Long> billIds = new HashSet<Long>();
			//回单
			Set<Long> bankIds = new HashSet<Long>();
			Set<Long> otherIds = new HashSet<Long>();
			//通过发票查询凭证的
			Set<Long> invoiceIds = new HashSet<Long>();
			if("FP".equals(businessType)) {
				dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_invoice", "id,eafc_file_code",
						this.getInvoiceFilter().toArray(new QFilter[] {}));
				iterator = dataSet.iterator();
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long baseId = row.getLong("id");
					invoiceIds.add(baseId);
				}
				// Each DataSet is closed once it has been read because the variable is reused; the
				// finally block covers the last one and any left open by an exception.
				dataSet.close();
			}else {
				dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code,eafc_business.number",
						this.getBaseFilter().toArray(new QFilter[] {}));
				iterator = dataSet.iterator();
				while(iterator.hasNext()) {
					Row row = iterator.next();
					Long baseId = row.getLong("id");
					String busNum = row.getString("eafc_business.number");
					if("PZ".equals(busNum)) {
						vouIds.add(baseId);
					}else if("HD".equals(busNum)) {
						bankIds.add(baseId);
					}else if("DY".equals(busNum)){
						billIds.add(baseId);
					}else {
						otherIds.add(baseId);
					}
				}
				dataSet.close();
			}
			
			
			
			// Related voucher ids are resolved from the bill, bank-receipt and invoice id sets; PZ
			// ids that matched the filter directly are then added to the same set.
			Set<Long> voucherIds = BusRelationHelper.getArchiveRelVoucherIds(billIds, bankIds, invoiceIds, new ArrayList<>());
			voucherIds.addAll(vouIds);
			//按期间倒叙，文件号倒叙排列
			dataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code",
					new QFilter("id", "in", voucherIds).toArray(), "eafc_period desc,eafc_file_code desc");
			iterator = dataSet.iterator();
			while(iterator.hasNext()) {
				Row row = iterator.next();
				Long baseId = row.getLong("id");
				// Ids enter mainIds in the query's sort order, and that order fixes the content of
				// each page.
				this.mainIds.add(baseId);			
			}
			dataSet.close();
			pzCount = mainIds.size();
			
		}finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return pzCount;
	}

	/**
	 * Filter for base bills of business PZ, narrowed by the shared organization and book-type
	 * conditions.
	 */
	private List<QFilter> getPzQfilters() {
		List<QFilter> filterPzList = new ArrayList<QFilter>();
		filterPzList.add(new QFilter("eafc_business.number", "=", "PZ"));
		filterPzList.addAll(getCommonFilter());
		return filterPzList;
	}
	
	/**
	 * Renders the base filter as a SQL where fragment plus a parallel list of positional values,
	 * with each column prefixed by the alias. The business condition is always added, so the
	 * fragment is never empty. For example, a file code "A1" alone gives " where
	 * sbb.fk_eafc_business = ? and sbb.fk_eafc_file_cod like ?" with values [business id, "%A1%"].
	 */
	private DbPreQueryValue getBaseFilterSql(String alise) {
		DbPreQueryValue preQuery = new DbPreQueryValue();
		List<String> filterList= new ArrayList<>();
		List<Object> filterVal = new ArrayList<>();
		filterList.add(alise + ".fk_eafc_business = ?");
		filterVal.add(busMap.get(this.businessType));
		String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
		//实体状态
		if(StringUtil.isNotBlank(entityStatusNum)) {
			filterList.add(alise + ".fk_eafc_entity_status = ?");
			filterVal.add(entityStatusNum);
		}
		//文件编号
		String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
		if(StringUtil.isNotBlank(fileCode)) {
			filterList.add(alise + ".fk_eafc_file_cod like ?");
			filterVal.add("%"+fileCode+"%");
		}
		//文件标志
		String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
		if(StringUtil.isNotBlank(fileSign)) {
			filterList.add(alise + ".fk_eafc_file_sign like ?");
			filterVal.add("%"+fileSign+"%");
		}
		//归档组织
		List<Long> orgListId = (List<Long>) this.cacheFilterMap.get("eafc_org_f");
		if(orgListId != null) {
			// Organization ids are written into the SQL text instead of bound, so they add nothing
			// to filterVal, which keeps placeholders and values aligned.
			filterList.add(alise + ".forgid in (" + orgListId.stream().map(item->item+"").collect(Collectors.joining(",")) +")");
		}
		//账簿类型
		Long bookType = (Long) this.cacheFilterMap.get("eafc_book_type_f");
		if(bookType != null && bookType != 0) {
			filterList.add(alise + ".fk_eafc_book_type = ?");
			filterVal.add(bookType);
		}
		
		String sql = " where " + String.join(" and ", filterList);
		preQuery.setSql(sql);
		preQuery.setValues(filterVal);
		return preQuery;
	}
	
	/**
	 * Mirrors getBaseFilterSql without the business condition and with the organization column
	 * fk_eafc_org. Every condition is optional, so when none is set it returns an empty SQL and an
	 * empty value list, and callers can append the fragment either way.
	 */
	private DbPreQueryValue getInvoiceFilterSql(String alise) {
		DbPreQueryValue preQuery = new DbPreQueryValue();
		List<String> filterList= new ArrayList<>();
		List<Object> filterVal = new ArrayList<>();
		String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
		//实体状态
		if(StringUtil.isNotBlank(entityStatusNum)) {
			filterList.add(alise + ".fk_eafc_entity_status = ?");
			filterVal.add(entityStatusNum);
		}
		//文件编号
		String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
		if(StringUtil.isNotBlank(fileCode)) {
			filterList.add(alise + ".fk_eafc_file_cod like ?");
			filterVal.add("%"+fileCode+"%");
		}
		//文件标志
		String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
		if(StringUtil.isNotBlank(fileSign)) {
			filterList.add(alise + ".fk_eafc_file_sign like ?");
			filterVal.add("%"+fileSign+"%");
		}
		//归档组织
		List<Long> orgListId = (List<Long>) this.cacheFilterMap.get("eafc_org_f");
		if(orgListId != null) {
			filterList.add(alise + ".fk_eafc_org in (" + orgListId.stream().map(item->item+"").collect(Collectors.joining(",")) +")");
		}
		//账簿类型
		Long bookType = (Long) this.cacheFilterMap.get("eafc_book_type_f");
		if(bookType != null && bookType != 0) {
			filterList.add(alise + ".fk_eafc_book_type = ?");
			filterVal.add(bookType);
		}
		if(filterList.size() > 0) {
			String sql = " where " + String.join(" and ", filterList);
			preQuery.setSql(sql);
			preQuery.setValues(filterVal);
		}else {
			preQuery.setSql("");
			preQuery.setValues(new ArrayList<>());
		}
		
		return preQuery;
	}

	/**
	 * 获取单据及影像的过滤条件
	 */
	private List<QFilter> getBaseFilter() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		Long volumeRelationid = (Long) this.cacheFilterMap.get("eafc_volume_relationid_f");
		// A missing or zero relation id adds no condition here, whereas the SQL path binds 0.
		if(volumeRelationid != null && volumeRelationid != 0) {
			filterList.add(new QFilter("eafc_volume_relationid", "=", volumeRelationid));
		}
		//业务
		filterList.add(new QFilter("eafc_business.number", "=", businessType));
		
		String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
		//实体状态
		if(StringUtil.isNotBlank(entityStatusNum)) {
			filterList.add(new QFilter("eafc_entity_status", "=", entityStatusNum));
		}
		//文件编号
		String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
		if(StringUtil.isNotBlank(fileCode)) {
			filterList.add(new QFilter("eafc_file_code", "like", "%"+fileCode+"%"));
		}
		//文件标志
		String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
		if(StringUtil.isNotBlank(fileSign)) {
			filterList.add(new QFilter("eafc_file_sign", "like", "%"+fileSign+"%"));
		}
		//期间
		Date startDate = (Date) this.cacheFilterMap.get("eafc_period_f_startdate");
		Date endDate = (Date) this.cacheFilterMap.get("eafc_period_f_enddate");
		// The period range applies only when both dates are set, and both bounds are inclusive; a
		// single date adds nothing.
		if(startDate != null && endDate != null) {
			filterList.add(new QFilter("eafc_period", ">=", startDate));
			filterList.add(new QFilter("eafc_period", "<=", endDate));
		}
		filterList.addAll(getCommonFilter());
		return filterList;
	}
	
	/**
	 * 获取发票的过滤条件
	 */
	private List<QFilter> getInvoiceFilter() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		String entityStatusNum = (String) this.cacheFilterMap.get("eafc_entity_status_f");
		//实体状态
		if(StringUtil.isNotBlank(entityStatusNum)) {
			filterList.add(new QFilter("eafc_entity_status", "=", entityStatusNum));
		}
		//文件编号
		String fileCode = (String) this.cacheFilterMap.get("eafc_file_code_f");
		if(StringUtil.isNotBlank(fileCode)) {
			filterList.add(new QFilter("eafc_file_code", "like", "%"+fileCode+"%"));
		}
		//文件标志
		String fileSign = (String) this.cacheFilterMap.get("eafc_file_sign_f");
		if(StringUtil.isNotBlank(fileSign)) {
			filterList.add(new QFilter("eafc_file_sign", "like", "%"+fileSign+"%"));
		}
		// Invoices get no business, volume-relation or period conditions.
		filterList.addAll(getCommonFilter());
		return filterList;
	}
	
	/**
	 * Shared organization and book-type conditions. A null organization list, or a book type that
	 * is null or 0, adds no condition.
	 */
	private List<QFilter> getCommonFilter() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		//归档组织
		List<Long> orgListId = (List<Long>) this.cacheFilterMap.get("eafc_org_f");
		if(orgListId != null) {
			filterList.add(new QFilter("eafc_arcorg", "in", orgListId));
		}
		//账簿类型
		Long bookType = (Long) this.cacheFilterMap.get("eafc_book_type_f");
		if(bookType != null && bookType != 0) {
			// A single book-type value is matched with the "in" operator.
			filterList.add(new QFilter("eafc_book_type", "in", bookType));
		}
		return filterList;
	}

	/**
	 * Gets the page's ids, loads their archive data through BusRelationHelper, stores it in
	 * curArcCollectionDataDto and the page cache, and then maps each ArcBaseDto from
	 * getFlagVoucherDtoList(true) to an entry row.
	 */
	@Override
	public DynamicObjectCollection getCurrentPageData(int curPage) {
		
		// The page must be set first so that getCurrStart and getCurrSize describe it.
		dataPager.setCurrentHtmlPages(curPage);
		int currStart = dataPager.getCurrStart();
		int currSize = dataPager.getCurrSize();
		
		DataSet curDataSet = null; 
		//数据结果集
		DynamicObjectCollection dyObjCol = new DynamicObjectCollection();
		try {
			List<Long> voucherIds = new ArrayList<Long>();
			ORM orm = ORM.create();
			if(isFilterBaseFilter() && isPzCategory()) {
				// The empty collection is returned only when currSize is 0 and mainIds holds fewer
				// than currStart ids. Otherwise the end index is exclusive, so start 40 and size
				// 20 take indexes 40 to 59.
				if(currSize != 0 || mainIds.size() >= currStart) {
					int currEnd = currStart + currSize;
					// subList returns a view backed by mainIds, not a copy.
					voucherIds = mainIds.subList(currStart, currEnd);
				}else {
					return dyObjCol;
				}
			}else {
				// Paging is done by the database: offset currStart, limit currSize, ordered by
				// volume serial number, with the same filter the constructor counted.
				curDataSet = orm.queryDataSet(this.getClass().getName(), "eafc_base_bill", "id,eafc_file_code",
						this.getBaseFilter().toArray(new QFilter[] {}), "eafc_volume_serial_no asc",currStart,currSize);
				Iterator<Row> iterator = curDataSet.iterator();
				while(iterator.hasNext()) {
					Row row = iterator.next();
					voucherIds.add(row.getLong("id"));
				}
			}
			
			ArcCollectionDataDto arcCollectionData = null;
			if(isFilterBaseFilter() && isPzCategory()) {
				// The id-list path holds only PZ ids, so it asks for PZ data; the other path asks
				// for the current business type.
				arcCollectionData = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
			}else {
				arcCollectionData = BusRelationHelper.getArcCollectionData(voucherIds, businessType, false, false);
			}
			
			List<ArcBaseDto> flagBaseDto = arcCollectionData.getFlagVoucherDtoList(true);
			//缓存当前页的归档数据
			this.curArcCollectionDataDto = arcCollectionData;
			// Also stored as Base64 under CACHE_ARC_COLLECT_DATA_JSON, so it can be read back from
			// the view's page cache as well as from the field.
			String serialize = SerializationUtils.serializeToBase64(arcCollectionData);
			view.getPageCache().put("CACHE_ARC_COLLECT_DATA_JSON", serialize);
			List<DynamicObject> queryList = new ArrayList<DynamicObject>();
			for (int i = 0; i < flagBaseDto.size(); i++) {
				
				//设置单据的信息
				DynamicObject entryObject =  new DynamicObject(entryType);
				ArcBaseDto arcBaseDto = flagBaseDto.get(i);
				DynamicObject queryObj = arcBaseDto.getQueryObj();
				// pid and id come from the DTO's parent id and uuid; the record's own id goes into
				// eafc_base_pk as a string.
				entryObject.set("pid", arcBaseDto.getParentId());
				entryObject.set("id", arcBaseDto.getUuid());
				entryObject.set("eafc_base_pk", arcBaseDto.getId()+"");
				entryObject.set("eafc_business", arcBaseDto.getText());
				//没有查询到原始单据的情况
				if(queryObj == null) {
					dyObjCol.add(entryObject);
				}else {
					entryObject.set("eafc_org_name", queryObj.get("eafc_arcorg.name"));
					entryObject.set("eafc_org_number", queryObj.get("eafc_arcorg.number"));
					entryObject.set("eafc_book_type_name", queryObj.get("eafc_book_type.name"));
					entryObject.set("eafc_book_type_number", queryObj.get("eafc_book_type.number"));
					// Invoice rows get no period, storage, encryption, count or volume fields.
					// Their status is decoded with the invoice enum, and their business number is
					// always FP.
					if(arcBaseDto instanceof ArcInvoiceDto) {
						entryObject.set("eafc_file_code", queryObj.get("eafc_file_code"));
						entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));
						String entityStatus = queryObj.getString("eafc_entity_status");
						EafcInvoiceConstant.EntityStatus entityStatusEnum = EafcInvoiceConstant.EntityStatus.getEnumByValue(entityStatus);
						// A status value with no matching enum leaves the field unset instead of
						// showing the raw value.
						if(entityStatusEnum != null) {
							entryObject.set("eafc_entity_status", entityStatusEnum.getName());
						}
						String sourceSystem = queryObj.getString("eafc_source_system");
						entryObject.set("eafc_source_system", sourceSystem);
						entryObject.set("eafc_business_number", "FP");
					}else {
						// Only voucher DTOs carry a volume serial number.
						if(arcBaseDto instanceof ArcVoucherDto) {
							entryObject.set("eafc_volume_serial_no", queryObj.getInt("eafc_volume_serial_no"));
						}
						entryObject.set("eafc_file_code", queryObj.get("eafc_file_code"));
						entryObject.set("eafc_file_sign", queryObj.get("eafc_file_sign"));
						entryObject.set("eafc_period", queryObj.get("eafc_period"));
						entryObject.set("eafc_period_new", queryObj.get("eafc_period_new"));
						String storagePeriod = queryObj.getString("eafc_storage_period");
						EafcBaseBillConstant.StoragePeriod storagePeriodEnum = EafcBaseBillConstant.StoragePeriod.getEnumByValue(storagePeriod);
						if(storagePeriodEnum != null) {
							entryObject.set("eafc_storage_period", storagePeriodEnum.getName());
						}
						String encryptType = queryObj.getString("eafc_encrypt_type");
						EafcBaseBillConstant.EncryptType encryptTypeEnum = EafcBaseBillConstant.EncryptType.getEnumByValue(encryptType);
						if(encryptTypeEnum != null) {
							entryObject.set("eafc_encrypt_type", encryptTypeEnum.getName());
						}
						
						String entityStatus = queryObj.getString("eafc_entity_status");
						EafcBaseBillConstant.EntityStatus entityStatusEnum = EafcBaseBillConstant.EntityStatus.getEnumByValue(entityStatus);
						if(entityStatusEnum != null) {
							entryObject.set("eafc_entity_status", entityStatusEnum.getName());
						}
						
						entryObject.set("eafc_filecount", queryObj.get("eafc_filecount"));
						entryObject.set("eafc_pagecount", queryObj.get("eafc_pagecount"));
						entryObject.set("eafc_duty_user", queryObj.get("eafc_duty_user"));
						String openLog = queryObj.getString("eafc_open_log");
						EafcBaseBillConstant.OpenLog openLogEnum = EafcBaseBillConstant.OpenLog.getEnumByValue(openLog);
						if(openLogEnum != null) {
							entryObject.set("eafc_open_log", openLogEnum.getName());
						}
						String sourceSystem = queryObj.getString("eafc_source_system");
						entryObject.set("eafc_source_system", sourceSystem);
						entryObject.set("eafc_business_number", queryObj.getString("eafc_business.number"));
						
					}
					queryList.add(queryObj);
					
					
					
					dyObjCol.add(entryObject);
				}
			}
		}finally {
			if(curDataSet != null) {
				curDataSet.close();
			}
		}
		return dyObjCol;
	}

}
