/*
 * Runs the client's sign, verify, envelope, config-file and error-log calls against one local
 * HsmServer that holds key SIGNKEY, logged into once for the class. Most checks pair a passing
 * case with a failing one: data altered by changed(), an unknown key name, a bad password or a
 * non-envelope. The 3000-byte LARGE buffer drives the byte-array variants beside the short SMALL
 * text.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HsmApiTest {
	static final String KEY = HsmFixture.KEY;
	static final byte[] SMALL = "transfer 100 to account 42".getBytes();
	static final byte[] LARGE = new byte[3000];
	static api client;

	@BeforeAll
	static void start() throws Exception {
		Arrays.fill(LARGE, (byte) 'x');
		client = HsmFixture.start("127.0.0.1");
		assertEquals(0, client.openSignServer(HsmFixture.PASSWORD));
	}

	/**
	 * Flips the low bit of the last byte of a copy, so the shared arrays stay intact for other
	 * tests. For SMALL the final '2' (0x32) becomes '3' (0x33).
	 */
	static byte[] changed(byte[] data) {
		byte[] copy = data.clone();
		copy[copy.length - 1] ^= 1;
		return copy;
	}

	@Test
	void sessionLogsInAndServesCalls() throws Exception {
		// Opens a socket and logs in directly, outside the pool, to exercise the overloads that
		// take an explicit session.
		Socket session = client.initSecurityServerConnection("127.0.0.1", HsmFixture.server.getPort(),
				HsmFixture.PASSWORD);
		assertTrue(client.loopback(session));
		assertTrue(client.p1SignVerify(session, SMALL, client.p1Sign(session, SMALL, KEY), KEY));
		assertTrue(client.p7SignVerify(session, SMALL, client.p7Sign(session, SMALL, KEY)));
		session.close();

		// A null address must be reported as a broken socket, while a wrong password must be
		// reported as a CertAPIException.
		assertThrows(SecuritySocketBrokenException.class,
				() -> client.initSecurityServerConnection(null, HsmFixture.server.getPort(), HsmFixture.PASSWORD));
		assertThrows(CertAPIException.class,
				() -> client.initSecurityServerConnection("127.0.0.1", HsmFixture.server.getPort(), "wrong"));
	}

	@Test
	void p1SignAndVerify() throws Exception {
		String signature = client.rawSign(SMALL, KEY);
		assertTrue(client.p1SignVerify(SMALL, signature, KEY));
		assertFalse(client.p1SignVerify(changed(SMALL), signature, KEY));
		// An unknown key name yields null rather than an exception.
		assertNull(client.rawSign(SMALL, "NOKEY"));

		byte[] large = client.p1SignBytes(LARGE, KEY);
		assertTrue(client.p1SignVerifyBytes(LARGE, large, KEY));
		assertFalse(client.p1SignVerifyBytes(changed(LARGE), large, KEY));

		// Bouncy Castle's verifier checks SM3HashImpl's digest against the standard. It refuses
		// integers with a needless leading zero, which Sm2SignPad keeps: re-encode r and s.
		int rLen = large[3];
		BigInteger r = new BigInteger(1, Arrays.copyOfRange(large, 4, 4 + rLen));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(large, 6 + rLen, large.length));
		BouncyCastleProvider bc = new BouncyCastleProvider();
		Signature verifier = Signature.getInstance("SM3withSM2", bc);
		verifier.initVerify((X509Certificate) CertificateFactory.getInstance("X.509", bc)
				.generateCertificate(new ByteArrayInputStream(HsmFixture.server.certificate(KEY))));
		verifier.update(LARGE);
		assertTrue(verifier.verify(new DERSequence(new ASN1Integer[] {new ASN1Integer(r), new ASN1Integer(s)})
				.getEncoded()));
	}

	@Test
	void p7SignAndVerify() {
		String signature = client.p7Sign(SMALL, KEY);
		assertTrue(client.detachedVerify(SMALL, signature));
		assertTrue(client.detachedVerifySimple(SMALL, signature));
		assertFalse(client.detachedVerify(changed(SMALL), signature));

		byte[] large = client.detachedSignBytes(null, LARGE, KEY, new int[1]);
		assertTrue(client.detachedVerifyBytes(LARGE, large));
		assertFalse(client.detachedVerifyBytes(changed(LARGE), large));
	}

	@Test
	void envelopeRoundTrips() {
		// Covers an empty plaintext and lengths just below, at and well past 16.
		for (int n : new int[] {0, 15, 16, 100}) {
			byte[] plain = Arrays.copyOf(LARGE, n);
			assertArrayEquals(plain, client.decryptEnvelopeBytes(null, client.encryptEnvelopeBytes(null, KEY, plain)));
		}
		int[] err = new int[1];
		// SMALL is plain text, not an envelope, so decryption must return null and leave a nonzero
		// code in err[0].
		assertNull(client.decryptEnvelopeBytes(null, SMALL, err));
		assertNotEquals(0, err[0]);
	}

	@Test
	void confFileAndErrorLog() throws Exception {
		// A missing ini must be refused with ERR_PARA. After errors.log is set, the failed rawSign
		// on the unknown key must be written to it.
		assertEquals(api.ERR_PARA, client.setConfFile(new File(HsmFixture.dir, "missing.ini").getPath()));
		File errors = new File(HsmFixture.dir, "errors.log");
		assertEquals(0, client.setErrorLogFile(errors.getPath()));
		client.rawSign(SMALL, "NOKEY");
		assertTrue(HsmFixture.logText(errors).contains("in rawSign(), errcode=0x"));
	}
}
