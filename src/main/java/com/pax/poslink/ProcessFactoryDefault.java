/*
 * Builds the process object for a connection, keyed by a protocol name. The name "UART" wraps a
 * serial connection taken from the settings in a cable process. "TCP" and "SSL" wrap socket
 * connections to the destination IP and port in a socket transaction. "HTTP" and "HTTPS" choose
 * the OkHttp-based connection only when the protocol type is PROTOCOL_TYPE_PJ. Any other name
 * returns null.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;

public class ProcessFactoryDefault
{
	public ProcessBase create(String protocol, CommSetting commParam , ProtocolType protocolType)
	{
		ProcessBase retProcess = null;
		// Matching is exact and case-sensitive, and a null protocol throws NullPointerException
		// here.
		if (protocol.equals("UART"))
		{
			retProcess = new ProcessWithCable(new UartConnection(commParam.getSerialPort(), commParam.getBaudRate()));
		}
		else
		{
			String ip = commParam.getDestIP();
			int port = StringUtil.toInt(commParam.getDestPort());
			if (protocol.equals("TCP"))
			{
				// TCP and both PJ HTTP variants use 15 * 1000 = 15000, while SSL and non-PJ HTTPS
				// use 5000.
				retProcess = new PosLinkSocketTransaction(new TcpConnection(ip, port, 15 * 1000));
			}
			else if (protocol.equals("SSL"))
			{
				retProcess = new PosLinkSocketTransaction(new SSLConnection(ip, port, 5000));
			}
			else if (protocol.equals("HTTP"))
			{
				if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
				{
					retProcess = new ProcessWithHttp(new OkHttpConnection(ip, port, 15 * 1000));
				}
				else
				{
					retProcess = new ProcessWithHttp(new HttpConnection(ip, port, 15 * 1000));
				}
			}
			else if (protocol.equals("HTTPS"))
			{
				if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ)
				{
					retProcess = new ProcessWithHttp(new OkHttpsConnection(ip, port, 15 * 1000));
				}
				else
				{
					retProcess = new ProcessWithHttp(new HttpsConnection(ip, port, 5000));
				}
			}
		}
		return retProcess;
	}

	/**
	 * Callers without a protocol type get PROTOCOL_TYPE_OLD, so HTTP and HTTPS fall to the
	 * non-OkHttp connections.
	 */
	public ProcessBase create(String protocol,CommSetting commParam)
	{
		return create(protocol ,commParam, ProtocolType.PROTOCOL_TYPE_OLD);
	}
}
