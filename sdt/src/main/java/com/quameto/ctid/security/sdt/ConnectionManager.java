/*
 * Keeps one process-wide set of socket pools, one per HSM address in a properties file, shared by
 * a client count. The first getInstance opens the log, reads the config and builds the pools; each
 * later call only adds a client, and release closes every pool once the count falls back to zero.
 * Callers pick a pool by index to check out a socket that has already passed a password login,
 * then return it with freeConnection or drop it with closeConnection. Under conn_type 2 each
 * checkout opens a fresh authenticated socket and freeing closes it; otherwise idle sockets are
 * reused up to a per-pool cap. A background checker retries logins on invalid pools every two
 * seconds until all of them are valid.
 */
package com.quameto.ctid.security.sdt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ConnectionManager
{
	/**
	 * Created by the first getInstance call and kept from then on.
	 */
	private static ConnectionManager instance;
	/**
	 * Raised by every getInstance call and lowered by every release, so each getInstance needs a
	 * matching release.
	 */
	public static int clients;
	public PrintWriter log;

	int debug = 0;
	private Vector<ConnectionPool> pools;
	/**
	 * Starts as a thread that is never started, so isAlive is false and the first startChecker
	 * launches a real checker.
	 */
	static Thread chkthr = new Thread();

	static final int MAX_HSM_NUM = 6;

	/**
	 * Put in status[0] when policy 2 refuses an invalid pool; ERR_TCP_CONNECT marks a failed TCP
	 * connect and ERR_COMMUNICATION a failed exchange.
	 */
	static final int ERR_NOT_VALID 		= 0x20;
	static final int ERR_COMMUNICATION 	= 0x3C;
	static final int ERR_TCP_CONNECT 	= 0x41;

	static final byte FUNC_CNAPS_CERT = (byte)0xC1;
	static final byte CMD_VER_PWD = 0x00;

	public int hsm_count;
	public int hsm_port;
	public int policy;
	public int conn_timeout;
	public int conn_type;
	/**
	 * SHA-1 digest of the configured password, sent in every login; HsmClient.setAuth can
	 * overwrite it.
	 */
	public byte[] auth_code = new byte[20];

	public static synchronized ConnectionManager getInstance()
	{
		return getInstance(null, null);
	}

    public static synchronized ConnectionManager getInstance(String confFile, String logFile)
    {
		// The paths matter only on the first call; later calls ignore them.
		if(instance == null)
		{
			instance = new ConnectionManager(confFile, logFile);
		}
		clients++;
		return instance;
    }

	private ConnectionManager(String confFile, String logFile)
	{
		// MAX_HSM_NUM only sets the starting capacity; readConfFile can add more pools.
		pools = new Vector<ConnectionPool>(MAX_HSM_NUM);
		int ret = init(confFile, logFile);
		// Thrown, so getInstance keeps no manager without pools and a later call builds it again.
		if(ret != 0)
			throw new ExecutionException(ret, "can't use HSM config file, errcode=" + ret);
    }

	public void freeConnection(int poolid, Socket conn)
	{
		// poolid must lie in 0..pools.size()-1, or Vector.get throws.
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			pool.freeConnection(conn);
	}

	public void closeConnection(int poolid, Socket conn)
	{
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			pool.closeConnection(conn);
	}

	/**
	 * On a null return, status[0] holds the error code set on the way, such as ERR_NOT_VALID or
	 * ERR_TCP_CONNECT.
	 */
	public Socket getConnection(int poolid, long timeout, int[] status)
	{
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			return pool.getConnection(timeout, status);
		return null;
	}

	public String getPoolIP(int poolid)
	{
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			return pool.ipaddr;
		return null;
	}

	public int getPoolCheckdOut(int poolid)
	{
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			return pool.checkedOut;
		return -1;
	}

	/**
	 * Closes this pool's idle sockets and marks it invalid, so under policy 2 it is refused until
	 * the checker logs in again.
	 */
	public void releaseConnection(int poolid)
	{
		ConnectionPool pool = pools.get(poolid);
		if(pool != null)
			pool.release();
	}

	/**
	 * Pools are closed only when the last client releases. Earlier calls just decrement the
	 * counter, under the class lock that getInstance takes too.
	 */
	public void release()
	{
		synchronized(ConnectionManager.class)
		{
			if(--clients != 0)
				return;

			Enumeration<ConnectionPool> allPools = pools.elements();
			while(allPools.hasMoreElements())
			{
				ConnectionPool pool = allPools.nextElement();
				pool.release();
			}
		}
	}

	/**
	 * Returns 0 when the file opens and api.ERR_PARA when it cannot. On failure, logging falls back
	 * to stderr.
	 */
	public int setLogFile(String logFile)
	{
		String fs = System.getProperty("file.separator");
		if(logFile == null)
		{
			// The platform's file separator picks between the Windows and the Unix default path.
			if(fs.equals("\\"))
				logFile =  "C:\\SJL10\\certAPI.log";
			else
				logFile =  "/SJL10/certAPI.log";
		}

		try
		{
			// Opened in append mode with autoflush, so each log line reaches the file at once.
			this.log = new PrintWriter(new FileWriter(logFile, true), true);
			return 0;
		}
		catch(IOException e)
		{
			System.err.println("can't open log file: " + logFile);
			this.log = new PrintWriter(System.err, true);
		}
		return api.ERR_PARA;
	}

	/**
	 * Without a path, certAPI.ini in the working directory is tried first, then the fixed default.
	 * Any failure to read throws ExecutionException with code -16.
	 */
	public int readConfFile(String confFile)
	{
		String tmp, fs;
		String conf_file = "";
		tmp = "";

        Properties p = new Properties();
		try
		{
			if(confFile == null)
			{
				fs = System.getProperty("file.separator");
				tmp = System.getProperty("user.dir");
				if(fs.equals("\\"))
					tmp += "\\";
				else
					tmp += "/";
				conf_file = tmp + "certAPI.ini";

				if(!new File(conf_file).exists())
				{
					if(fs.equals("\\"))
						conf_file =  "C:\\SJL10\\certAPI.ini";
					else
						conf_file =  "/SJL10/certAPI.ini";
				}
			}
			else
				conf_file = confFile;

			InputStream in = new FileInputStream(conf_file);
			try
			{
				p.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
			if(debug > 0)
				e.printStackTrace();
			throw new ExecutionException(-16,
					"can't read HSM config file:" + conf_file);
		}

		// Integer.valueOf is outside the try, so a non-numeric value throws NumberFormatException
		// to the caller.
		this.hsm_count = Integer.valueOf(p.getProperty("hsm_count", "1"));
		this.hsm_port  = Integer.valueOf(p.getProperty("port", "9878"));
		this.conn_timeout = Integer.valueOf(p.getProperty("conn_timeout", "5000"));
		this.policy = Integer.valueOf(p.getProperty("policy", "1"));
		this.conn_type = Integer.valueOf(p.getProperty("conn_type", "1"));
		String str_pwd= p.getProperty("password", "");

		try
		{
			MessageDigest sha1= MessageDigest.getInstance("SHA-1");
			sha1.update(str_pwd.getBytes(), 0, str_pwd.length());
			byte[] pwd = sha1.digest();
			// SHA-1 yields exactly 20 bytes, so the digest fills all of auth_code.
			System.arraycopy(pwd, 0, auth_code, 0, 20);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}

		int maxConn = 128;
		if(conn_type == 2)
			maxConn = 1024;

		ConnectionPool pool;
		int i, tmpcount = this.hsm_count;
		// Reads hsm1.ipaddr to hsmN.ipaddr and skips absent keys. With hsm_count=3 and no hsm2
		// entry, two pools sit at positions 0 and 1 (their index fields are 0 and 2) and hsm_count
		// becomes 2. Pools are appended, so a repeat call adds to the ones already there.
		for(i = 0; i < this.hsm_count; i ++)
		{
			tmp = p.getProperty("hsm" + (i + 1) + ".ipaddr");
			if(tmp == null){
				tmpcount --;
				continue;
			}
				pool = new ConnectionPool(i, tmp, maxConn);
				pools.add(pool);
		}
		this.hsm_count = tmpcount;

		if(this.hsm_count < 1)
		{
			log("no available ipaddr in ini file:" + conf_file);
			return -16;
		}

		// With one HSM, policy 1 lets an invalid pool still be tried instead of failing at once
		// with ERR_NOT_VALID.
		if(this.hsm_count == 1)
			this.policy = 1;

		return 0;
	}

	private int init(String confFile, String logFile)
	{
		// The log opens first, so readConfFile can log when no address is found.
		setLogFile(logFile);
		return readConfFile(confFile);
	}

	/**
	 * Synchronized so lines from different threads do not interleave.
	 */
	public synchronized void log(String msg)
	{
		Date date = new Date();
		String dt = DateFormat.getDateTimeInstance().format(date);
		log.println(dt + ": " + msg );
	}

	public synchronized void startChecker()
	{
		// A new checker starts only after the previous one has ended, so at most one runs at a
		// time.
		if(!chkthr.isAlive())
		{
			chkthr = new Thread(checkThread());
			chkthr.start();
		}
	}

	private synchronized Runnable checkThread()
	{
		return new Runnable()
		{
			public void run()
			{
				int i, nok = 0, ret;
				Socket sock = null;
				ConnectionPool pool;

				// nok starts at 0, so the loop makes at least one pass; it ends once every pool
				// counts as valid.
				while(nok < hsm_count)
				{
					try {Thread.sleep(2000);} catch(Exception e){}

					nok = 0;
					for(i = 0; i < hsm_count; i ++)
					{
						pool = pools.get(i);
						if(pool == null)
							continue;

						if(pool.valid)
						{
							nok ++;
							continue;
						}

						try
						{
							// This constructor connects at once; conn_timeout applies only to the
							// reads that follow.
							sock = new Socket(pool.ipaddr, hsm_port);
							if(sock == null)
								continue;
							// An HSM that does not answer the login must not hold up the other pools.
							sock.setSoTimeout(conn_timeout);
							sock.setSoLinger(true, 0);

							// The probe socket is closed either way; a successful login only flags
							// the pool as valid, and later checkouts open their own sockets.
							ret = pool.loginHsm(sock);
							if(ret != 0)
								sock.close();
							else
							{
								nok ++;
								sock.close();
								pool.valid = true;
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		};
	}

    class ConnectionPool
    {
		/**
		 * Idle sockets, handed out oldest first.
		 */
		private Vector<Socket> freeConnections = new Vector<Socket>();
		private int maxConn;
		private int index;
		private String ipaddr;
		/**
		 * Sockets handed out and not yet returned; compared with maxConn before a new one is
		 * opened.
		 */
		public int checkedOut;
		/**
		 * Set false when a connect or login fails or on release; policy 2 refuses pools whose flag
		 * is false.
		 */
		private boolean valid;

		public ConnectionPool(int index, String ipaddr, int maxConn)
		{
			this.index = index;
			this.ipaddr = ipaddr;

			// A non-positive limit becomes 1, so the pool can still open one socket.
			if(maxConn <= 0)
				maxConn = 1;

			this.maxConn = maxConn;
			// Pools start valid, so the first request tries to connect.
			this.valid = true;
		}

		/**
		 * The socket is no longer checked out. notifyAll wakes callers blocked in getPoolConnection.
		 */
		private synchronized void freePoolConnection(Socket conn)
		{
			freeConnections.addElement(conn);
			checkedOut --;
			notifyAll();
		}
		public void freeConnection(Socket conn)
		{
			if(conn == null)
				return;

			// Under conn_type 2 sockets are never reused: freeing closes the socket, and the count
			// drops only if close succeeds.
			if(conn_type == 2)
			{
				try
				{
					conn.close();
					checkedOut --;
				}
				catch(Exception e)
				{
					if(debug > 0)
					{
						System.err.println(e);
						e.printStackTrace();
					}
				}
				return;
			}
			freePoolConnection(conn);
		}

		public synchronized void closeConnection(Socket conn)
		{
			if(conn == null)
				return;

			try
			{
				conn.close();
				checkedOut --;
			}
			catch(Exception e){}
		}

		/**
		 * Reuses the oldest idle socket, or else opens a new authenticated one while under
		 * maxConn. A failed open marks the pool invalid, with status[0] set by newAuthConnection;
		 * at the cap it returns null and leaves valid as it was.
		 */
		private synchronized Socket getConnection(int[] status)
		{
			Socket conn = null;

			if(freeConnections.size() > 0)
			{
				conn = freeConnections.firstElement();
				freeConnections.removeElementAt(0);
			}
			else if(checkedOut < maxConn)
			{
				conn = newAuthConnection(status);
				if(conn == null)
					valid = false;
			}
			if(conn != null)
			{
				checkedOut ++;
			}

			return conn;
		}

		public synchronized Socket getPoolConnection(long timeout, int[] status)
		{
			Socket conn;
			// Retries after each wake-up; an invalid pool returns null at once instead of waiting.
			while((conn = getConnection(status)) == null)
			{
				if(valid == false)
					return null;

				long startTime = System.currentTimeMillis();

				try
				{
					wait(timeout);
				}
				catch(Exception e){
					if(debug > 0)
					{
						System.err.println(e);
						e.printStackTrace();
					}
				}

				// Only a wait that runs the full timeout ends the call, and each round starts its
				// own timer. With timeout 5000, a wake at 3000 that finds nothing free waits up to
				// 5000 more.
				if((System.currentTimeMillis() - startTime) >= timeout)
				{
					return null;
				}
			}
			return conn;
		}

		public Socket getConnection(long timeout, int[] status)
		{
			Socket conn = null;

			// Under other policies an invalid pool still gets a connection attempt.
			if(valid == false && policy == 2)
			{
				status[0] = ERR_NOT_VALID;
				return null;
			}

			if(conn_type == 2)
			{
				// Opens a fresh socket with no cap and no wait; its outcome sets valid either way.
				conn = newAuthConnection(status);
				if(conn != null)
				{
					checkedOut ++;
					valid = true;
				}
				else
					valid = false;
			}
			else
				conn = getPoolConnection(timeout, status);

			return conn;
		}

		/**
		 * Closes only idle sockets; sockets still checked out stay with their holders while the
		 * count resets to 0.
		 */
		public synchronized void release()
		{
			Enumeration<Socket> allConnections = freeConnections.elements();
			while(allConnections.hasMoreElements())
			{
				Socket conn = allConnections.nextElement();
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
					log("can't close pool" + index + "'s connection");
					if(debug > 0)
						e.printStackTrace();
				}
			}
			freeConnections.removeAllElements();
			this.checkedOut = 0;
			this.valid = false;
		}

		private Socket newConnection()
		{
			Socket sock = null;
			try
			{
				InetSocketAddress addr = new InetSocketAddress(ipaddr, hsm_port);
				sock = new Socket();
				sock.connect(addr, conn_timeout);

				// Reads time out after conn_timeout, and linger 0 makes close reset the connection
				// at once.
				sock.setSoTimeout(conn_timeout);
				sock.setSoLinger(true, 0);
			}
			catch(Exception e)
			{
				log("can't connect to ipaddr " + ipaddr + ", port " + hsm_port);
				return null;
			}
			return sock;
		}

		/**
		 * Frames a request as a two-byte big-endian length, eight ASCII bytes '1' to '8', then the
		 * request; the length counts those eight bytes plus the request. The reply has the same
		 * 10-byte header, and its body (length minus 8 bytes) is read into resp. Returns 0, or
		 * ERR_COMMUNICATION on any failure.
		 */
		int sendRecv(Socket sock, byte[] req, int reqlen, byte[] resp, int[] resp_len)
		{
			int ret, len;
			try
			{
				// The 64 spare bytes leave room for the 10-byte prefix.
				byte[] buffer = new byte[reqlen + 64];
				byte hdr[] = new byte[16];
				OutputStream out;
				InputStream in;

				out = sock.getOutputStream();
				in = sock.getInputStream();

				for(int i = 0; i < 8; i ++)
					buffer[2 + i] = (byte)('1' + i);
				System.arraycopy(req, 0, buffer, 10, reqlen);
				reqlen += 8;

				// Example: reqlen 24 becomes 32, so the prefix is 0x00 0x20 and 34 bytes are
				// written.
				buffer[0] = (byte)(reqlen / 256);
				buffer[1] = (byte)(reqlen % 256);

				out.write(buffer, 0, reqlen + 2);

				// The 10-byte header may arrive in more than one piece.
				for(ret = 0; ret < 10; ret += len)
					if((len = in.read(hdr, ret, 10 - ret)) < 0)
						return ERR_COMMUNICATION;
				len = byteToInt(hdr[0]) * 256 + byteToInt(hdr[1]);

				resp_len[0] = 0;
				int left = len - 8;
				int recvlen = left;
				while(resp_len[0] < recvlen)
				{
					// Reads at most the bytes still owed, so no data from a later reply is taken;
					// if the body is longer than resp, read throws and the catch returns
					// ERR_COMMUNICATION.
					ret = in.read(resp, resp_len[0], left);
					if(ret <= 0)
						return ERR_COMMUNICATION;
					left -= ret;
					resp_len[0] += ret;
				}
				return 0;
			}
			catch(Exception e)
			{
				return ERR_COMMUNICATION;
			}
		}

		/**
		 * Maps a signed byte to 0..255; (byte)0xC1 is -63 and becomes 193.
		 */
		int byteToInt(byte val)
		{
			if(val < 0)
				return (256 + val);
			return val;
		}

		/**
		 * The 24-byte request is the function byte, the command byte, a two-byte length 0x0014
		 * (20), then auth_code. The result is the reply's status word from bytes 2 and 3, where 0
		 * means accepted, or ERR_COMMUNICATION if the exchange fails.
		 */
		private int loginHsm(Socket sock)
		{
			int ret;
			int[] len = new int[1];
			int inlen = 24;
			byte[] inbuf = new byte[inlen + 16];
			byte[] outbuf = new byte[16];

			inbuf[0] = FUNC_CNAPS_CERT;
			inbuf[1] = CMD_VER_PWD;
			inbuf[2] = 0;
			inbuf[3] = 0x14;
			System.arraycopy(auth_code, 0, inbuf, 4, 0x14);

			ret = sendRecv(sock, inbuf, inlen, outbuf, len);
			if(ret != 0)
				return ret;
			ret =  byteToInt(outbuf[2]) * 256 + byteToInt(outbuf[3]);
			return ret;
		}

		/**
		 * Sets status[0] to ERR_TCP_CONNECT on a connect failure, or else to the login result; a
		 * rejected login closes the socket.
		 */
		private Socket newAuthConnection(int[] status)
		{
			Socket sock = newConnection();
			if(sock == null)
			{
				status[0] = ERR_TCP_CONNECT;
				return null;
			}

			int ret = loginHsm(sock);
			status[0] = ret;
			if(ret != 0)
			{
				try
				{
					sock.close();
				}
				catch(Exception e){}
				return null;
			}
			return sock;
		}
    }
}
