package com.pax.poslink;

import com.pax.poslink.internal.ChunkSource;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {
	protected static String PJ_HEADER_LENGTH = "";
	public abstract ProcessTransResult process() throws Exception;

	protected ProcessTransResult transResult = new ProcessTransResult();
	protected ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
	protected int PJ_DATA_SIZE = 45000;

	protected int timeOut = -1;
	protected int lastPackageTimeOut = -1;
	private MTimer timer = null;

	/**
	 * measured in timer ticks
	 */
	protected int end = -1;
	/**
	 * measured in timer ticks
	 */
	protected int lastPackageEnd = -1;

	protected ArrayList<String> requestsList = new ArrayList<String>();
	protected String response = "";
	protected List<String> responses = new ArrayList<String>();

	/**
	 * CancelFlag : 1: the transaction has been canceled 0: default, means the
	 * transaction has not been canceled
	 */
	protected int cancelFlag = 0;
	protected int reportedStatus = -1;
	protected boolean hasReportedStatus = false;

	protected static boolean isTimeout(long start, int timeOutMilliSec) {
		return timeOutMilliSec < System.currentTimeMillis() - start;
	}

	public ProcessTransResult getTransResult() {
		return transResult;
	}

	public void setTransResult(ProcessTransResult transResult) {
		this.transResult = transResult;
	}

	public void setProtocolType(ChunkSource chunkInfo) {
		protocolType = chunkInfo.protocolType;
		int chunkSize = StringUtil.parseInt(chunkInfo.maxPacketLength);
		if (chunkSize != 0) {
			PJ_DATA_SIZE = (chunkSize / 4) * 3;
		}
	}

	/**
	 * 
	 * @param lastPackageWaitTimeout
	 *            the time out of receiving last package. The range is from
	 *            200 to 9999; values outside it fall back to 1200.
	 */
	public void setLastPackageRecvTimeout(String lastPackageWaitTimeout) {
		int timeoutInt = StringUtil.parseInt(lastPackageWaitTimeout);
		this.lastPackageTimeOut = (timeoutInt < 200 || timeoutInt > 9999 ? 1200
				: timeoutInt) * 100;
	}

	public void initTimer(MTimer timer, int timeOut) {
		this.timer = timer;
		this.timeOut = timeOut;
	}

	public void purgeAndCancel(MTimer timer) {
		this.timer = timer;
		if (null != this.timer) {
			this.timer.purgeAndCancel();
		}
	}

	public void close() throws IOException {
		cancelFlag = 0;
	}

	protected int getTimerTick() {
		if (null == timer) {
			return 0;
		} else {
			return timer.getTick();
		}
	}

	protected void setTimerTick(int value) {
		if (null != timer) {
			timer.setTick(value);
		}
	}

	public ArrayList<String> getRequestList() {
		return requestsList;
	}

	public void setRequestList(ArrayList<String> list) {
		this.requestsList = list;
	}

	public String getResponse() {
		return response;
	}

	protected void setResponse(String response) {
		this.response = response;
	}

	public List<String> getResponses() {
		return responses;
	}

	public void setResponses(List<String> list) {
		this.responses = list;
	}

	protected void addResponse(String response) {
		responses.add(response);
	}
	
	protected void clearResponses() {
		responses.clear();
	}

	protected boolean isTimeout() {
		if (null != timer && end < timer.getTick()) {
			transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
			transResult.Msg = "TIME OUT";
			return true;
		}
		return false;
	}

	protected boolean isTimeoutForLastPackage() {
		if (null != timer && lastPackageEnd < timer.getTick()) {
			transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
			transResult.Msg = "TIME OUT";
			return true;
		}
		return false;
	}

	protected void initTran() {
		reportedStatus = -1;
		hasReportedStatus = false;
		if (null != timer && timeOut != -1) {
			timer.setTick(0);
			end = timer.getTick() + timeOut / 100;
		} else {
			end = Integer.MAX_VALUE;
			timeOut = Integer.MAX_VALUE;
		}
		if (lastPackageTimeOut != -1) {
			lastPackageEnd = lastPackageTimeOut / 100;
		} else {
			lastPackageEnd = end;
		}
	}

	protected void packCancelCommand(StringBuffer sbResult) {
		char lrcChar = POSLinkCommon.lrc("");
		sbResult.append("").append("").append(lrcChar);
	}

	public int GetReportedStatus() {
		if (hasReportedStatus) {
			hasReportedStatus = false;
			return reportedStatus;
		} else {
			return -1;
		}
	}

	public void CancelTrans() {
		cancelFlag = 1;
	}
}
