/*
 * Serves the protocol on one address. start() accepts connections on a non-daemon thread, so a
 * started server keeps the JVM alive until close(), which shuts the listener and drops every open
 * socket. Each connection gets a daemon worker whose serve() loop reads a u16 length (which counts
 * the 8-byte tag), the tag and the body. It replies with that tag, 0xC1, the command byte plus
 * one, a u16 status and a payload, and any non-OK status empties the payload. A body whose second
 * byte is 0 is a login, compared with the SHA-1 of the password and remembered per connection.
 * Other commands get NOT_LOGGED_IN until that login succeeds, then run in handle() under the
 * server's lock, so certs, files and revoked are changed by one connection at a time. A runtime
 * error inside handle() becomes MALFORMED.
 */
package hsm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Stand-in for the network HSM that sdt's client talks to (stubs/hsm). It answers the protocol
 * in shared/hsm-protocol.md over TCP on a loopback address, with an SM2 key pair and a self-signed
 * SM3withSM2 certificate (subject CN = key name) made at start for each key name.
 */
public class HsmServer implements Closeable {
	static final int IDF_CRL = 251;
	static final int OK = 0, BAD_PASSWORD = 0x10, NOT_LOGGED_IN = 0x11, MALFORMED = 0x12,
			UNKNOWN_COMMAND = 0x13, NOT_FOUND = 0x14, INVALID = 0x15, DECRYPT_FAILED = 0x16;

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();
	private static final AlgorithmIdentifier SM3 = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);

	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private final byte[] passwordDigest;
	private final Map<String, Key> keys = new LinkedHashMap<String, Key>();
	/** DER certificates by subject CN. */
	private final TreeMap<String, byte[]> certs = new TreeMap<String, byte[]>();
	/** Uploaded files by fileId. */
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	/** issuer#serial of each certificate that the active CRLs revoke. */
	private Set<String> revoked = new HashSet<String>();
	/** The connections being served, which close() drops. */
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

	/** An SM2 key pair held by name, with the 3 info bytes that queryPK reports for it. */
	static class Key {
		BigInteger d;
		ECPoint q;
		byte[] info;
		byte[] cert;
	}

	public HsmServer(String address, int port, String password, String... keyNames) throws Exception {
		passwordDigest = MessageDigest.getInstance("SHA-1").digest(password.getBytes());
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"), random);
		for (String name : keyNames) {
			KeyPair pair = generator.generateKeyPair();
			X500Name dn = new X500Name("CN=" + name);
			Date now = new Date();
			Key key = new Key();
			key.d = ((BCECPrivateKey) pair.getPrivate()).getD();
			key.q = ((BCECPublicKey) pair.getPublic()).getQ().normalize();
			key.info = new byte[] {0, 0, (byte) (keys.size() + 1)};
			key.cert = new JcaX509v3CertificateBuilder(dn, new BigInteger(63, random),
					new Date(now.getTime() - 86400000L), new Date(now.getTime() + 3650 * 86400000L), dn,
					pair.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc)
					.build(pair.getPrivate())).getEncoded();
			keys.put(name, key);
			certs.put(name, key.cert);
		}
		server = new ServerSocket(port, 50, InetAddress.getByName(address));
	}

	/** Usage: HsmServer --port N --password P --keys NAME[,NAME...] [--address 127.0.0.1] */
	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.put(args[i], args[i + 1]);
		if (!opts.containsKey("--port") || !opts.containsKey("--password") || !opts.containsKey("--keys")) {
			System.err.println("usage: HsmServer --port N --password P --keys NAME[,NAME...] [--address 127.0.0.1]");
			System.exit(2);
		}
		HsmServer hsm = new HsmServer(opts.containsKey("--address") ? opts.get("--address") : "127.0.0.1",
				Integer.parseInt(opts.get("--port")), opts.get("--password"), opts.get("--keys").split(","));
		hsm.start();
		System.out.println("HSM stand-in ready on " + hsm.server.getInetAddress().getHostAddress() + ":"
				+ hsm.getPort() + " with keys " + hsm.keys.keySet());
	}

	/** Accepts connections on a background thread, each served on a thread of its own. */
	public HsmServer start() {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						connections.add(socket);
						Thread worker = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The DER certificate made for the key name. */
	public byte[] certificate(String name) {
		return keys.get(name).cert;
	}

	/** Stops as an HSM that goes down: no new connections, and the open ones are dropped. */
	public void close() throws IOException {
		server.close();
		synchronized (connections) {
			for (Socket socket : connections)
				socket.close();
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			boolean loggedIn = false;
			while (true) {
				int len = in.readUnsignedShort();
				byte[] tag = new byte[8];
				in.readFully(tag);
				byte[] body = new byte[len - 8];
				in.readFully(body);

				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				int status;
				if (body.length < 4) {
					status = MALFORMED;
				} else if (body[1] == 0) {
					loggedIn = Arrays.equals(Arrays.copyOfRange(body, 4, body.length), passwordDigest);
					status = loggedIn ? OK : BAD_PASSWORD;
				} else if (!loggedIn) {
					status = NOT_LOGGED_IN;
				} else {
					try {
						synchronized (this) {
							status = handle(body[1] & 0xff, new Reader(body), payload);
						}
					} catch (RuntimeException e) {
						status = MALFORMED;
					}
					if (status != OK)
						payload.reset();
				}

				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				u16(frame, 8 + 4 + payload.size());
				frame.write(tag);
				frame.write(0xC1);
				frame.write(body.length > 1 ? body[1] + 1 : 1);
				u16(frame, status);
				payload.writeTo(frame);
				out.write(frame.toByteArray());
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private int handle(int cmd, Reader r, ByteArrayOutputStream out) throws IOException {
		switch (cmd) {
		case 0x01:
		case 0x03: { // FE 00 name [n:2] data 00
			r.skip(2);
			String name = r.name();
			Key key = keys.get(name);
			if (key == null)
				return NOT_FOUND;
			return signReply(cmd == 0x03, key, digest(key.q, r.bytes(r.u16())), out);
		}
		case 0x2A: { // ctl hashLen e [k+5] name ",#" info(3)
			boolean p7 = r.u8() == 1;
			byte[] e = r.bytes(r.u8());
			byte[] name = r.bytes(r.u8());
			Key key = keys.get(new String(name, 0, name.length - 5));
			if (key == null || !Arrays.equals(key.info, Arrays.copyOfRange(name, name.length - 3, name.length)))
				return NOT_FOUND;
			return signReply(p7, key, e, out);
		}
		case 0x29: { // type name -> count, then info(3) pk(64) per key
			int type = r.u8();
			String name = r.name();
			Key key = keys.get(name);
			ECPoint q = null;
			if (type == 1 && key != null)
				q = key.q;
			else if (type == 2 && certs.containsKey(name))
				q = publicKey(Certificate.getInstance(certs.get(name)));
			else if (type != 1 && type != 2)
				return MALFORMED;
			out.write(q == null ? 0 : 1);
			if (q != null) {
				out.write(key != null ? key.info : new byte[3]);
				out.write(point64(q));
			}
			return OK;
		}
		case 0x02: { // FE 00 00 name [n:2] sig [n:2] data
			r.skip(3);
			byte[] cert = certs.get(r.name());
			if (cert == null)
				return NOT_FOUND;
			ECPoint q = publicKey(Certificate.getInstance(cert));
			byte[] sig = r.bytes(r.u16());
			return verify(q, digest(q, r.bytes(r.u16())), sig) ? OK : INVALID;
		}
		case 0x2B: { // 00 hashLen e [n:2] sig 40 pk(64)
			r.skip(1);
			byte[] e = r.bytes(r.u8());
			byte[] sig = r.bytes(r.u16());
			ECPoint q = point(r.bytes(r.u8()));
			return verify(q, e, sig) ? OK : INVALID;
		}
		case 0x04:
		case 0x21: {
			int mode = r.u8();
			byte[] e = null;
			if (mode == 0xFE || mode == 0xFF) {
				r.skip(2);
			} else {
				e = r.bytes(r.u8());
				r.skip(1);
				if (mode != 1)
					return INVALID;
			}
			SignedData signed = SignedData.getInstance(ContentInfo.getInstance(r.bytes(r.u16())).getContent());
			SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
			Certificate cert = signerCertificate(signed, signer);
			if (cert == null)
				return INVALID;
			ECPoint q = publicKey(cert);
			if (mode == 0xFF) {
				out.write(1);
				out.write(point64(q));
				return OK;
			}
			if (mode == 0xFE)
				e = digest(q, r.bytes(r.u16()));
			if (!verify(q, e, signer.getEncryptedDigest().getOctets()))
				return INVALID;
			if (cmd == 0x04 && !Arrays.equals(certs.get(commonName(cert.getSubject())), cert.getEncoded()))
				return INVALID;
			return OK;
		}
		case 0x80: { // opt [n:2] padded plain [n:1] certificate name
			r.skip(1);
			byte[] plain = r.bytes(r.u16());
			byte[] cert = certs.get(r.name());
			if (cert == null)
				return NOT_FOUND;
			SM2Engine engine = new SM2Engine();
			engine.init(true, new ParametersWithRandom(
					new ECPublicKeyParameters(publicKey(Certificate.getInstance(cert)), DOMAIN), random));
			try {
				writeBlock(out, engine.processBlock(plain, 0, plain.length));
			} catch (Exception e) {
				return MALFORMED;
			}
			return OK;
		}
		case 0x81: { // opt [n:2] envelope
			r.skip(1);
			byte[] envelope = r.bytes(r.u16());
			for (Key key : keys.values()) {
				SM2Engine engine = new SM2Engine();
				engine.init(false, new ECPrivateKeyParameters(key.d, DOMAIN));
				try {
					writeBlock(out, engine.processBlock(envelope, 0, envelope.length));
					return OK;
				} catch (Exception e) {
					// not for this key
				}
			}
			return DECRYPT_FAILED;
		}
		case 0x06: { // 00 name -> 8 bytes, the first 1 when held
			r.skip(1);
			out.write(certs.containsKey(r.name()) ? 1 : 0);
			out.write(new byte[7]);
			return OK;
		}
		case 0x07: { // 01 [offset:2] 00 3F, or 04 .. .. 00 3F .. offset(4)
			int form = r.u8();
			int offset = r.u16();
			int max = r.u16();
			if (form == 0x04) {
				r.skip(1);
				offset = r.u32();
			}
			return listReply(new ArrayList<String>(certs.keySet()), offset, max, out);
		}
		case 0x27: { // 00 3F offset(4) 00 idOffset [n:1] id
			int max = r.u16();
			int offset = r.u32();
			r.skip(1);
			int idOffset = r.u8();
			String id = r.name();
			List<String> names = new ArrayList<String>();
			for (String name : certs.keySet())
				if (name.startsWith(id, idOffset))
					names.add(name);
			return listReply(names, offset, max, out);
		}
		case 0x08: { // [n:2] DER certificate
			byte[] der = r.bytes(r.u16());
			String name = commonName(Certificate.getInstance(der).getSubject());
			if (name == null)
				return MALFORMED;
			certs.put(name, der);
			return OK;
		}
		case 0x09: { // 00 name -> [n:2] DER
			r.skip(1);
			byte[] cert = certs.get(r.name());
			if (cert == null)
				return NOT_FOUND;
			writeBlock(out, cert);
			return OK;
		}
		case 0x0A: // 01 name
			r.skip(1);
			return certs.remove(r.name()) == null ? NOT_FOUND : OK;
		case 0x28: { // 00 name -> [state:2]
			r.skip(1);
			byte[] der = certs.get(r.name());
			if (der == null)
				return NOT_FOUND;
			Certificate cert = Certificate.getInstance(der);
			Date now = new Date();
			if (now.before(cert.getStartDate().getDate()) || now.after(cert.getEndDate().getDate()))
				u16(out, 1);
			else
				u16(out, revoked.contains(cert.getIssuer() + "#" + cert.getSerialNumber().getValue()) ? 2 : 0);
			return OK;
		}
		case 0x0C: { // 00 00 fileId(4) offset(4) n(4) data
			r.skip(2);
			int fileId = r.u32();
			int offset = r.u32();
			byte[] data = r.bytes(r.u32());
			byte[] file = offset == 0 || !files.containsKey(fileId) ? new byte[0] : files.get(fileId);
			file = Arrays.copyOf(file, Math.max(file.length, offset + data.length));
			System.arraycopy(data, 0, file, offset, data.length);
			files.put(fileId, file);
			return OK;
		}
		case 0x0D: { // 00 00 fileId(4) type(2)
			r.skip(2);
			int fileId = r.u32();
			byte[] file = files.get(fileId);
			if (file == null)
				return NOT_FOUND;
			if (fileId == IDF_CRL)
				revoked = revokedSerials(file);
			return OK;
		}
		case 0xF0:
			return OK;
		default:
			return UNKNOWN_COMMAND;
		}
	}

	/** [count:2] then [n:1] name each, at most max of names from offset on. */
	private static int listReply(List<String> names, int offset, int max, ByteArrayOutputStream out)
			throws IOException {
		List<String> page = names.subList(Math.min(offset, names.size()), Math.min(offset + max, names.size()));
		u16(out, page.size());
		for (String name : page)
			writeName(out, name);
		return OK;
	}

	private static void writeName(ByteArrayOutputStream out, String name) throws IOException {
		byte[] bytes = name.getBytes();
		out.write(bytes.length);
		out.write(bytes);
	}

	/** The issuer#serial of every certificate that a CRL in the zip (DER or PEM) revokes. */
	private static Set<String> revokedSerials(byte[] zip) throws IOException {
		Set<String> serials = new HashSet<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				data.write(buf, 0, n);
			byte[] der = data.toByteArray();
			if (new String(der, 0, Math.min(der.length, 10)).startsWith("-----"))
				der = new PemReader(new InputStreamReader(new ByteArrayInputStream(der))).readPemObject().getContent();
			CertificateList crl = CertificateList.getInstance(der);
			for (TBSCertList.CRLEntry revokedEntry : crl.getRevokedCertificates())
				serials.add(crl.getIssuer() + "#" + revokedEntry.getUserCertificate().getValue());
		}
		return serials;
	}

	/** A raw reply 00 40 r s, or a PKCS#7 reply [n:2] DER, of an SM2 signature over e. */
	private int signReply(boolean p7, Key key, byte[] e, ByteArrayOutputStream out) throws IOException {
		BigInteger[] rs = sign(key.d, e);
		if (!p7) {
			u16(out, 64);
			out.write(BigIntegers.asUnsignedByteArray(32, rs[0]));
			out.write(BigIntegers.asUnsignedByteArray(32, rs[1]));
			return OK;
		}
		Certificate cert = Certificate.getInstance(key.cert);
		byte[] sig = new DERSequence(new ASN1Integer[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])}).getEncoded();
		SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert)), SM3, (ASN1Set) null,
				new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DEROctetString(sig), null);
		SignedData signed = new SignedData(new DERSet(SM3), new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(cert), null, new DERSet(signer));
		writeBlock(out, new ContentInfo(CMSObjectIdentifiers.signedData, signed).getEncoded(ASN1Encoding.DER));
		return OK;
	}

	private static Certificate signerCertificate(SignedData signed, SignerInfo signer) {
		IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
		for (int i = 0; signed.getCertificates() != null && i < signed.getCertificates().size(); i++) {
			Certificate cert = Certificate.getInstance(signed.getCertificates().getObjectAt(i));
			if (cert.getIssuer().equals(id.getName()) && cert.getSerialNumber().equals(id.getSerialNumber()))
				return cert;
		}
		return null;
	}

	static String commonName(X500Name name) {
		return name.getRDNs(BCStyle.CN).length == 0 ? null
				: IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
	}

	private static ECPoint publicKey(Certificate cert) {
		return SM2.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).normalize();
	}

	private static ECPoint point(byte[] xy) {
		byte[] encoded = new byte[65];
		encoded[0] = 4;
		System.arraycopy(xy, 0, encoded, 1, 64);
		return SM2.getCurve().decodePoint(encoded);
	}

	private static byte[] point64(ECPoint q) {
		return Arrays.copyOfRange(q.getEncoded(false), 1, 65);
	}

	/** e = SM3(Z || data), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), GB/T 32918. */
	static byte[] digest(ECPoint q, byte[] data) {
		SM3Digest sm3 = new SM3Digest();
		sm3.update((byte) 0);
		sm3.update((byte) (DEFAULT_ID.length * 8));
		sm3.update(DEFAULT_ID, 0, DEFAULT_ID.length);
		ECFieldElement[] params = {SM2.getCurve().getA(), SM2.getCurve().getB(), SM2.getG().getAffineXCoord(),
				SM2.getG().getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord()};
		for (ECFieldElement param : params)
			sm3.update(param.getEncoded(), 0, 32);
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		sm3.update(out, 0, 32);
		sm3.update(data, 0, data.length);
		sm3.doFinal(out, 0);
		return out;
	}

	/** SM2 signature (r, s) over the digest e with private key d. */
	private BigInteger[] sign(BigInteger d, byte[] e) {
		BigInteger n = SM2.getN(), ev = new BigInteger(1, e);
		while (true) {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger r = ev.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n))
				continue;
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0)
				return new BigInteger[] {r, s};
		}
	}

	/**
	 * Checks a DER signature SEQUENCE { r, s } over e. Integers are read leniently: the client keeps
	 * each at 32 bytes, leading zeros included.
	 */
	private static boolean verify(ECPoint q, byte[] e, byte[] der) {
		Reader r = new Reader(der, 0);
		if (r.u8() != 0x30)
			return false;
		r.skip(1);
		BigInteger[] rs = new BigInteger[2];
		for (int i = 0; i < 2; i++) {
			if (r.u8() != 0x02)
				return false;
			rs[i] = new BigInteger(1, r.bytes(r.u8()));
		}
		BigInteger n = SM2.getN();
		if (rs[0].signum() == 0 || rs[0].compareTo(n) >= 0 || rs[1].signum() == 0 || rs[1].compareTo(n) >= 0)
			return false;
		BigInteger t = rs[0].add(rs[1]).mod(n);
		if (t.signum() == 0)
			return false;
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), rs[1], q, t).normalize();
		return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
	}

	private static void writeBlock(ByteArrayOutputStream out, byte[] data) throws IOException {
		u16(out, data.length);
		out.write(data);
	}

	private static void u16(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	/** Reads a request body from after its C1 and command bytes; big-endian numbers. */
	static class Reader {
		private final byte[] b;
		private int p;

		Reader(byte[] body) {
			this(body, 2);
		}

		Reader(byte[] b, int p) {
			this.b = b;
			this.p = p;
		}

		int u8() {
			return b[p++] & 0xff;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		int u32() {
			return u16() << 16 | u16();
		}

		void skip(int n) {
			p += n;
		}

		byte[] bytes(int n) {
			if (p + n > b.length)
				throw new IllegalArgumentException("short request");
			p += n;
			return Arrays.copyOfRange(b, p - n, p);
		}

		/** A [len: 1 byte][bytes] name. */
		String name() {
			return new String(bytes(u8()));
		}
	}
}
