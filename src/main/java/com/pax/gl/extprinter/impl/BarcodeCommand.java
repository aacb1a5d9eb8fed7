/*
 * Encodes one barcode line into printer bytes. encode writes optional alignment, then width and
 * height (replacing out-of-range values in the BarcodeLine with defaults), then fixed HRI and
 * barcode-prefix bytes, then a type byte and the barcode data, checked per symbology. Most types
 * send a length byte before the data, while UPC_E and CODABAR end the data with a zero byte
 * instead. Data that fails its check is logged and thrown as PrintException(-2); a null line or
 * empty barcode yields an empty array.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.PrintException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * BarcodeCommand.
 */
class BarcodeCommand extends PrintCommand {
    private static final String TAG = BarcodeCommand.class.getSimpleName();

    private BarcodeLine barcodeLine;

    private final static byte[] PREFIX_A = new byte[]{0x7B, 0x41};
    /**
     * Written ahead of CODE128 data and counted in its length byte.
     */
    private final static byte[] PREFIX_B = new byte[]{0x7B, 0x42};
    private final static byte[] PREFIX_C = new byte[]{0x7B, 0x43};
    private final static byte[] HRI_POSITION = new byte[]{0x1D, 0x48, 0x02};


    /**
     * Returns this so calls can be chained; encode may rewrite the given line's width, height and
     * barcode.
     */
    public BarcodeCommand setBarcodeLine(BarcodeLine barcodeLine) {
        this.barcodeLine = barcodeLine;
        return this;
    }

