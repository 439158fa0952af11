package com.quameto.ctid.security.sdt;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import hsm.HsmServer;

/**
 * Starts the HSM stand-in in this JVM on a free loopback port and writes a certAPI.ini that points
 * the client at it, one pool per address given.
 */
final class HsmFixture {
	static final String PASSWORD = "11111111";
	static final String KEY = "SIGNKEY";
	static HsmServer server;
	static File dir;
	static File log;
	static int connTimeout = 5000;

	static api start(String... addresses) throws Exception {
		server = new HsmServer("127.0.0.1", 0, PASSWORD, KEY).start();
		dir = Files.createTempDirectory("hsm").toFile();
		log = new File(dir, "certAPI.log");
		File conf = new File(dir, "certAPI.ini");
		FileWriter ini = new FileWriter(conf);
		ini.write("hsm_count=" + addresses.length + "\nport=" + server.getPort() + "\npassword=" + PASSWORD
				+ "\npolicy=" + (addresses.length > 1 ? 2 : 1) + "\nconn_type=1\nconn_timeout=" + connTimeout + "\n");
		for (int i = 0; i < addresses.length; i++)
			ini.write("hsm" + (i + 1) + ".ipaddr=" + addresses[i] + "\n");
		ini.close();
		return new api(conf.getPath(), log.getPath());
	}

	static String logText(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
