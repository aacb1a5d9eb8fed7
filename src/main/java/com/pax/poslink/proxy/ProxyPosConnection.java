package com.pax.poslink.proxy;

import java.util.Arrays;

public interface ProxyPosConnection {
    /**
     * open device connection
     *
     * @return result code of opening the connection
     */
    int open();

    /**
     * send a request to the pos device and receive its response
     *
     * @param request data to be written to the pos
     * @param resBuf  the response buffer of receiving data from POS
     * @return result code of the exchange
     */
    int exchange(String request, StringBuffer resBuf);

    /**
     * write the request data
     *
     * @param pData   request data
     * @param timeout timeout
     * @return result code of the write
     */
    int writeData(String pData, int timeout);

    /**
     * read data from the pos device via the connection interface
     *
     * @param pResponse the response buffer of receiving data from POS
     * @param timeout   timeout
     * @return result code of the read
     */
    int recvData(StringBuffer pResponse, int timeout);

    /**
     * Close the connection of communication with the pos
     */
    void close();

    class MsgAfterSTXHandler {
        public static final int NO_ETX = 1;
        public static final int ETX_BUT_NO_LRC = 2;
        public static final int RECV_ALL = 3;

        public static int handleMsgAfterSTX(byte[] afterSTXBytes, int startIndex, StringBuilder sb) {
            //loop till reach ETX
            while (startIndex < afterSTXBytes.length) {
                byte temp = afterSTXBytes[startIndex];
                if (temp == '\u0003') {
                    sb.append((char) temp);
                    if (startIndex + 1 < afterSTXBytes.length) {
                        sb.append((char) afterSTXBytes[startIndex + 1]);
                        return RECV_ALL;
                    } else {
                        return ETX_BUT_NO_LRC;
                    }
                } else {
                    sb.append((char) temp);
                    ++startIndex;
                }
            }
            return NO_ETX;
        }
    }

    class RecvHandler {
        public static int doRecv(StringBuffer resBuf, int timeout, RecvHandlerExecutor executor) {
            byte[] recvBuf = new byte[1];
            StringBuilder msgAfterSTX = new StringBuilder();
            boolean receivedSTX = false;
            boolean receivedETX = false;
            int res = 0;
            while (true) {
                //reset recv buffer
                Arrays.fill(recvBuf, (byte) 0);
                //read from POS device
                res = executor.onDoRecv(recvBuf, recvBuf.length, timeout);
                if (res < 0) {
                    //error occurred
                    return res;
                }
                //get response buffer
                int offset = 0;
                if (!receivedSTX) {
                    //find the first STX from the beginning
                    while (offset < res) {
                        if (recvBuf[offset] == '\u0002') {
                            receivedSTX = true;
                            break;
                        }
                        ++offset;
                    }
                    //no STX received yet, continue to read
                    if (!receivedSTX) {
                        continue;
                    } else {
                        //read the bytes after STX
                        switch (MsgAfterSTXHandler.handleMsgAfterSTX(recvBuf, offset + 1, msgAfterSTX)) {
                            case MsgAfterSTXHandler.NO_ETX: {
                                //has not received ETX yet, continue reading
                                break;
                            }
                            case MsgAfterSTXHandler.ETX_BUT_NO_LRC:
                                //having ETX, but does not have LRC. continue to read LRC
                                receivedETX = true;
                                continue;
                            case MsgAfterSTXHandler.RECV_ALL:
                                //received the whole message
                                resBuf.append(msgAfterSTX);
                                return 0;
                            default:
                                break;
                        }
                    }
                    //if only get received ETX but does not received LRC yet, read LRC byte
                } else if (receivedETX) {
                    resBuf.append(msgAfterSTX.append((char) recvBuf[0]));
                    break;
                    //STX received but no ETX yet, keep reading the bytes after STX
                } else {
                    switch (MsgAfterSTXHandler.handleMsgAfterSTX(recvBuf, offset, msgAfterSTX)) {
                        case MsgAfterSTXHandler.NO_ETX: {
                            //has not received ETX yet, continue reading
                            break;
                        }
                        case MsgAfterSTXHandler.ETX_BUT_NO_LRC:
                            //having ETX, but does not have LRC. continue to read LRC
                            receivedETX = true;
                            continue;
                        case MsgAfterSTXHandler.RECV_ALL:
                            //received the whole message
                            resBuf.append(msgAfterSTX);
                            return 0;
                        default:
                            break;
                    }
                }
            }
            return 0;
        }
    }

    interface RecvHandlerExecutor {
        int onDoRecv(byte[] buf, int expectedRecvBytes, int timeout);
    }
}
