/*
 * Implements FingerprintDevice over two singletons from the NeptuneBase dex: a fingerprint manager
 * for open, close, stop, verify and timeout, and a proxy object that runs captures. Capture calls
 * pass a java.lang.reflect.Proxy that implements the dex's listener interface. Its
 * FingerprintCallbackHandler turns onSuccess and onError calls into FingerprintResult and
 * error-code callbacks on the caller's FingerprintReader listener. Every method catches and prints
 * its own exceptions, so after a failed construction the fields stay null and later calls just
 * print and return.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.entity.FingerprintResult;
import com.pax.poslink.peripheries.FingerprintReader;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FingerprintDeviceImpl implements FingerprintDevice {
    private Class<?> fingerprintManagerClass;
    private Class<?> fingerprintProxyClass;
    private Object fingerprintManager;
    private Object fingerprintProxy;
    private Class<?> listenerProxyClass;
    private Method captureMethod;
    private Method captureImgMethod;
    private Method closeMethod;
    private Method openMethod;
    private Method stopMethod;
    private Method verifyMethod;
    private Method setTimeOutMethod;

    @SuppressWarnings("JavaReflectionMemberAccess")
    public FingerprintDeviceImpl(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            fingerprintManagerClass = classLoader.loadClass("com.pax.api.fingerprint.PaxFingerprintManager");
            fingerprintProxyClass = classLoader.loadClass("com.pax.poslink.libposapi.FingerprintManageProxy");
            // Both singletons come from static getInstance methods, invoked with a null receiver.
            fingerprintManager = fingerprintManagerClass.getMethod("getInstance").invoke(null);
            fingerprintProxy =fingerprintProxyClass.getMethod("getInstance").invoke(null);
            listenerProxyClass = classLoader.loadClass("com.pax.poslink.libposapi.FingerprintListenerProxy");
            // The listener parameter type is the interface loaded from the dex. A caller's
            // FingerprintReader listener cannot be passed directly, so it is wrapped in a Proxy at
            // capture time.
            captureMethod = fingerprintProxyClass.getMethod("fingerCapture", int.class,listenerProxyClass);
            captureImgMethod = fingerprintProxyClass.getMethod("fingerCaptureImg", int.class,int.class,listenerProxyClass);
            closeMethod = fingerprintManagerClass.getMethod("fingerClose");
            openMethod = fingerprintManagerClass.getMethod("fingerOpen");
            stopMethod = fingerprintManagerClass.getMethod("fingerStop");
            verifyMethod = fingerprintManagerClass.getMethod("fingerVerify", int.class, byte[].class, byte[].class);
            setTimeOutMethod = fingerprintManagerClass.getMethod("setTimeOut",int.class);

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }
    @Override
    public void fingerClose() {
        try {
            closeMethod.invoke(fingerprintManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fingerOpen() {
        try {
            openMethod.invoke(fingerprintManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fingerStop() {
        try {
            stopMethod.invoke(fingerprintManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fingerCapture(int timeOut, FingerprintReader.FingerprintListener mFingerprintListener) {
        try {
            FingerprintCallbackHandler handler = new FingerprintCallbackHandler(mFingerprintListener);
            // The proxy is built with the loader that defined the capture class, so the interface
            // it implements resolves to the class the capture method was looked up with. A new
            // handler for each capture ties the callbacks to this call's listener.
            Object proxyInstance = Proxy.newProxyInstance(fingerprintProxyClass.getClassLoader(),new Class<?>[]{listenerProxyClass},handler);
            captureMethod.invoke(fingerprintProxy,timeOut, proxyInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fingerCaptureImg(int time, int imageType, FingerprintReader.FingerprintListener mFingerprintListener) {
        try {
            FingerprintCallbackHandler handler = new FingerprintCallbackHandler(mFingerprintListener);
            Object proxyInstance = Proxy.newProxyInstance(fingerprintProxyClass.getClassLoader(),new Class<?>[]{listenerProxyClass},handler);
            captureImgMethod.invoke(fingerprintProxy ,time,imageType,proxyInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the manager's int result, or 0 when the reflective call throws.
     */
    @Override
    public int fingerVerify(int type, byte[] template, byte[] trial) {
        try {
            int match = (int) verifyMethod.invoke(fingerprintManager, type, template, trial);
            return match;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setTimeOut(int time) {
        try {
            setTimeOutMethod.invoke(fingerprintManager,time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by method name alone: any other method called on the proxy returns null without
     * reaching the listener.
     */
    private static class FingerprintCallbackHandler implements InvocationHandler {

        private FingerprintReader.FingerprintListener listener;

        public FingerprintCallbackHandler(FingerprintReader.FingerprintListener listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            final String methodName = method.getName();
            if ("onSuccess".equals(methodName)) {
                LogStaticWrapper.getLog().v("Scan Success ...");
                // The first argument is the dex's result object. Its getters are found by name on
                // its runtime class because its type is not visible at compile time.
                Object apiResult = objects[0];
                Method getCaptureImage = apiResult.getClass().getMethod("getCaptureImage");
                byte [] captureImage = (byte[]) getCaptureImage.invoke(apiResult);
                FingerprintResult fingerprintResult = new FingerprintResult();
                fingerprintResult.setCaptureImage(captureImage);
                Method getImageQuality = apiResult.getClass().getMethod("getImageQuality");
                int quality = (int) getImageQuality.invoke(apiResult);
                fingerprintResult.setImageQuality(quality);
                Method getFeatureCode = apiResult.getClass().getMethod("getFeatureCode");
                byte[] featureCode = (byte[]) getFeatureCode.invoke(apiResult);
                fingerprintResult.setFeatureCode(featureCode);
                this.listener.onSuccess(fingerprintResult);

            } else if("onError".equals(methodName)){
                LogStaticWrapper.getLog().v("Scan Error...");
                // The first argument of onError is unboxed straight to int, so it must arrive as
                // an Integer.
                int returnCode = (int) objects[0];
                this.listener.onError(returnCode);
            }
            return null;
        }
    }
}
