package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.FieldUtil;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Iterator;
import java.util.List;

public class Proxy {
	public static final String CMD_P00_REQUEST_CONNECT     = "P00";
	public static final String CMD_P01_RESPONSE_CONNECT    = "P01";
	public static final String CMD_P02_REQUEST_SEND        = "P02";
	public static final String CMD_P03_RESPONSE_SEND       = "P03";
	public static final String CMD_P04_REQUEST_RECV        = "P04";
	public static final String CMD_P05_RESPONSE_RECV       = "P05";
	public static final String CMD_P06_REQUEST_DISCONECT   = "P06";
	public static final String CMD_P07_RESPONSE_DISCONECT  = "P07";
	public static final String POS_CONNECT_ERROR           = "POS_CONNECT_ERROR";
	public static final String HOST_CONNECT_ERROR          = "HOST_CONNECT_ERROR";
	public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";

	private ProxyPosConnection         posConnection;
	private ProxyHostConnection        hostConnection;
	private List<CommandHandler> commandHandlers;

	public Proxy (ProxyPosConnection posConnection, ProxyHostConnection hostConnection,
	              List<CommandHandler> commandHandlers) {
		this.posConnection = posConnection;
		this.hostConnection = hostConnection;
		this.commandHandlers = commandHandlers;
	}

	public String proxyProcess (String posMessage) {
		RespondsMsg respondsMsg = null;

		try {
			try {
				String header = FieldUtil.getField (posMessage, "\u0003", 0, 1);
				String commandType = FieldUtil.getField (header, "\u001c", 0, 1);
				String host = FieldUtil.getField (header, "\u001c", 2, 1);
				String port = FieldUtil.getField (header, "\u001c", 3, 1);
				String timeOut = FieldUtil.getField (header, "\u001c", 4, 1);

				respondsMsg = new RespondsMsg (commandType, "", 0,
				                               StringUtil.toInt (timeOut), host, StringUtil.toInt (port));
			} catch (Exception e) {
				e.printStackTrace ();
				Log.exceptionLog (e);
			}

			int openResult = posConnection.open();
			if (openResult < 0) {
				LogStaticWrapper.getLog ().v ("OPEN USB CONNECTION ERROR");
				return POS_CONNECT_ERROR;
			}

			HandleResult handleResult;

			String messageToHost = "";

			//handle first message; only the first matching P00 handler is used
			for (CommandHandler eachHandler : commandHandlers) {
				if (eachHandler.shouldHandleTheCommand (respondsMsg.cmd) &&
				    eachHandler instanceof CommandP00Handler) {

					CommandP00Handler p00Handler = (CommandP00Handler)eachHandler;
					handleResult = p00Handler.handleFirstP00 (posMessage, respondsMsg,
					                                          posConnection, hostConnection);

					// 1: return the message, 2: send the message on the next exchange
					if (handleResult.action == 1) {
						return handleResult.msg;
					}
					else if (handleResult.action == 2) {
						messageToHost = handleResult.msg;
					}
					break;
				}
			}

			while (true) {
				StringBuffer socketReveive = new StringBuffer ();

				int recvLength = posConnection.exchange(messageToHost, socketReveive);

				if (isError (recvLength)) {
					return POS_CONNECT_ERROR;
				}
				else {
					respondsMsg = unpack (socketReveive.toString ());
					String msgFromHost = socketReveive.toString ();

					// only the first handler that accepts the command handles it
					for (CommandHandler eachHandler : commandHandlers) {
						if (eachHandler.shouldHandleTheCommand (respondsMsg.cmd)) {
							handleResult = eachHandler.handle (msgFromHost, respondsMsg,
							                                   posConnection, hostConnection);

							if (handleResult.action == 1) {
								return handleResult.msg;
							}
							else if (handleResult.action == 2) {
								messageToHost = handleResult.msg;
							}
							break;
						}
					}
				}
			}
		} finally {
			for (CommandHandler eachHandler : commandHandlers) {
				if (eachHandler instanceof CommandP04Handler) {
					((CommandP04Handler)eachHandler).clear();
				}
			}
			posConnection.close ();
			hostConnection.disconnect ();
		}
	}

	public static boolean isError (int value) {
		if (value < 0)
			return true;

		return false;
	}

	public static RespondsMsg unpack (String s) {
		String hostMessage = "";
		String url = "";
		int urlPort = 0;
		int expectLen = 0;
		int timeout =
				5000;

		String header = FieldUtil.getField (s, "\u0003", 0, 1);
		String commandType = FieldUtil.getField (header, "\u001c", 1, 1);

		if (commandType.equals (CMD_P00_REQUEST_CONNECT)) {
			url = FieldUtil.getField (header, "\u001c", 3, 1);
			String port = FieldUtil.getField (header, "\u001c", 4, 1);
			urlPort = StringUtil.toInt (port);
		}
		else if (commandType.equals (CMD_P02_REQUEST_SEND)) {
			hostMessage = FieldUtil.getField (header, "\u001c", 3, 1);
		}
		else if (commandType.equals (CMD_P04_REQUEST_RECV)) {
			String s1 = FieldUtil.getField (header, "\u001c", 3, 1);
			expectLen = StringUtil.toInt (s1);
			String timeOutStr = FieldUtil.getField (header, "\u001c", 4, 1);
			timeout = StringUtil.toInt (timeOutStr);
		}

		return new RespondsMsg (commandType, hostMessage, expectLen, timeout, url, urlPort);
	}

	public static class RespondsMsg {
		public String cmd;
		public String hostMessage;
		public int    expectLen;
		public int    timeout;
		public String url;
		public int    urlPort;

		public RespondsMsg (String cmd, String hostMessage, int expectLen, int timeout, String url,
		                    int urlPort) {
			this.cmd = cmd;
			this.hostMessage = hostMessage;
			this.expectLen = expectLen;
			this.timeout = timeout;
			this.url = url;
			this.urlPort = urlPort;
		}

		@Override
		public String toString () {
			return
					String.format ("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d",
					               cmd, hostMessage, expectLen, timeout, url, urlPort);
		}
	}

	public static String packRequest (String cmd, String systemid, String deviceid, String bufData) {
		StringBuilder sb = new StringBuilder (cmd);
		sb.append ("\u001c");
		sb.append ("1.53");
		sb.append ("\u001c");
		sb.append (systemid);
		sb.append ("\u001c");
		sb.append (deviceid);

		// pad the device id to 32 characters
		if (deviceid.length () < 32) {
			for (int i = 0; i < 32 - deviceid.length (); i++) {
				sb.append (" ");
			}
		}

		if (cmd.equals (CMD_P01_RESPONSE_CONNECT) || cmd.equals (CMD_P03_RESPONSE_SEND) ||
		    cmd.equals (CMD_P07_RESPONSE_DISCONECT)) {
			sb.append ("\u0003");
		}
		else if (cmd.equals (CMD_P05_RESPONSE_RECV)) {
			sb.append ("\u001c");
			sb.append (bufData);
			sb.append ("\u0003");
		}

		String temp = sb.toString ();
		String s2 = String.valueOf (POSLinkCommon.lrc (temp));

		sb.append (s2);
		return "\u0002" + sb.toString ();
	}

	public ProxyPosConnection getPosConnection () {
		return posConnection;
	}
}
