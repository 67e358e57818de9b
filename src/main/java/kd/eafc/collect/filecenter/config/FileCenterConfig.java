/*
 * Supplies file-center settings: a fixed application group name and a base URL, read from the
 * eafc_global_params row whose eafc_configkey is file_center_url.
 */
package kd.eafc.collect.filecenter.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FileCenterConfig {

	public static String applicationName = "archive";
	/**
	 * Static initializer, so the lookup runs once when the class loads and the value is then
	 * reused for every request URL.
	 */
	public static String docBaseUrl = getFileCenterUrl();

	private static String getFileCenterUrl() {
		QFilter qFilter = new QFilter("eafc_configkey", "=", "file_center_url");
		DynamicObject globalParam = BusinessDataServiceHelper.loadSingleFromCache(
				"eafc_global_params", qFilter.toArray());
		if(null != globalParam){
			return globalParam.getString("eafc_configvalue");
		}
		// Reached when no parameter row matches, leaving docBaseUrl null.
		return null;
	}
}
