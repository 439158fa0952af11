/*
 * Builds request packets for a signing HSM and hands each to HsmClient.hsmProc, which fills a
 * reply buffer and returns a status where zero means success. Each request starts with
 * FUNC_CNAPS_CERT and a command byte, and most replies carry a two-byte big-endian length at
 * offset 4 with data from offset 6. Public overloads mostly delegate down to one worker per
 * operation, filling in a null Socket or a fresh errCode array when the caller gives none. Inputs
 * up to ONCE_BLOCKLEN bytes go to the HSM whole; longer ones are hashed locally with SHA-1 or the
 * SM2 SM3 digest, and only the hash is sent. The password is verified either through
 * openSignServer, which keeps the digest in the HsmClient, or through
 * initSecurityServerConnection, which returns a socket for later calls.
 */
package com.quameto.ctid.security.sdt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class api {
    /**
     * Fetched from HsmClient.getInstance() for each api object. Every request below goes through
     * its hsmProc, and the constructors and setters only forward the config and log file paths to
     * it.
     */
    HsmClient conn = HsmClient.getInstance();

    int debug = 0;
    /**
     * Milliseconds, used by newConnection both as the connect timeout and as the read timeout on
     * the new socket.
     */
    int timeout = 5000;

    /**
     * Status returned, or carried by ExecutionException, when a local argument is rejected, such
     * as an unreadable config or log file, a certificate that cannot be encoded, or an envelope
     * input over the size limit.
     */
    final static int ERR_PARA = 86;
    /**
     * Written just before the key name or bank code when a key is addressed by index. That covers
     * ctlFlag values other than 0 and 1 in _Sign and _rawVerify, and getDnListByBankCode.
     */
    final byte   BID_OFFSET = 8;
    /**
     * Inputs up to this many bytes are sent to the HSM whole; longer ones are hashed here and only
     * the hash is sent. For detached verification the limit applies to the signature and the data
     * together.
     */
    final int    ONCE_BLOCKLEN = 1024;
    /**
     * Page size for the listing loops: a page holding any other number of entries ends the loop.
     */
    final int				MAX_ONCE_GET_LIST = 63;
    /**
     * Chunk size for file uploads; the block packet leaves room for a 16-byte header in front of
     * the data.
     */
    final int				BLOCK_FILELEN = 8000;
    /**
     * File id under which uploadCrlZipFile uploads a file and which it then passes to ActFile.
     */
    final int				IDF_CRL = 251;
    /**
     * First byte of every request built in this class; the second byte is one of the command codes
     * below.
     */
    final byte   FUNC_CNAPS_CERT = (byte)0xC1;
    /**
     * Command codes. Assist.fc2N maps the same values to names for logs, and a code missing there
     * shows up as cmd0x followed by its hex value.
     */
    final byte   CMD_VER_PWD = 0;
    final byte   CMD_RAW_SIGN = 1;
    final byte   CMD_RAW_VERIFY = 2;
    final byte   CMD_PKCS7_SIGN = 3;
    final byte   CMD_PKCS7_VERIFY = 4;
    final byte   CMD_ISEXIST_CERT = 6;
    final byte   CMD_GET_CERT_LIST = 7;
    final byte   CMD_UPLOAD_CERT = 8;
    final byte   CMD_DOWNLOAD_CERT = 9;
    final byte   CMD_DELETE_CERT = 10;
    final byte   CMD_IMPORT_P12 = 11;
    final byte   CMD_UPLOAD_FILE = 12;
    final byte   CMD_ACT_FILE = 13;
    final byte   CMD_RAW_SIGN_BYID = 32;
    final byte   CMD_PKCS7_VERIFY_SIMPLE = 33;
    final byte   CMD_RAW_SIGN_SIMPLE = 34;
    final byte   CMD_RAW_VERIFY_BYID = 35;
    final byte   CMD_RAW_VERIFY_SIMPLE = 36;
    final byte   CMD_RAW_VERIFY_SIMPLE_BYID = 37;
    final byte   CMD_PKCS7_SIGN_BYID = 38;
    final byte   CMD_GET_CERT_BYID = 39;
    final byte   CMD_CHECK_CERT = 40;
    final byte   CMD_QUERY_PK = 41;
    final byte   CMD_SIGN_HASH = 42;
    final byte   CMD_VERIFY_HASH = 43;
    final byte   CMD_GENERATE_ENVELOPE = (byte) 0x80;
    final byte   CMD_DECRYPT_ENVELOPE = (byte) 0x81;
    final byte   CMD_LOOPBACK = (byte) 0xF0;

    /**
     * Registered with java.security.Security by tryParseCert, so that CertificateFactory can be
     * asked for the BC provider by name.
     */
    BouncyCastleProvider bcProvider = new BouncyCastleProvider();

    public api() {
    }

    //参数confFile为配置文件名
    public api(String confFile) {
        conn.setConfFile(confFile);
    }

    //参数logFile为错误信息输出日志文件名
    public api(String confFile, String logFile) {
        // Both paths go straight to the HsmClient, without the checks that setConfFile and
        // setErrorLogFile make.
        conn.setConfFile(confFile);
        conn.setLogFile(logFile);
    }

    //参数logFile为错误打印日志文件名
    public int setErrorLogFile(String logFile) {
        try {
            // Opening in append mode creates a missing file and leaves an existing one untouched.
            // If that fails, ERR_PARA is returned and the HsmClient keeps its old log file.
            FileWriter rf = new FileWriter(logFile, true);
            rf.close();
        }
        catch (IOException e) {
            System.err.println("Error in setErrorLogFile(), can't open log file: " + logFile);
            return ERR_PARA;
        }
        conn.setLogFile(logFile);
        return 0;
    }

    //参数confFile为配置文件的访问路径
    public int setConfFile(String confFile) {
        File rf = new File(confFile);
        // Only readability is checked here; the file's contents are left to HsmClient.
        if (rf.canRead() == false) {
            System.err.println("Error in setConfFile(), can't read config file:" +
                               confFile);
            return ERR_PARA;
        }
        conn.setConfFile(confFile);
        return 0;
    }

    //建立本地客户端与数据机的Socket通信连接
    private Socket newConnection(String ip, int port) {
        Socket socket = null;
        try {
            InetSocketAddress address = new InetSocketAddress(ip, port);
            // The 5000 ms timeout bounds the connect, and setSoTimeout makes each later read on
            // this socket fail after the same time instead of blocking.
            socket = new Socket();
            socket.connect(address, timeout);
            socket.setSoTimeout(timeout); //read data timeout
            // Linger on with a zero timeout makes close() reset the connection at once instead of
            // waiting for unsent data.
            socket.setSoLinger(true, 0);
        }
        catch (Exception e) {
            // Any failure, including an unknown host, becomes the unchecked
            // SecuritySocketBrokenException with the address and port in its message.
            throw new SecuritySocketBrokenException("can't connect to ipaddr: " + ip + ", port: " +
                port + ", reason:" +e.getMessage());
        }

        return socket;
    }

    //参数ip为数据机IP地址，参数port为数据机端口，参数password为登陆密码
    public Socket initSecurityServerConnection(String ip, int port,
                                               String password) {
        Socket socket;
        // A null address, or a port of zero or below, is refused before any connect attempt.
        if (ip == null || port <= 0)
            throw new SecuritySocketBrokenException("Null ipaddr.");

        socket = newConnection(ip, port);
        // The password is checked over the new socket, so callers can pass this socket to the
        // other methods. Any nonzero status is reported as a wrong password, whatever its cause.
        int err = verifyPasswd(socket, password);
        if (err != 0) {
            throw new SecuritySocketBrokenException("Wrong password.");
        }
        return socket;
    }

    private int verifyPasswd(Socket socket, String password) {
        int err = 0;
        int pwdLen = password.length();
        // The request is 24 bytes: four header bytes, with bytes 2 and 3 holding the digest length
        // 20 big-endian, then the 20-byte SHA-1 digest. Only the digest is sent, never the
        // password itself.
        byte[] packet = new byte[24 + 16];
        int inLen = 24;
        byte[] dataOut = new byte[16];
        int[] outLen = new int[1];
        byte[] pwdSha1;

        //对原始密码做SHA1摘要
        try {
            MessageDigest pwdAgent = MessageDigest.getInstance("SHA-1");
            pwdAgent.update(password.getBytes(), 0, pwdLen);
            pwdSha1 = pwdAgent.digest();
        }
        catch (Exception e) {
            e.printStackTrace();
            err = -1;
            return err;
        }
        //对摘要后的密码做编码，并发送给加密机
        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_VER_PWD;
        packet[2] = 0;
        packet[3] = 20; //20 bytes SHA-1 digest
        System.arraycopy(pwdSha1, 0, packet, 4, 20);

        // With no socket, the digest is first handed to the HsmClient through setAuth, and then
        // the request is sent.
        if (socket == null)
            conn.setAuth(pwdSha1); //设置认证密码摘要
        err = conn.hsmProc(socket, packet, inLen, dataOut, outLen);
        return err;
    }

    //参数password为登陆密码
    public int openSignServer(String password) {
        // Verifies the password with a null socket, which stores the digest in the HsmClient, and
        // returns the hsmProc status, 0 on success.
        return verifyPasswd(null, password);
    }

    //关闭签验服务器
    public int closeSignServer() {
        // Releases the static HsmClient.cm when one exists and returns 0 in every case.
        if (HsmClient.cm != null) {
            HsmClient.cm.release();
        }
        return 0;
    }

    //获取某个签名私钥证书的信息，参数certId为签名私钥证书Id
    private int queryCert(Socket socket, String certId, byte[] dataOut) {
        // Sends the key name after a one-byte length and copies reply bytes 4 to 11 into dataOut;
        // existCert looks only at the first of them.
        int cIdLen = certId.length();
        byte[] packet = new byte[cIdLen + 64];
        int inLen = cIdLen + 4;
        byte[] recv = new byte[128];
        int[] recvLen = new int[1];

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_ISEXIST_CERT;
        packet[2] = 0;
        packet[3] = (byte) cIdLen;
        System.arraycopy(certId.getBytes(), 0, packet, 4, cIdLen);

        int err = conn.hsmProc(socket, packet, inLen, recv, recvLen);
        if (err != 0) {
            return err;
        }
        System.arraycopy(recv, 4, dataOut, 0, 8);
        return (0);
    }

    private int queryInfo(Socket socket, int bidFlag, String keyId, byte[] state,
                          byte[] idf) {
        int kIdLen = keyId.length();
        byte[] packet = new byte[kIdLen + 64];
        int inLen = 0;
        byte[] recv = new byte[300];
        int[] recvLen = new int[1];

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_ISEXIST_CERT;
        if (bidFlag > 0) {
            packet[2] = 0x11; //标记为通过id情况下获取证书或公钥
            packet[3] = (byte) kIdLen;
            packet[4] = BID_OFFSET;
            System.arraycopy(keyId.getBytes(), 0, packet, 5, kIdLen);
            inLen = kIdLen + 5;
        }
        else {
            packet[2] = 0x1; //标记为通过名称情况下获取证书或公钥
            packet[3] = (byte) kIdLen;
            System.arraycopy(keyId.getBytes(), 0, packet, 4, kIdLen);
            inLen = kIdLen + 4;
        }

        int err = conn.hsmProc(socket, packet, inLen, recv, recvLen);
        if (err != 0) {
            return err;
        }

        state[0] = recv[7];
        if (state[0] == 1) {
            System.arraycopy(recv, 12, idf, 0, 64);
        }
        return (0);
    }

    /**
     * Asks for the public keys stored under certId. type is sent in byte 2, where _Sign passes 1
     * and _rawVerify passes 2, and the reply's byte 4 is the key count.
     */
    private int queryPK(Socket socket, int type, String certId, byte[][] pk,
                        byte[][] info) {
        int cIdLen = certId.length();
        byte[] packet = new byte[cIdLen + 64];
        int inLen = cIdLen + 4;
        byte[] dataOut = new byte[1024];
        int[] outLen = new int[1];
        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_QUERY_PK;
        packet[2] = (byte)type;
        packet[3] = (byte) cIdLen;
        System.arraycopy(certId.getBytes(), 0, packet, 4, cIdLen);
        int err = conn.hsmProc(socket, packet, inLen, dataOut, outLen);

        // Callers take the result as the key count, so a failed query throws.
        if (err != 0) {
            throw new ExecutionException(err, "Error in queryPK(), errcode=0x" + Integer.toHexString(err));
        }

        // Each key record is 67 bytes: 3 info bytes, then the 64-byte public key. Record 0 sits at
        // bytes 5..7 and 8..71, and record 1 at 72..74 and 75..138. pk and info must have at least
        // as many rows as the count.
        for (int i = 0; i < dataOut[4]; i++) {
            System.arraycopy(dataOut, 5 + 67*i, info[i], 0, 3);
            System.arraycopy(dataOut, 8 + 67*i, pk[i], 0, 64);
        }
        return dataOut[4];
    }

    /**
     * Turns a 64-byte SM2 signature r || s into a DER SEQUENCE of two INTEGERs. An integer whose
     * first byte has its high bit set gets a leading zero and length 0x21, so that it stays
     * positive; otherwise its length is 0x20.
     */
    private byte[] Sm2SignPad(byte[] sm2Res) {
        int headLen = 4;
        int constLen = 64;
        int len = 0;
        int offsetLen = 0;
        byte[] savePad = new byte[constLen + headLen + 4];
        int index = 0;

        // Body length 68 is two 32-byte INTEGERs with their two-byte headers, and each padded
        // integer adds one. With both padded, len is 70 and the result is 72 bytes, the size of
        // savePad.
        len = (constLen + 2 + 2);
        savePad[0] = 0x30;
        savePad[1] = (byte) len;
        savePad[2] = 0x02;

        if (Assist.byteToInt(sm2Res[index]) >= 0x80) {
            savePad[3] = 0x21;
            savePad[4] = 0;
            System.arraycopy(sm2Res, index, savePad, 5, constLen / 2);
            index += constLen / 2;
            offsetLen = 5 + 32;
            len++;
        }
        else {
            savePad[3] = 0x20;
            System.arraycopy(sm2Res, index, savePad, 4, constLen / 2);
            index += constLen / 2;
            offsetLen = 4 + 32;
        }

        savePad[offsetLen] = 0x02;
        if (Assist.byteToInt(sm2Res[index]) >= 0x80) {
            savePad[offsetLen + 1] = 0x21;
            savePad[offsetLen + 2] = 0;
            System.arraycopy(sm2Res, index, savePad, offsetLen + 3, constLen / 2);
            len++;
        }
        else {
            savePad[offsetLen + 1] = 0x20;
            System.arraycopy(sm2Res, index, savePad, offsetLen + 2, constLen / 2);
        }

        // The SEQUENCE length is written again once both paddings are known, and the output is cut
        // to len plus the two header bytes.
        savePad[1] = (byte) len;
        byte[] out = new byte[len + 2];
        System.arraycopy(savePad, 0, out, 0, len + 2);
        return out;
    }

    /**
     * Signs in with the key named or indexed by pswArea and returns the signature bytes, or null
     * with errCode[0] set to the nonzero status. ctlFlag 0 is raw signing, 1 is P7 signing, 16 is
     * raw signing by index, and any other value is P7 signing by index.
     */
    private byte[] _Sign(Socket socket, int ctlFlag, byte[] in, String pswArea,
                         int[] errCode) {

        int paramLen = -1;
        int kIdLen = pswArea.length();
        int inLen = in.length;
        byte[] packet = new byte[kIdLen + inLen + 200];
        byte[] dataOut = new byte[768];
        int[] outLen = new int[1];
        int idFlag = 0;

        errCode[0] = -1;
        packet[0] = FUNC_CNAPS_CERT;
        if (ctlFlag == 0) {
            packet[1] = CMD_RAW_SIGN;
        }
        else if (ctlFlag == 1) {
            packet[1] = CMD_PKCS7_SIGN;
        }
        else if(ctlFlag == 16) {	//签名私钥通过索引获取
            idFlag = 1;
            packet[1] = CMD_RAW_SIGN_BYID;
        } else {					//P7签名私钥通过索引
            idFlag = 1;
            packet[1] = CMD_PKCS7_SIGN_BYID;
        }

        // Small input layout: command header, 0xfe, 0, a one-byte name length, an optional
        // BID_OFFSET, the name, a two-byte big-endian data length, the data and a final zero byte.
        if (inLen <= ONCE_BLOCKLEN) {
            packet[2] = (byte) 0xfe;
            packet[3] = 0x0;
            packet[4] = (byte) kIdLen;
            paramLen = 5;
            if (idFlag == 1) {
                packet[5] = BID_OFFSET;
                paramLen = 6;
            }
            System.arraycopy(pswArea.getBytes(), 0, packet, paramLen, kIdLen);
            paramLen += kIdLen;
            packet[paramLen] = (byte) (inLen/256);
            paramLen++;
            packet[paramLen] = (byte) (inLen%256);
            paramLen++;
            System.arraycopy(in, 0, packet, paramLen, inLen);
            paramLen += inLen;
            packet[paramLen] = 0x00;
            paramLen++;
            errCode[0] = conn.hsmProc(socket, packet, paramLen, dataOut, outLen);
        }
        else {
            // Large input: the key's public key is fetched with queryPK, the SM2 digest of the
            // data under that key is computed locally, and only the 32-byte hash goes to
            // CMD_SIGN_HASH.
            byte[][] pk = new byte[1][64];
            byte[][] info = new byte[1][3];
            try {
                errCode[0] = queryPK(socket, 1, pswArea, pk, info);
            } catch(Exception e) {
                // errCode[0] still holds -1 from above at this point, so that is the id the
                // exception carries.
                throw new ExecutionException(errCode[0], "Cannot find record:" + pswArea);
            }

            SM3HashImpl hashAlg = new SM3HashImpl();
            byte[] hash = hashAlg.genPHash(pk[0], in, inLen);
            int hashLen = hash.length;

            errCode[0] = -1;
            packet[0] = FUNC_CNAPS_CERT;
            packet[1] = CMD_SIGN_HASH;
            // The caller's ctlFlag is passed on unchanged in byte 2.
            packet[2] = (byte)ctlFlag;
            packet[3] = (byte) hashLen;
            System.arraycopy(hash, 0, packet, 4, hashLen);
            paramLen = 4 + hashLen;
            // This length byte equals the name length plus the two fixed bytes and the three info
            // bytes written below.
            packet[paramLen] = (byte) (kIdLen+5);
            paramLen++;
            if (idFlag == 1) {
                packet[paramLen] = BID_OFFSET;
                paramLen++;
            }
            System.arraycopy(pswArea.getBytes(), 0, packet, paramLen, kIdLen);
            paramLen += kIdLen;
            packet[paramLen] = 0x2c;
            packet[paramLen+1] = 0x23;
            paramLen += 2;
            System.arraycopy(info[0], 0, packet, paramLen, 3);
            paramLen += 3;
            errCode[0] = conn.hsmProc(socket, packet, paramLen, dataOut, outLen);
        }
        if (errCode[0] != 0) {
            return null;
        }

        // Reply bytes 4 and 5 give the signature length, and the signature starts at byte 6.
        int real_l = Assist.twoByteToInt(dataOut, 4);

        // A length under 128 is taken as an SM2 signature, and its first 64 bytes are DER-encoded
        // by Sm2SignPad. Longer results are returned as the HSM sent them.
        if (real_l < 128) {	//signature SM2
            byte[] tmp_sm2 = new byte[64];
            System.arraycopy(dataOut, 6, tmp_sm2, 0, 64);
            return Sm2SignPad(tmp_sm2);
        }

        byte[] signature = new byte[real_l];
        System.arraycopy(dataOut, 6, signature, 0, real_l);
        return signature;
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称，errCode返回执行结果
    public byte[] rawSignBytes(Socket socket, byte[] data, String pswArea,
                               int[] errCode) {
        return _Sign(socket, 0, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public byte[] p1SignBytes(Socket socket, byte[] data, String pswArea) {
        int[] errCode = new int[1];
        return rawSignBytes(socket, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public byte[] p1SignBytes(byte[] data, String pswArea) {
        return p1SignBytes(null, data, pswArea);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称，errCode返回执行结果
    public String p1Sign(Socket socket, byte[] data, String pswArea, int[] errCode) {
        // Base64 of the raw signature bytes, or null when signing failed; errCode still reports
        // the status.
        byte[] sig = rawSignBytes(socket, data, pswArea, errCode);
        return (sig == null) ? null : new String(Base64.encode(sig));
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public String p1Sign(Socket socket, byte[] data, String pswArea) {
        int[] errCode = new int[1];
        return p1Sign(socket, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public String rawSign(byte[] data, String pswArea) {
        return p1Sign(null, data, pswArea);
    }

    /**
     * Returns 0 when the HSM accepts the signature, otherwise its status. ctlFlag 0 is raw verify,
     * 1 is simple, 16 is by index, and any other value is simple by index.
     */
    private int _rawVerify(Socket socket, int ctlFlag, byte[] in, byte[] signValue,
                           String pswArea) {
        int kIdLen = pswArea.length();
        int sigLen = signValue.length;
        int inLen = in.length;
        byte[] packet = new byte[kIdLen + sigLen + inLen + 200];
        int err = 0;
        byte[] recv = new byte[4096];
        int[] recvLen = new int[1];
        int idFlag = 0;

        if (in == null || signValue == null || pswArea == null) {
            throw new NullPointerException();
        }

        packet[0] = FUNC_CNAPS_CERT;
        if (ctlFlag == 0) {
            packet[1] = CMD_RAW_VERIFY;
        }
        else if (ctlFlag == 1) {
            packet[1] = CMD_RAW_VERIFY_SIMPLE;
        }
        else if (ctlFlag == 16) {
            idFlag = 1;
            packet[1] = CMD_RAW_VERIFY_BYID;
        } else {
            idFlag = 1;
            packet[1] = CMD_RAW_VERIFY_SIMPLE_BYID;
        }
        int paramLen = -1;

        // Small input layout: command header, 0xfe, 0, 0, a one-byte name length, an optional
        // BID_OFFSET, the name, a two-byte signature length, the signature, a two-byte data
        // length, then the data.
        if (inLen <= ONCE_BLOCKLEN) { //长度不超过1KB
            packet[2] = (byte) 0xfe;
            packet[3] = 0x0;
            packet[4] = 0x0;
            packet[5] = (byte) kIdLen;
            paramLen = 6;
            if (idFlag == 1) {
                packet[6] = BID_OFFSET;
                paramLen = 7;
            }
            System.arraycopy(pswArea.getBytes(), 0, packet, paramLen, kIdLen);
            paramLen += kIdLen;
            packet[paramLen] = (byte) (sigLen/256);
            paramLen++;
            packet[paramLen] = (byte) (sigLen%256);
            paramLen++;
            System.arraycopy(signValue, 0, packet, paramLen, sigLen);
            paramLen += sigLen;
            packet[paramLen] = (byte) (inLen/256);
            paramLen++;
            packet[paramLen] = (byte) (inLen%256);
            paramLen++;
            System.arraycopy(in, 0, packet, paramLen, inLen);
            paramLen += inLen;
            err = conn.hsmProc(socket, packet, paramLen, recv, recvLen);
            if (err != 0) {
                return err;
            }
        }
        else { //超过1KB
            // Large input: the public keys stored under pswArea are fetched into room for 8, and
            // the signature is checked against each in turn. Finding no key throws
            // ExecutionException with id 80 instead of returning a status.
            byte[][] pk = new byte[8][64];
            byte[][] info = new byte[8][3];
            int keyNum = queryPK(socket, 2, pswArea, pk, info);
            if (keyNum == 0) {
                throw new ExecutionException(80, "rawVerify(), Cannot find record");
            }

            for (int k = 0; k < keyNum; k++) {
                // The hash is recomputed for each key because the SM2 digest mixes the public key
                // into Z.
                SM3HashImpl hashAlg = new SM3HashImpl();
                byte[] hash = hashAlg.genPHash(pk[k], in, inLen);
                int hashLen = hash.length;
                packet[0] = FUNC_CNAPS_CERT;
                packet[1] = CMD_VERIFY_HASH;
                packet[2] = 0;
                packet[3] = (byte) hashLen;
                System.arraycopy(hash, 0, packet, 4, hashLen);
                paramLen = 4 + hashLen;
                packet[paramLen] = (byte) (sigLen / 256);
                packet[paramLen+1] = (byte) (sigLen % 256);
                paramLen += 2;
                System.arraycopy(signValue, 0, packet, paramLen, sigLen);
                paramLen += sigLen;
                // 0x40 is 64, the length of the public key copied right after it.
                packet[paramLen] = 0x40;
                paramLen++;
                System.arraycopy(pk[k], 0, packet, paramLen, 64);
                paramLen += 64;
                err = conn.hsmProc(socket, packet, paramLen, recv, recvLen);
                // The first key that verifies ends the loop with 0; if none does, the status from
                // the last key is returned.
                if (err == 0) {
                    return (0);
                }
            }
        }

        return err;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值，参数pswArea为签名私钥名称
    public boolean p1SignVerifyBytes(Socket socket, byte[] data, byte[] signValue,
                                     String pswArea, int[] errCode) {
        // true exactly when _rawVerify returns 0, and errCode gets that status. For inputs over
        // ONCE_BLOCKLEN, a failed key lookup throws ExecutionException instead of returning false.
        errCode[0] = _rawVerify(socket, 0, data, signValue, pswArea);
        if (errCode[0] == 0) {
            return true;
        }
        return false;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值，参数pswArea为签名私钥名称
    public boolean p1SignVerifyBytes(Socket socket, byte[] data, byte[] signValue,
                                     String pswArea) {
        if (_rawVerify(socket, 0, data, signValue, pswArea) == 0) {
            return true;
        }
        return false;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值，参数pswArea为签名私钥名称
    public boolean p1SignVerifyBytes(byte[] data, byte[] signValue, String pswArea) {
        if (_rawVerify(null, 0, data, signValue, pswArea) == 0) {
            return true;
        }
        return false;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值，参数pswArea为签名私钥名称
    public boolean p1SignVerify(Socket socket, byte[] data, String signValue,
                                String pswArea) {
        // The signature arrives as Base64 text and is decoded before verification.
        if (_rawVerify(socket, 0, data, Base64.decode(signValue), pswArea) == 0) {
            return true;
        }
        return false;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值，参数pswArea为签名私钥名称
    public boolean p1SignVerify(byte[] data, String signValue, String pswArea) {
        return p1SignVerify(null, data, signValue, pswArea);
    }

    /**
     * Runs _Sign and checks the shape of a trailing SM2 DER signature. A result it cannot accept
     * comes back non-null with errCode[0] set to -1, and p7Sign takes that as a reason to sign
     * again.
     */
    private byte[] _P7Sign(Socket socket, int ctlFlag, byte[] in, String pswArea,
                           int[] errCode) {
        byte[] signValue = _Sign(socket, ctlFlag, in, pswArea, errCode);
        if (errCode[0] != 0) {
            return null;
        }
        // A result with 0x09 at byte 5 is returned without the check below.
        if (signValue[5] == 0x09) {
            return (signValue);
        }

        // The scan for the SEQUENCE tag 0x30 starts 72 bytes from the end, which is the size of an
        // SM2 DER signature with both integers padded to 33 bytes.
        int i = signValue.length - 72; // signature SM2

        while (i < signValue.length) {
            if (signValue[i] == 0x30) {
                break;
            }
            i++;
        }

        // Byte i+3 is the r INTEGER's length. A value under 0x20 is reported as a bad format, and
        // so is any byte at or above 0x80, because Java reads it as negative.
        int rLen = signValue[i + 3];
        if (rLen < 0x20) {
            errCode[0] = -1;
            return signValue; // 格式不对!
        }

        // The s length follows r's content: SEQUENCE tag and length, INTEGER tag and length, rLen
        // bytes, then the INTEGER tag, so it sits at i+rLen+5.
        int sLen = signValue[i + rLen + 5];
        if (sLen < 0x20) {
            errCode[0] = -1;
            return signValue; // 格式不对
        }

        return signValue;
    }

    private byte[] p7Sign(Socket socket, int ctlFlag, byte[] in, String pswArea,
                          int[] errCode) {
        byte[] out;

        // Repeats the request while _P7Sign returns a signature with errCode[0] nonzero; a null
        // result or a zero errCode ends the loop.
        while (true) {
            out = _P7Sign(socket, ctlFlag, in, pswArea, errCode);
            if (out == null) {
                return null;
            }
            if (errCode[0] == 0) {
                return out;
            }
        }
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称，errCode返回执行结果
    public byte[] detachedSignBytes(Socket socket, byte[] data, String pswArea,
                                    int[] errCode) {
        // ctlFlag 1 selects CMD_PKCS7_SIGN for small inputs; for large ones it is sent as byte 2
        // of CMD_SIGN_HASH.
        return p7Sign(socket, 1, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public byte[] p7SignBytes(Socket socket, byte[] data, String pswArea) {
        int[] errCode = new int[1];
        return p7Sign(socket, 1, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称，errCode返回执行结果
    public String detachedSign(Socket socket, byte[] data, String pswArea,
                               int[] errCode) {
        byte[] sig = detachedSignBytes(socket, data, pswArea, errCode);
        return (sig == null) ? null : new String(Base64.encode(sig));
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public String p7Sign(Socket socket, byte[] data, String pswArea) {
        int[] errCode = new int[1];
        return detachedSign(socket, data, pswArea, errCode);
    }

    //参数data为待签名的数据bytes数组，参数pswArea为签名私钥名称
    public String p7Sign(byte[] data, String pswArea) {
        return p7Sign(null, data, pswArea);
    }

    /**
     * Asks the HSM only for the algorithm of a P7 signature, without checking the signature.
     * sigAlg[0] gets reply byte 4, and for algorithm 1 the 64-byte public key at reply bytes 5 to
     * 68 is copied into key.
     */
    private int getP7SignAlg(Socket socket, byte[] p7Sig, byte[] sigAlg, byte[] key) {
        int sigLen = p7Sig.length;
        byte[] packet = new byte[sigLen + 200];
        byte[] recv = new byte[200];
        int[] recvLen = new int[1];
        int err = 0;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_PKCS7_VERIFY;
        packet[2] = (byte) 0xff; // only query algorithm
        packet[3] = 0;
        packet[4] = 0;
        packet[5] = (byte) (sigLen/256);
        packet[6] = (byte) (sigLen%256);
        System.arraycopy(p7Sig, 0, packet, 7, sigLen);
        err = conn.hsmProc(socket, packet, 7 + sigLen, recv, recvLen);
        if (err != 0) {
            return err;
        }

        sigAlg[0] = recv[4];

        if (sigAlg[0] == 0x01) {
            System.arraycopy(recv, 5, key, 0, 64);
        }

        return (0);
    }

    private X509Certificate tryParseCert(byte[] cert) {
        X509Certificate x509 = null;
        try {
            // Adding a provider that is already installed has no effect, so repeated calls leave a
            // single BC entry.
            Security.addProvider(bcProvider);
            InputStream is = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            x509 = (X509Certificate)cf.generateCertificate(is);
            is.close();
        }
        catch (Exception e) {
            // Any parse failure is printed and turned into a null result, which downloadCertEx
            // reports as errCode -1.
            e.printStackTrace();
            x509 = null;
        }

        return x509;
    }

    /**
     * Returns true only when hsmProc reports 0, with errCode[0] set to that status. verifyType 0
     * uses CMD_PKCS7_VERIFY and 1 uses the simple variant.
     */
    private boolean _detachedVerifyBytesEx(Socket socket, int verifyType,
                                           byte[] inData, byte[] signValue, int[] errCode) {
        int sigLen = signValue.length;
        int inLen = inData.length;
        int err = 0;
        byte[] packet = new byte[sigLen + 1024];
        byte[] dataOut = new byte[4096];
        int[] outLen = new int[1];
        byte[] hash = null;
        int paramLen = 0;

        byte[] sigAlg = new byte[1];
        byte[] key = new byte[64];

        packet[0] = FUNC_CNAPS_CERT;
        if (verifyType == 0) {
            packet[1] = CMD_PKCS7_VERIFY;
        }
        else {
            packet[1] = CMD_PKCS7_VERIFY_SIMPLE;
        }

        // The signature and the data together decide the path: with a 600-byte signature, 424
        // bytes of data are still sent whole, but 425 bytes are hashed.
        if (sigLen + inLen <= ONCE_BLOCKLEN) { //长度不超过1KB
            packet[2] = (byte) 0xfe;
            packet[3] = 0x0;
            packet[4] = 0x0;
            packet[5] = (byte) (sigLen/256);
            packet[6] = (byte) (sigLen%256);
            System.arraycopy(signValue, 0, packet, 7, sigLen);
            paramLen = 7 + sigLen;
            packet[paramLen] = (byte) (inLen / 256);
            paramLen++;
            packet[paramLen] = (byte) (inLen % 256);
            paramLen++;
            System.arraycopy(inData, 0, packet, paramLen, inLen);
            paramLen += inLen;
        }
        else { //超过1KB
            // A 0x05 at signature byte 31 selects algorithm 0 without asking the HSM; otherwise
            // getP7SignAlg supplies the algorithm and, for algorithm 1, the key.
            if (signValue[31] == 0x05) {
                sigAlg[0] = 0;
            }
            else {
                err = getP7SignAlg(socket, signValue, sigAlg, key);
                if (err != 0) {
                    errCode[0] = err;
                    return false;
                }
            }

            // Algorithm 0 hashes the data with SHA-1; any other value uses the SM2 digest with the
            // key from getP7SignAlg.
            if (sigAlg[0] == 0) {
                try {
                    MessageDigest sha1Agent = MessageDigest.getInstance("SHA-1");
                    sha1Agent.update(inData, 0, inLen);
                    hash = sha1Agent.digest();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    err = -1;
                    errCode[0] = err;
                    return false;
                }
            }
            else {
                SM3HashImpl hashAlg = new SM3HashImpl();
                hash = hashAlg.genPHash(key, inData, inLen);
            }

            int hashLen = hash.length;
            // Large input layout: algorithm byte, hash length, hash, a zero byte, a two-byte
            // signature length, then the signature.
            packet[2] = sigAlg[0];
            packet[3] = (byte) hashLen;
            System.arraycopy(hash, 0, packet, 4, hashLen);
            paramLen = 4 + hashLen;
            packet[paramLen] = 0x00;
            paramLen++;
            packet[paramLen] =(byte) (sigLen/256);
            packet[paramLen+1] = (byte) (sigLen%256);
            paramLen += 2;
            System.arraycopy(signValue, 0, packet, paramLen, sigLen);
            paramLen += sigLen;
        }

        err = conn.hsmProc(socket, packet, paramLen, dataOut, outLen);
        if (err != 0) {
            errCode[0] = err;
            return false;
        }

        errCode[0] = 0;
        return true;
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerifyBytes(Socket socket, byte[] data, byte[] signValue,
                                       int[] errCode) {
        return _detachedVerifyBytesEx(socket, 0, data, signValue, errCode);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean p7SignVerify(Socket socket, byte[] data, byte[] signValue) {
        int[] errCode = new int[1];
        return _detachedVerifyBytesEx(socket, 0, data, signValue, errCode);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerifyBytes(byte[] data, byte[] signValue) {
        return p7SignVerify(null, data, signValue);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerifyEx(Socket socket, byte[] data, String signValue,
                                    int[] errCode) {
        // Decodes the Base64 signature before passing it on to the shared worker.
        return _detachedVerifyBytesEx(socket, 0, data, Base64.decode(signValue),
                                      errCode);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean p7SignVerify(Socket socket, byte[] data, String signValue) {
        int[] errCode = new int[1];
        return detachedVerifyEx(socket, data, signValue, errCode);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerify(byte[] data, String signValue) {
        return p7SignVerify(null, data, signValue);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerifySimple(Socket socket, byte[] data, String signValue) {
        int[] errCode = new int[1];
        // verifyType 1 picks CMD_PKCS7_VERIFY_SIMPLE.
        return _detachedVerifyBytesEx(socket, 1, data, Base64.decode(signValue),
                                      errCode);
    }

    //参数data为待验签的数据bytes数组，参数signValue为待验证签名值
    public boolean detachedVerifySimple(byte[] data, String signValue) {
        return detachedVerifySimple(null, data, signValue);
    }

    //向加密机上传签名私钥证书
    public int uploadCertBytes(Socket socket, byte[] cert) {
        // Sends the DER certificate after a two-byte big-endian length in bytes 2 and 3, so
        // certificates up to 65535 bytes fit.
        int certLen = cert.length;
        byte[] packet = new byte[certLen + 64];
        int inLen = certLen + 4;
        byte[] recv = new byte[16];
        int[] recvLen = new int[1];
        int err = 0;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_UPLOAD_CERT;
        packet[2] = (byte) (certLen / 256);
        packet[3] = (byte) (certLen % 256);
        System.arraycopy(cert, 0, packet, 4, certLen);

        err = conn.hsmProc(socket, packet, inLen, recv, recvLen);
        if (err != 0) {
            return err;
        }

        return (0);
    }

    //向加密机上传签名私钥证书
    public int uploadCertBytes(byte[] cert) {
        return uploadCertBytes(null, cert);
    }

    //向加密机上传签名私钥证书
    public int uploadCert(Socket socket, X509Certificate cert) {
        byte[] certBytes;
        int err = 0;

        try {
            // An encoding failure returns ERR_PARA without contacting the HSM.
            certBytes = cert.getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
            return ERR_PARA;
        }

        err = uploadCertBytes(socket, certBytes);
        if (err != 0) {
            return err;
        }
        return (0);
    }

    //向加密机上传签名私钥证书
    public int uploadCert(X509Certificate cert) {
        return uploadCert(null, cert);
    }

    //删除签名私钥证书
    public int deleteCert(Socket socket, String certId) {
        int cIdLen = certId.length();
        byte[] packet = new byte[cIdLen + 64];
        int inLen = cIdLen + 4;
        byte[] recv = new byte[16];
        int[] recvLen = new int[1];
        int err = 0;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_DELETE_CERT;
        packet[2] = 0x1;
        packet[3] = (byte) cIdLen;
        System.arraycopy(certId.getBytes(), 0, packet, 4, cIdLen);

        err = conn.hsmProc(socket, packet, inLen, recv, recvLen);
        if (err != 0) {
            return err;
        }
        return (0);
    }

    //删除签名私钥证书
    public int deleteCert(String certId) {
        return deleteCert(null, certId);
    }

    //查询签名私钥证书是否存在，参数certId为签名私钥证书Id
    public int existCert(Socket socket, String certId) {
        int err = 0;
        byte[] recv = new byte[16];
        // A transport or HSM error is returned as its status. Otherwise 1 means present and 0
        // means absent, read from the first byte that queryCert copied.
        err = queryCert(socket, certId, recv);
        if (err != 0) {
            return err;
        }
        if (recv[0] == 0) {
            return (0); //查询不存在
        }
        return (1);
    }

    //查询签名私钥证书是否存在，参数certId为签名私钥证书Id
    public int existCert(String certId) {
        return existCert(null, certId);
    }

    //查询签名密钥证书列表，成功返回列表，否则返回null
    public List<String> getCertListEx(Socket socket, int[] errCode) {
        // Collects every key id page by page. When any page fails it returns null with errCode[0]
        // set, dropping the ids already read.
        int err = 0;
        byte[] packet = new byte[128];
        byte[] recv = new byte[17000];
        int[] recvLen = new int[1];
        int offset = 0;

        List<String> list = new ArrayList<String>();

        while (true) {
            packet[0] = FUNC_CNAPS_CERT;
            packet[1] = CMD_GET_CERT_LIST;
            packet[5] = 0;
            packet[6] = MAX_ONCE_GET_LIST;

            int len = -1;

            // Offsets up to 0xffff go in bytes 3 and 4 of a 7-byte request with mode 0x01. Larger
            // ones switch to mode 0x04, with a four-byte offset at bytes 8 to 11 and a 12-byte
            // request.
            if (offset > 0xffff) {
                packet[2] = 0x04;
                Assist.intConvCopy(offset, packet, 8);
                len = 4 + 8;
            }
            else {
                packet[2] = 0x01;
                packet[3] = (byte) (offset / 256);
                packet[4] = (byte) (offset % 256);
                len = 7;
            }

            err = conn.hsmProc(socket, packet, len, recv, recvLen);
            if (err != 0) {
                errCode[0] = err;
                return null;
            }

            // Reply bytes 4 and 5 hold the entry count; entries follow from byte 6, each a
            // one-byte length and then that many bytes.
            int max = Assist.twoByteToInt(recv, 4);
            int index = 6;
            for (int i = 0; i < max; i++) {
                int idLen = Assist.byteToInt(recv[index]);
                // A length byte of 0 stands for 256, since one byte cannot hold 256 itself.
                if (idLen == 0) {
                    idLen = 256;
                }
                index++;
                String certId = new String(recv, index, idLen);
                index += idLen;
                list.add(certId);
            }

            // With 130 ids the pages hold 63, 63 and 4, and the short page ends the loop. If the
            // total is a multiple of 63, one more request returns an empty page.
            if (max != MAX_ONCE_GET_LIST) {
                errCode[0] = 0;
                break;
            }
            offset += max;
        }

        return list;
    }

    //查询签名密钥证书列表，成功返回列表，否则返回null
    public List<String> getCertList(Socket socket) {
        // The status is dropped here, so a null list is the only sign of failure.
        int[] oErr = new int[1];
        return getCertListEx(socket, oErr);
    }

    //查询签名密钥证书列表，成功返回列表，否则返回null
    public List<String> getCertList() {
        return getCertList(null);
    }

    /**
     * Lists DNs stored under a bank code, paging the same way as getCertListEx. Here the offset
     * always travels as four bytes at 4 to 7, followed by a zero byte, BID_OFFSET, the code length
     * and the code.
     */
    public String[] getDnListByBankCode(Socket socket, String bankCode, int[] errCode) {
        int err = 0;
        byte[] packet = new byte[128];
        byte[] recv = new byte[17000];
        int[] recvLen = new int[1];
        int offset = 0;
        int inLen = bankCode.length();
        ArrayList<String> list = new ArrayList<String>();

        while (true) {
            packet[0] = FUNC_CNAPS_CERT;
            packet[1] = CMD_GET_CERT_BYID;
            packet[2] = 0;
            packet[3] = MAX_ONCE_GET_LIST;
            Assist.intConvCopy(offset, packet, 4);
            packet[8] = 0;
            packet[9] = BID_OFFSET;
            packet[10] = (byte)inLen;
            System.arraycopy(bankCode.getBytes(), 0, packet, 11, inLen);

            err = conn.hsmProc(socket, packet, 11+inLen, recv, recvLen);
            if (err != 0) {
                errCode[0] = err;
                return null;
            }

            int max = Assist.twoByteToInt(recv, 4);
            int index = 6;

            for (int i = 0; i < max; i++) {
                int idLen = Assist.byteToInt(recv[index]);
                if (idLen == 0) {
                    idLen = 256;
                }
                index++;
                String dn = new String(recv, index, idLen);
                index += idLen;
                list.add(dn);
            }

            if (max != MAX_ONCE_GET_LIST) {
                errCode[0] = 0;
                break;
            }
            offset += max;
        }

        return list.toArray(new String[list.size()]);
    }

    public String[] getDnListByBankCode(Socket socket, String bankCode) {
        int[] oErr = new int[1];
        return getDnListByBankCode(socket, bankCode, oErr);
    }

    public String[] getDnListByBankCode(String bankCode) {
        return getDnListByBankCode(null, bankCode);
    }

    //验证签名私钥证书有效性，参数certId为签名私钥证书Id
    public int checkCert(Socket socket, String certId) {
        // Returns the nonzero status on failure, otherwise the two-byte value at reply bytes 4 and
        // 5.
        int err = 0;
        int cIdLen = certId.length();
        byte[] packet = new byte[cIdLen + 64];
        int inLen = cIdLen + 4;
        byte[] recv = new byte[128];
        int[] recvLen = new int[1];

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_CHECK_CERT;
        packet[2] = 0;
        packet[3] = (byte) cIdLen;
        System.arraycopy(certId.getBytes(), 0, packet, 4, cIdLen);
        err = conn.hsmProc(socket, packet, inLen, recv, recvLen);
        if (err != 0) {
            return err;
        }
        return Assist.twoByteToInt(recv, 4);
    }

    //加密
    public byte[] encEnvelopeImpl(Socket socket, int opt, String roKey,
                                  byte[] plain, int[] oErr) {
        // Seals plain for the key named roKey. The plaintext is padded to a multiple of 16 and
        // sent with its padded length, then the one-byte key name length and the name. The reply's
        // bytes 4 and 5 give the envelope length, and the envelope starts at byte 6.
        int plainLen = plain.length;
        byte[] packet = new byte[64 + plainLen];
        byte[] envelope = new byte[plainLen + 512];
        int[] envelopeLen = new int[1];
        int err = 0;
        byte[] out = null;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_GENERATE_ENVELOPE;
        packet[2] = (byte) opt;

        // Padding always adds 1 to 16 bytes, each holding the pad count. For example, 21 bytes get
        // 11 bytes of 0x0B to make 32, and 32 bytes get a full block of 0x10 to make 48.
        int plainFillLen = 16 - plainLen % 16;
        plainFillLen += plainLen;
        // Padded input over 63 KiB (64512 bytes) is refused before any request.
        if (plainFillLen > 63*1024) {
            throw new ExecutionException(ERR_PARA, "plain length exceed!");
        }

        packet[3] = (byte)((plainFillLen>>8) & 0xff);
        packet[4] = (byte)(plainFillLen & 0xff);

        System.arraycopy(plain, 0, packet, 5, plain.length);
        Arrays.fill(packet, 5+plainLen, 5+plainFillLen, (byte)(plainFillLen-plainLen));

        packet[5 + plainFillLen] = (byte) roKey.length();
        System.arraycopy(roKey.getBytes(), 0, packet, 6 + plainFillLen, roKey.length());
        int inLen = 6 + plainFillLen + roKey.length();

        err = conn.hsmProc(socket, packet, inLen, envelope, envelopeLen);
        if (err != 0) {
            oErr[0] = err;
            return null;
        }

        int realEnvelopeLen = Assist.twoByteToInt(envelope, 4);
        out = new byte[realEnvelopeLen];
        System.arraycopy(envelope, 6, out, 0, realEnvelopeLen);

        oErr[0] = 0;
        return out;
    }

    //解密
    public byte[] decEnvelopeImpl(Socket socket, int opt, byte[] envelope, int[] oErr) {
        // Opens an envelope and strips the padding added by encEnvelopeImpl. The envelope goes
        // after a two-byte length, and the limit check counts the five header bytes, so envelopes
        // up to 65530 bytes pass.
        int envelopeLen = envelope.length;

        byte[] packet = new byte[64 + envelopeLen];
        byte[] ori = new byte[envelopeLen + 64];
        int[] oriLen = new int[1];
        int err = 0;
        byte[] out = null;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_DECRYPT_ENVELOPE;
        packet[2] = (byte) opt;

        packet[3] = (byte) (envelopeLen / 256);
        packet[4] = (byte) (envelopeLen % 256);
        System.arraycopy(envelope, 0, packet, 5, envelopeLen);
        envelopeLen += 5;

        if(envelopeLen>0xffff) {
            throw new ExecutionException(ERR_PARA, "envelope length exceed!");
        }

        err = conn.hsmProc(socket, packet, envelopeLen, ori, oriLen);
        if (err != 0) {
            oErr[0] = err;
            return null;
        }

        // The last plaintext byte, at ori[5+realOriLen], holds the pad count: a 32-byte result
        // ending in 0x0B leaves 21 bytes.
        int realOriLen = Assist.twoByteToInt(ori, 4);

        // 去掉末尾的填充字节
        realOriLen -= ori[5 + realOriLen];
        out = new byte[realOriLen];
        System.arraycopy(ori, 6, out, 0, realOriLen);

        oErr[0] = 0;
        return (out);
    }

    //加密
    public byte[] encryptEnvelopeBytes(Socket socket, String roKey, byte[] plain) {
        int[] oErr = new int[1];
        // These public wrappers send opt value 1 in byte 2 of every envelope request they make.
        return encEnvelopeImpl(socket, 1, roKey, plain, oErr);
    }

    //加密
    public byte[] encryptEnvelopeBytes(Socket socket, String roKey, byte[] plain,
                                       int[] oErr) {
        return encEnvelopeImpl(socket, 1, roKey, plain, oErr);
    }

    //解密
    public byte[] decryptEnvelopeBytes(Socket socket, byte[] envelope, int[] oErr) {
        return decEnvelopeImpl(socket, 1, envelope, oErr);
    }

    //解密
    public byte[] decryptEnvelopeBytes(Socket socket, byte[] envelope) {
        int[] oErr = new int[1];
        return decEnvelopeImpl(socket, 1, envelope, oErr);
    }

    //验证签名私钥证书有效性，参数certId为签名私钥证书Id
    public int checkCert(String certId) {
        return checkCert(null, certId);
    }

    //下载签名私钥证书
    public byte[] downloadCertBytesEx(Socket socket, String certId, int[] errCode) {
        // Reads a certificate by key name. The DER bytes come back at reply offset 6, with their
        // length in bytes 4 and 5.
        int cIdLen = certId.length();
        byte[] packet = new byte[cIdLen + 64];
        int inLen = 4 + cIdLen;
        byte[] dataOut = new byte[1024 * 4];
        int[] recvLen = new int[1];
        byte[] cert = null;
        int err = 0;
        int realLen = 0;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_DOWNLOAD_CERT;
        packet[2] = 0;
        packet[3] = (byte) cIdLen;
        System.arraycopy(certId.getBytes(), 0, packet, 4, cIdLen);

        err = conn.hsmProc(socket, packet, inLen, dataOut, recvLen);
        if (err != 0) {
            errCode[0] = err;
            return null;
        }

        realLen = Assist.twoByteToInt(dataOut, 4);
        cert = new byte[realLen];
        System.arraycopy(dataOut, 6, cert, 0, realLen);

        errCode[0] = 0;
        return cert;
    }

    //下载签名私钥证书
    public byte[] downloadCertBytes(Socket socket, String certId) {
        int[] errCode = new int[1];
        return downloadCertBytesEx(socket, certId, errCode);
    }

    //下载签名私钥证书
    public byte[] downloadCertBytes(String certId) {
        return downloadCertBytes(null, certId);
    }

    //下载签名私钥证书
    public X509Certificate downloadCertEx(Socket socket, String certId, int[] errCode) {
        X509Certificate x509 = null;
        byte[] cert = downloadCertBytesEx(socket, certId, errCode);
        if (cert == null) {
            return null;
        }

        x509 = tryParseCert(cert);
        // A download that succeeded but would not parse returns null, with errCode set to -1
        // rather than the HSM status 0.
        if (x509 == null) {
            errCode[0] = -1;
        }

        return x509;
    }

    //下载签名私钥证书
    public X509Certificate downloadCert(Socket socket, String certId) {
        int[] errCode = new int[1];
        return downloadCertEx(socket, certId, errCode);
    }

    //下载签名私钥证书
    public X509Certificate downloadCert(String certId) {
        return downloadCert(null, certId);
    }

    /**
     * Sends one block of a file: file id, offset and block length as four-byte big-endian values
     * at bytes 4, 8 and 12, then the data from byte 16.
     */
    private int uploadFile(Socket socket, int fileId, int offset, byte[] db, int dbLen) {
    byte[] packet = new byte[BLOCK_FILELEN + 1000];
    byte[] recv = new byte[16];
    int[] recvLen = new int[1];
    int err = 0;

    packet[0] = FUNC_CNAPS_CERT;
    packet[1] = CMD_UPLOAD_FILE;
    packet[2] = 0x0;
    packet[3] = 0x0;
    Assist.intConvCopy(fileId, packet, 4);
    Assist.intConvCopy(offset, packet, 8);
    Assist.intConvCopy(dbLen, packet, 12);
    System.arraycopy(db, 0, packet, 16, dbLen);

    err = conn.hsmProc(socket, packet, 16 + dbLen, recv, recvLen);
    if (err != 0) {
      return err;
    }
    return 0;
  }

  /**
   * Sends a 10-byte request made of the header and zero bytes, and reports only whether hsmProc
   * returned 0.
   */
  public boolean loopback(Socket socket) {
        byte[] packet = new byte[100];
        byte[] recv = new byte[100];
        int[] recvLen = new int[1];
        int err = 0;

        packet[0] = FUNC_CNAPS_CERT;
        packet[1] = CMD_LOOPBACK;
        packet[2] = 0x0;
        packet[3] = 0x0;

        err = conn.hsmProc(socket, packet, 10, recv, recvLen);
        if (err != 0) {
            return false;
        }

        return true;
    }

  /**
   * Uploads a file in BLOCK_FILELEN chunks, stopping at the first failing block. A 20000-byte file
   * goes as 8000 bytes at offset 0, 8000 at 8000 and 4000 at 16000. A 16000-byte file goes as two
   * full blocks, and an empty file as one empty block.
   */
  private int uploadFile(Socket socket, int fileId, String fullPath) {
    int err = 0;
    byte[] db = new byte[BLOCK_FILELEN + 128];
    int offset = 0;
    int dbLen = 0;
    try {
      RandomAccessFile fs = new RandomAccessFile(fullPath, "r");
      int fileLen = (int) fs.length();
      while (fileLen > BLOCK_FILELEN) {
        fs.read(db, 0, BLOCK_FILELEN);
        err = uploadFile(socket, fileId, offset, db, BLOCK_FILELEN);
        if (err != 0) {
          fs.close();
          return err;
        }
        offset += BLOCK_FILELEN;
        fileLen -= BLOCK_FILELEN;
      }

      fs.read(db, 0, fileLen);
      fs.close();

      dbLen = fileLen;
      err = uploadFile(socket, fileId, offset, db, dbLen);
      if (err != 0) {
        return err;
      }
    }
    catch (Exception e) {
      // I/O failures are printed and returned as -1.
      e.printStackTrace();
      return -1;
    }

    return 0;
  }

  /**
   * Sends the file id and a two-byte big-endian file type, and returns the hsmProc status.
   */
  private int ActFile(Socket socket, int fileId, int fileType) {
    byte[] packet = new byte[16];
    byte[] recv = new byte[16];
    int[] recvLen = new int[1];
    int err = 0;

    packet[0] = FUNC_CNAPS_CERT;
    packet[1] = CMD_ACT_FILE;
    packet[2] = 0x0;
    packet[3] = 0x0;
    Assist.intConvCopy(fileId, packet, 4);
    packet[8] = (byte) (fileType / 256);
    packet[9] = (byte) (fileType % 256);

    err = conn.hsmProc(socket, packet, 10, recv, recvLen);
    if (err != 0) {
      return err;
    }

    return 0;
  }

  /**
   * ActFile runs only after every block of the file was uploaded; a failed upload returns its
   * status instead.
   */
  public int uploadCrlZipFile(Socket socket, String filename) {
    int err = 0;
    err = uploadFile(socket, IDF_CRL, filename);
    if (err != 0) {
      return err;
    }
    return ActFile(socket, IDF_CRL, 0);
  }
}
