/*
 * Single DES operation over byte arrays, which DesCipherImpl forwards reflectively.
 */
package com.pax.poslink.internal;

public interface DesCipher {
    byte[] des(byte[] dst, byte[] src, byte type);
}
