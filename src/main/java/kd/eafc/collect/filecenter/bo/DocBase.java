package kd.eafc.collect.filecenter.bo;

/**
 * Common fields of every request body sent to the file center: a request id and the millisecond
 * timestamp of the request.
 */
public class DocBase {

	/**
	 * 请求id
	 */
	private String requestId;

	/**
	 * 请求时间戳（毫秒）
	 */
	private long timestamp;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{requestId='" + requestId + "', timestamp=" + timestamp + "}";
	}
}
