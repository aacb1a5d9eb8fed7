/*
 * Drives a serial port through SerialCom and DeviceCommon, loaded by name from the VR7000
 * ExternalClass loader and called only by reflection. open maps the port name and baud onto
 * SerialCom constants, opens and connects, and must succeed before the read, write and reset
 * calls. readData serves leftover bytes from m_uart_buffer before reading the port again and
 * caches any excess beyond the request. m_uart_bufferLen records how much of that cache is valid.
 * close and failed opens clear the instance and the cache.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

/**
 * This class is used to access the serial port of
 * CASIO devices through the jp.co.casio.vx framework
 */
class CasioVr7000SerialPort extends ASerialPort
{

	/**
	 * A loading failure is only logged; the calls that follow then fail inside their own catch
	 * blocks.
	 */
	public CasioVr7000SerialPort()
    {
        super();
        try {
            ClassLoader rootClass = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000);

            //UartClass
            SerialCom = rootClass.loadClass("jp.co.casio.vx.framework.device.SerialCom");
            DeviceCommon = rootClass.loadClass("jp.co.casio.vx.framework.device.DeviceCommon");
        } catch (Exception e) { Log.exceptionLog(e); }
	}

	/**
	 * open & connect
	 * @param portNum :comport name
	 * @param baud :baudrate
	 * @return :0: OK  other: NG
	 */
	@Override
	public int open(String portNum, String baud)
	{
		int bitLen, parity, stop, flow, type, boud;
		try {
            // Preloads 9600 as the fallback rate; the switch below replaces it for each rate it
            // lists.
            boud = (int)SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
            // Port names are compared exactly, so COM1 to COM6 are accepted only in all upper or
            // all lower case; anything else clears the new instance and returns -1.
            mSerialPort = SerialCom.newInstance();

			//UART buffer
			m_uart_buffer = new byte[1024];

			/*
			 * open
			 */
			if (portNum.compareTo("COM1") == 0 || portNum.compareTo("com1") == 0) {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);
			} else if (portNum.compareTo("COM2") == 0 || portNum.compareTo("com2") == 0)  {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);
			} else if (portNum.compareTo("COM3") == 0 || portNum.compareTo("com3") == 0)  {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);
			} else if (portNum.compareTo("COM4") == 0 || portNum.compareTo("com4") == 0)  {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);
			} else if (portNum.compareTo("COM5") == 0 || portNum.compareTo("com5") == 0)  {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);
			} else if (portNum.compareTo("COM6") == 0 || portNum.compareTo("com6") == 0)  {
				type = (int)SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);
			} else {
				mSerialPort = null;
				m_uart_buffer = null;
				return -1;
			}


            /*
			 * connect
			 */
			int baudRate = Integer.parseInt(baud);
            // Rates outside the list, such as 57600, get 9600. 115200 maps to the constant named
            // SERIAL_BOUDRATE_115000, and a non-numeric string ends in the catch with -1.
            switch (baudRate) {
                case 1200:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
                    break;
                case 2400:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
                    break;
                case 4800:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
                    break;
                case 9600:
                    boud = (int)SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
                case 14400:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
                    break;
                case 19200:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
                    break;
                case 38400:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
                    break;
                case 115200:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
                    break;
                default:
					boud = (int)SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
            }

			method = SerialCom.getDeclaredMethod("open", int.class, int.class, String.class);
			// Opens in the common device mode on the local host; a negative result clears state
			// and returns -2.
			int ret = (Integer)method.invoke(mSerialPort,
					type,
                    (int)DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),
                    (String)DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon));
			if (ret < 0) {
				mSerialPort = null;
				m_uart_buffer = null;
				return -2;
			}

			//serial port parameters
			bitLen = (int)SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom);

			parity = (int)SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom);

			stop = (int)SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom);

			flow = (int)SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom);

			// Uses fixed settings of 8 data bits, no parity, one stop bit and no flow control.
			// This framework's connectCom returns an int, and a negative value gives -3.
			method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
			ret =(Integer)method.invoke(mSerialPort, boud, bitLen, parity, stop, flow);
			if (ret < 0) {
				mSerialPort = null;
				m_uart_buffer = null;
				return -3;
			}

		} catch (Exception e) { Log.exceptionLog(e); return -1; }

		return 0;
	}

	/**
	 * disconnect & close
	 */
	@Override
	public void close()
	{
		try {
			// Does nothing unless a port is open; disconnects before closing and resets the cache
			// length to 0.
			if (mSerialPort != null) {
				method = SerialCom.getDeclaredMethod("disconnectCom");
				method.invoke(mSerialPort);
				method = SerialCom.getDeclaredMethod("close");
				method.invoke(mSerialPort);
				mSerialPort = null;
				m_uart_buffer = null;
				m_uart_bufferLen = 0;
			}
		} catch (Exception e) { Log.exceptionLog(e); }
	}

	/**
	 * write data
	 * @return :0:OK  -1: NG
	 */
	@Override
	public int writeData(String str)
	{
		// Encodes with the platform default charset.
		byte[] data = str.getBytes();

		int endStaus;
		try {
			method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
			method.invoke(mSerialPort, data, data.length);

			// Success depends only on getEndStatus being 0; the write call's own result is
			// ignored.
			method = SerialCom.getDeclaredMethod("getEndStatus");
			endStaus = (Integer)method.invoke(mSerialPort);

		} catch (Exception e) {
			Log.exceptionLog(e);
			return -1;
		}

		if (endStaus == 0) {//SUCCESS
			return 0;
		}

		return -1;
	}

	/**
	 * read data
	 * @return :read data length -1:error
	 */
	@Override
	public int readData(byte[] str, int length) {
		// Returns up to length bytes in str, cached bytes first and then one framework read, or -1
		// if the read fails. Example: with length 10 and 3 bytes cached, those 3 are copied, and a
		// read of 5 more gives 8.
		int len = 0;
		byte[] buffer = new byte[1024];

		/**
		 *  take cached data first
		 */
		if (m_uart_bufferLen > 0) {
			if (m_uart_bufferLen > length) {
				len = length;
			} else {
				len = m_uart_bufferLen;
			}
			//cache buffer read SubData
			System.arraycopy(m_uart_buffer, 0, str, 0, len);
			len += 0;
			//refresh buffer
			System.arraycopy(m_uart_buffer, len, buffer, 0, m_uart_bufferLen - len);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(buffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= len;
		}
		// if enough,return directly
		if (len == length) {
			return len;
		}

		/**
		 * read data from UART
		 */
		int ret;
		Arrays.fill(buffer, 0, buffer.length, (byte) 0);
		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			// One framework read into a 1024-byte buffer; its result is the byte count, and a
			// negative value is an error.
			ret =(Integer)method.invoke(mSerialPort, buffer);
		} catch (Exception e) { Log.exceptionLog(e); ret = -1; }
		if (ret < 0) {
			return -1;
		}

		//enough
		if ((len + ret) <= length) {
			System.arraycopy(buffer, 0, str, len, ret);
			len += ret;
			return len;
		}

		//No enough, buffer cache extra data
		int sysLen = length - len;
		if (sysLen > str.length) {
			sysLen = str.length;
		}
		System.arraycopy(buffer, 0, str, len, sysLen);

		m_uart_bufferLen = ret - sysLen;
		Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
		System.arraycopy(buffer, sysLen, m_uart_buffer, 0, m_uart_bufferLen);
		len = length;

		return len;
	}

	/**
	 * reset
	 * buffer clean up
	 */
	@Override
	public void reset()
	{
		// Discards the cache, drains pending input with one 5 KiB read, then queries the end
		// status; the results are not used.
		byte[] buffer = new byte[5*1024];
		m_uart_bufferLen = 0;

		try {
			method = SerialCom.getDeclaredMethod("readData", byte[].class);
			method.invoke(mSerialPort, buffer);

			method = SerialCom.getDeclaredMethod("getEndStatus");
			method.invoke(mSerialPort);
		} catch (Exception e) { Log.exceptionLog(e); }
	}


}
