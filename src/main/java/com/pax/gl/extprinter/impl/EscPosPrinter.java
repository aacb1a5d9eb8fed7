/*
 * Turns printable lines and paper commands into ESC/POS byte streams and sends them through an
 * ICommListener, checking the printer's status around every operation. Text and barcode lines are
 * encoded by reusable helper objects that return bytes; bitmaps are handed to a helper that sends
 * on its own. Every public method is synchronized because the helpers keep the current line in a
 * field between the set call and the encode call. A status check reads one reply byte and turns
 * any state other than ok or busy into a PrintException.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;

import java.util.List;

/**
 * The ESC/POS printer implementation.
 *
 */
class EscPosPrinter implements IExtPrinter {
    /**
     * Shared with the bitmap helper, so both write to the same channel; getStatus also clears it
     * with onReset before each status query.
     */
    private ICommListener listener = null;

    /**
     * The three helpers are created once and reused for every line; each set call replaces the
     * line they hold.
     */
    private TextLinePrinter textPrinter = null;
    private BarcodeCommand barcodePrinter = null;
    private BitmapCommand bitmapPrinter = null;

    private int width;

    /**
     * Construct a new EscPosPrinter object.
     *
     * @param listener the communication channel to the printer.
     * @param printerWidth printer max width for horizontal pixels.
     */
    protected EscPosPrinter(ICommListener listener, int printerWidth) {
        super();

        this.listener = listener;
        width = printerWidth;

        textPrinter = new TextLinePrinter(width);
        barcodePrinter = new BarcodeCommand();
        // The bitmap helper gets the listener because printBitmap sends its data itself instead of
        // returning bytes.
        bitmapPrinter = new BitmapCommand(listener);
    }


    /**
     * A null element, or an element of an unknown ILine type, is skipped without being counted.
     * Any status failure stops the loop, and lines already sent stay sent.
     */
    @Override
    public synchronized void print(List<ILine> objs) throws CommException,
            PrintException {
        checkStatus();

        // the status is checked again every 10 lines and right after a bitmap
        int i = 1;
        for (ILine obj : objs) {
            // The counter starts at 1 and grows only for text and barcode lines, so the check runs
            // before the 10th, 20th and later counted item.
            if (i % 10 == 0) {
                checkStatus();
            }

            if (obj instanceof TextLine) {
                listener.onSend(textPrinter.setTextLine((TextLine) obj).encode());
                // add a new
                // line
                listener.onSend(EscPosCommands.LF);
            } else if (obj instanceof BarcodeLine) {
                listener.onSend(barcodePrinter.setBarcodeLine((BarcodeLine) obj).encode());
            } else {
                if (obj instanceof BitmapLine) {
                    // Setting the counter to 0 makes 0 % 10 == 0 true for the next item, which
                    // forces a status check right after the image.
                    i = 0;
                    bitmapPrinter.setBitmapLine((BitmapLine) obj).printBitmap();
                }
                continue;
            }

            i++;
        }

        checkStatus();
    }

    /**
     * Status is checked before the null test, so a null line can also fail with a status exception
     * instead of PrintException(-2). Unknown line types send nothing.
     */
    @Override
    public synchronized void print(ILine text) throws CommException,
            PrintException {
        checkStatus();

        if (text == null) {
            throw new PrintException(-2);
        } else if (text instanceof TextLine) {
            listener.onSend( textPrinter.setTextLine((TextLine) text).encode());
            // add a new line
            listener.onSend(EscPosCommands.LF);
        } else if (text instanceof BarcodeLine) {
            listener.onSend(barcodePrinter.setBarcodeLine((BarcodeLine) text).encode());
        } else if (text instanceof BitmapLine) {
            bitmapPrinter.setBitmapLine((BitmapLine) text).printBitmap();
        }

        checkStatus();
    }

    @Override
    public synchronized int getStatus() throws CommException {
        // clear listener
        listener.onReset();
        // send the command
        listener.onSend(EscPosCommands.STATUS_REQUEST);

        int res;

        // ASB packets may arrive before the status byte, skip them
        while (true) {
            // Defaults to 255 on every pass, so any early return without a real status byte yields
            // 255, which checkStatus treats as an unknown error (-1).
            res = 255;

            // get bytes from pos
            byte[] readBytes = listener.onRecv(1);
            if (readBytes == null) {
                GLExtPrinterDebug.logDebug("GLEscPosPrint", "no data received for status");
                return res;
            }

            // A first byte of 0x3C, 0x14 or 0x1C is taken as the start of a 4-byte ASB packet: its
            // 3 remaining bytes are read, logged and dropped, and the loop waits for the next
            // byte.
            if (readBytes.length <= 0) {
                GLExtPrinterDebug.logDebug("GLEscPosPrint", "no data received");
                return res;
            } else if (readBytes[0] == 0x3C || readBytes[0] == 0x14 || readBytes[0] == 0x1C) {
                GLExtPrinterDebug.logDebug("GLEscPosPrint", "" + (int) readBytes[0]);
                byte[] readBytesASB = listener.onRecv(3);
                if (null != readBytesASB && readBytesASB.length >= 3) {
                    GLExtPrinterDebug.logDebug("GLEscPosPrint", (int)readBytesASB[0] + " " + (int)readBytesASB[1] + " " + (int)readBytesASB[2]);
                } else {
                    GLExtPrinterDebug.logDebug("GLEscPosPrint", "no data received for ASB");
                    return res;
                }
            } else {
                GLExtPrinterDebug.logDebug("GLEscPosPrint", "result is " + readBytes[0]);
                // The mask turns the signed byte into 0..255, for example byte -16 becomes 240,
                // which checkStatus reports as an incomplete print.
                res = 0xFF & readBytes[0];
                return res;
            }
        }
    }

