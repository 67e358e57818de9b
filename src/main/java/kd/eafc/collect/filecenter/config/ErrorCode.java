/*
 * Holds "0000", the errcode that upload callers compare against to detect success.
 */
package kd.eafc.collect.filecenter.config;

public class ErrorCode {

	public static final String SUCCESS = "0000";
}
