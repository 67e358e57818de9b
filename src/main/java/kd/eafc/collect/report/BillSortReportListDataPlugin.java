/*
 * Builds the bill sort report's data set from three queries: bills, bill-voucher relation rows and
 * vouchers. It joins them on uuid key columns. query first stores the report columns, the custom
 * parameters and a fresh snowflake id in fields, and the column, filter and query-tag helpers read
 * those fields, so they work only after that point. In REL mode only bills linked to a voucher
 * with a listed status remain. In NOREL mode only bills without such a voucher remain. Any other
 * mode returns the bill query without joins.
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
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.treetab.AbstractTreeTabCommonReportListDataPlugin;
import kd.eafc.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BillSortReportListDataPlugin extends AbstractTreeTabCommonReportListDataPlugin {

	private static Log logger = LogFactory.getLog(BillSortReportListDataPlugin.class);

	/**
	 * Set at the start of each query; getBillColumn and getBillQf read it, so it is null until
	 * query runs.
	 */
	private List<ReportColumn> reportColumns;

	/**
	 * Set by query and read by getBillQf to choose the bill status filter.
	 */
	private Map<String, Object> customParam;

	/**
	 * Replaced by a snowflake id on each query; stays "0" until the first one.
	 */
	private String uuid = "0";

	// 查询标识，由类名加本次查询的uuid组成
	private String getQueryTab() {
		// For example, id 123 gives the class name followed by 123, and all three ORM queries of
		// one run share that tag.
		return this.getClass().getName() + uuid;
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
		// 从报表的参数中获取自定义参数
		customParam = queryParam.getCustomParam();
		// 获取页面选择的展示模式
		String mode = (String) customParam.get("DATA_SHOW_MODE");
		logger.info("query mode start:" + mode);
		// Set before any ORM query so the bill, relation and voucher queries all carry the same
		// tag.
		uuid = UUID.snowFlakeId() + "";
		DataSet billDataSet = null;
		DataSet relDataSet = null;
		DataSet voucherDataSet = null;
		// Must run before getBillData, whose column list and head filters are built from
		// reportColumns.
		reportColumns = this.getReportColumns(queryParam);
		try {
			// 获取全部单据
			billDataSet = this.getBillData();
			// 根据展示模式做不同的处理
			if ("REL".equals(mode)) {
				// 获取所有的关系数据
				relDataSet = this.getRelationData();
				// 获取凭证相关的数据
				voucherDataSet = this.getVoucherData();
				// 先内关联关系数据，然后内关联凭证
				JoinDataSet joinRelData = billDataSet.join(relDataSet, JoinType.INNER);
				// The bill side's bill_uuid is eafc_uniqueid and the relation side's is
				// eafc_bill_no, so the join matches on those two.
				joinRelData = joinRelData.on("bill_uuid", "bill_uuid");
				// 选择需要的column，然后，选择bill_uuid，voucher_uuid
				joinRelData = joinRelData.select(getShowBillColumn(), new String[] { "voucher_uuid" });
				billDataSet = joinRelData.finish();

				// 使用内关联凭证数据
				JoinDataSet joinVoucher = billDataSet.join(voucherDataSet, JoinType.INNER);
				joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
				// 只保留单据的列
				joinVoucher = joinVoucher.select(getShowBillColumn(), new String[] {});
				billDataSet = joinVoucher.finish();
				// 根据请求参数的排序信息进行排序
				billDataSet = sortDataSet(getQueryParam(), billDataSet);
				// 过滤重复行
				billDataSet = billDataSet.distinct();
			} else if ("NOREL".equals(mode)) {
				// 获取所有的关系数据
				relDataSet = this.getRelationData();
				// 获取凭证相关的数据
				voucherDataSet = this.getVoucherData();

				// 先进行关联关系左关联
				JoinDataSet joinRelData = billDataSet.join(relDataSet, JoinType.LEFT);
				joinRelData = joinRelData.on("bill_uuid", "bill_uuid");
				// 选择单据需要的列，由于需要使用，所以，也要选择voucher_uuid这个字段，用于在下面的过滤空
				joinRelData = joinRelData.select(getShowBillColumn(), new String[] { "voucher_uuid" });
				billDataSet = joinRelData.finish();
				// 左关联凭证
				JoinDataSet joinVoucher = billDataSet.join(voucherDataSet, JoinType.LEFT);
				joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
				// The right-side voucher_uuid is null when no voucher row matched, either because
				// the bill has no relation row or because its vouchers are not in the listed
				// statuses; the where below keeps only those rows.
				joinVoucher = joinVoucher.select(getShowBillColumn(), new String[] { "voucher_uuid" });
				billDataSet = joinVoucher.finish();
				// 只保留没有关联凭证的数据
				billDataSet = billDataSet.where("voucher_uuid is null");
				// 排序
				billDataSet = sortDataSet(getQueryParam(), billDataSet);
				// 过滤重复行
				billDataSet = billDataSet.distinct();
			}
		} catch (Exception e) {
			// After an exception the error is logged and passed on to the caller.
			logger.warn(e);
			// The finally block still closes the relation and voucher sets. billDataSet is not
			// closed here because it is the return value.
			throw e;
		} finally {
			// Both sets are null in modes other than REL and NOREL, hence the null checks.
			if (relDataSet != null) {
				relDataSet.close();
			}
			if (voucherDataSet != null) {
				voucherDataSet.close();
			}
		}
		logger.info("query mode end:" + mode);
		return billDataSet;
	}

	// 获取实体名称信息
	@Override
	protected String getEntityType() {
		// getSelectBillColumn compares fpy_rel_archiveent against this name.
		return "eafc_bill";
	}

	/**
	 * 获取需要的单据内容
	 * 
	 * @return
	 */
	private String[] getShowBillColumn() {
		// Uses the stripped _c names plus the two aliases from getSelectBillColumn, so every name
		// here exists in the bill query's output.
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
		DataSet billDataSet = ORM.create().queryDataSet(this.getQueryTab(), "eafc_bill",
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
		// Aliases the relation keys to the same names the bill and voucher queries use, so the
		// joins can match on them.
		String[] relationField = { "eafc_voucher_no as voucher_uuid", "eafc_bill_no as bill_uuid" };
		// Rows whose voucher id or bill id is 0 are excluded.
		DataSet relDataSet = ORM.create().queryDataSet(this.getQueryTab(), "eafc_voucher_bill",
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
		// Only vouchers in these six status codes can satisfy a join.
		filterList.add(new QFilter("eafc_data_stauts", "in",
				new String[] { "2", "3", "4", "5", "11", "12" }));
		DataSet relDataSet = ORM.create().queryDataSet(this.getQueryTab(), "eafc_voucher",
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
		billColumn.add("eafc_uniqueid as bill_uuid");
		// Adds eafc_archive_type: '1' when fpy_rel_archiveent equals "eafc_bill", otherwise '2'.
		// getShowBillColumn does not list it, so it reaches the result only in modes that skip the
		// joins.
		String sql = "(case fpy_rel_archiveent when '" + this.getEntityType() + "' then '1' else '2' end) as "
				+ "eafc_archive_type";
		billColumn.add(sql);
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
		// 查询所有正常单据数据, 如果是归档的需要查询归档数据
		Object dataShow = customParam.get("DATA_SHOW_MODE");
		// ARCHIVE selects the single status from the constant; every other mode, REL and NOREL
		// included, selects statuses "2" and "3".
		if ("ARCHIVE".equals(dataShow)) {
			billQfs.add(new QFilter("eafc_data_stauts", "in", new String[] { EafcBaseBillConstant.DataStauts.VAR_5.getValue() }));
		} else {
			billQfs.add(new QFilter("eafc_data_stauts", "in", new String[] { "2", "3" }));
		}
		// 添加过滤组件的过滤条件
		List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
		// Filter-panel conditions are kept unless isBill rejects their property.
		for (QFilter qf : qFilters) {
			String fKey = qf.getProperty();
			if (this.isBill(fKey)) {
				billQfs.add(qf);
			}
		}
		// 添加表头的过滤条件
		List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
		for (QFilter qf : headFilters) {
			String fKey = qf.getProperty();
			// Only head filters whose property ends in _b are kept; getFilter builds each from the
			// report columns, and all other head filters are ignored.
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
		// Properties ending in _v, and eafc_period, are treated as non-bill fields and left out of
		// the bill query.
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
			// Columns without the suffix are left out entirely.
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
