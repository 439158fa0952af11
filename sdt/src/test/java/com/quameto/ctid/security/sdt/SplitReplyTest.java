/*
 * Puts a relay between the client and a local HsmServer. Requests pass through unchanged, but each
 * reply chunk is sent as its first 4 bytes, a 50 ms pause, then the rest. Pooled calls and a
 * direct session must still succeed, which requires the client to keep reading until a reply
 * header is complete.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SplitReplyTest {
	/** Copies one direction of a relayed connection; with split, each piece goes out in two writes. */
	static class Pipe extends Thread {
		final Socket from, to;
		final boolean split;

		Pipe(Socket from, Socket to, boolean split) {
			this.from = from;
			this.to = to;
			this.split = split;
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				byte[] buf = new byte[20000];
				for (int n; (n = from.getInputStream().read(buf)) > 0;) {
					// With split on, a 10-byte read goes out as 4 bytes, a 50 ms pause, then 6
					// bytes. A read of 4 bytes or fewer goes out in one write.
					int first = split ? Math.min(4, n) : n;
					to.getOutputStream().write(buf, 0, first);
					if (first < n) {
						Thread.sleep(50);
						to.getOutputStream().write(buf, first, n - first);
					}
				}
			} catch (Exception e) {
				// either side closed
			}
		}
	}

	/** Listens on address at the stand-in's port and relays to it, the replies' headers in two segments. */
	static void relay(String address, final int port) throws IOException {
		// Binds another loopback address on the server's own port, so the port written to the ini
		// by HsmFixture reaches the relay unchanged.
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(address));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = listener.accept();
					// Disabling Nagle on the socket toward the client keeps the two writes from
					// being merged into one segment.
					client.setTcpNoDelay(true);
					Socket hsm = new Socket("127.0.0.1", port);
					new Pipe(client, hsm, false);
					new Pipe(hsm, client, true);
				}
			} catch (IOException e) {
				// closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@Test
	void repliesWhoseHeaderArrivesInPiecesAreReadWhole() throws Exception {
		api client = HsmFixture.start("127.0.0.3");
		relay("127.0.0.3", HsmFixture.server.getPort());
		assertEquals(0, client.openSignServer(HsmFixture.PASSWORD));
		assertTrue(client.loopback(null));

		Socket session = client.initSecurityServerConnection("127.0.0.3", HsmFixture.server.getPort(),
				HsmFixture.PASSWORD);
		assertTrue(client.loopback(session));
		session.close();
	}
}
