// Stands in for the PAX terminal's platform API: the software barcode decoder for camera frames (luminance first, width x height).
package com.pax.api.scanner.lite;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pax.api.DeviceException;
import com.pax.api.scanner.ScanResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ScannerManagerLite {
    private static final Map<BarcodeFormat, Integer> CODECS = new EnumMap<>(BarcodeFormat.class);
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        codec(0x01, "UPC", BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8);
        codec(0x02, "C39", BarcodeFormat.CODE_39);
        codec(0x03, "C128", BarcodeFormat.CODE_128);
        codec(0x04, "I25", BarcodeFormat.ITF);
        codec(0x05, "C93", BarcodeFormat.CODE_93);
        codec(0x06, "GS1 DATABAR", BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        codec(0x09, "PDF417", BarcodeFormat.PDF_417);
        codec(0x0b, "MAXICODE", BarcodeFormat.MAXICODE);
        codec(0x0c, "QR CODE", BarcodeFormat.QR_CODE);
        codec(0x0d, "DATA MATRIX", BarcodeFormat.DATA_MATRIX);
        codec(0x0e, "AZTEC", BarcodeFormat.AZTEC);
        codec(0x16, "CODABAR", BarcodeFormat.CODABAR);
    }

    private static final ScannerManagerLite INSTANCE = new ScannerManagerLite();

    private final Set<Integer> enabled = new TreeSet<>(NAMES.keySet());
    private int width;
    private int height;

    private static void codec(int code, String name, BarcodeFormat... formats) {
        NAMES.put(code, name);
        for (BarcodeFormat format : formats) {
            CODECS.put(format, code);
        }
    }

    public static ScannerManagerLite getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void enableCodec(int code) {
        enabled.add(code);
    }

    public synchronized void disableCodec(int code) {
        enabled.remove(code);
    }

    /** Returns the code found in the frame, or null when the frame holds none of the enabled ones. */
    public synchronized ScanResult startDecode(byte[] frame) {
        if (width <= 0 || frame.length < width * height) {
            throw new DeviceException(98, "frame does not match the initialised size");
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> entry : CODECS.entrySet()) {
            if (enabled.contains(entry.getValue())) {
                formats.add(entry.getKey());
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false))), hints);
            return new ScanResult(NAMES.get(CODECS.get(result.getBarcodeFormat())), result.getText());
        } catch (NotFoundException e) {
            return null;
        }
    }

    public synchronized void unInit() {
        width = 0;
        height = 0;
    }
}
