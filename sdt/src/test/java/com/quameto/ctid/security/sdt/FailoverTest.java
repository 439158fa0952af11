/*
 * Configures two HSM addresses, the first of which never answers. It checks that signing and
 * verifying still succeed through the second, and that the client log records the switch.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FailoverTest {
	@Test
	void callsSwitchToTheHsmThatAnswers() throws Exception {
		// Nothing answers on 127.0.0.2: the stand-in listens on 127.0.0.1 only.
		api client = HsmFixture.start("127.0.0.2", "127.0.0.1");
		byte[] data = "failover".getBytes();
		assertEquals(0, client.openSignServer(HsmFixture.PASSWORD));
		assertTrue(client.p1SignVerify(data, client.rawSign(data, HsmFixture.KEY), HsmFixture.KEY));
		assertTrue(HsmFixture.logText(HsmFixture.log).contains("Connect 127.0.0.2 errcode=0x41. Switching to 127.0.0.1"));
	}
}
