/*
 * Pairs a file fd with new summary text, using plain getters and setters.
 */
package kd.eafc.collect.filecenter.bo;

public class FileInfoUpdate {

	private String fd;

	private String summary;

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
