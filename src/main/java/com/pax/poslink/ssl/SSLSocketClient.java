/*
 * Wraps a TLS client socket, created from the supplied SSLContext, with flushed writes and
 * short-timeout reads. connect must run first, because write, read and available all use the
 * socket and streams it opens. available checks for input by reading one byte with a 100 ms
 * timeout and parks that byte in pendingBytes. read hands out parked bytes before anything it
 * takes from the stream, so no byte read by available is lost.
 */
package com.pax.poslink.ssl;

import com.pax.poslink.Log;
import com.pax.poslink.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SSLSocketClient
{
	private java.net.Socket socket;
	private OutputStream outputStream;
	private InputStream  inputStream;
	/**
	 * Holds bytes already taken off the stream by available but not yet returned by read; read
	 * always delivers them first, in arrival order.
	 */
	private List<Byte> pendingBytes = new ArrayList<Byte>(16);

	private SSLContext sslContext;

	public SSLSocketClient(SSLContext sslContext)
	{
		this.sslContext = sslContext;
	}

	public void connect(String serverAddr, int serverport, int timeout) throws IOException
	{
		socket = sslContext.getSocketFactory().createSocket();
		SocketAddress socketAddress = new InetSocketAddress(serverAddr, serverport);
		socket.connect(socketAddress, timeout);

		outputStream = socket.getOutputStream();
		inputStream  = socket.getInputStream();
	}

	public void reset()
	{
		pendingBytes.clear();
		if (inputStream.markSupported())
			try { inputStream.reset(); } catch (IOException e) { e.printStackTrace(); }
	}

	public int write(byte[] data) throws IOException
	{
		outputStream.write(data);
		outputStream.flush();
		return data.length;
	}

	/**
	 * Returns at most length bytes and may return fewer, or an empty array when nothing arrived.
	 * Example: with one parked byte, read(4) asks the stream for 3 more; if 2 come, the result is
	 * the parked byte followed by those 2.
	 */
	public byte[] read(int length) throws IOException
	{
		int len = pendingBytes.size();
		if ( len >= length)
		{
			List<Byte> subList = pendingBytes.subList(0, Math.min(length, len));
			byte[] dataToSend = ArrayUtil.byteListToArray(subList);
			if ( dataToSend.length == len )
			{
				pendingBytes.clear();
			} else
			{
				pendingBytes = pendingBytes.subList(dataToSend.length, pendingBytes.size());
			}
			return dataToSend;
		} else
		{
			// One-second timeout; a timeout here escapes as SocketTimeoutException, whereas
			// available swallows it.
			socket.setSoTimeout(1000);
			byte[] data = new byte[length-len];
			int readbytes = inputStream.read(data);

			if (readbytes == data.length && len == 0)
			{
				return data;
			} else
			if (readbytes <= 0 && pendingBytes.isEmpty())
			{
				return new byte[0];
			} else
			{
				// buffered bytes first, then the newly read ones
				byte[] dataBack = new byte[Math.max(readbytes, 0) + len];
				if ( !pendingBytes.isEmpty() ) {
					System.arraycopy(ArrayUtil.byteListToArray(pendingBytes), 0, dataBack, 0, len);
					pendingBytes.clear();
				}
				if (readbytes > 0)
				{
					System.arraycopy(data, 0, dataBack, 0+len, readbytes);
				}

				return dataBack;
			}
		}
	}

	public void close() throws IOException
	{
		if (socket != null)
			socket.close();
		if (outputStream != null)
			outputStream.close();
		if (inputStream != null)
			inputStream.close();
		inputStream = null;
		outputStream = null;
	}

	public boolean available()
	{
		if ( !pendingBytes.isEmpty() ) return true;

		int readbytes = -99;
		boolean hasData = false;
		try 
		{ 
			// Leaves the socket at a 100 ms timeout until the next stream read sets it back to one
			// second.
			socket.setSoTimeout(100);
			byte[] tmp = new byte[1];
			readbytes = inputStream.read(tmp);
			if ( readbytes > 0 )
			{
				ArrayUtil.addByteArray(pendingBytes, tmp, 0, readbytes);
			}
		} catch (SocketTimeoutException se)
		{
			// timeout, no data
		} catch (IOException exception) { Log.exceptionLog(exception); }

		if ( readbytes > 0 ) hasData = true;
		return hasData;
	}
}
