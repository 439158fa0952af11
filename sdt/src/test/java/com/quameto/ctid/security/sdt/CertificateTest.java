/*
 * Exercises the certificate calls of the api client against the single HSM test server that
 * HsmFixture starts: upload, existence, download and delete, listing all names or names by bank
 * code, and status checks before and after a CRL zip upload. The start method must run first,
 * since it creates the shared client and the SM2 CA key whose signer issues every test certificate
 * and the CRL. The tests share one server, so each uses its own names and serial numbers.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateTest {
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	static final X500Name CA = new X500Name("CN=TESTCA");
	/**
	 * Milliseconds in one day; being a long, it keeps days * DAY in long arithmetic.
	 */
	static final long DAY = 86400000L;
	static api client;
	static KeyPair caKey;
	static ContentSigner caSigner;

	@BeforeAll
	static void start() throws Exception {
		client = HsmFixture.start("127.0.0.1");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		caKey = generator.generateKeyPair();
		caSigner = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey.getPrivate());
	}

	/** A certificate for name issued by the test CA, valid from notBefore for days. */
	static X509Certificate issue(String name, long serial, Date notBefore, int days) throws Exception {
		// The validity end is notBefore plus days * DAY, so 30 days adds 2,592,000,000 ms, a value
		// past the int range that the long DAY keeps exact.
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(CA,
				BigInteger.valueOf(serial), notBefore, new Date(notBefore.getTime() + days * DAY),
				new X500Name("CN=" + name), caKey.getPublic()).build(caSigner));
	}

	/**
	 * Starts one day in the past and lasts 30 days, so the certificate is inside its validity
	 * window for checkCert.
	 */
	static X509Certificate current(String name, long serial) throws Exception {
		return issue(name, serial, new Date(System.currentTimeMillis() - DAY), 30);
	}

	@Test
	void uploadDownloadAndDelete() throws Exception {
		X509Certificate cert = current("UPLOADED1", 1);
		// Success is reported as 0, and existCert reports 1 for a stored name and 0 after
		// deletion.
		assertEquals(0, client.uploadCert(cert));
		assertEquals(0, client.uploadCertBytes(current("UPLOADED2", 2).getEncoded()));
		assertEquals(1, client.existCert("UPLOADED1"));
		assertEquals(1, client.existCert("UPLOADED2"));
		assertArrayEquals(cert.getEncoded(), client.downloadCertBytes("UPLOADED1"));
		assertEquals(cert, client.downloadCert("UPLOADED1"));

		assertEquals(0, client.deleteCert("UPLOADED1"));
		assertEquals(0, client.existCert("UPLOADED1"));
		// A deleted name downloads as null, not as an empty certificate.
		assertNull(client.downloadCert("UPLOADED1"));
	}

	@Test
	void listsPageThroughAllNames() throws Exception {
		List<String> uploaded = new ArrayList<String>();
		// Seventy uploads give getCertList enough names to page through, as the test's name
		// expects.
		for (int i = 0; i < 70; i++) {
			uploaded.add("LIST" + i);
			assertEquals(0, client.uploadCert(current("LIST" + i, 100 + i)));
		}
		List<String> names = client.getCertList();
		assertTrue(names.containsAll(uploaded));
		assertTrue(names.contains(HsmFixture.KEY));
		// A set of the names being as large as the list shows no name was returned twice across
		// pages.
		assertEquals(new HashSet<String>(names).size(), names.size());
	}

	@Test
	void listsNamesByBankCode() throws Exception {
		// Of these three, only the name that starts with BANKCERT followed by the requested code
		// is expected; another code, or the code placed in front, must not match.
		client.uploadCert(current("BANKCERT102100099996", 300));
		client.uploadCert(current("BANKCERT103100000026", 301));
		client.uploadCert(current("102100099996BANKCERT", 302));
		assertEquals(Arrays.asList("BANKCERT102100099996"),
				Arrays.asList(client.getDnListByBankCode("102100099996")));
	}

	@Test
	void checkCertSeesDatesAndActiveCrl() throws Exception {
		// Valid from 60 days ago for 30 days, so it expired 30 days ago and checkCert returns 1.
		client.uploadCert(issue("EXPIRED", 400, new Date(System.currentTimeMillis() - 60 * DAY), 30));
		X509Certificate revoked = current("REVOKED", 401);
		client.uploadCert(revoked);
		assertEquals(0, client.checkCert(HsmFixture.KEY));
		assertEquals(1, client.checkCert("EXPIRED"));
		// Before any CRL is uploaded, the certificate that will be revoked still checks as 0.
		assertEquals(0, client.checkCert("REVOKED"));

		// Enough other entries, stored uncompressed, that the zip goes up in several 8000-byte blocks.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(CA, new Date());
		for (int i = 0; i < 400; i++)
			crl.addCRLEntry(BigInteger.valueOf(100000 + i), new Date(), 0);
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(), 0);
		File zip = new File(HsmFixture.dir, "crl.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.setLevel(Deflater.NO_COMPRESSION);
		out.putNextEntry(new ZipEntry("ca.crl"));
		out.write(crl.build(caSigner).getEncoded());
		out.close();
		assertTrue(zip.length() > 8000);

		// The CRL upload takes an explicit session socket opened with the server's port and
		// password and closed by the caller afterwards.
		Socket session = client.initSecurityServerConnection("127.0.0.1", HsmFixture.server.getPort(),
				HsmFixture.PASSWORD);
		assertEquals(0, client.uploadCrlZipFile(session, zip.getPath()));
		session.close();
		// Once the CRL holding serial 401 is active, REVOKED checks as 2, while the fixture's own
		// certificate stays at 0.
		assertEquals(2, client.checkCert("REVOKED"));
		assertEquals(0, client.checkCert(HsmFixture.KEY));
	}
}