    @Override
    byte[] encode() throws PrintException {
        // A missing line yields an empty array rather than an exception.
        if (barcodeLine == null) {
            return new byte[0];
        }

        // An empty barcode is treated the same as a missing line.
        if (barcodeLine.getBarcode() == null || "".equals(barcodeLine.getBarcode())) {
            return new byte[0];
        }
        // A fresh stream per call, so each result holds only this line's bytes.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.reset();
        try {

            if (barcodeLine.getAlign() != null) {
                os.write(alignCode(barcodeLine.getAlign()));
            }
            // Set width
            if (barcodeLine.getWidth() != null) {
                // Widths 2 to 6 pass; any other, e.g. 8, is logged and replaced by 2 in the line
                // itself before being sent.
                if (barcodeLine.getWidth() >= 2 && barcodeLine.getWidth() <= 6) {
                } else {
                    GLExtPrinterDebug.logError(TAG, "barcode is " + barcodeLine.getBarcode() + ". width:" + barcodeLine.getWidth() + " should be >=2 && <=6");
                    barcodeLine.setWidth(2);
                }
                // Only sent when a width is set; a null width leaves the width command out.
                os.write(EscCommand.barcodeWidth(barcodeLine.getWidth()));
            }
            // Set height
            if (barcodeLine.getHeight() != null) {
                // Heights 1 to 255 pass; 0 or 300 is logged and replaced by 162, which is what
                // gets sent.
                if (barcodeLine.getHeight() >= 1 && barcodeLine.getHeight() <= 255) {
                } else {
                    GLExtPrinterDebug.logError(TAG, "barcode is " + barcodeLine.getBarcode() + ". height:" + barcodeLine.getHeight() + " should be >=1 && <=255");
                    barcodeLine.setHeight(162);
                }
                os.write(EscCommand.barcodeHeight(barcodeLine.getHeight()));
            }
            os.write(HRI_POSITION);  //  HRI position
            os.write(EscCommand.HRI_FONT);      //  HRI font
            os.write(EscCommand.BARCODE_PREFIX);
            // Each case checks the data, writes its type byte and then the data; a failed check
            // throws before any data bytes are written, so the partial stream is discarded.
            switch (barcodeLine.getBarCodeType()) {
                case UPC_A: {
                    // 11<= n <=12, 48 ≤ d ≤ 57
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9]{11,12}$")) {
                        os.write(0x41);    //  UPC_A type
                        // The twelfth digit is dropped so eleven always go out: "012345678905" is
                        // sent as length 11 and "01234567890".
                        if (12 == barcodeLine.getBarcode().length()) {
                            String temp = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                            barcodeLine.setBarcode(temp);
                        }
                        os.write(barcodeLine.getBarcode().length());
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:UPC_A, barcode is " + barcodeLine.getBarcode() + ". length: " + barcodeLine.getBarcode().length() + " (11<= n <=12, 48 ≤ d ≤ 57)");
                        throw new PrintException(-2);
                    }
                    break;
                }
                case UPC_E:
                    // 11<= n <=12, 48 ≤ d ≤ 57
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9]{11,12}$")) {
                        // Unlike UPC_A, all 11 or 12 digits are sent unchanged with a zero byte
                        // after them and no length byte.
                        os.write(0x01);    //  UPC_E type
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                        os.write(0x00);
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:UPC_E, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (11<= n <=12, 48 ≤ d ≤ 57)");
                        throw new PrintException(-2);
                    }
                    break;
                case JAN13: {
                    // 12 <= n <=13, 48<= d <=57
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9]{12,13}$")) {
                        os.write(0x43);    //  JAN13 type
                        // A 13th digit is dropped, so "4901234567894" goes out as 12 digits with
                        // length 12.
                        if (13 == barcodeLine.getBarcode().length()) {
                            String temp = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                            barcodeLine.setBarcode(temp);
                        }
                        os.write(barcodeLine.getBarcode().length());
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:JAN13, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (12 <= n <=13, 48<= d <=57)");
                        throw new PrintException(-2);
                    }
                    break;
                }
                case JAN8: {
                    //7<= n <= 8, 48 <= d <= 57
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9]{7,8}$")) {
                        os.write(0x44);    //  JAN8 type
                        // An 8th digit is dropped, so 8 input digits send 7.
                        if (8 == barcodeLine.getBarcode().length()) {
                            String temp = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                            barcodeLine.setBarcode(temp);
                        }
                        os.write(barcodeLine.getBarcode().length());
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:JAN8, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (7<= n <= 8, 48 <= d <= 57)");
                        throw new PrintException(-2);
                    }
                    break;
                }
                case CODE39:
                    // 1 ≤ n ≤ 255, 45 ≤ d ≤ 57, 65 ≤ d ≤ 90, d = 32|36|37|43
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9A-Z\\s\\$%\\+\\-\\./]{1,255}$")) {
                        os.write(0x45);    //  CODE39 type
                        // os.write(int) keeps only the low byte, so the 255 cap in the check keeps
                        // the length from wrapping.
                        os.write(barcodeLine.getBarcode().length());
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:CODE39, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (45 <= d <= 57, 65 <= d <= 90, d = 32,36, 37,43");
                        throw new PrintException(-2);
                    }
                    break;
                case ITF:
                    // 1<= n <=255, 48<= d <=57, n % 2 == 0
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9]{1,255}$") && barcodeLine.getBarcode().length() % 2 == 0) { // TODO: should not be odd. need compute checksum
                        os.write(0x46);    //  ITF type
                        os.write(barcodeLine.getBarcode().length());
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:ITF, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (1<= n <=255, 48<= d <=57, n % 2 == 0)");
                        throw new PrintException(-2);
                    }
                    break;
                case CODABAR:
                    // 1 ≤ n ≤ 255, 48 ≤ d ≤ 57 65 ≤ d ≤ 68, 36, 43,45,46,47, 58
                    if (RegexUtils.matches(barcodeLine.getBarcode(), "^[0-9A-D\\$\\+\\-\\.\\:/]{1,255}$")) {   //  TODO: 48 ≤ d ≤ 57 65 ≤ d ≤ 68, what about lower case a-d
                        os.write(0x06);    //  CODABAR type
                        os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                        os.write(0x00);
                    } else {
                        GLExtPrinterDebug.logError(TAG, "type:CODABAR, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (48 <= d <= 57 65 <= d <= 68, 36, 43,45,46,47, 58)");
                        throw new PrintException(-2);
                    }

                    break;
                case CODE93:
                    // 1 ≤ n ≤ 255, 0 ≤ d ≤ 127
                    if (barcodeLine.getBarcode().length() > 255 || barcodeLine.getBarcode().length() < 1 || !isAscii(barcodeLine.getBarcode())) {
                        GLExtPrinterDebug.logError(TAG, "type:CODE93, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (1<= n <=255, 0<= d <= 127)");
                        throw new PrintException(-2);
                    }
                    os.write(0x48);    //  CODE93 type
                    os.write(barcodeLine.getBarcode().length());
                    os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODE128:
                    // 2 ≤ n ≤ 255, 0 ≤ d ≤ 127
                    if (barcodeLine.getBarcode().length() + PREFIX_B.length > 255 || barcodeLine.getBarcode().length() < 2 || !isAscii(barcodeLine.getBarcode())) {
                        GLExtPrinterDebug.logError(TAG, "type:CODE128, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (2<= n <=255, 0<= d <= 127)");
                        throw new PrintException(-2);
                    }
                    os.write(0x49);    //  CODE128 type
                    os.write(barcodeLine.getBarcode().length() + PREFIX_B.length);
                    os.write(PREFIX_B);
                    os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                default:
                    // Types without a case are sent unchecked with the UPC_A type byte and a
                    // length byte.
                    os.write(0x41);
                    os.write(barcodeLine.getBarcode().length());
                    os.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write; the catch exists because
            // OutputStream.write(byte[]) declares IOException.
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    /**
     * Maps the alignment to its command bytes; any value outside the three cases falls back to
     * centre.
     */
    private byte[] alignCode(EAlign align) {
        switch (align) {
            case LEFT:
                return EscCommand.ALIGN_LEFT;
            case CENTER:
                return EscCommand.ALIGN_CENTER;
            case RIGHT:
                return EscCommand.ALIGN_RIGHT;
            default:
                return EscCommand.ALIGN_CENTER;
        }
    }

    /**
     * Encodes as UTF-8 and rejects any negative byte: every non-ASCII character becomes bytes with
     * the high bit set, e.g. "é" gives two negative bytes, while ASCII stays 0 to 127. An empty
     * string passes.
     */
    private boolean isAscii(String string) {
        byte[] bytes = new byte[0];
        try {
            bytes = string.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] < 0 || bytes[i] > 127) {
                return false;
            }
        }
        return true;
    }

}
