package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ProcessWithCable extends ProcessBase
{
	public static final String CMD_A_09 = "A09";

	private interface ResponseCallback{
		void onResponse(String resposne);
	}

	public static final int TIMEOUT_L = 1000;
	public static final int TIMEOUT_S = 800;
	public static final int TIMEOUT_ERROR = -2;
	public static final int TIMEOUT_WRITE = 5000;

	private INormalConnection connection;
	private Proxy proxy;
	private String lastResponse;

	public ProcessWithCable(INormalConnection connection)
	{
		this.connection = connection;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public ProcessTransResult process() throws Exception
	{
		String data = "";
		initTran();

		InputStream is = null;

		int connect_iret = connection.open();
		if (isErrorCode(connect_iret) == true)
		{
			if(connect_iret == -9){
				transResult.Msg = "Loaded Multiple External UART Jar";
			}
			else if(connect_iret == -10){
				transResult.Msg = "Machine not support UART";
			}
			else{
				transResult.Msg = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
			}
			LogStaticWrapper.getLog().v("Connect Error");
			transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        	return transResult;
		}
		else
		{
			LogStaticWrapper.getLog().v("USB Open success");
		}

		try
		{
			int sendResult = 0;
			File file = null;

			for (int i = 0; i < requestsList.size(); ++i)
			{
				String req = requestsList.get(i);
				String[] items = req.split(",");
				if ( "A18".equals(items[0]))
				{
					if(items.length < 3)
					{
						transResult.Msg = "PACK ERROR ";
						LogStaticWrapper.getLog().v(transResult.Msg);
						return transResult;
					}
					if(file == null)
					{
						file = new File(items[1]);
					}

					if(is == null)
					{
						is = new FileInputStream(file);
					}

					data = buildRequestData(i, items, is, i == requestsList.size() - 1 ? "" + "0" : "" + "1");
					if (data == null)
					{
						transResult.Msg = "PACK ERROR ";
						LogStaticWrapper.getLog().v(transResult.Msg);
						return transResult;
					}
				}
				else
				{
					data = req;
				}
				hasReportedStatus = false;
				response = "";
				int process_tick = 0;
				this.setTimerTick(process_tick);

				boolean ifNeedRecv =  !("1".equals(data.substring(1,2)));
				if (checkProcessTimeout()) {
					return transResult;
				}

				sendResult = sendData(data);
				if (isErrorCode(sendResult))
				{
					LogStaticWrapper.getLog().v("Process Trans Send Error");
					return transResult;
				}

				if (ifNeedRecv == true)
				{
					if (checkProcessTimeout()) {
						return transResult;
					}

					StringBuilder sb = new StringBuilder();
					boolean ifLastPkg = (i == requestsList.size() - 1) ? true:false;
					int iRecvResult = receiveResponse(sb, ifLastPkg);

					response = sb.toString();
					if (iRecvResult < 0) {
						if(iRecvResult == TIMEOUT_ERROR){
							transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
						}else if (iRecvResult == -3){
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						}else if (iRecvResult == -4){
							transResult.Msg = "RECV EOT ERROR";
						}else if (iRecvResult == -1){
							transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
						}else if (iRecvResult != -5){
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						}
						LogStaticWrapper.getLog().e(transResult.Msg + iRecvResult);
						return transResult;
					}

					if (response.length() < 15)
					{
						if(!"TIME OUT".equals(transResult.Code.toString())){
							transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
						}
						LogStaticWrapper.getLog().v(transResult.Msg);
						return transResult;
					}
					if (!StringUtil.isEmpty(lastResponse))
					{
						 if (!handleProxyResponse(lastResponse)) {
							 LogStaticWrapper.getLog().e(transResult.Msg + iRecvResult);
							 return transResult;
						 }
					}
				}
				cancelFlag = 0;
			}
		}
		catch (Exception e)
		{
			Log.exceptionLog(e);
			transResult.Msg = "PACK ERROR ";
			LogStaticWrapper.getLog().v(transResult.Msg);
			return transResult;
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e1)
				{
					Log.exceptionLog(e1);
				}
			}
		}

		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		return transResult;
	}

	@Override
	public void close()
	{
		if(connection != null){
			connection.close();
		}
	}


	private int sendData(String data) throws UnsupportedEncodingException
	{
		if (data.length() > 6000)
		{
			connection.reset();
			int packagesize = 6000;
			int num = data.length() / packagesize;
			if (data.length() % packagesize != 0)
			{
				num++;
			}
			int i;
			for (i = 0; i < 3; i++)
			{
				int sendPointer = 0;
				int ret = 0;
				for (int j = 0; j < num; j++)
				{
					// the last chunk takes whatever is left
					String s = j == num - 1 ? data.substring(sendPointer) : data.substring(sendPointer, sendPointer + packagesize);

					if(isTimeout()){
						LogStaticWrapper.getLog().v(transResult.Msg);
						return -1;
					}
					ret = connection.syncWrite(s, TIMEOUT_WRITE);
					if (ret < 0)
					{
						transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
						transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
						LogStaticWrapper.getLog().v(transResult.Msg);
						return -2;
					}
					sendPointer += packagesize;

				}
				String resultStr = data;
				LogStaticWrapper.getLog().v(Log.convert2Hex(resultStr, 0));

				Integer retInteger = protocolType == ProtocolType.PROTOCOL_TYPE_PJ ? waitForAck() : waitForAckWithTimeout(4000);
				if (retInteger != null)
				{
					return retInteger;
				}
			}
			if (i == 3)
			{
				transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
				transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
				LogStaticWrapper.getLog().v(transResult.Msg);
				return -3;
			}
		}
		else
		{
			return sendAndWaitAck(data);
		}
		return 0;
	}

	private Integer waitForAck() {
		byte[] buffer = new byte[16];
		byte[] tmp = new byte[16];
		int ret = 0;
		int total = 0;
		long start = System.currentTimeMillis();
		while (true){
			if(isTimeout()){
				LogStaticWrapper.getLog().v(transResult.Msg);
				return -1;
			}
			ret = connection.syncRead(tmp, 16 - total, TIMEOUT_L);
			if (ret > 0){
				System.arraycopy(tmp, 0, buffer, total, ret);
				total += ret;
			}
			if (total == 16 || isTimeout(start, 4000)){
				break;
			}
		}

		LogStaticWrapper.getLog().v(Log.convert2Hex(buffer, 0, buffer.length, 1));
		return buffer[15] == '\u0006' ? 0 : null;
	}

	private Integer waitForAckWithTimeout(int timeout) throws UnsupportedEncodingException {
		boolean waitForAck = true;
		int dataLen = 0;
		byte[] buffer = new byte[2];
		byte[] data = new byte[5 * 1024];
		boolean ifStartWithAck = false;
        long start = System.currentTimeMillis();
		while (true)
		{
			if(isTimeout()){
				LogStaticWrapper.getLog().v(transResult.Msg);
				return -1;
			}
			if (connection.syncRead(buffer, 1, TIMEOUT_L) == 1)
			{
				if (waitForAck && buffer[0] == '\u0006') {
					ifStartWithAck = true;
					break;
				} else {
					data[dataLen++] = buffer[0];
					waitForAck = false;
				}
			}
			if (isTimeout(start, timeout)) {
				break;
			}
		}

		String dataStr = "";
		if (!waitForAck) {
			dataStr = new String(data, 0, dataLen, "iso-8859-1");
		}
		String s = ifStartWithAck ? new String(buffer, 0, 1, "iso-8859-1") : dataStr;
		LogStaticWrapper.getLog().v(Log.convert2Hex(s, 1));
		return ifStartWithAck ? 0 : null;
	}

	private int sendAndWaitAck(String data) throws UnsupportedEncodingException
	{
		byte[] buffer = new byte[2];
		int i = 0;
		int ret = 0;
		for (i = 0; i < (1 > 3 ? 3 : 1); i++)
		{
			buffer[0] = 0x00;

			if(isTimeout()){
				LogStaticWrapper.getLog().v(transResult.Msg);
				return -1;
			}

			connection.reset();
			ret = connection.syncWrite(data, TIMEOUT_WRITE);
			if (ret < 0){
				transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + ret;
				LogStaticWrapper.getLog().v(transResult.Msg);
				return ret;
			}

			LogStaticWrapper.getLog().v(Log.convert2Hex(data, 0));
			Integer retInteger  = protocolType == ProtocolType.PROTOCOL_TYPE_PJ ? waitForAck() : waitForAckWithTimeout(8000);
			if (retInteger != null)
			{
				return retInteger;
			}
		}
		transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
		return -1;
	}

	private int receiveResponse(StringBuilder sb, boolean isLast) throws IOException
	{
		String FS = "";
		FS += (char) 0x1c;
		String response = "";
		for (int i = 0; i < 2 * 3; i++)
		{
			if (checkTimeout(isLast)) {
				transResult.Msg = "RECV EOT ERROR";
				LogStaticWrapper.getLog().v(transResult.Msg);
				return -4;
			}
			if(i == 2 * 3 - 1){
				LogStaticWrapper.getLog().e("TIME OUT");
				return -1;
			}

            while(!checkTimeout(isLast)){
				List<Byte> buffer = new ArrayList<>(4096);
				int bufferSize = 1;

				while (true)
    			{
					if (checkTimeout(isLast))
					{
						LogStaticWrapper.getLog().e("TIME OUT");
						return -1;
					}
				    if(1 == cancelFlag)
                    {
                        if (buffer.size() == 0)
                        {
                            StringBuffer responseCancel = new StringBuffer();
                            packCancelCommand(responseCancel);
                            connection.reset();
                            int ret = 0;
                            ret = connection.syncWrite(responseCancel.toString(), TIMEOUT_WRITE);
                            if (ret < 0)
                            {
                                transResult.Msg = "SEND CANCEL CMD ERROR";
                                LogStaticWrapper.getLog().v(transResult.Msg);
                                return  -1;
                            }
                            cancelFlag = 2;
                            String resultStr = responseCancel.toString();
                            LogStaticWrapper.getLog().v(Log.convert2Hex(resultStr, 0));
                        }
                    }

					byte[] tmp = new byte[bufferSize];
				    int received = connection.syncRead(tmp, bufferSize, computeTimeout( bufferSize));
				    if (received > 0)
				    {
						ArrayUtil.addByteArray(buffer, tmp, 0, received);
						if (bufferSize * 2 <= 100){
							bufferSize *= 2;
						}else{
							bufferSize = 100;
						}
				    }else if (received == -1){
							return -3;
					}
				    if(isCompleteMessage(buffer)){
					    break;
				    }
				}

				if (buffer.size() == 0)
				{
					connection.reset();
					String ack = String.valueOf((char) 0X15);
					connection.syncWrite(ack, TIMEOUT_WRITE);
					break;
				}

				if(buffer.get(0) == 0x04 || buffer.get(15) == 0x04){
					LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(buffer), 0, buffer.size(), 1));
					if(sb.length() == 0){
						return TIMEOUT_ERROR;
					}else{
						return 0;
					}
				}


				response = new String(ArrayUtil.byteListToArray(buffer), "iso-8859-1");
				LogStaticWrapper.getLog().v(Log.convert2Hex(response, 1));
				if (POSLinkCommon.checkLrc(buffer))
				{

					// a status report carries the reported status in its fifth field
					if(response.length() > 5 && response.substring(3, 6).contentEquals("A35")){
						String sub = response.substring(3, response.length() -2);
						String[] str = sub.split(FS);
						if(!str[4].isEmpty()) {
							reportedStatus = Integer.parseInt(str[4]);
							hasReportedStatus = true;
							i--;
							continue;
						}
					}

					String tempRetry = response.substring(1, 2);


					if(response.startsWith("\u0002")){
						if(response.length() > 5 && !response.substring(3, 6).contentEquals("P00")){
							addResponse(response);
						}
						lastResponse = response;
						response = response.substring(1).startsWith("PJ") ? response.substring(1) : response.substring(3);
						char temp = response.charAt(response.length() - 2);
						if(temp == '\u0003'){
							response = response.substring(0, response.length() - 2);
						}
					}

					if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
						String packageIndex = response.substring(11, 14);
						sendPjAck(packageIndex);
						sb.append(response.substring(15, response.length() - 1));
						if(!isLast)
						{
							return 0;
						}
					}
					else
					{
						sb.append(response);
						sendAck();
					}
					continue;
				}
				else
				{
					transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
					LogStaticWrapper.getLog().v(transResult.Msg);
					connection.reset();
					String nack = String.valueOf((char) 0X15);
					connection.syncWrite(nack, TIMEOUT_WRITE);
					break;
				}
			}
		}
		return 0;
	}

	void sendAck()
	{
		connection.reset();
		connection.syncWrite(String.valueOf((char) 0X06), TIMEOUT_WRITE);
	}

	void sendPjAck(String package_index){
        connection.reset();
        String ack =  "PJ015000001" + package_index + "0";
		ack += (char)0x06;
		connection.syncWrite(ack, TIMEOUT_WRITE);
		LogStaticWrapper.getLog().v(Log.convert2Hex(ack, 0));
	}

	private boolean checkTimeout(boolean isLast){
		return isLast ? isTimeoutForLastPackage() : isTimeout();
	}

	private boolean checkProcessTimeout() {
		if (isTimeout()) {
			LogStaticWrapper.getLog().v("Process Trans time out");
			return true;
		}

		return false;
	}

	private boolean isCompleteMessage(List<Byte> buffer) {
		try {
			return protocolType == ProtocolType.PROTOCOL_TYPE_PJ ? isCompletePjFrame(buffer) : isCompleteLegacyFrame(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private boolean isCompleteLegacyFrame(List<Byte> buffer) {
		if(buffer.size() == 0){
			return false;
		}

		if (buffer.contains((byte)0x04) && buffer.size() == 1) {
			return true;
		}

		List<Byte> list = buffer.subList(0, buffer.size() - 1);
		if (!list.contains((byte) 0x02) || list.lastIndexOf((byte) 0x03) != list.size() - 1) {
			return false;
		}

		return true;
	}

	private boolean isCompletePjFrame(List<Byte> buffer) throws UnsupportedEncodingException {
		if(buffer.size() == 0){
			return false;
		}
		String response = new String(ArrayUtil.byteListToArray(buffer), "iso-8859-1");
		if (buffer.contains((byte)0x04) && buffer.size() == 16) {
			return true;
		}

		List<Byte> list = buffer.subList(0, buffer.size() - 1);
		response = response.substring(1);
		int pjIndex = response.indexOf("PJ");
		if (response.startsWith("PJ") && response.length() > 15) {
			int len = Integer.parseInt(response.substring(pjIndex + 2, pjIndex + 5));
			len += Integer.parseInt(response.substring(pjIndex + 5, pjIndex + 11));

			if (!list.contains((byte) 0x02) || buffer.size() != len + 2) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	// read timeout grows with the requested chunk size
	public static int computeTimeout(int bufferSize)
	{
		double x1 = (133 - bufferSize) / 33;
		Integer TimeoutLine = 25 / (int) x1;
		return TimeoutLine;
	}


	private boolean handleProxyResponse(String response) {
		return filterResponse(response, new ResponseCallback() {
			@Override
			public void onResponse(String resposne) {
				if (!StringUtil.isEmpty(resposne))
				{
					addResponse(resposne);
				}
			}
		});
	}

	@Override
	protected void addResponse(String response){
		super.addResponse(response);
	}

	protected boolean filterResponse(String response, ResponseCallback callback){
		String cmd = response.substring(3, 6);
		String hostRsp = "P00";
		if (cmd.equals(hostRsp) && proxy != null) 
		{
			if (response.startsWith("\u0002"))
			{
				response = response.substring(3);
				char temp = response.charAt(response.length() - 2);
				if (temp == 0x03)
				{
					response = response.substring(0, response.length() - 2);
				}
			}
			String proxyResult = proxy.proxyProcess(response);
			if (proxyResult.equals("HOST_CONNECT_ERROR") || proxyResult.equals("POS_CONNECT_ERROR")) {
				transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
				transResult.Msg = "POSLINK PROXY ERROR: PROXY " + proxyResult;
				return false;
			}
			callback.onResponse(proxyResult);
		}
		callback.onResponse("");
		return true;
	}

	private String buildRequestData(int index, String[] items, InputStream is, String status) throws IOException {
		String req;
		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
			String base64 = RequestPacker2.readBase64Chunk(is, PJ_DATA_SIZE);
			String offset = String.valueOf(PJ_DATA_SIZE * index);
			String body = RequestPacker2.buildUploadResourceJson(items[2], offset, status, base64);
			if (StringUtil.isEmpty(body)) {
				return null;
			}
			req = RequestPacker2.buildFrame(body, index, status, true);
		} else {
			String data = RequestPacker2.readBase64Chunk(is, 3000);
			req = RequestPacker2.buildFileChunkFrame(index, data, status, items[2]);
		}
		return req;
	}
	
	private static boolean isErrorCode(int code)
	{
		return code < 0 ? true : false;
	}
}
