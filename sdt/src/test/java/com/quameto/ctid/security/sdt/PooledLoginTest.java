/*
 * Logs the pool into a local HsmServer, first with a wrong password that must give a nonzero code,
 * then with the right one, and then closes it.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PooledLoginTest {
	@Test
	void openSignServerLogsInThePool() throws Exception {
		api client = HsmFixture.start("127.0.0.1");
		assertNotEquals(0, client.openSignServer("wrong"));
		assertEquals(0, client.openSignServer(HsmFixture.PASSWORD));
		assertEquals(0, client.closeSignServer());
	}
}
