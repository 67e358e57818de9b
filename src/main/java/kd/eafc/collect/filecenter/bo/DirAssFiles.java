/*
 * Plain holder that pairs an array of folder ids with a list of file fd values and an order value.
 * Unlike the other association holders here, it does not extend DocBase.
 */
package kd.eafc.collect.filecenter.bo;

import java.util.List;

public class DirAssFiles {
	/**
	 * 台账secid列表
	 */
	private String[] foldArr;

	/**
	 * 关联的文件fd列表
	 */
	private List<String> fileFdList;

	private Integer order;

	public String[] getFoldArr() {
		return foldArr;
	}

	public void setFoldArr(String[] foldArr) {
		this.foldArr = foldArr;
	}

	public List<String> getFileFdList() {
		return fileFdList;
	}

	public void setFileFdList(List<String> fileFdList) {
		this.fileFdList = fileFdList;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
