/*
 * Points the client log at a file in a folder that does not exist, logs a line, and expects that
 * line on stderr with stderr still usable afterwards. System.err is swapped for a buffer and
 * restored in finally, so later tests get the real stream back.
 */
package com.quameto.ctid.security.sdt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LogFallbackTest {
	@Test
	void logWithoutAFileLeavesStderrOpen() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			HsmClient hsm = HsmClient.getInstance();
			hsm.setLogFile(new File(Files.createTempDirectory("log").toFile(), "missing/certAPI.log").getPath());
			hsm.log("logged before the manager exists");
			System.err.println("stderr still open");
		} finally {
			System.setErr(stderr);
		}
		assertTrue(captured.toString().contains("logged before the manager exists"));
		assertTrue(captured.toString().contains("stderr still open"));
	}
}
