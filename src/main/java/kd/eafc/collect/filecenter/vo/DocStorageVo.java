package kd.eafc.collect.filecenter.vo;

/**
 * One stored file listed under a directory node of the file center tree.
 */
public class DocStorageVo {

	private String fd;

	private String fileName;

	private Long fileSize;

	private Integer order;

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
