/*
 * Wraps a TCP socket with data streams for raw byte reads and writes and a length-prefixed string
 * send. When a socket is passed in, its streams are obtained at once. When null is passed, a new
 * unconnected Socket is created and the streams stay null, so SetInOutStream must run after
 * connecting and before any read or write. Every write is flushed immediately.
 */
package com.talberen.mobileCMSclientMulti;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CSocket {
	protected InputStream is = null;
	protected DataInputStream dis = null;
	
	protected OutputStream os = null;
	protected DataOutputStream dos = null;

	protected Socket socket = null;
	
	public CSocket(Socket _socket) throws Exception {
		if (_socket != null) {
			socket = _socket;
			SetInOutStream();
		} else {
			socket = new Socket();
		}
	}
	
	public void SetInOutStream() throws Exception {
		is = socket.getInputStream();
		dis = new DataInputStream(is);
		os = socket.getOutputStream();
		dos = new DataOutputStream(os);
	}

	public int ReadData(byte[] _bBuf) throws Exception {
		return dis.read(_bBuf);
	}

	/**
	 * Loops because a single read may return fewer bytes than asked for. The returned count is
	 * below _nLen only when the stream ends first.
	 */
	public int ReadDataLen(byte[] _bBuf, int _nLen) throws Exception {
		int _sum = 0;
		int _get_len;
		
		while (_sum < _nLen) {
			_get_len = dis.read(_bBuf, _sum, _nLen - _sum);
			if (_get_len < 0) {
				break;
			}
			_sum += _get_len;
		}
		return _sum;
	}

	public void WriteData(byte[] _bBuf) throws Exception {
		dos.write(_bBuf);
		dos.flush();
	}

	public void WriteDataLen(byte[] _bBuf, int _nLen) throws Exception {
		dos.write(_bBuf, 0, _nLen);
		dos.flush();
	}
	
	/**
	 * Sends a one-byte prefix holding the byte count, then the string in the platform default
	 * charset. A string of more than 255 bytes cannot be framed and throws.
	 */
	public void SendString(String _strString) throws Exception {
		byte[] _len = new byte[1];
		byte[] _name_byte = _strString.getBytes();

		if (_name_byte.length > 255) {
			throw new Exception("string longer than 255 bytes");
		}
		// Counts from 128 to 255 become negative Java byte values, but the low eight bits still
		// hold the count.
		_len[0] = (byte) _name_byte.length;
		WriteData(_len);
		WriteData(_name_byte);
	}
}
