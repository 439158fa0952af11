/*
 * Works in-process with the key entry named app from the PKCS#12 keystore that the profile file
 * names. setProfilePath must come first: without it, or on any read error, getInstance throws
 * InitException, and a missing entry gives ApplicationNotFoundException. Signing and plain
 * verification always use SHA256withRSA, and envelopes always use AES-128-CBC. verifySignedData
 * takes the signature as Base64 text bytes. It throws only when the certificate cannot be read;
 * any other failure returns false, as a failed P7 check returns null.
 */
package cn.org.bjca.client.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import cn.org.bjca.client.exceptions.ApplicationNotFoundException;
import cn.org.bjca.client.exceptions.CommonClientException;
import cn.org.bjca.client.exceptions.InitException;
import cn.org.bjca.client.exceptions.ParameterInvalidException;
import cn.org.bjca.client.exceptions.ParameterTooLongException;
import cn.org.bjca.client.exceptions.SVSConnectException;
import cn.org.bjca.client.exceptions.UnkownException;

/**
 * Stand-in for the signature server's client engine (stubs/bjca): instead of calling the server,
 * it signs, verifies and opens envelopes locally with the PKCS#12 keystore that the profile names.
 * The profile is a properties file with keystore (relative to the profile's folder) and password.
 */
public class SecurityEngineDeal {
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static String profilePath;

	private final KeyStore keyStore;
	private final PrivateKey privateKey;
	private final X509Certificate certificate;

	private SecurityEngineDeal(KeyStore keyStore, PrivateKey privateKey, X509Certificate certificate) {
		this.keyStore = keyStore;
		this.privateKey = privateKey;
		this.certificate = certificate;
	}

	public static void setProfilePath(String path) {
		profilePath = path;
	}

	/**
	 * An engine on the key entry app of the profile's keystore.
	 */
	public static SecurityEngineDeal getInstance(String app)
			throws SVSConnectException, ApplicationNotFoundException, InitException {
		KeyStore keyStore;
		char[] password;
		try {
			File profile = new File(profilePath);
			Properties p = new Properties();
			InputStream in = new FileInputStream(profile);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			password = p.getProperty("password", "").toCharArray();
			keyStore = KeyStore.getInstance("PKCS12");
			in = new FileInputStream(new File(profile.getAbsoluteFile().getParentFile(), p.getProperty("keystore")));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new InitException("can't read profile " + profilePath + ": " + e);
		}
		try {
			if (keyStore.isKeyEntry(app))
				return new SecurityEngineDeal(keyStore, (PrivateKey) keyStore.getKey(app, password),
						(X509Certificate) keyStore.getCertificate(app));
		} catch (Exception e) {
			throw new InitException("can't read key entry " + app + ": " + e);
		}
		throw new ApplicationNotFoundException("no key entry " + app);
	}

	public String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The keystore certificate under alias as Base64 DER, null when there is none.
	 */
	public String getCert(String alias) throws SVSConnectException {
		try {
			Certificate cert = keyStore.getCertificate(alias);
			return cert == null ? null : base64Encode(cert.getEncoded());
		} catch (Exception e) {
			throw new SVSConnectException("can't read certificate " + alias + ": " + e);
		}
	}

	/**
	 * The signature over data with the engine's key, as Base64 text.
	 */
	public String signData(byte[] data) throws SVSConnectException, ParameterTooLongException {
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privateKey);
			signature.update(data);
			return base64Encode(signature.sign());
		} catch (Exception e) {
			throw new SVSConnectException("can't sign: " + e);
		}
	}

	/**
	 * True when sign, the Base64 text of a signature as bytes, verifies over data with the
	 * certificate certBase64.
	 */
	public boolean verifySignedData(String certBase64, byte[] data, byte[] sign)
			throws SVSConnectException, ParameterTooLongException, ParameterInvalidException, UnkownException {
		X509Certificate cert;
		try {
			cert = parseCertificate(certBase64);
		} catch (Exception e) {
			throw new ParameterInvalidException("can't read certificate: " + e);
		}
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(cert);
			signature.update(data);
			return signature.verify(Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A detached CMS SignedData over data with the signer certificate included, as Base64 text.
	 */
	public String signDataByP7DetachForJit(byte[] data) throws UnsupportedEncodingException,
			SVSConnectException, ParameterTooLongException, CommonClientException {
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
					.build(SIGNATURE_ALGORITHM, privateKey, certificate));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
			return base64Encode(generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
		} catch (Exception e) {
			throw new CommonClientException("can't make PKCS#7 signature: " + e);
		}
	}

	/**
	 * The signer certificate as Base64 when the detached P7 p7Base64 verifies over data, else null.
	 */
	public String verifySignedDataByP7DetachForJit(byte[] data, String p7Base64) throws ParameterTooLongException,
			UnsupportedEncodingException, CommonClientException, SVSConnectException {
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data),
					Base64.getDecoder().decode(p7Base64));
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				for (Object holder : signed.getCertificates().getMatches(signer.getSID())) {
					X509Certificate cert = new JcaX509CertificateConverter()
							.getCertificate((X509CertificateHolder) holder);
					if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
						return base64Encode(cert.getEncoded());
				}
			}
		} catch (Exception e) {
			// not a P7 that verifies over data
		}
		return null;
	}

	/**
	 * CMS EnvelopedData (DER) of data to the certificate certBase64.
	 */
	public byte[] encodeEnvelopedDataForJit(String certBase64, byte[] data) throws SVSConnectException,
			ParameterTooLongException, UnsupportedEncodingException, CommonClientException {
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(parseCertificate(certBase64)));
			return generator.generate(new CMSProcessableByteArray(data),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		} catch (Exception e) {
			throw new CommonClientException("can't make envelope: " + e);
		}
	}

	/**
	 * The content of a CMS EnvelopedData, opened with the engine's own private key.
	 */
	public byte[] decodeEnvelopedDataForJit(byte[] envelope)
			throws ParameterTooLongException, UnsupportedEncodingException, CommonClientException {
		try {
			for (RecipientInformation recipient : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
				if (recipient.getRID().match(new X509CertificateHolder(certificate.getEncoded())))
					return recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey));
			}
		} catch (Exception e) {
			throw new CommonClientException("can't open envelope: " + e);
		}
		throw new CommonClientException("envelope is not for this key");
	}

	private static X509Certificate parseCertificate(String certBase64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certBase64)));
	}
}
