/*
 * Pairs a file fd with an integer angle, which stays null until it is set.
 */
package kd.eafc.collect.filecenter.bo;

public class SnapshotUpdate {

	private String fd;

	private Integer angle;

	public Integer getAngle() {
		return angle;
	}

	public void setAngle(Integer angle) {
		this.angle = angle;
	}

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}
}
