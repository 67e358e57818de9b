/*
 * Computes MD5 digests as lowercase hex strings through commons-codec DigestUtils, from a String
 * encoded as UTF-8, a byte array, or an InputStream read to its end; checked encoding and I/O
 * errors become KDBizException.
 */
package kd.eafc.collect.filecenter.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.exception.KDBizException;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Sign {

	public static String md5(String inStr) {
		try {
			return DigestUtils.md5Hex(inStr.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new KDBizException("MD5签名过程当中出现错误");
		}
	}

	public static String md5(byte[] data) {
		return DigestUtils.md5Hex(data);
	}

	public static String md5(InputStream data) {
		try {
			return DigestUtils.md5Hex(data);
		} catch (IOException e) {
			throw new KDBizException("MD5签名过程当中出现错误");
		}
	}
}
