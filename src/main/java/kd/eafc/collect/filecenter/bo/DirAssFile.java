/*
 * Holds the data for linking files, given by their fd values, to folders under one parent
 * directory path, with an optional order value. It extends DocBase and has only getters and
 * setters that store and return the given references.
 */
package kd.eafc.collect.filecenter.bo;

import java.util.List;

public class DirAssFile extends DocBase {

	private String parentDirPath;

	/**
	 * 关联的文件fd列表
	 */
	private List<String> fileFdList;

	/**
	 * 台账secid
	 */
	private List<String>  foldList;

	/**
	 * Boxed Integer, so it is null until set; nothing in this class orders anything by it.
	 */
	private Integer order;

	public String getParentDirPath() {
		return parentDirPath;
	}

	public void setParentDirPath(String parentDirPath) {
		this.parentDirPath = parentDirPath;
	}

	public List<String> getFileFdList() {
		return fileFdList;
	}

	public void setFileFdList(List<String> fileFdList) {
		this.fileFdList = fileFdList;
	}

	public List<String> getFoldList() {
		return foldList;
	}

	public void setFoldList(List<String> foldList) {
		this.foldList = foldList;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
