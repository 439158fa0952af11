/*
 * Checks the bjca Api end to end against the server in a profile: P1 and P7 round trips, an
 * envelope round trip, alias rejection and an envelope that the decryption alias cannot open.
 * Every test shares Api's static engines, which the @BeforeAll method sets up once.
 */
package com.quameto.ctid.security.bjca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiTest {
	private static final byte[] MSG = "pay 100 to account 42".getBytes(StandardCharsets.UTF_8);
	private static final byte[] TAMPERED = "pay 900 to account 42".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void connect() {
		Api.initConnection("../stubs/bjca/profile.properties");
	}

	@Test
	void initConnectionReportsAProfileItCannotUse() {
		try {
			// Passes only if getInstance fails with one of the three exceptions that
			// initConnection turns into IllegalStateException.
			assertThrows(IllegalStateException.class, () -> Api.initConnection("../stubs/bjca/missing.properties"));
		} finally {
			// Runs even when the assertion fails, so the shared profile path and engines point at
			// the working profile again before other tests run.
			Api.initConnection("../stubs/bjca/profile.properties");
		}
	}

	@Test
	void p1SignThenVerify() {
		byte[] sign = Api.p1Sign(MSG, "SVSQm");
		assertNotNull(sign);
		assertTrue(Api.p1SignVerify(MSG, sign, "SVSQm"));
		assertFalse(Api.p1SignVerify(TAMPERED, sign, "SVSQm"));
	}

	@Test
	void p7SignThenVerify() {
		byte[] sign = Api.p7Sign(MSG, "SVSQm");
		assertNotNull(sign);
		// p7Sign returns Base64 text and p7SignVerify Base64-encodes its sign argument itself, so
		// the test decodes first.
		byte[] der = Base64.getDecoder().decode(sign);
		assertTrue(Api.p7SignVerify(MSG, der));
		assertFalse(Api.p7SignVerify(TAMPERED, der));
	}

	@Test
	void envelopeEncryptThenDecrypt() {
		byte[] envelope = Api.encryptEnvelope(MSG, "SVSJm");
		assertNotNull(envelope);
		assertArrayEquals(MSG, Api.decryptEnvelope(envelope, "SVSJm"));
	}

	@Test
	void onlyTheConfiguredAliasesSignAndDecrypt() {
		assertNull(Api.p1Sign(MSG, "SVSJm"));
		assertNull(Api.p7Sign(MSG, null));
		assertNull(Api.decryptEnvelope(Api.encryptEnvelope(MSG, "SVSJm"), "SVSQm"));
	}

	@Test
	void envelopeForAnotherCertificateDoesNotOpen() {
		byte[] envelope = Api.encryptEnvelope(MSG, "SVSQm");
		assertNotNull(envelope);
		assertNull(Api.decryptEnvelope(envelope, "SVSJm"));
	}
}
