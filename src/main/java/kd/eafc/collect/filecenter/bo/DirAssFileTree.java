package kd.eafc.collect.filecenter.bo;

import java.util.List;

/**
 * Copies a whole folder tree of files under the root directory of one business document. Each
 * DirAssFiles entry names its folders and the fds of its files.
 */
public class DirAssFileTree extends DocBase {

	private String rootDirPath; // 根目录路径

	private String bizType; // 业务类型

	private String bizNo; // 业务编号

	private List<DirAssFiles> dirAssFilesList;

	public String getRootDirPath() {
		return rootDirPath;
	}

	public void setRootDirPath(String rootDirPath) {
		this.rootDirPath = rootDirPath;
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

	public List<DirAssFiles> getDirAssFilesList() {
		return dirAssFilesList;
	}

	public void setDirAssFilesList(List<DirAssFiles> dirAssFilesList) {
		this.dirAssFilesList = dirAssFilesList;
	}
}
