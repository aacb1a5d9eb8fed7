/*
 * Loads data kept with the app: a JSON array from the packaged assets and a key store from the
 * app's private files directory, and writes a key store back there. The two load methods log
 * failures through LogManager and return null instead of throwing, while writeToFile lets
 * exceptions reach the caller. Each reads the context from ActivityManagerBase, so its setup must
 * have run first.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

public final class AssetManager {
    private AssetManager() { }

    private static Context getContext() {
        return ActivityManagerBase.getApplicationContext();
    }

    public static JSONArray loadJSONArray(String assetName) {
        try {
            InputStream inputStream = getContext().getAssets().open(assetName);
            try {
                // Collects the whole asset in 4 KB chunks before decoding, so a multi-byte UTF-8
                // character split across chunks is still decoded correctly.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                return new JSONArray(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            LogManager.log(e, "Failed to load asset " + assetName);
            return null;
        }
    }

    public static KeyStore loadKeyStore(String fileName, char[] password) {
        File file = new File(getContext().getFilesDir(), fileName);
        // A missing file returns null without logging, unlike a file that exists but fails to
        // load.
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream inputStream = new FileInputStream(file);
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(inputStream, password);
                return keyStore;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            LogManager.log(e, "Failed to load key store " + fileName);
            return null;
        }
    }

    public static void writeToFile(KeyStore keyStore, String fileName, char[] password) throws Exception {
        // Opening the stream creates the file, or truncates an existing one, before any bytes are
        // stored.
        OutputStream outputStream = new FileOutputStream(new File(getContext().getFilesDir(), fileName));
        try {
            keyStore.store(outputStream, password);
        } finally {
            outputStream.close();
        }
    }
}
