package kd.eafc.collect.filecenter.vo;

/**
 * Reply of the file center: errcode "0000" (ErrorCode.SUCCESS) means success, description carries
 * the message, data the payload (the fd of an uploaded file, a DocTreeVo, ...).
 */
public class FileCenterResult<T> {

	private String errcode;

	private String description;

	private T data;

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "FileCenterResult{errcode='" + errcode + "', description='" + description + "', data=" + data + "}";
	}
}
