/*
 * Holds two strings, ossKey and fd, behind plain getters and setters with no validation.
 */
package kd.eafc.collect.filecenter.vo;

public class DocInfoVo {
	private String ossKey;
	private String fd;

	public String getOssKey() {
		return ossKey;
	}

	public void setOssKey(String ossKey) {
		this.ossKey = ossKey;
	}

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}
}
