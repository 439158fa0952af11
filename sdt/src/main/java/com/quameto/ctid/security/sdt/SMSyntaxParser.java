/*
 * Returns a P7 signature's common name from native code, decoded with the platform default
 * charset.
 */
package com.quameto.ctid.security.sdt;

/**
 * 从SM格式的P7签名中解析通用名
 */
public class SMSyntaxParser {

	public String getCommonNameFromP7Sign(byte [] P7_Signature) {
		return new String(getCNFromP7SignByASN1C(P7_Signature));
	}
	
	private native byte[] getCNFromP7SignByASN1C(byte [] arrP7Sign);
}
