/*
 * Wraps a signature server client library in static helpers for raw and detached signing,
 * signature checks, and digital envelope encryption and decryption. initConnection must run first.
 * It sets the client profile path and stores two engines in static fields: "SVSQm" is used for
 * signing and verifying, and "SVSJm" is used for envelopes. The operations catch the checked
 * library exceptions they list, print the stack trace, and return null or false instead of
 * throwing, so callers must check the returned value.
 */
package com.quameto.ctid.security.bjca;

import cn.org.bjca.client.exceptions.ApplicationNotFoundException;
import cn.org.bjca.client.exceptions.CommonClientException;
import cn.org.bjca.client.exceptions.InitException;
import cn.org.bjca.client.exceptions.ParameterInvalidException;
import cn.org.bjca.client.exceptions.ParameterTooLongException;
import cn.org.bjca.client.exceptions.SVSConnectException;
import cn.org.bjca.client.exceptions.UnkownException;
import cn.org.bjca.client.security.SecurityEngineDeal;

import java.io.UnsupportedEncodingException;

/**
 * 密码机API
 */
public class Api {
	/**
	 * Shared by the signing and verifying methods. It is null until initConnection fetches it, and
	 * p7SignVerify reassigns it on each call.
	 */
	private static SecurityEngineDeal signEngine = null;
	/**
	 * Used only by the envelope methods. It stays null if fetching the sign engine fails first.
	 */
	private static SecurityEngineDeal envelopeEngine = null;
	
	/**
	 * 密码机对接初始化
	 * @param configUrl 配置文件路径
	 */
	public static void initConnection(String configUrl){
		// Set before getInstance so the engines are created from the profile at this path.
		SecurityEngineDeal.setProfilePath(configUrl);

		// If getting the first engine throws, the second is never fetched. A failure is thrown to
		// the caller as an IllegalStateException carrying the client library's exception.
		try {
			signEngine = SecurityEngineDeal.getInstance("SVSQm");
			envelopeEngine = SecurityEngineDeal.getInstance("SVSJm");
		} catch (SVSConnectException e) {
			throw new IllegalStateException("can't connect to the signature server", e);
		} catch (ApplicationNotFoundException e) {
			throw new IllegalStateException("the signature server has no such application", e);
		} catch (InitException e) {
			throw new IllegalStateException("can't initialize the signature server client", e);
		}
	}

	/**
	 * P1签名
	 * @param msg	待签名原文
	 * @param certID 密钥对别名
	 * @return 签名值,失败时为null
	 */
	public static byte[] p1Sign(byte[] msg, String certID) {
		//目前仅使用SVSQm证书
		if (!"SVSQm".equals(certID)) {
			// Any other alias gives null, the same result as a failed signing call, so callers
			// cannot tell the two apart.
			return null;
		}
		byte[] signedValueByte = null;
		try {
			String signedValue = signEngine.signData(msg);
			// The server returns the signature as a string. getBytes encodes it with the platform
			// default charset, so these bytes are that string's encoding.
			signedValueByte = signedValue.getBytes();
		} catch (SVSConnectException e) {
			e.printStackTrace();
		} catch (ParameterTooLongException e) {
			e.printStackTrace();
		}
		return signedValueByte;
	}

	/**
	 * P7签名
	 * @param msg	待签名原文
	 * @param certID 密钥对别名
	 * @return 签名值,失败时为null
	 */
	public static byte[] p7Sign(byte[] msg, String certID) {
		//目前仅使用SVSQm证书
		if (!"SVSQm".equals(certID)) {
			return null;
		}
		byte[] signedValueByte = null;
		try {
			// Detached form: the returned signature does not carry msg, so verifying it needs the
			// original message as well.
			String signData = signEngine.signDataByP7DetachForJit(msg);
            signedValueByte = signData.getBytes();
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		} catch (SVSConnectException e) {
			e.printStackTrace();
		} catch (ParameterTooLongException e) {
			e.printStackTrace();
		} catch (CommonClientException e) {
			e.printStackTrace();
		}
		return signedValueByte;
	}

	/**
	 * P1验签
	 * @param msg	待验证签名的原文
	 * @param sign	签名
	 * @param certID 验签用密钥对别名
	 * @return 验签是否通过
	 */
	public static boolean p1SignVerify(byte[] msg, byte[] sign, String certID) {
		boolean verifyRes = false;
		try {
			// Unlike p1Sign, this accepts any alias. The certificate fetched for it is handed to
			// the verify call.
			String serverCert = signEngine.getCert(certID);
			verifyRes = signEngine.verifySignedData(serverCert, msg, sign);
		} catch (SVSConnectException e) {
			e.printStackTrace();
		} catch (ParameterTooLongException e) {
			e.printStackTrace();
		} catch (ParameterInvalidException e) {
			e.printStackTrace();
		} catch (UnkownException e) {
			e.printStackTrace();
		}
		return verifyRes;
	}

	/**
	 * P7验签
	 * @param msg	待验证签名的原文
	 * @param sign	签名
	 * @return 验签是否通过
	 */
	public static boolean p7SignVerify(byte[] msg, byte[] sign) {
		boolean result = false;
        try {
			// Fetches the engine again and overwrites the shared field that p1Sign, p7Sign and
			// p1SignVerify also use.
			signEngine = SecurityEngineDeal.getInstance("SVSQm");
            // The signature bytes are Base64-encoded here because the verify call takes a string.
            String verifySignResult = signEngine.verifySignedDataByP7DetachForJit(msg, signEngine.base64Encode(sign));
            if (verifySignResult != null) {
                // Any non-null answer other than "0" counts as passing. For example, "1" gives
                // true, while null or "0" leaves false.
                if (!"0".equals(verifySignResult)) {
                    result = true;
                }
            }
        } catch (ParameterTooLongException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (CommonClientException e) {
			e.printStackTrace();
		} catch (SVSConnectException e) {
			e.printStackTrace();
		} catch (ApplicationNotFoundException e) {
			e.printStackTrace();
		} catch (InitException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 信封加密
	 * @param msg	待加密原文
	 * @param envelopeCertID	加密证书别名
	 * @return 数字信封,失败时为null
	 */
	public static byte[] encryptEnvelope(byte[] msg, String envelopeCertID) {
		byte[] encodeEnvelopedData = null;
		try {
			// No alias check is made here, unlike decryptEnvelope. The envelope is built for
			// whatever certificate the given alias returns.
			String serverCert = envelopeEngine.getCert(envelopeCertID);
			encodeEnvelopedData = envelopeEngine.encodeEnvelopedDataForJit(serverCert, msg);
		} catch (SVSConnectException e) {
			e.printStackTrace();
		} catch (ParameterTooLongException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (CommonClientException e) {
			e.printStackTrace();
		}
		return encodeEnvelopedData;
	}

	/**
	 * 信封解密
	 * @param msg	数字信封
	 * @param envelopeCertID	解密密钥对别名
	 * @return 解密后的原文,失败时为null
	 */
	public static byte[] decryptEnvelope(byte[] msg, String envelopeCertID) {
		//目前仅使用SVSJm证书	
		if (!"SVSJm".equals(envelopeCertID)) {
			// Only the fixed alias passes this check. The alias is then not passed to the decode
			// call, which decrypts with the envelope engine alone.
			return null;
		}
		byte[] decodeEnvelopedData = null;
		try {
			decodeEnvelopedData = envelopeEngine.decodeEnvelopedDataForJit(msg);
		} catch (ParameterTooLongException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (CommonClientException e) {
			e.printStackTrace();
		}
		return decodeEnvelopedData;
	}

}
