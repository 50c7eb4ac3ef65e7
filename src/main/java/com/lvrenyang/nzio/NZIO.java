package com.lvrenyang.nzio;

/**
 * Base of the byte transports the printer library drives.
 */
public abstract class NZIO {
	public abstract boolean IsOpened();

	/**
	 * @return bytes written, or -1 when closed or on failure
	 */
	public abstract int Write(byte[] buffer, int offset, int count);

	/**
	 * @return bytes read, 0 when nothing came within timeout ms, or -1 when closed
	 */
	public abstract int Read(byte[] buffer, int offset, int count, int timeout);
}
