package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class CommandBHandler implements CommandHandler
{
	@Override
	public boolean shouldHandleTheCommand(String cmd)
	{
		return cmd.charAt(0) == 'B';
	}

	@Override
	public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos, ProxyHostConnection proxyHost)
	{
		Log log = LogStaticWrapper.getLog();
		log.v(Log.convert2Hex("\u0002" + cmd, 1));
		// the batch response ends the proxy: acknowledge it, then drop the POS connection
		proxyPos.writeData("\u0006", 300);
		proxyPos.close();
		return new HandleResult(cmd, 1);
	}
}
