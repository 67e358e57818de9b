/*
 * Describes one node of the directory tree that docTree binds from the file center's JSON reply;
 * childNode nests further DocTreeVo nodes to any depth, and storageList holds DocStorageVo entries
 * for the node.
 */
package kd.eafc.collect.filecenter.vo;

import java.util.List;

public class DocTreeVo {

	private String fd;

	private String titleName;

	private String dirPath;

	/**
	 * order is an Integer and stays null when the reply omits it, while childCount and
	 * storageCount are ints that default to 0.
	 */
	private Integer order;

	private List<DocTreeVo> childNode;

	/**
	 * Nothing in this class keeps childCount or storageCount equal to the sizes of childNode or
	 * storageList.
	 */
	private int childCount;

	private int storageCount;

	private List<DocStorageVo> storageList;

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public List<DocTreeVo> getChildNode() {
		return childNode;
	}

	public void setChildNode(List<DocTreeVo> childNode) {
		this.childNode = childNode;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public int getStorageCount() {
		return storageCount;
	}

	public void setStorageCount(int storageCount) {
		this.storageCount = storageCount;
	}

	public List<DocStorageVo> getStorageList() {
		return storageList;
	}

	public void setStorageList(List<DocStorageVo> storageList) {
		this.storageList = storageList;
	}
}
