// Stands in for the PAX terminal's platform API: the crypto engine's single-block DES (mode 1 encrypts, 0 decrypts).
package com.pax.api;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ComputingManager {
    private static final ComputingManager INSTANCE = new ComputingManager();

    public static ComputingManager getInstance() {
        return INSTANCE;
    }

    public byte[] des(byte[] data, byte[] key, byte mode) {
        if (data == null || data.length != 8 || key == null || key.length < 8) {
            throw new DeviceException(98, "DES needs one 8-byte block and an 8-byte key");
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DeviceException(97, e.toString());
        }
    }
}
