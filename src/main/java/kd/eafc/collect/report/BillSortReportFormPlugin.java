/*
 * Form plugin for the bill sort report. It hands the query and data-binding hooks to the shared
 * tree-tab report form base class, and each override calls the superclass implementation first.
 */
package kd.eafc.collect.report;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.plugin.treetab.AbstractTreeTabCommonReportFormPlugin;

public class BillSortReportFormPlugin extends AbstractTreeTabCommonReportFormPlugin {

	private static final Log log = LogFactory.getLog(BillSortReportFormPlugin.class);

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
				
		queryParam.getCustomParam();
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);

	}
}
