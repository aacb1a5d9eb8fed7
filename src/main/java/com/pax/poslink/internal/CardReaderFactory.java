/*
 * Drives the contactless card reader through the device PiccManager, reached by reflection. The
 * constructor resolves the singleton and nine methods, and each CardReader call invokes one of
 * them. Any failure becomes a PiccException: the public int field exceptionCode is read from the
 * exception's cause and mapped through toPiccException, with -1 used when the field can't be read.
 * getInstance keeps one shared instance built from the application context.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CardReaderFactory implements CardReader {

    /**
     * Created lazily by getInstance; the public constructor can still build separate instances.
     */
    private static CardReaderFactory instance;
    private Object piccManager;
    private Class<?> paraClass;
    private Method readBlockMethod;
    private Method authorityMethod;
    private Method operateMethod;
    private Method writeBlockMethod;
    private Method closeMethod;
    private Method openMethod;
    private Method detectMethod;
    private Method cmdExchangeMethod;
    private Method setupMethod;

    /**
     * 返回单例的CardReader，context为空且尚未创建时返回null
     *
     * @param context 当前上下文
     * @return 一个CardReader实例
     */
    public static synchronized CardReaderFactory getInstance(Context context) {
        // Because the method is synchronized on the class, concurrent first calls create only one
        // instance. A null context is accepted only after an instance exists; before that the
        // method returns null.
        if (instance == null) {
            if (context == null) {
                return null;
            }

            // The application context keeps the shared instance from holding on to the caller's
            // Activity or Service.
            instance = new CardReaderFactory(context.getApplicationContext());
        }

        return instance;
    }

    public CardReaderFactory(Context context) {
        // Lookups run in order, and a failure leaves that Method field and every later one null.
        // Calls through a null field then fail with a cause-less NullPointerException, which maps
        // to code -1.
        try {
            ClassLoader neptuneClassLoader = NeptuneBase.loadDex(context);
            Class<?> piccManagerClz = neptuneClassLoader.loadClass("com.pax.api.PiccManager");
            piccManager = getPiccInstance(piccManagerClz);
            // Kept as a Class because setupMethod's signature needs it and piccSetConfig must
            // build an instance reflectively.
            paraClass = neptuneClassLoader.loadClass("com.pax.api.model.PICC_PARA");
            readBlockMethod = piccManagerClz.getMethod("m1ReadBlock", byte.class);
            authorityMethod = piccManagerClz.getMethod("m1Authority", byte.class, byte.class, byte[].class, byte[].class);
            operateMethod = piccManagerClz.getMethod("m1Operate", byte.class, byte.class, byte[].class, byte.class);
            writeBlockMethod = piccManagerClz.getMethod("m1WriteBlock", byte.class, byte[].class);
            closeMethod = piccManagerClz.getMethod("piccClose");
            openMethod = piccManagerClz.getMethod("piccOpen");
            detectMethod = piccManagerClz.getMethod("piccDetect", byte.class);
            cmdExchangeMethod = piccManagerClz.getMethod("piccCmdExchange", byte[].class, int.class);
            setupMethod = piccManagerClz.getMethod("piccSetup", byte.class, paraClass);

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public byte[] piccRead(byte mode) throws PiccException {
        try {
            byte[] result = (byte[]) readBlockMethod.invoke(piccManager, mode);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // getCause unwraps the InvocationTargetException to reach the device's own exception,
            // which carries the numeric code.
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void piccWrite(byte mode, byte[] data) throws PiccException {
        try {
            writeBlockMethod.invoke(piccManager, mode, data);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }

    }

    @Override
    public void piccReset() throws PiccException {
        try {
            closeMethod.invoke(piccManager);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void piccPowerOff() throws PiccException {
        try {
            openMethod.invoke(piccManager);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void piccCommandData(byte keyType, byte block, byte[] snr, byte[] keyValue) throws PiccException {
        try {
            authorityMethod.invoke(piccManager, keyType, block, snr, keyValue);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void piccCommand(byte mode, byte block, byte[] valueBuf, byte len) throws PiccException {
        try {
            operateMethod.invoke(piccManager, mode, block, valueBuf, len);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public PiccDetectResult.PiccCardData piccDetect(byte mode) throws PiccException {
        // 仅处理模式 77 ('M')，其他模式返回null
        if (mode != 77) {
            return null;
        }

        try {
            // The device result is read through its public fields SerialInfo, Other, CardType and
            // CID. A null result or a null SerialInfo means no card and yields null rather than an
            // exception.
            Object ret = detectMethod.invoke(piccManager, mode);
            if (ret == null) {
                return null;
            }

            Field serialInfoFd = ret.getClass().getField("SerialInfo");
            Field otherFd = ret.getClass().getField("Other");
            Field cardTypeFd = ret.getClass().getField("CardType");
            Field cidFd = ret.getClass().getField("CID");

            byte[] serialInfo = (byte[]) serialInfoFd.get(ret);
            if (serialInfo == null) {
                return null;
            }

            byte[] oth = (byte[]) otherFd.get(ret);
            // Field.get boxes a primitive byte field as Byte, hence the unboxing cast. A missing
            // field throws NoSuchFieldException, whose null cause gives code -1.
            byte cardType = (Byte) cardTypeFd.get(ret);
            byte cid = (Byte) cidFd.get(ret);
            return new PiccDetectResult.PiccCardData(serialInfo, cardType, cid, oth);

        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }


    @Override
    public byte[] piccTransceive(byte[] sendData, int sendDataLen) throws PiccException {
        try {
            byte[] result = (byte[]) cmdExchangeMethod.invoke(piccManager, sendData, sendDataLen);
            return result;
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    @Override
    public void piccSetConfig(byte piccMode, CmdExchangeParam cmdExchangeParam) throws PiccException {
        try {
            // A fresh PICC_PARA is built on each call with its no-argument constructor. Only the
            // two exchange fields are set; everything else keeps the constructor's defaults.
            Object para = paraClass.getConstructor().newInstance();

            Field fdXw = para.getClass().getField("picc_cmd_exchange_set_w");
            Field fdVal = para.getClass().getField("picc_cmd_exchange_set_val");
            fdXw.set(para, cmdExchangeParam.getCmdExchangeW());
            fdVal.set(para, cmdExchangeParam.getCmdExchangeVal());

            setupMethod.invoke(piccManager, piccMode, para);
        } catch (Exception e) {
            throw new PiccException(toPiccException(getExceptionCode(e.getCause())));
        }
    }

    private static Object getPiccInstance(Class<?> piccManagerClazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = piccManagerClazz.getMethod("getInstance");
        return method.invoke(null);
    }

    /**
     * Returns -1 when the field is absent or inaccessible, or when throwable is null. For example,
     * a NullPointerException from invoking an unresolved Method has no cause, so getClass() fails
     * here and -1 results.
     */
    private static int getExceptionCode(Throwable throwable) {
        try {
            Field filed = throwable.getClass().getField("exceptionCode");
            return filed.getInt(throwable);
        } catch (Exception e1) {
            return -1;
        }
    }

    /**
     * -1 means the device call never ran or its error carried no code. Unlisted codes, such as 6,
     * fall to DEVICES_ERR_UNEXPECTED, which is also what 97 gives.
     */
    private EPiccException toPiccException(int exceptionCode) {
        switch (exceptionCode) {
            case 1:
                return EPiccException.PARAMETER_ERROR;
            case 2:
                return EPiccException.RF_MODULE_CLOSE;
            case 3:
                return EPiccException.NOT_DETECT_CARD;
            case 4:
                return EPiccException.COMMUNICATION_CONFLICT;
            case 5:
                return EPiccException.PROTOCOL_ERROR_DATA;
            case 19:
                return EPiccException.CARD_NO_ACTIVATION;
            case 20:
                return EPiccException.MULTI_CARD_CONFLICT;
            case 21:
                return EPiccException.NO_RESPONSE_TIMEOUT;
            case 22:
                return EPiccException.PROTOCOL_ERROR;
            case 23:
                return EPiccException.COMMUNICATION_TRANSMISSION_ERROR;
            case 24:
                return EPiccException.M1_CARD_AUTHENTICATION_FAILURE;
            case 25:
                return EPiccException.SECTOR_IS_NOT_CERTIFIED;
            case 26:
                return EPiccException.VALUE_BLOCK_FORMAT_ERROR;
            case 27:
                return EPiccException.CARD_IS_STILL_IN_SENSING_AREA;
            case 28:
                return EPiccException.CARD_STATUS_ERROR;
            case 34:
                return EPiccException.UNKNOWN_ERROR;

            case 97: // Devices
                return EPiccException.DEVICES_ERR_UNEXPECTED;
            case 98:
                return EPiccException.DEVICES_ERR_INVALID_ARGUMENT;
            case 99:
                return EPiccException.DEVICES_ERR_CONNECT;
            case 100:
                return EPiccException.DEVICES_ERR_NO_SUPPORT;
            case 101:
                return EPiccException.DEVICES_ERR_NO_PERMISSION;
            case 102:
                return EPiccException.RPC_BUSY;

            case -1:
                return EPiccException.INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL;

            default:
                return EPiccException.DEVICES_ERR_UNEXPECTED;
        }
    }

    /**
     * A mutable pair of bytes that piccSetConfig copies into PICC_PARA's picc_cmd_exchange_set_w
     * and picc_cmd_exchange_set_val; both are 0 unless set.
     */
    public static class CmdExchangeParam {

        private byte cmdExchangeW;
        private byte cmdExchangeVal;

        public byte getCmdExchangeW() {
            return cmdExchangeW;
        }

        public void setCmdExchangeW(byte cmdExchangeW) {
            this.cmdExchangeW = cmdExchangeW;
        }

        public byte getCmdExchangeVal() {
            return cmdExchangeVal;
        }

        public void setCmdExchangeVal(byte cmdExchangeVal) {
            this.cmdExchangeVal = cmdExchangeVal;
        }
    }
}
