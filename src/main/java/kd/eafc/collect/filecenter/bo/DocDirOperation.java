/*
 * Extends DocBase with a single parent directory path and a list of such paths. The two fields are
 * separate, so setting one never changes or clears the other.
 */
package kd.eafc.collect.filecenter.bo;

import java.util.List;

public class DocDirOperation extends DocBase {
	/**
	 * 目录路径
	 */
	private String parentDirPath;

	/**
	 * 目录路径
	 */
	private List<String> parentDirPathList;

	public List<String> getParentDirPathList() {
		return parentDirPathList;
	}

	public void setParentDirPathList(List<String> parentDirPathList) {
		this.parentDirPathList = parentDirPathList;
	}

	public String getParentDirPath() {
		return parentDirPath;
	}

	public void setParentDirPath(String parentDirPath) {
		this.parentDirPath = parentDirPath;
	}
}
