/*
 * Checks the native sdtnative library against known answers: its one-shot SM3 of "abc" against the
 * standard digest, and its genPHash against the Java SM3HashImpl for a freshly generated SM2
 * public key. It also checks that SMSyntaxParser reads the common name from a PKCS#7 signature
 * made by a local HsmServer.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NativeLibraryTest {
	@BeforeAll
	static void load() {
		// Loaded once before all tests. If it is not on java.library.path, loading throws
		// UnsatisfiedLinkError and every test fails.
		System.loadLibrary("sdtnative");
	}

	@Test
	void sm3OfAbcIsTheStandardDigest() {
		byte[] hash = new byte[32];
		assertEquals(0, new SM3HashNativeImpl().SM3_Once("abc".getBytes(), 3, hash, 32));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(hash));
	}

	@Test
	void nativeGenPHashMatchesJava() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		byte[] point = ((BCECPublicKey) generator.generateKeyPair().getPublic()).getQ().getEncoded(false);
		// Drops the 0x04 prefix of the 65-byte uncompressed point, leaving the 64 bytes x || y
		// that both genPHash calls receive.
		byte[] pk = Arrays.copyOfRange(point, 1, 65);
		byte[] message = "message to sign, longer than it is needed".getBytes();
		assertArrayEquals(new SM3HashImpl().genPHash(pk, message, 30),
				new SM3HashNativeImpl().genPHash(pk, message, 30));
	}

	@Test
	void commonNameOfHsmP7Signature() throws Exception {
		api client = HsmFixture.start("127.0.0.1");
		byte[] p7 = client.p7SignBytes(null, "data".getBytes(), HsmFixture.KEY);
		// HsmServer gives each key's certificate the subject CN = key name, so the parsed common
		// name must equal KEY.
		assertEquals(HsmFixture.KEY, new SMSyntaxParser().getCommonNameFromP7Sign(p7));
	}
}
