/*
 * Runs each library operation once on the message given on the command line and prints what came
 * back. The bjca Api calls come first, then the sdt api calls over its config file, ending with
 * the two SM2 digest implementations side by side and an envelope round trip.
 */
package com.quameto.ctid.security.example;

import java.security.interfaces.ECPublicKey;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.quameto.ctid.security.bjca.Api;
import com.quameto.ctid.security.sdt.SM3HashImpl;
import com.quameto.ctid.security.sdt.SM3HashNativeImpl;
import com.quameto.ctid.security.sdt.SMSyntaxParser;
import com.quameto.ctid.security.sdt.api;

/**
 * Signs, verifies and seals the message given on the command line with both parts of the library,
 * against the stand-ins, and prints what each call returned. Run from the repository's root with
 * the HSM stand-in started as the README says.
 */
public class Example {
	static final String HSM_KEY = "SIGNKEY";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java -Djava.library.path=stubs/native/target -jar example/target/example.jar MESSAGE");
			System.exit(2);
		}
		// Arguments are joined with single spaces and encoded as UTF-8, which is why the decrypted
		// envelopes are decoded the same way below.
		byte[] msg = String.join(" ", args).getBytes("UTF-8");

		Api.initConnection("stubs/bjca/profile.properties");
		byte[] p1 = Api.p1Sign(msg, "SVSQm");
		System.out.println("bjca p1Sign: " + p1.length + " bytes of Base64");
		System.out.println("bjca p1SignVerify: " + Api.p1SignVerify(msg, p1, "SVSQm"));
		byte[] p7 = Api.p7Sign(msg, "SVSQm");
		System.out.println("bjca p7Sign: " + p7.length + " bytes of Base64");
		// p7SignVerify Base64-encodes its argument itself, so the Base64 text from p7Sign is
		// decoded first.
		System.out.println("bjca p7SignVerify: " + Api.p7SignVerify(msg, Base64.decode(p7)));
		byte[] envelope = Api.encryptEnvelope(msg, "SVSJm");
		System.out.println("bjca encryptEnvelope: " + envelope.length + " bytes");
		System.out.println("bjca decryptEnvelope: " + new String(Api.decryptEnvelope(envelope, "SVSJm"), "UTF-8"));

		System.loadLibrary("sdtnative");
		api hsm = new api("example/certAPI.ini", "example/target/certAPI.log");
		// Verifying the password with no socket hands the digest to the HsmClient through setAuth,
		// and every later sdt call here passes no socket either.
		System.out.println("sdt openSignServer: " + hsm.openSignServer("11111111"));
		String raw = hsm.rawSign(msg, HSM_KEY);
		System.out.println("sdt rawSign: " + raw);
		System.out.println("sdt p1SignVerify: " + hsm.p1SignVerify(msg, raw, HSM_KEY));
		String detached = hsm.p7Sign(msg, HSM_KEY);
		System.out.println("sdt p7Sign: " + detached.length() + " chars of Base64");
		System.out.println("sdt detachedVerify: " + hsm.detachedVerify(msg, detached));
		System.out.println("sdt signer CN: " + new SMSyntaxParser().getCommonNameFromP7Sign(Base64.decode(detached)));

		ECPublicKey key = (ECPublicKey) hsm.downloadCert(HSM_KEY).getPublicKey();
		// genPHash takes the public key as 64 bytes, x then y, each coordinate written as a
		// 32-byte unsigned big-endian number padded with leading zeros.
		byte[] pk = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineX()), 0, pk, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineY()), 0, pk, 32, 32);
		// Both digests take the same key and message, so the two hex lines can be compared
		// directly.
		System.out.println("sdt SM3HashNativeImpl.genPHash: " + Hex.toHexString(new SM3HashNativeImpl().genPHash(pk, msg, msg.length)));
		System.out.println("sdt SM3HashImpl.genPHash:       " + Hex.toHexString(new SM3HashImpl().genPHash(pk, msg, msg.length)));

		byte[] sealed = hsm.encryptEnvelopeBytes(null, HSM_KEY, msg);
		System.out.println("sdt encryptEnvelopeBytes: " + sealed.length + " bytes");
		System.out.println("sdt decryptEnvelopeBytes: " + new String(hsm.decryptEnvelopeBytes(null, sealed), "UTF-8"));
		// Releases HsmClient's static connection holder, if there is one, and prints the constant
		// 0 that closeSignServer returns.
		System.out.println("sdt closeSignServer: " + hsm.closeSignServer());
	}
}
