/*
 * Form plugin for the invoice sort report. Its only override passes beforeQuery to the shared
 * tree-tab report form base class first, then calls getCustomParam.
 */
package kd.eafc.collect.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.plugin.treetab.AbstractTreeTabCommonReportFormPlugin;

public class InvoiceSortReportFormPlugin extends AbstractTreeTabCommonReportFormPlugin {

	private static final Log log = LogFactory.getLog(InvoiceSortReportFormPlugin.class);

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		
		queryParam.getCustomParam();
	}

}
