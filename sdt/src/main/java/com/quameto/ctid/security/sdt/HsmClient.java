/*
 * Sends one framed request to an HSM, through a session socket the caller gives or through the
 * shared ConnectionManager's pools. On the session path a nonzero status other than 0x113 throws
 * ExecutionException; on the pool path sockProc returns a code and fails over across pools,
 * starting from the shared index g_curno. Log and config paths set before the first pooled call go
 * into creating the manager; once it exists, the setters forward to it. A reply counts as
 * processed only if its second byte is the request's second byte plus one.
 */
package com.quameto.ctid.security.sdt;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

public class HsmClient {

    private static HsmClient instance;
    /**
     * b_log 0, set by setLogFile(null), silences log only while no manager exists.
     */
    int b_log = 1, debug = 0;
    String logFile = null, confFile = null;

    // for error code
    final int ERR_TCP_CONNECT = 0x41;
    final int ERR_COMMUNICATION = 0x3C;
    final int ERR_PKG_UNPROCESSED = 2;
    final byte CMD_VER_PWD = 0x00;

    /**
     * Static, so every HsmClient shares one manager, created by the first hsmProc without a
     * session or by setAuth.
     */
    static ConnectionManager cm = null;
    /**
     * Pool index where the next sockProc starts; shared by all threads and read in sockProc
     * without the lock.
     */
    static int g_curno = 0;

    public static synchronized HsmClient getInstance() {
        if(instance == null)
            instance = new HsmClient();
        return instance;
    }

    /**
     * Moves to the next pool and wraps to 0: with hsm_count 3, curno 2 gives 0. The result is also
     * stored in g_curno, so each move changes where other calls start.
     */
    synchronized int changeCurno(int curno) {
        g_curno = curno + 1;
        if (g_curno >= cm.hsm_count)
            g_curno = 0;
        return g_curno;
    }

    public void setLogFile(String logFile) {
        if (logFile == null) {
            b_log = 0;
            return;
        }
        this.logFile = logFile;
        if (cm != null) cm.setLogFile(logFile);
    }

    public void setConfFile(String confFile) {
        this.confFile = confFile;
        // On an existing manager this rereads the file's values and appends its pools.
        if (cm != null) cm.readConfFile(confFile);
    }

    /**
     * Without a manager each message opens the file in append mode, writes one line and closes it;
     * with one, the manager's log is used and b_log is ignored.
     */
    public synchronized void log(String msg) {
        if (cm == null) {
            if (b_log == 0) return;
            if (logFile == null) {
                String fs = System.getProperty("file.separator");
                if (fs.equals("\\")) logFile = "C:\\SJL10\\certAPI.log";
                else logFile = "/SJL10/certAPI.log";
            }
            PrintWriter log;
            try {
                log = new PrintWriter(new FileWriter(logFile, true), true);
            }
            catch (IOException e) {
                System.err.println("can't open logfile: " + logFile);
                // Closing this writer below must leave System.err open.
                log = new PrintWriter(System.err) {
                    public void close() { flush(); }
                };
            }
            Date date = new Date();
            String dt = DateFormat.getDateTimeInstance().format(date);
            log.println(dt + ": " + msg);
            log.close();
        }
        else cm.log(msg);
    }

    /**
     * Uses the same framing as ConnectionManager's sendRecv, but returns 76, 92 or 108 to tell a
     * header failure, a body failure and an exception apart.
     */
    int sendRecv(Socket sock, byte[] req, int reqlen, byte[] resp, int[] resp_len) {
        int ret, len;
        try {
            byte[] buffer = new byte[reqlen+64];
            byte hdr[] = new byte[16];
            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();
            if (debug > 0)
                Assist.dump_char("req", req, reqlen);
            for (int i = 0; i < 8; i++)
                    buffer[2 + i] = (byte) ('1' + i);
            System.arraycopy(req, 0, buffer, 10, reqlen);
            reqlen += 8;
            buffer[0] = (byte) (reqlen/256);
            buffer[1] = (byte) (reqlen % 256);
            out.write(buffer, 0, reqlen + 2);
            for (ret = 0; ret < 10; ret += len)
                if ((len = in.read(hdr, ret, 10 - ret)) < 0) return 76;
            len = byteToInt(hdr[0]) * 256 + byteToInt(hdr[1]);
            resp_len[0] = 0;
            int left = len - 8;
            int recvlen = left;
            while (resp_len[0] < recvlen) {
                ret = in.read(resp, resp_len[0], left);
                if (ret <= 0) return 92;
                left -= ret;
                resp_len[0] += ret;
            }
            if (debug > 0) {
                Assist.dump_char("resp", resp, resp_len[0]);
            }
            return 0;
        }
        catch (Exception e) {
            if (debug != 0) {
                    System.err.println(e);
                    e.printStackTrace();
            }
            return 108;
        }
    }

    static int byteToInt(byte val) {
        if (val < 0) return (256 + val);
        return val;
    }

