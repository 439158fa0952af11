/*
 * Checks the client's shared connection manager against one local HsmServer, logged into once for
 * the class. One test makes 130 pooled calls and then still checks out two connections. The other
 * races a million getInstance calls against as many release calls and expects the client count
 * back where it started.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest {
	static api client;

	@BeforeAll
	static void start() throws Exception {
		client = HsmFixture.start("127.0.0.1");
		assertEquals(0, client.openSignServer(HsmFixture.PASSWORD));
	}

	@Test
	void poolStillOpensConnectionsAfterMoreCheckoutsThanItsCap() {
		for (int i = 0; i < 130; i++)
			assertTrue(client.loopback(null));
		int[] status = new int[1];
		Socket first = HsmClient.cm.getConnection(0, 1000, status);
		Socket second = HsmClient.cm.getConnection(0, 1000, status);
		assertNotNull(first);
		assertNotNull(second);
		HsmClient.cm.freeConnection(0, first);
		HsmClient.cm.freeConnection(0, second);
	}

	@Test
	void clientCountHoldsUnderConcurrentGetInstanceAndRelease() throws Exception {
		// Each getInstance on the helper thread is matched by one release on this thread. The
		// count therefore ends where it started only if neither side loses an update while they
		// interleave.
		int before = ConnectionManager.clients;
		Thread users = new Thread(() -> {
			for (int i = 0; i < 1000000; i++)
				ConnectionManager.getInstance();
		});
		users.start();
		for (int i = 0; i < 1000000; i++)
			HsmClient.cm.release();
		users.join();
		assertEquals(before, ConnectionManager.clients);
	}
}
