/*
 * Holds the data for linking a batch of already uploaded files, given by their fd values, to a
 * business number and type under a root directory path and a set of folders. It extends DocBase
 * and adds only plain getters and setters, so nothing here checks or fills these fields.
 */
package kd.eafc.collect.filecenter.bo;

import java.util.List;

public class DirAssBatchFile extends DocBase {

	private String rootDirPath; // 根目录路径

	private String[] foldArr; // 目录

	private String bizType; // 业务类型

	private String bizNo; // 业务编号

	/**
	 * 关联的文件fd列表
	 */
	private List<String> fileFdList;

	public String getRootDirPath() {
		return rootDirPath;
	}

	public void setRootDirPath(String rootDirPath) {
		this.rootDirPath = rootDirPath;
	}

	/**
	 * Returns the array that was stored, not a copy, so changing its elements changes this
	 * object's folders.
	 */
	public String[] getFoldArr() {
		return foldArr;
	}

	public void setFoldArr(String[] foldArr) {
		this.foldArr = foldArr;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public String getBizNo() {
		return bizNo;
	}

	public void setBizNo(String bizNo) {
		this.bizNo = bizNo;
	}

	public List<String> getFileFdList() {
		return fileFdList;
	}

	public void setFileFdList(List<String> fileFdList) {
		this.fileFdList = fileFdList;
	}
}
