/*
 * Byte-array copy and compare helpers that clamp to both arrays' bounds, plus a hex-string
 * decoder. writeCoreFile rebuilds a file by reading numbered hex String fields from a new
 * POSLinkCore through reflection, decoding each with hexToBytes and appending the bytes in index
 * order.
 */
package com.pax.poslink.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ByteUtils {
    public static void copyBytes(byte[] dst, byte[] src, int len) {
        copyBytesRange(dst, 0, src, 0, len);
    }

    public static void copyBytesAt(byte[] dst, int dstOff, byte[] src, int len) {
        copyBytesRange(dst, dstOff, src, 0, len);
    }

    public static void copyBytesFrom(byte[] dst, byte[] src, int srcOff, int len) {
        copyBytesRange(dst, 0, src, srcOff, len);
    }

    /**
     * Copies the smallest of len and the room left in each array, with no exception on overrun. A
     * 4-byte dst at dstOff 2 with len 5 receives only 2 bytes. A negative len copies nothing.
     */
    public static void copyBytesRange(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
        for(int i = 0; i < len && i < dst.length - dstOff && i < src.length - srcOff; i++) {
            dst[i+dstOff] = src[i+srcOff];
        }
    }

    public static int compareBytes(byte[] left, int leftOff, byte[] right, int rightOff) {
        return compareBytesRange(left, leftOff, right, 0, rightOff);
    }

    /**
     * Compares Java's signed byte values, so 0x80 sorts below 0x7F. Returns 0 when the compared
     * prefix matches, even when either array's end cut the comparison short.
     */
    public static int compareBytesRange(byte[] left, int leftOff, byte[] right, int rightOff, int len) {
        for(int i = 0; i < len && i < left.length - leftOff && i < right.length - rightOff; i++) {
            if(left[i+leftOff] < right[i+rightOff])
                return -1;
            else if(left[i+leftOff] > right[i+rightOff])
                return 1;
        }
        return 0;
    }

    /**
     * Searches only fields declared on the runtime class, by exact name. Returns null when no
     * field matches or the read fails. The value is cast to String without a check.
     */
    private static String getCoreField(POSLinkCore object, String fieldName) {
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (fieldName.equals(field.getName())) {
                field.setAccessible(true);
                try {
                    return (String) field.get(object);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static synchronized void writeCoreFile(String srcFilePath, String fileName) throws IOException {
        File destFile = null;
        FileOutputStream outputStream = null;
        try {
            // The two parts are joined with no separator added, so srcFilePath must end with one
            // to name a file inside that directory. An existing file is deleted here and then
            // recreated by the FileOutputStream below.
            destFile = new File(srcFilePath + fileName);
            if(destFile.exists()){
                destFile.delete();
            } else {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            }
            outputStream = new FileOutputStream(destFile);
            POSLinkCore core = new POSLinkCore();
            // Names run from poslinkCore0 to poslinkCore(count-1). A missing field yields null and
            // is skipped.
            for (int i = 0; i < core.count; i++) {
                String fieldName = "poslinkCore" + i;
                String fieldValue = getCoreField(core, fieldName);
                if (fieldValue != null) {
                    byte[] fragment = hexToBytes(fieldValue);
                    outputStream.write(fragment, 0, fragment.length);
                }
            }

            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Odd-length input is padded with '0', so "ABC" becomes {0xAB, 0xC0}. "1f" decodes as
     * (1<<4)+15 = 0x1F, and an empty string gives an empty array.
     */
    static byte[] hexToBytes(String str){
        if(str.length()%2!=0)
            str+="0";
        int len = str.length();
        byte[] tmp =  new byte[len];
        byte[] myhex = new byte[len >= 2 ? len/2 : len];

        tmp = str.getBytes();
        for(int i=0; i< str.length()/2; i++){
            if(tmp[2*i]>=97&&tmp[2*i]<=122)
                myhex[i]=(byte)(tmp[2*i]-97+10);
            else if(tmp[2*i]>=65&&tmp[2*i]<=90)
                myhex[i]=(byte)(tmp[2*i]-65+10);
            else
                myhex[i]=(byte)(tmp[2*i]-48);

            if(tmp[2*i+1]>=97&&tmp[2*i+1]<=122)
                myhex[i]= (byte) (((myhex[i]<<4)&0xff)+((tmp[2 * i + 1] - 97)+10));
            else if(tmp[2*i+1]>=65&&tmp[2*i+1]<=90)
                myhex[i]= (byte) (((myhex[i]<<4)&0xff)+((tmp[2 * i + 1] - 65)+10));
            else
                myhex[i]= (byte) (((myhex[i]<<4)&0xff)+(tmp[2 * i + 1] - 48));

        }

        return myhex;
    }
}