    @Override
    public synchronized void cutPaper(int mode) throws CommException,
            PrintException {
        checkStatus();

        // Any mode other than 0 or 1 is logged and replaced by 0 rather than rejected.
        if (mode < 0 || mode > 1) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "cut paper mode is " + mode + ", should be 0 or 1");
            mode = 0;
        }

        listener.onSend(EscPosCommands.cutPaper(mode));

        checkStatus();
    }

    @Override
    public synchronized void feedPaper(int dots) throws CommException,
            PrintException {
        checkStatus();

        if (dots < 1) {
            GLExtPrinterDebug.logError("GLEscPosPrint",  "dots:" + dots + ", should be >= 1");
        } else {
            // one feed command takes at most 255 dots, send it in chunks
            int feedDots = 255;
            // Worked example for dots = 600: feedDots is 255 and 510, both below 600, so two
            // 255-dot commands are sent, and the loop stops at 765.
            for (; feedDots < dots; feedDots += 255) {
                GLExtPrinterDebug.logDebug("GLEscPosPrint", "feed paper cmd is " + toHex(EscPosCommands.feedDots(255)));

                listener.onSend(EscPosCommands.feedDots(255));
            }

            // Continuing the example, leftDots = 600 + 255 - 765 = 90, so the total is 255 + 255 +
            // 90 = 600. For dots <= 255 the loop never runs and leftDots equals dots.
            int leftDots = dots + 255 - feedDots;
            GLExtPrinterDebug.logDebug("GLEscPosPrint", "feed paper cmd is " + toHex(EscPosCommands.feedDots(leftDots)));
            listener.onSend(EscPosCommands.feedDots(leftDots));
        }

        checkStatus();
    }

    /**
     * No status check comes first, so reset can still run while the printer reports an error; only
     * the check after INIT can throw.
     */
    @Override
    public synchronized void reset() throws CommException,
            PrintException {
        listener.onReset();
        listener.onSend(EscPosCommands.init());
        checkStatus();
    }

    @Override
    public synchronized void setGrayLevel(int level)
            throws CommException, PrintException {
        listener.onReset();
        // The same bytes as GRAY_PREFIX followed by the level's low byte, so a level of 300 is
        // sent as 44.
        byte[] data = {0x1B, 0x1B, (byte) (level&0xFF)};
        listener.onSend(data);
        checkStatus();
    }

    /**
     * Debug helper that prints each byte as two uppercase hex digits plus a space, for example
     * {0x1B, 0x4A, 0x5A} becomes "1B 4A 5A ".
     */
    private String toHex(byte[] array) {
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

        StringBuilder hexChars = new StringBuilder(array.length * 2);
        for ( int j = 0; j < array.length; j++ ) {
            hexChars.append(HEX_ARRAY[(array[j] & 0xF0) >>> 4]);
            hexChars.append(HEX_ARRAY[array[j] & 0x0F]);
            hexChars.append(" ");
        }
        return hexChars.toString();
    }

    /**
     * Ok (0) and busy (1) both return normally. The other known codes map to distinct negative
     * PrintException codes; anything else, including 255 when no reply arrived, maps to -1.
     */
    private void checkStatus() throws PrintException, CommException {
        int status = getStatus();

        if (0 == status) {
            GLExtPrinterDebug.logDebug("GLEscPosPrint", "printer is ok");
            return;
        } else if (1 == status) {
            GLExtPrinterDebug.logDebug("GLEscPosPrint", "printer is busy");
            return;
        } else if (2 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "printer is out of paper");
            throw new PrintException(-5);
        } else if (3 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "data format error");
            throw new PrintException(-6);
        } else if (8 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "printer is over heat");
            throw new PrintException(-7);
        } else if (4 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "printer is fault");
            throw new PrintException(-8);
        } else if (9 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "printer voltage is low");
            throw new PrintException(-9);
        } else if (240 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "not print completely");
            throw new PrintException(-4);
        } else if (254 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "proto package is too long");
            throw new PrintException(-3);
        } else if (252 == status) {
            GLExtPrinterDebug.logError("GLEscPosPrint", "printer is not load font library");
            throw new PrintException(-11);
        } else {
            GLExtPrinterDebug.logError("GLEscPosPrint", "unknown error");
            throw new PrintException(-1);
        }
    }
}
