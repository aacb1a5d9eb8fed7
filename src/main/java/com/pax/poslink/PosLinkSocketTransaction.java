package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

class PosLinkSocketTransaction extends ProcessBase {
	private IConnection connection;

	protected PosLinkSocketTransaction() {
		super();
	}

	/**
	 * Description: constructor
	 */
	public PosLinkSocketTransaction(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public ProcessTransResult process() throws Exception {
		// init
		initTran();

		// get request list
		String request = requestsList.get(0);
		String functionName = request.substring(1, 2);
		String[] names = request.split(",");
		boolean needResponse = true;
		if (("1".equals(functionName) || "0".equals(functionName)) && !"A18".equals(names[0])) {
			needResponse = false;
		}

		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) { return sendPjFile(); }

		// plain request packets
		if (!needResponse) { return sendRequests(); }

		return sendPackedFile();
	}

	private ProcessTransResult sendPackedFile() throws Exception {
		InputStream inputStream = null;
		try {
			int requestCount = 0;
			File file = null;
			while (requestCount < requestsList.size()) {
				String requestPacket = requestsList.get(requestCount);
				String[] reqArgs = requestPacket.split(",");
				if ("A18".equals(reqArgs[0])) {
					if (reqArgs.length < 4) {
						transResult.Msg = "PACK ERROR ";
						LogStaticWrapper.getLog().v(transResult.Msg);
						return transResult;
					}

					if (file == null) {
						file = new File(reqArgs[1]);
					}

					if (inputStream == null) {
						inputStream = new FileInputStream(file);
					}

					int fileSize = StringUtil.toInt(reqArgs[3]);
					String fileData = RequestPacker2.readBase64Chunk(inputStream, fileSize);
					String nextFlag = "";
					if (requestCount == requestsList.size() - 1) {
						// Final packet
						nextFlag += "0";
					} else {
						// Not final packet
						nextFlag += "1";
					}

					// Pack file request packet
					requestPacket = RequestPacker2.buildFileChunkFrame(requestCount, fileData, nextFlag, reqArgs[2]);
				}

				hasReportedStatus = false;
				response = "";
				this.setTimerTick(0);
				if (!connect()) { return transResult; }

				// time out check
				if (this.isTimeout()) {
					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				// send initiate request
				int ret = this.sendRequest(requestPacket);
				if (ret < 0) {
					LogStaticWrapper.getLog().e(transResult.Msg + ret);
					return transResult;
				}

				// time out check
				if (this.isTimeout()) {
					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				// receive response
				ret = this.receiveResponse(timeOut, requestCount == requestsList.size() - 1);
				if (ret < 0) {
					if (ret == -2) {
						transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
					} else if (ret == -3) {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					} else if (ret == -4) {
						transResult.Msg = "SOCKET RECV EOT ERROR";
					} else if (ret == -1) {
						transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
					} else {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}

					LogStaticWrapper.getLog().e(transResult.Msg + ret);
					return transResult;
				}

				if (response.length() < 15) {
					if (!"TIME OUT".equals(transResult.Code.toString())) {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}

					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				try {
					Thread.sleep(50);
					connection.close();
				} catch (IOException e) {
					LogStaticWrapper.getLog().debugExceptionPrint(e);
				}

				requestCount++;
				cancelFlag = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			transResult.Msg = "PACK ERROR ";
			LogStaticWrapper.getLog().v(transResult.Msg);
			return transResult;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e1) {
					Log.exceptionLog(e1);
				}
			}
		}

		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		return transResult;

	}

	private ProcessTransResult sendRequests() throws Exception {
		// check connection
		if (!connect()) { return transResult; }

		// process request list
		for (int requestCount = 0; requestCount < requestsList.size(); requestCount++) {
			hasReportedStatus = false;
			response = "";
			this.setTimerTick(0);

			// check need response or not: only the final packet ("0") gets a response
			boolean needResponse = false;
			String functionName = requestsList.get(requestCount).substring(1, 2);
			if ("0".equals(functionName)) {
				needResponse = true;
			}

			// time out check
			if (this.isTimeout()) {
				LogStaticWrapper.getLog().e(transResult.Msg);
				return transResult;
			}

			// send initiate request
			int ret = this.sendRequest(requestsList.get(requestCount));
			if (ret < 0) {
				LogStaticWrapper.getLog().e(transResult.Msg + ret);
				return transResult;
			}

			// time out check
			if (this.isTimeout()) {
				LogStaticWrapper.getLog().e(transResult.Msg);
				return transResult;
			}

			// send without response
			if (!needResponse) {
				cancelFlag = 0;
				continue;
			}

			// receive response
			ret = this.receiveResponse(timeOut, requestCount == requestsList.size() - 1);
			if (ret < 0) {
				if (ret == -2) {
					transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
				} else if (ret == -3) {
					transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
				} else if (ret == -4) {
					transResult.Msg = "SOCKET RECV EOT ERROR";
				} else if (ret == -1) {
					transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
				} else {
					transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
				}
				LogStaticWrapper.getLog().e(transResult.Msg + ret);
				return transResult;
			}

			if (response.length() < 15) {
				if (!"TIME OUT".equals(transResult.Code.toString())) {
					transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
				}
				LogStaticWrapper.getLog().e(transResult.Msg);
				return transResult;
			}

			cancelFlag = 0;
		}

		// sleep for a moment
		try {
			Thread.sleep(50);
			connection.close();
		} catch (IOException e1) {
			LogStaticWrapper.getLog().debugExceptionPrint(e1);		}
		// final result
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		// return
		return transResult;
	}

	/**
	 * Description: send file for pj
	 * 
	 * @return ProcessTransResult object
	 */
	private ProcessTransResult sendPjFile() throws Exception {
		// check connect
		if (!connect()) { return transResult; }

		InputStream inputStream = null;
		try {
			// read once, send once
			File file = null;
			String fileData;
			String id;
			for (int requestCount = 0; requestCount < requestsList.size(); ++requestCount) {
				String requestData = requestsList.get(requestCount);
				String[] reqArgs = requestData.split(",");
				if (reqArgs.length < 3) {
					transResult.Msg = "PACK ERROR ";
					LogStaticWrapper.getLog().v(transResult.Msg);
					return transResult;
				}

				if (file == null) {
					file = new File(reqArgs[1]);
				}

				if (inputStream == null) {
					inputStream = new FileInputStream(file);
				}

				fileData = RequestPacker2.readBase64Chunk(inputStream, PJ_DATA_SIZE);
				String nextFlag = "";
				if (requestCount == requestsList.size() - 1) {
					// Final packet
					nextFlag += "0";
				} else {
					// Not final packet
					nextFlag += "1";
				}
				id = PJ_DATA_SIZE * requestCount + "";

				//// Pack pj file request data
				String reqData = RequestPacker2.buildUploadResourceJson(reqArgs[2], id, nextFlag, fileData);
				if (StringUtil.isNullOrEmpty(reqData)) {
					transResult.Msg = "PACK ERROR ";
					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				//// Pack file request packet
				String requestPacket = RequestPacker2.buildFrame(reqData, requestCount, nextFlag, false);

				hasReportedStatus = false;
				response = "";
				this.setTimerTick(0);

				// time out check
				if (this.isTimeout()) {
					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				// send initiate request
				int ret = this.sendRequest(requestPacket);
				if (ret < 0) {
					LogStaticWrapper.getLog().e(transResult.Msg + ret);
					return transResult;
				}

				// time out check
				if (this.isTimeout()) {
					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				// receive response
				ret = this.receiveResponse(timeOut, requestCount == requestsList.size() - 1);
				if (ret < 0) {
					if (ret == -2) {
						transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
					} else if (ret == -3) {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					} else if (ret == -4) {
						transResult.Msg = "SOCKET RECV EOT ERROR";
					} else if (ret == -1) {
						transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
					} else {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}

					LogStaticWrapper.getLog().e(transResult.Msg + ret);
					return transResult;
				}

				if (response.length() < 15) {
					if (!"TIME OUT".equals(transResult.Code.toString())) {
						transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
					}

					LogStaticWrapper.getLog().e(transResult.Msg);
					return transResult;
				}

				cancelFlag = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			transResult.Msg = "READ ERROR";
			LogStaticWrapper.getLog().e(transResult.Msg);
			return transResult;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e1) {
					Log.exceptionLog(e1);
				}
			}
		}

		// sleep for a moment
		try {
			Thread.sleep(50);
			connection.close();
		} catch (IOException e1) {
			LogStaticWrapper.getLog().debugExceptionPrint(e1);
		}

		// final result
		transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
		transResult.Msg = "SUCC";
		// return
		return transResult;
	}

	/**
	 * Description: connect the socket to the terminal
	 * 
	 * @return whether connection is success if not, the ProcessTransResult object indicate the error message
	 */
	private boolean connect() {
		// connect
		int ret = connection.connect();
		if (ret < 0) {
			if (ret == -1) {
				transResult.Msg = "CONNECT ERROR";
			} else if (ret == -3) {
				transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
			} else {
				transResult.Msg = "CONNECT ERROR";
			}

			LogStaticWrapper.getLog().e(transResult.Msg);
			return false;
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}

	/**
	 * Description: socket send data check timeout wait for the terminal's ACK
	 *
	 * @param sendData data to send to socket
	 * @return negative value, fail error type; non-negative value, OK
	 */
	private int sendRequest(String sendData) throws IOException {
		// check time out
		if (isTimeout()) {
			LogStaticWrapper.getLog().e(transResult.Msg);
			return -1;
		}

		// send request packet to socket
		connection.send(sendData);

		// wait ack
		Integer ackRet;
		if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
			ackRet = waitPjAck();
		} else {
			ackRet = waitAck();
		}

		if (ackRet != null) { return ackRet; }

		// initiate communication fail
		transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
		return -1;
	}

	private Integer waitPjAck() throws UnsupportedEncodingException {
		byte[] ack = new byte[16];
		int startTime = this.getTimerTick();
		while ((this.getTimerTick() - startTime) < 90) {
			// time out check
			if (this.isTimeout()) {
				LogStaticWrapper.getLog().e(transResult.Msg);
				return -1;
			}

			if (connection.ready()) {
				connection.receive(ack, 0, 16);
				break;
			}
		}
		if (ack[15] == 0x06) { return 0; }
		return null;
	}

	/**
	 * wait ack for old protocol
	 * 
	 * @return 0 when ACK was received, -1 on timeout, null otherwise
	 */
	private Integer waitAck() throws UnsupportedEncodingException {
		boolean receivedAckFlag = false;
		byte[] ack = new byte[2];
		ack[0] = 0;
		int startTime = this.getTimerTick();
		while ((this.getTimerTick() - startTime) < 90) {
			// time out check
			if (this.isTimeout()) {
				LogStaticWrapper.getLog().e(transResult.Msg);
				return -1;
			}

			if (connection.ready()) {
				connection.receive(ack, 0, 1);
				receivedAckFlag = true;
				break;
			}
		}
		String ret = "";

		if (receivedAckFlag) {
			ret = new String(ack, 0, 1, "iso-8859-1");
		}

		LogStaticWrapper.getLog().v(Log.convert2Hex(ret, 1));

		if (ack[0] == 0x06) { return 0; }

		return null;
	}

	/**
	 * Description: read the response packets from the socket, check them, reply ACK or NAK and collect the
	 * response until the final packet arrives
	 * 
	 * @return result flag negative value, fail error type non-negative value, OK
	 */
	private int receiveResponse(int timeOut, boolean isEnd) throws IOException {
		boolean reackFlag = false;
		int tryCount = 6;
		// result
		StringBuilder responseTemp = new StringBuilder();
		for (int i = 0; i < tryCount; i++) {
			// wait available data
			while (true) {
				// time out
				if (checkTimeout(isEnd)) {
					if (reackFlag) { return 0; }

					LogStaticWrapper.getLog().e(transResult.Msg);
					return -1;
				}

				if (1 == cancelFlag) {
					// socket send cancel command
					StringBuffer msg = new StringBuffer();
					packCancelCommand(msg);
					connection.send(msg.toString());

					cancelFlag = 2;
				}

				// check socket available
				try {
					if (connection.ready()) {
						break;
					}
					Thread.sleep(200);
				} catch (Exception e) {
					Log.exceptionLog(e);
				}
			}

			// reach max retry times
			if (i == tryCount - 1) {
				LogStaticWrapper.getLog().e("TIME OUT");
				return -1;
			}

			// read msg from socket, slice by package
			responseTemp.setLength(0);
			boolean loopFlag = false;
			while (true) {
				if (checkTimeout(isEnd))

				{
					break;
				}

				List<Byte> temp = new ArrayList<>(4096);

				// read socket until a frame is complete
				readBytes(temp, isEnd);
				if (temp.size() == 0) {
					connection.reset();
					// reply NAK to terminal
					connection.send(String.valueOf('\u0015'));
					response = "";
					return -3;
				}

				if ((temp.get(0) == 4) || (temp.get(15) == 4)) {
					LogStaticWrapper.getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(temp), 0, temp.size(), 1));
					if (reackFlag) { return 0; }
					return -2;
				}
				// more than one STX: drop everything from the last STX on
				if (ArrayUtil.countOccurrences(
						(Byte[]) temp.subList(0, temp.size() - 1).toArray(new Byte[temp.size() - 1]), (byte) 2) >= 2) {
					temp = temp.subList(0, temp.lastIndexOf((byte) 2));
				}
				// print debug log
				String printText = new String(ArrayUtil.byteListToArray(temp), "iso-8859-1");

				LogStaticWrapper.getLog().v(Log.convert2Hex(printText, 1));

				// check lrc
				if (false == POSLinkCommon.checkLrc(temp) && protocolType == ProtocolType.PROTOCOL_TYPE_OLD) {
					connection.reset();
					// reply NAK to terminal
					connection.send(String.valueOf('\u0015'));
					transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
					LogStaticWrapper.getLog().e("ProcessTransResult Msg: " + transResult.Msg);
					LogStaticWrapper.getLog().e("check lrc error,socket send NAK");
					loopFlag = true;
					break;
				}

				if (printText.length() > 5 && printText.substring(3, 6).contentEquals("A35")) {
					String[] str = printText.substring(3, printText.length() - 2).split(String.valueOf('\u001c'));
					if (!str[4].isEmpty()) {
						reportedStatus = Integer.parseInt(str[4]);
						hasReportedStatus = true;
						reackFlag = false;
						i--;
						loopFlag = true;
						break;
					}
				}

				String nextFlag = printText.substring(1, 2);

				addResponse(printText);

				if (printText.startsWith("\u0002")) {
					printText = printText.substring(3);
					if (printText.charAt(printText.length() - 2) == '\u0003') {
						printText = printText.substring(0, printText.length() - 2);
					}
					responseTemp.append(printText);
				} else {
					responseTemp.append(printText);
				}

				if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
					// send ack msg
					sendQuietly("PJ015" + "000001" + printText.substring(11, 14) + "0" + '\u0006');
					// format response string
					response += printText.substring(15);

					return 0;
				}

				// get next flag
				if (!"0".equals(nextFlag)) {
					// send ack msg
					connection.send(String.valueOf('\u0006'));
					// set socket read flag
					reackFlag = true;
				} else {
					// send ack msg
					sendQuietly(String.valueOf('\u0006'));
					// set socket read flag
					reackFlag = true;
					break;
				}
			}

			if (loopFlag) {
				continue;
			}

			// format string
			String tempStr = responseTemp.toString();
			if (tempStr.startsWith("\u0002")) {
				response = tempStr.substring(3);
				// get ETX
				if (response.charAt(response.length() - 2) == '\u0003') {
					response = response.substring(0, response.length() - 2);
					// send last ack msg
					sendQuietly(String.valueOf('\u0006'));
					return 0;
				}
				continue;
			} else {
				// get ETX
				if (!tempStr.isEmpty() && tempStr.charAt(tempStr.length() - 2) == '\u0003') {
					tempStr = tempStr.substring(0, tempStr.length() - 2);
					response += tempStr;
					// send last ack msg
					sendQuietly(String.valueOf('\u0006'));
					LogStaticWrapper.getLog().v(Log.convert2Hex(String.valueOf('\u0006'), 0));
				} else {
					response += tempStr;
				}
				return 0;
			}
		}

		response = "";
		return -3;

	}

	private boolean checkTimeout(boolean isEnd) {
		if (isEnd) { return isTimeoutForLastPackage(); }
		return isTimeout();
	}

	private void sendQuietly(String data) {
		try {
			connection.send(data);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Description: read from the socket until a complete frame is received
	 *
	 * @param byteList byte buffer
	 */
	private void readBytes(List<Byte> byteList, boolean isEnd) {
		byte[] buffer = new byte[4096];
		try {
			while (true) {
				if (checkTimeout(isEnd)) { throw new SocketTimeoutException(); }
				int received = connection.receive(buffer, 0, buffer.length);
				if (received > 0) {
					ArrayUtil.addByteArray(byteList, buffer, 0, received);
				}
				// give the rest of the frame time to arrive
				Thread.sleep(20);
				if (!connection.ready()) {
					if (isFrameComplete(byteList)) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}

	private boolean isFrameComplete(List<Byte> byteList) {
		try {
			if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) { return isPjFrameComplete(byteList); }
			return isOldFrameComplete(byteList);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isOldFrameComplete(List<Byte> byteList) {
		try {
			if (byteList.contains((byte) 4) && byteList.size() == 1) { return true; }
			List<Byte> tempByteList = byteList.subList(0, byteList.size() - 1);
			return tempByteList.contains((byte) 2) && tempByteList.lastIndexOf(Byte.valueOf((byte) 3)) == tempByteList.size() - 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isPjFrameComplete(List<Byte> byteList) {
		try {
			if (byteList.size() == 0) { return false; }
			String printText = new String(ArrayUtil.byteListToArray(byteList), "iso-8859-1");
			if (byteList.contains((byte) 4) && byteList.size() == 16) { return true; }

			int length = 0;
			int index = printText.indexOf("PJ");
			if (printText.startsWith("PJ") && printText.length() > 15) {
				String packageLength = printText.substring(index + 2, index + 2 + 3);
				String bodyLength = printText.substring(index + 5, index + 5 + 6);
				length = Integer.parseInt(packageLength) + Integer.parseInt(bodyLength);
				if (byteList.size() == length) { return true; }
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
