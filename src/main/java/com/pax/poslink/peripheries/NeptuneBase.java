/*
 * Finds and caches the one class loader through which the other peripheral classes reach the
 * platform API classes. It first asks the Neptune Diamond entry point and then the Neptune Lite
 * entry point for a DAL object and uses that object's loader. If neither is found, it uses the
 * thread's context loader when that loader can already see DALProxy. As a last resort it writes
 * POSLinkCore.dex into the app's files area and opens it with a DexClassLoader.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.internal.ByteUtils;
import com.pax.poslink.util.LogStaticWrapper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class NeptuneBase {
    /**
     * Stays null until a lookup succeeds; a failed lookup is not cached, so the next loadDex call
     * tries the whole chain again.
     */
    private static ClassLoader loader;

    public static synchronized ClassLoader loadDex(Context context) throws Exception {
        if (loader != null) {
            return loader;
        }

        if (context == null) {
            // With nothing cached, a null context yields null without starting a lookup; callers
            // must expect null here.
            return null;
        }

        loader = resolveClassLoader(context);

        return loader;
    }

    public static boolean isAlreadyLoad() {
        return loader != null;
    }

    private static synchronized ClassLoader resolveClassLoader(Context context) {
        Context targetContext = context.getApplicationContext();

        // The DAL object is only used for its class loader; it is not kept.
        Object dal = findDalObject(targetContext);
        if (dal != null) {
            return dal.getClass().getClassLoader();
        }

        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            LogStaticWrapper.getLog().v("Start init peripheries");
            try {
                // Probing for DALProxy tells whether the context loader can already reach the
                // platform classes, so no dex file has to be written.
                loader.loadClass("com.pax.dal.impl.DALProxy");
                return loader;
            } catch (ClassNotFoundException e) {
                return createDexClassLoader(targetContext);
            }

        } catch (Exception e) {
            // Any failure in the fallback, including an IOException from writing or loading the
            // dex, is logged and returns null, which leaves the cache empty.
            LogStaticWrapper.getLog().exceptionLog(e);

            return null;
        }
    }

    private static Object findDalObject(Context context) {
        ClassLoader cLoader = Thread.currentThread().getContextClassLoader();

        Object obj = loadDiamondDal(context, cLoader);
        if (obj != null) {
            return obj;
        }

        obj = loadLiteDal(context, cLoader);
        return obj;
    }

    private static Object loadDiamondDal(Context context, ClassLoader cLoader) {
        Object dal;
        try {
            Class<?> userClazz = cLoader.loadClass("com.pax.neptune.diamond.api.NeptuneDiamondUser");
            Method getInstMethod = userClazz.getMethod("getInstance");
            Object userObj = getInstMethod.invoke(null);
            Method getDalMethod = userClazz.getMethod("getDal", Context.class);

            // Logged before getDal runs, so the message appears even if getDal then throws and
            // null is returned.
            LogStaticWrapper.getLog().v("Load NeptuneDiamond success");

            dal = getDalMethod.invoke(userObj, context);
            return dal;
        } catch (Exception e) {
            // Any failure, from the class being absent to getDal throwing, returns null so that
            // findDalObject moves on to the Lite entry point.
            return null;
        }
    }

    private static Object loadLiteDal(Context context, ClassLoader cLoader) {
        Object dal;

        try {
            Class<?> userClazz = cLoader.loadClass("com.pax.neptunelite.api.NeptuneLiteUser");
            Method getInstMethod = userClazz.getMethod("getInstance");
            Object userObj = getInstMethod.invoke(null);
            Method getDalMethod = userClazz.getMethod("getDal", Context.class);

            LogStaticWrapper.getLog().v("Load NeptuneLite success");

            dal = getDalMethod.invoke(userObj, context);
            return dal;
        } catch (Exception e) {
            return null;
        }
    }

    private static ClassLoader createDexClassLoader(Context context) throws IOException {
        // The core dex is written only when one of the three files checked by hasDexFiles is
        // missing; the two .so files are never written here.
        if (!hasDexFiles(context)) {
            LogStaticWrapper.getLog().v("Unzipping Peripheries Resource Files");
            ByteUtils.writeCoreFile(getResourceDir(context), "POSLinkCore.dex");
        }

        LogStaticWrapper.getLog().v("Loading Peripheries DEX Files");
        // The private "dex" directory holds the optimized output, and the app's native library
        // directory is used for native code lookups.
        File optDex = context.getDir("dex", Context.MODE_PRIVATE);
        String dexFileDir = getResourceDir(context);
        String soFileDir = context.getApplicationInfo().nativeLibraryDir;
        // The app's own class loader is the parent, so classes it already knows take precedence
        // over the copies inside the dex.
        DexClassLoader loader = new DexClassLoader(dexFileDir + "POSLinkCore.dex", optDex.getAbsolutePath(),
                soFileDir, context.getClassLoader());

        File jar = new File(dexFileDir + "POSLinkCore.dex");
        if (jar.exists()) {
            // The extracted dex is deleted once the loader is built, so a later call with nothing
            // cached finds it missing and writes it again.
            jar.delete();
        }

        return loader;
    }

    private static boolean hasDexFiles(Context context) {
        String filesDir = getResourceDir(context);
        File dexFile = new File(filesDir + "POSLinkCore" + ".dex");
        File soFile1 = new File(filesDir + "libDCL.so");
        File soFile2 = new File(filesDir + "libIGLBarDecoder.so");
        return dexFile.exists() && soFile1.exists() && soFile2.exists();
    }

    private static String getResourceDir(Context context) {
        // The path ends with a separator, so callers append file names such as "POSLinkCore.dex"
        // to it directly.
        return context.getFilesDir().getAbsolutePath() + File.separator + "Pax" + File.separator;
    }
}
