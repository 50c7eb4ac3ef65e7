package com.lvrenyang.io;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP client. Once a write or read fails, or the peer closes, the client is closed.
 */
public class NETClient {
	private static final String TAG = "NETClient";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public synchronized boolean Open(String host, int port, int timeout) {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			inputStream = s.getInputStream();
			outputStream = s.getOutputStream();
			socket = s;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return IsOpened();
	}

	public boolean IsOpened() {
		return socket != null;
	}

	public synchronized void Close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			socket = null;
		}
	}

	/**
	 * @return bytes written, or -1 when closed or on failure
	 */
	public int Write(byte[] buffer, int offset, int count) {
		try {
			outputStream.write(buffer, offset, count);
			outputStream.flush();
			return count;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			Close();
			return -1;
		}
	}

	/**
	 * @return bytes read, 0 when nothing came within timeout ms, or -1 when closed
	 */
	public int Read(byte[] buffer, int offset, int count, int timeout) {
		try {
			socket.setSoTimeout(timeout);
			int nRead = inputStream.read(buffer, offset, count);
			if (nRead < 0) {
				Close();
			}
			return nRead;
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			Close();
			return -1;
		}
	}
}
