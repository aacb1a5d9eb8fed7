/*
 * Authenticates, reads, writes and runs value operations on MIFARE Classic card blocks by one of
 * two paths, chosen by whether device is null. An object from get(CardInfo) drives the local
 * CardReader and takes type and size from the card's last tail byte. An object from get(Context,
 * RemoteParam) keeps device null, so each block call becomes a MIFARECARD ManageRequest sent
 * through PosLink using RemoteParam's settings. Indexes are checked against the 4K layout, where
 * sectors 0-31 hold 4 blocks and sectors 32-39 hold 16.
 */
package com.pax.poslink.peripheries.tech;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.ByteUtils;
import com.pax.poslink.internal.CardReader;
import com.pax.poslink.internal.CardReaderFactory;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareClassic extends BasicTechnology {
	/**
	 * Sizes in bytes are 320, 1024, 2048 and 4096, each a block count times BLOCK_SIZE.
	 */
	public static final int SIZE_MINI = 20 * 16;
	public static final int SIZE_1K = 64 * 16;
	public static final int SIZE_2K = 2 * SIZE_1K;
	public static final int SIZE_4K = 4 * SIZE_1K;

	public static final int TYPE_CLASSIC = 0;
	public static final int TYPE_PLUS = 1;
	public static final int TYPE_PRO = 2;
	public static final int TYPE_UNKNOWN = -1;

	public static final byte[] KEY_DEFAULT =
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

	public static final int BLOCK_SIZE = 16;
	private CardReader device;
	private CardInfo cardInfo;
	private int type;
	private int size;

	/**
	 * Logs and returns null unless CardInfo reports code 8 and the factory yields a reader; the
	 * constructor then asks the factory for the reader again.
	 */
	public static MifareClassic get(CardInfo cardInfo) {
		if (cardInfo.hasTech(8)
				&& null != CardReaderFactory.getInstance(null))
			return new MifareClassic(cardInfo);
		LogStaticWrapper.getLog().v("The card is not a MifareClassic");
		return null;
	}

	private PosLink posLink;
	private RemoteParam remoteParam;
	/**
	 * In remote mode device and cardInfo stay null, so block calls go through PosLink and the size
	 * queries return 0 or -1.
	 */
	public static MifareClassic get(Context context, RemoteParam param) {
		return new MifareClassic(context, param);
	}

	private MifareClassic(Context context, RemoteParam param) {
		posLink = new PosLink(context);

		remoteParam = param;
	}

	private MifareClassic(CardInfo cardInfo) {
		this.device = CardReaderFactory.getInstance(null);
		this.cardInfo = cardInfo;

			byte[] tailBytes = cardInfo.getTailBytes();
			// Widening the byte to an int sign-extends it, so 0x88 becomes -120; the (byte) casts
			// on cases above 0x7F also evaluate to -120, which is why they match.
			int sak = tailBytes[tailBytes.length - 1];

			// The SAK byte decides the card type and memory size
			switch (sak) {
				case (byte) 0x88:
				case 0x01:
				case 0x08:
				case 0x28:
					type = TYPE_CLASSIC;
					size = SIZE_1K;
					break;
				case 0x11:
					type = TYPE_PLUS;
					size = SIZE_4K;
					break;
				case 0x10:
					type = TYPE_PLUS;
					size = SIZE_2K;
					break;
				case 0x09:
					type = TYPE_CLASSIC;
					size = SIZE_MINI;
					break;
				case 0x18:
				case 0x38:
					type = TYPE_CLASSIC;
					size = SIZE_4K;
					break;
				case (byte) 0x98:
				case (byte) 0xB8:
					type = TYPE_PRO;
					size = SIZE_4K;
					break;
				default:
					throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " +
							cardInfo.getTailBytes());
			}
	}

	/**
	 * Returns false for a bad sector. In remote mode it then returns true without contacting the
	 * card, because remote requests carry RemoteParam's password themselves. Locally it
	 * authenticates at the sector's first block with the card serial, so sector 33 uses block 144,
	 * and a PiccException gives false.
	 */
	public boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
		try {
			checkSectorIndex(sectorIndex);
		} catch (PiccException e) {
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " +
					e.getErrMsg());
			return false;
		}
		if (device == null) {
			return true;
		}

		try {
			byte[] addtionBytes = cardInfo.getSerialInfo();
			device.piccCommandData((byte) 65,
					(byte) sectorToBlock(sectorIndex), key, addtionBytes);
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA success");
		} catch (PiccException e) {
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " +
					e.getErrMsg());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same flow as authenticateSectorWithKeyA; only the command byte sent to the reader differs.
	 */
	public boolean authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
		try {
			checkSectorIndex(sectorIndex);
		} catch (PiccException e) {
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " +
					e.getErrMsg());
			return false;
		}
		if (null == device) {
			return true;
		}

		try {
			byte[] addtionBytes = cardInfo.getSerialInfo();
			device.piccCommandData((byte) 66,
					(byte) sectorToBlock(sectorIndex), key, addtionBytes);
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB success");
		} catch (PiccException e) {
			LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " +
					e.getErrMsg());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Locally, the value's hex digits become bytes, so 4660 gives "1234" and then 0x12 and 0x34,
	 * which are copied into a zero-filled 4-byte buffer sent with the operate byte and the update
	 * block. Remotely, the value goes as a decimal string in BlockValue and the buffer is unused.
	 */
	public void operate(int blockIndex, int data, int updateBlockIndex, OperationCommand command)
			throws PiccException {
		checkBlockIndex(blockIndex);
		String hex = Integer.toHexString(data);
		byte[] input = hexToBytes(hex.length() % 2 == 0 ? hex : "0" + hex);
		byte[] dataBytes = new byte[4];
		Arrays.fill(dataBytes, (byte) 0x00);
		ByteUtils.copyBytesAt(dataBytes, 0, input, input.length);

		if (device == null) {
			ManageRequest request = new ManageRequest();
			request.TimeOut = remoteParam.getTimeout() + "";
			request.TransType = request.ParseTransType("MIFARECARD");
			request.M1Command = command.getCommand();
			request.BlockNo = "" + blockIndex;
			request.UpdateBlockNo = "" + updateBlockIndex;
			request.Password = remoteParam.getPassword();
			request.PasswordType = remoteParam.getPasswordType() + "";
			request.BlockValue = data + "";
			posLink.SetCommSetting(remoteParam.getCommSetting());
			posLink.ManageRequest = request;
			ProcessTransResult result = posLink.ProcessTrans();
			// A failed transport becomes PiccException code 100000, while a completed exchange
			// whose ResultCode is not "000000" throws with the terminal's own code and text.
			if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
				throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
			}
			ManageResponse response = posLink.ManageResponse;
			String resultCode = response.ResultCode;
			String resultTxt = response.ResultTxt;
			if (!"000000".equals(resultCode)) {
				throw new PiccException(resultCode, "WriteBlock ERROR: " + resultTxt);
			}
		} else {
			device.piccCommand(command.getOperateType(), (byte) blockIndex, dataBytes, (byte) updateBlockIndex);
		}
	}

	/**
	 * Remote reads use M1Command "0" and decode BlockValue from hex, so a null or empty value
	 * gives an empty array; local reads return whatever piccRead gives.
	 */
	public byte[] readBlock(int blockIndex) throws PiccException {
		checkBlockIndex(blockIndex);
		if (null == device) {
			ManageRequest request = new ManageRequest();
			request.TimeOut = remoteParam.getTimeout() + "";
			request.TransType = request.ParseTransType("MIFARECARD");
			request.M1Command = "0";
			request.BlockNo = "" + blockIndex;
			request.Password = remoteParam.getPassword();
			request.PasswordType = remoteParam.getPasswordType() + "";
			posLink.SetCommSetting(remoteParam.getCommSetting());
			posLink.ManageRequest = request;
			ProcessTransResult result = posLink.ProcessTrans();
			if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
				throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
			}
			ManageResponse response = posLink.ManageResponse;
			String resultCode = response.ResultCode;
			String resultTxt = response.ResultTxt;
			if (!"000000".equals(resultCode)) {
				throw new PiccException(resultCode, "ReadBlock ERROR: " + resultTxt);
			}
			String data = response.BlockValue;

			return hexToBytes(data);
		} else {
			return device.piccRead((byte) blockIndex);
		}
	}

	/**
	 * Accepts exactly 16 bytes, so short data is rejected rather than padded. Remote writes use
	 * M1Command "1" and send the block as 32 lowercase hex digits.
	 */
	public void writeBlock(int blockIndex, byte[] data) throws PiccException {
		checkBlockIndex(blockIndex);
		if (data.length != BLOCK_SIZE) {
			throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# must " +
					"write 16-bytes"));
		}
		byte[] dataBytes = new byte[BLOCK_SIZE];
		Arrays.fill(dataBytes, (byte) 0x00);
		ByteUtils.copyBytesAt(dataBytes, 0, data, data.length);
		if (device == null) {
			ManageRequest request = new ManageRequest();
			request.TimeOut = remoteParam.getTimeout() + "";
			request.TransType = request.ParseTransType("MIFARECARD");
			request.M1Command = "1";
			request.BlockNo = "" + blockIndex;
			request.Password = remoteParam.getPassword();
			request.PasswordType = remoteParam.getPasswordType() + "";
			request.BlockValue = bytesToHex(dataBytes);
			posLink.SetCommSetting(remoteParam.getCommSetting());
			posLink.ManageRequest = request;
			ProcessTransResult result = posLink.ProcessTrans();
			if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
				throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
			}
			ManageResponse response = posLink.ManageResponse;
			String resultCode = response.ResultCode;
			String resultTxt = response.ResultTxt;
			if (!"000000".equals(resultCode)) {
				throw new PiccException(resultCode, "WriteBlock ERROR: " + resultTxt);
			}
		} else {
			device.piccWrite((byte) blockIndex, dataBytes);
		}
	}

	/**
	 * The remote paths read remoteParam on every call and need it to be non-null.
	 */
	public void setRemoteParam(RemoteParam param) {
		remoteParam = param;
	}

	/**
	 * These settings are copied into each remote ManageRequest, with timeout and passwordType sent
	 * as decimal strings.
	 */
	public static class RemoteParam {
		private int timeout;
		private String password;
		private int passwordType;
		private CommSetting commSetting;

		public RemoteParam(int timeout, String password, int passwordType, CommSetting commSetting) {
			this.timeout = timeout;
			this.password = password;
			this.passwordType = passwordType;
			this.commSetting = commSetting;
		}

		public RemoteParam() {}

		public int getTimeout() {
			return timeout;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public int getPasswordType() {
			return passwordType;
		}

		public void setPasswordType(int passwordType) {
			this.passwordType = passwordType;
		}

		public CommSetting getCommSetting() {
			return commSetting;
		}

		public void setCommSetting(CommSetting commSetting) {
			this.commSetting = commSetting;
		}
	}

	public byte[] transceive(byte[] data) throws PiccException {
		return transceive(data, (byte) 3);
	}

	/**
	 * Works only locally, since remote mode throws DEVICES_ERR_NO_SUPPORT; each call sets the
	 * reader mode before sending, and the one-argument form always sets mode 3.
	 */
	public byte[] transceive(byte[] data, byte mode) throws PiccException {
		if (null == device) {
			throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
		}
		sendModeCommand(mode);
		return device.piccTransceive(data, 20);
	}

	/**
	 * Because the exception is swallowed, transceive still sends its data in whatever mode the
	 * reader already has.
	 */
	private void sendModeCommand(byte mode) {
		CardReaderFactory.CmdExchangeParam cmdParam = new CardReaderFactory.CmdExchangeParam();
		cmdParam.setCmdExchangeW((byte) 0x01);
		cmdParam.setCmdExchangeVal(mode);
		try {
			device.piccSetConfig((byte) 87, cmdParam);
		} catch (PiccException e) {
			// a failed mode switch is ignored
		}
	}


	/**
	 * Masking with 0xFF turns 0x80 into "80" instead of a sign-extended "ffffff80", and padding
	 * turns 0x0A into "0a"; null or empty input returns null, not an empty string.
	 */
	private String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder("");
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			int suhi = bytes[i] & 0xFF;
			String hex = Integer.toHexString(suhi);
			if (hex.length() < 2) {
				builder.append(0);
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	/**
	 * Returns -1 for a sector outside 0-39, otherwise 4 blocks below sector 32 and 16 from sector
	 * 32 up, so sector 35 holds 16.
	 */
	public int getBlockCountInSector(int sectorIndex) {
		try {
			checkSectorIndex(sectorIndex);
		} catch (PiccException e) {
			return -1;
		}
		if (sectorIndex < 32) {
			return 4;
		}
		return 16;
	}

	public int getType() {
		if (device == null) {
			return -1;
		}
		return type;
	}

	public int getSize() {
		if (null == device) {
			return 0;
		}
		return size;
	}

	/**
	 * Derived from size, so a 1K card gives 1024 / 16 = 64 blocks and a 4K card gives 256.
	 */
	public int getBlockCount() {
		if (null == device) {
			return 0;
		}
		return size / BLOCK_SIZE;
	}

	/**
	 * A 4K card has 32 sectors of 4 blocks plus 8 of 16, which is 128 + 128 = 256 blocks, hence 40
	 * sectors.
	 */
	public int getSectorCount() {
		if (null == device) {
			return 0;
		}
		switch (size) {
			case SIZE_MINI:
				return 5;
			case SIZE_1K:
				return 16;
			case SIZE_2K:
				return 32;
			case SIZE_4K:
				return 40;
			default:
				return 0;
		}
	}

	/**
	 * Each operation carries a byte for the local reader and text for the remote M1Command field.
	 */
	public enum OperationCommand {

		OPERATION_INCREASE((byte) 0x2B, "2"), OPERATION_DECREASE((byte) 0x2D, "3"),
		OPERATION_BACKUP((byte) 0x3E, "4");
		private byte operateType;
		private String command;
		OperationCommand(byte operateType, String command) {
			this.operateType = operateType;
			this.command = command;
		}

		public byte getOperateType() {
			return operateType;
		}

		public String getCommand() {
			return command;
		}
	}

	/**
	 * Below block 128 there are four blocks per sector, then 16 per sector from sector 32, so
	 * block 7 gives sector 1 and block 255 gives 32 + 127 / 16 = 39; an out-of-range block returns
	 * -1.
	 */
	public int blockToSector(int blockIndex) {
		try {
			checkBlockIndex(blockIndex);
		} catch (PiccException e) {
			return -1;
		}
		if (blockIndex < 128) {
			return blockIndex / 4;
		}
		return 32 + (blockIndex - 128) / 16;
	}

	/**
	 * Fixed to 256 blocks whatever the card's size, so a 1K card still passes block 200 on to the
	 * reader or terminal.
	 */
	private static void checkBlockIndex(int blockIndex) throws PiccException {
		if (blockIndex < 0 || blockIndex >= 256) {
			throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# " +
					"block out of bounds: " + blockIndex));
		}
	}


	private static void checkSectorIndex(int sectorIndex) throws PiccException {
		if (sectorIndex < 0 || sectorIndex >= 40) {
			throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# " +
					"sector out of bounds: " + sectorIndex));
		}
	}

	/**
	 * Parses two hex digits per byte, so "1aff" gives 0x1A and 0xFF; a non-hex digit makes
	 * parseInt throw NumberFormatException.
	 */
	private static byte[] hexToBytes(String hexString) {
		if (hexString == null) {
			return new byte[]{};
		}
		if (hexString.length() == 0) {
			return new byte[]{};
		}
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Returns a sector's first block without checking the index, so sector 5 gives 20 and sector
	 * 39 gives 128 + 7 * 16 = 240.
	 */
	public int sectorToBlock(int sectorIndex) {
		if (sectorIndex < 32) {
			return sectorIndex * 4;
		}
		return 128 + (sectorIndex - 32) * 16;
	}

}
