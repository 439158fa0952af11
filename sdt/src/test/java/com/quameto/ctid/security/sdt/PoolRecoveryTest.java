package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hsm.HsmServer;

class PoolRecoveryTest {
	@Test
	void checkerGetsPastAnHsmThatDoesNotAnswer() throws Exception {
		HsmFixture.connTimeout = 1000;
		api client = HsmFixture.start("127.0.0.2", "127.0.0.1");
		int port = HsmFixture.server.getPort();
		// Never started: connections to it are accepted and nothing is answered.
		HsmServer silent = new HsmServer("127.0.0.2", port, HsmFixture.PASSWORD, HsmFixture.KEY);
		assertTrue(client.loopback(null));

		// 127.0.0.1 goes down, so both pools are invalid; only the checker makes one valid again.
		HsmFixture.server.close();
		assertFalse(client.loopback(null));
		assertFalse(client.loopback(null));
		new HsmServer("127.0.0.1", port, HsmFixture.PASSWORD, HsmFixture.KEY).start();
		long deadline = System.currentTimeMillis() + 10000;
		boolean answered = false;
		while (!answered && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			answered = client.loopback(null);
		}
		assertTrue(answered);
		silent.close();
	}
}
