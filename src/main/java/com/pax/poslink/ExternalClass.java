package com.pax.poslink;

/**
 * Finds the vendor libraries that an app may bring on its class path.
 */
public class ExternalClass {

    public enum CLASSTYPE {
        UART_CASIO_VR100("jp.co.casio.caios.framework.device.SerialCom"),
        UART_CASIO_VR7000("jp.co.casio.vx.framework.device.SerialCom");

        private final String className;

        CLASSTYPE(String className) {
            this.className = className;
        }
    }

    /**
     * @return the class loader that holds the library of the given type, or null when it is absent
     */
    public static ClassLoader getExtClass(CLASSTYPE type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ExternalClass.class.getClassLoader();
        }
        try {
            Class.forName(type.className, false, loader);
            return loader;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