    /**
     * A failed exchange throws SecuritySocketBrokenException with its code. Otherwise a reply
     * whose second byte is not the request's plus one returns ERR_PKG_UNPROCESSED; for command
     * 0x00 the reply must carry 0x01.
     */
    int sendRecvEx(Socket sock, byte[] req, int reqlen, byte[] resp, int[] resp_len) {
        int ret = sendRecv(sock, req, reqlen, resp, resp_len);
        if (ret != 0)
                throw new SecuritySocketBrokenException(ret, "SendRecv fail.");
        else {
                if (resp[1] != (req[1] + 1))
                        return ERR_PKG_UNPROCESSED;
                ret = byteToInt(resp[2]) * 256 + byteToInt(resp[3]);
                return ret;
        }
    }

    int hsmSendRecv(Socket session, byte[] req, int reqlen, byte[] resp, int[] resp_len) {
        int ret;
        String fcname = "", msg = "";
        ret = sendRecvEx(session, req, reqlen, resp, resp_len);
        // Status 0x113 is returned like success, without an exception.
        if (ret != 0 && ret != 0x113) {
            fcname = Assist.fc2N(req[1]);
            msg = "Error in " + fcname + "(), errcode=0x" + Integer.toHexString(ret);
            throw new ExecutionException(ret, msg);
        }

        return ret;
    }

    /**
     * Starts at g_curno and tries each pool at most once. Under policy 2, g_curno advances even on
     * success, spreading requests across HSMs. A broken exchange counts as ERR_COMMUNICATION, so its
     * socket goes back and the next pool is tried; any other exception ends the loop with
     * ERR_COMMUNICATION.
     */
    int sockProc(byte[] in, int inlen, byte[] out, int[] outlen) {
        Socket sock;
        try {
            String msg, ip, fcname;
            int ret = ERR_TCP_CONNECT, attempt = 0;
            int[] status = new int[1];
            int poolno = g_curno;
            // Starts from 0 if hsm_count no longer covers the stored index.
            if (poolno >= cm.hsm_count) poolno = 0;
            while (attempt < cm.hsm_count) {
                // Waits up to 5000 ms for a pooled socket.
                sock = cm.getConnection(poolno, 5000, status);
                if (sock == null) {
                    // Under policy 2 a failed checkout starts the checker so that invalid pools
                    // can come back.
                    if (cm.policy == 2) cm.startChecker();
                    ret = status[0];
                    ip = cm.getPoolIP(poolno);
                    msg = "Connect " + ip + " errcode=0x" + Integer.toHexString(ret);
                    poolno = changeCurno(poolno);
                    attempt ++;
                    if (attempt < cm.hsm_count) {
                        ip = cm.getPoolIP(poolno);
                        msg += ". Switching to " + ip;
                    }
                    cm.log(msg);
                    continue;
                }
                // A login command is not sent again, since checkout already logged in; its result
                // is the status checkout left.
                if (in[1] != CMD_VER_PWD)
                    try {
                        ret = sendRecvEx(sock, in, inlen, out, outlen);
                    } catch (SecuritySocketBrokenException e) {
                        ret = ERR_COMMUNICATION;
                    }
                else
                    ret = status[0];

                // The socket is returned before the result is judged.
                cm.freeConnection(poolno, sock);

                if (cm.policy == 2)
                    changeCurno(poolno);

                if (ret == 0) return ret;

                fcname = Assist.fc2N(in[1]);
                ip = cm.getPoolIP(poolno);
                msg = "Call " + ip + " in "+ fcname + "(), errcode=0x" + Integer.toHexString(ret);
                // In pooled mode the socket just freed is among the idle ones this closes, and the
                // pool becomes invalid.
                if (ret == ERR_COMMUNICATION) {
                    cm.releaseConnection(poolno);
                }

                if (cm.policy == 2) cm.startChecker();

                poolno = changeCurno(poolno);

                attempt ++;
                if (attempt < cm.hsm_count) {
                    ip = cm.getPoolIP(poolno);
                    msg += ". Switching to " + ip;
                }
                cm.log(msg);
            }
            // When every pool fails, the last pool's error is returned.
            return ret;
        }
        catch (Exception e) {
            if (debug > 0) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        // Reached only when an exception leaves the loop.
        return ERR_COMMUNICATION;
    }

    public int hsmProc(Socket session, byte[] in, int inlen, byte[] out, int[] outlen) {
        int ret;
        if (session == null) {
            // The first pooled call builds the manager with whatever paths were set by then.
            if (cm == null) cm = ConnectionManager.getInstance(confFile, logFile);
            ret = sockProc(in, inlen, out, outlen);
        }
        else ret = hsmSendRecv(session, in, inlen, out, outlen);
        return ret;
    }

    /**
     * Copies the first 20 bytes of auth into the manager's auth_code, so auth needs at least 20
     * bytes; it applies to later logins, not to sockets already open.
     */
    public void setAuth(byte[] auth) {
        if(cm == null)
            cm = ConnectionManager.getInstance(confFile, logFile);
        System.arraycopy(auth, 0, cm.auth_code, 0, 20);
    }

}
