/*
 * Implements DesCipher by forwarding to the des method of a ComputingManager singleton loaded from
 * the NeptuneBase dex. The singleton and the method are both resolved once in the constructor.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DesCipherImpl implements DesCipher {
    private Object instance;
    private Method desMethod;

    @SuppressWarnings("JavaReflectionMemberAccess")
    public DesCipherImpl(Context context){
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> computingManagerClass = classLoader.loadClass("com.pax.api.ComputingManager");
            instance = invokeGetInstance(computingManagerClass);
            desMethod = computingManagerClass.getMethod("des", byte[].class, byte[].class, byte.class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private static Object invokeGetInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method mGetInstance = clazz.getMethod("getInstance");
        return mGetInstance.invoke(null);
    }

    /**
     * Any failure is logged and returns an empty array instead of throwing, including a
     * constructor that could not resolve the method. A zero-length result therefore marks a failed
     * call.
     */
    @Override
    public byte[] des(byte[] dst, byte[] src, byte type) {
        try {
            byte[] result = (byte[]) desMethod.invoke(instance, dst, src, type);
            return result;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new byte[0];
        }
    }
}
