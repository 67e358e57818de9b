/*
 * Builds the invoice sort report's data set with the same bill, relation and voucher queries and
 * uuid joins as the bill sort report. Here all three queries always run, and the mode test has
 * only two outcomes. REL keeps bills linked to a voucher with a listed status. Every other mode,
 * including a missing one, keeps bills without such a voucher. Queries are tagged with the class
 * name alone, and the bill query has no archive-type column and no archive status filter.
 */
package kd.eafc.collect.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.treetab.AbstractTreeTabCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSortReportListDataPlugin extends AbstractTreeTabCommonReportListDataPlugin {

	private static Log logger = LogFactory.getLog(InvoiceSortReportListDataPlugin.class);

	/**
	 * Assigned at the start of query and read by getBillColumn and getBillQf.
	 */
	private List<ReportColumn> reportColumns;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
		// Must come first, because getBillData builds its columns and head filters from
		// reportColumns.
		reportColumns = this.getReportColumns(queryParam);
		Map<String, Object> customParam = queryParam.getCustomParam();
		// 获取页面选择的展示模式
		String mode = (String) customParam.get("DATA_SHOW_MODE");
		// 获取所有的单据的数据
		DataSet billDataSet = this.getBillData();
		// 获取所有的关系数据
		DataSet relDataSet = this.getRelationData();
		// 获取凭证相关的数据
		DataSet voucherDataSet = this.getVoucherData();

		// The else branch also covers a null or unknown mode, since "REL".equals(null) is false.
		if ("REL".equals(mode)) {

			// 先内关联关系数据，然后内关联凭证
			JoinDataSet joinRelData = billDataSet.join(relDataSet, JoinType.INNER);
			joinRelData = joinRelData.on("bill_uuid", "bill_uuid");
			// voucher_uuid is kept only as the key for the voucher join that follows.
			joinRelData = joinRelData.select(this.getShowBillColumn(), new String[] { "voucher_uuid" });
			billDataSet = joinRelData.finish();
			JoinDataSet joinVoucher = billDataSet.join(voucherDataSet, JoinType.INNER);
			joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
			// An empty right-side selection drops voucher_uuid, so distinct can merge rows of a
			// bill linked to several listed vouchers.
			joinVoucher = joinVoucher.select(this.getShowBillColumn(), new String[] {});
			billDataSet = joinVoucher.finish();
			// Sorting happens before distinct, in the same order as the bill report.
			billDataSet = sortDataSet(getQueryParam(), billDataSet);
			// 过滤重复行
			billDataSet = billDataSet.distinct();
		} else {
			
			// 先左关联关系数据，然后左关联凭证，只保留没有关联凭证的数据
			JoinDataSet joinRelData = billDataSet.join(relDataSet, JoinType.LEFT);
			joinRelData = joinRelData.on("bill_uuid", "bill_uuid");
			joinRelData = joinRelData.select(this.getShowBillColumn(), new String[] { "voucher_uuid" });
			billDataSet = joinRelData.finish();
			JoinDataSet joinVoucher = billDataSet.join(voucherDataSet, JoinType.LEFT);
			joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
			// The right-side voucher_uuid is null when the bill has no relation row or its
			// vouchers are outside the listed statuses.
			joinVoucher = joinVoucher.select(this.getShowBillColumn(), new String[] {"voucher_uuid"});
			billDataSet = joinVoucher.finish();
			billDataSet = billDataSet.where("voucher_uuid is null");
			billDataSet = sortDataSet(getQueryParam(), billDataSet);
			// 过滤重复行
			billDataSet = billDataSet.distinct();
		}
		
		return billDataSet;
	}

	// 获取实体名称信息
	@Override
	protected String getEntityType() {
		return null;
	}

	/**
	 * 获取需要的单据内容
	 * 
	 * @return
	 */
	private String[] getShowBillColumn() {
		// Stripped _c names plus the two aliases produced by getSelectBillColumn.
		List<String> billColumn = this.getBillColumn("_c");
		billColumn.add("bill_uuid");
		billColumn.add("eafc_bill_fid");
		return billColumn.toArray(new String[] {});
	}

	/**
	 * 获取单据的数据
	 * 
	 * @return
	 */
	private DataSet getBillData() {
		// 获取所有的单据的数据
		DataSet billDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill",
				StringUtils.join(getSelectBillColumn(), ","), getBillQf().toArray(new QFilter[] {}),
				this.getQueryParam().getSortInfo());
		return billDataSet;
	}

	/**
	 * 获取凭证关联信息
	 * 
	 * @return
	 */
	private DataSet getRelationData() {
		// Keys are aliased to the join names; the filters exclude rows whose voucher id or bill id
		// is 0.
		String[] relationField = { "eafc_voucher_no as voucher_uuid", "eafc_bill_no as bill_uuid" };
		DataSet relDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill",
				StringUtils.join(relationField, ","), new QFilter[] { new QFilter("eafc_voucherid", "!=", 0L),
						new QFilter("eafc_billid", "!=", 0L) });
		return relDataSet;
	}

	/**
	 * 获取凭证信息
	 * 
	 * @return
	 */
	private DataSet getVoucherData() {
		List<QFilter> filterList = new ArrayList<>();
		// Only vouchers in these six status codes can match a relation row.
		filterList.add(new QFilter("eafc_data_stauts", "in", new String[] {
				"2", "3", "4", "5", "11", "12"
				}));
		DataSet relDataSet = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher",
				StringUtils.join(getVoucherClumn(), ","), filterList.toArray(new QFilter[] {}),
				this.getQueryParam().getSortInfo());
		return relDataSet;
	}

	/**
	 * 获取单据查询的列信息，报表中以_c结尾的列去掉后缀后作为单据的业务字段
	 * 
	 * @return
	 */
	private String[] getSelectBillColumn() {
		List<String> billColumn = this.getBillColumn("_c");
		billColumn.add("id as eafc_bill_fid");
		// eafc_uniqueid becomes bill_uuid, the key for the relation join.
		billColumn.add("eafc_uniqueid as bill_uuid");
		return billColumn.toArray(new String[] {});
	}

	/**
	 * 获取单据的过滤条件
	 * 
	 * @return
	 */
	private List<QFilter> getBillQf() {
		// 定义保存需要过滤字段的集合对象
		List<QFilter> billQfs = Lists.newArrayList();
		// Statuses "2" and "3" apply whatever the display mode.
		billQfs.add(new QFilter("eafc_data_stauts", "in", new String[] {
				"2",
				"3" }));
		// 添加过滤组件的过滤条件
		List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
		for (QFilter qf : qFilters) {
			String fKey = qf.getProperty();
			// isBill leaves out properties ending in _v and eafc_period.
			if (this.isBill(fKey)) {
				billQfs.add(qf);
			}
		}
		List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
		for (QFilter qf : headFilters) {
			String fKey = qf.getProperty();
			// Head filters whose property does not end in _b are ignored.
			if (fKey.endsWith("_b")) {
				billQfs.add(this.getFilter(reportColumns, qf, "_b", true));
			} 
		}
		
		return billQfs;
	}

	/**
	 * 获取凭证的列信息
	 * 
	 * @return
	 */
	private String[] getVoucherClumn() {
		return new String[] { "eafc_uniqueid as voucher_uuid" };
	}

	/**
	 * 验证需要参与过滤的字段是否是单据表格中的字段
	 * 
	 * @param field
	 * @return
	 */
	private boolean isBill(String field) {
		return !(StringUtils.endsWith(field, "_v")
				|| "eafc_period".equals(field));
	}

	/**
	 * 根据字段的后缀信息将字段取出来
	 * 
	 * @param suffix 字段后缀信息
	 * @return 去除后缀后的字段信息
	 */
	private List<String> getBillColumn(String suffix) {
		return this.reportColumns.stream().filter((item) -> {
			// 获取报表列中的字段信息，判断字段名是否是suffix结尾
			String fieldKey = item.getFieldKey();
			return fieldKey.endsWith(suffix);
		}).map((item) -> {
			// 如果是以suffix结尾的
			String fieldKey = item.getFieldKey();
			// 过滤后的字段名
			String propField = fieldKey.substring(0, fieldKey.length() - suffix.length());
			return propField;
		}).collect(Collectors.toList());
	}
}
