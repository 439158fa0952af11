package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import hsm.HsmServer;

class BrokenConnectionTest {
	@Test
	void droppedConnectionFailsOverAndLargeVerifyFailsWhenAllHsmsAreDown() throws Exception {
		api client = HsmFixture.start("127.0.0.1", "127.0.0.2");
		HsmServer second = new HsmServer("127.0.0.2", HsmFixture.server.getPort(), HsmFixture.PASSWORD,
				HsmFixture.KEY).start();
		// Policy 2 takes the pools in turn: these leave a logged-in idle socket in each.
		assertTrue(client.loopback(null));
		assertTrue(client.loopback(null));

		// The next call gets the dropped socket to 127.0.0.1 and has to switch to 127.0.0.2.
		HsmFixture.server.close();
		assertTrue(client.loopback(null));
		assertTrue(client.loopback(null));

		second.close();
		assertThrows(ExecutionException.class,
				() -> client.p1SignVerifyBytes(new byte[3000], new byte[72], HsmFixture.KEY));
	}
}
