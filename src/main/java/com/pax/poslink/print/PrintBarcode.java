/*
 * Turns a comma-separated barcode command into a bitmap for printing. generateBarcode splits the
 * command and looks up a BarcodeSpec by type code in the static BarCodeType.specs table. It checks
 * the size and declared data length against that spec, works out a pixel width and height from the
 * target width using the spec's factors, and has the spec's ZXing-based renderer draw it. The
 * renderer encodes with MultiFormatWriter, trims side margins found from the top row and scales to
 * the exact size. Parsing, validation and rendering failures all surface as PrintDataException.
 */
package com.pax.poslink.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.ArrayMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.log.FileLogger;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PrintBarcode {

    /*
     * Parses "x,code,size,dataLength,data" and renders the barcode scaled to the given width.
     */
    static BarcodeResult generateBarcode(String context, int barcodeWidth) throws PrintDataException {
        if (StringUtil.isEmpty(context)) {
            throw new PrintDataException("Barcode Data Invalid");
        }

        // These start empty so the format error message can report whichever fields were read
        // before parsing failed.
        String code = "";
        String size = "";
        String dataLength = "";
        try {
            // A limit of 5 keeps any commas inside the data field; the first field is never read.
            // For example "x,7,8,5,hello" gives code 7, size 8, dataLength 5, data "hello". Fewer
            // than five fields throws ArrayIndexOutOfBoundsException, which is caught below.
            String[] params = context.split(",", 5);
            code = params[1];
            size = params[2];
            dataLength = params[3];
            String data = params[4];
            int codeValue = Integer.parseInt(code);
            int sizeValue = Integer.parseInt(size);
            int dataLengthValue = Integer.parseInt(dataLength);

            // Type 6 (GRIDMATRIX) has no entry in specs, so it is rejected here like any unknown
            // code.
            BarcodeSpec barcodeSpec = BarCodeType.specs.get(codeValue);
            if (barcodeSpec == null) {
                throw new PrintDataException("Barcode Type Not Supported:" + code);
            }
            // dataLength is the declared value from the command; base isValid compares it only
            // with the spec ranges, not with data.length().
            if (!barcodeSpec.isValid(data, sizeValue, dataLengthValue)) {
                throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", code, size, dataLength));
            }

            try {
                // Example with barcodeWidth 384, CODE128 and dataLength 15: the width factor is
                // 1.3 - 0.5*0.6 = 1.0, giving width 384. The height factor is 8 - 0.5*3 = 6.5,
                // giving height 59. Two-dimensional specs reuse width as height, so the output is
                // square.
                int width = (int) (barcodeWidth / barcodeSpec.getWidthFactor(dataLengthValue));
                int height = barcodeSpec.getDimensions() == 1 ? (int) (barcodeWidth / barcodeSpec.getHeightFactor(dataLengthValue)) : width;

                Bitmap bitmap = barcodeSpec.getRenderer().render(data, width, height);
                return new BarcodeResult(bitmap, codeValue, data);
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.exception(e);
                throw new PrintDataException("Generate Barcode Fail:" + e.getMessage());
            }
        } catch (NumberFormatException e) {
            throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", code, size, dataLength));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            FileLogger.exception(e);
            throw new PrintDataException("Barcode Format Invalid");
        }
    }

    /**
     * Implementations must return a bitmap of exactly width by height pixels, since the sizes
     * computed in generateBarcode are final.
     */
    private interface BarcodeRenderer {
        Bitmap render(String data, int width, int height) throws WriterException;
    }

    /**
     * Inclusive bounds on a declared data length.
     */
    private static class ValueRange {
        private int min;
        private int max;

        public ValueRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Holds one barcode type's rules. Each entry in ranges pairs an allowed size value with a
     * data-length range, and dimensions 2 makes the output square.
     */
    private static class BarcodeSpec {
        private int type;
        private int dimensions;
        private List<SimpleEntry<Integer, ValueRange>> ranges;
        private BarcodeRenderer renderer;

        public BarcodeSpec(int type, int dimensions, List<SimpleEntry<Integer, ValueRange>> ranges, BarcodeRenderer renderer) {
            this.type = type;
            this.dimensions = dimensions;
            this.ranges = ranges;
            this.renderer = renderer;
        }

        public int getDimensions() {
            return dimensions;
        }

        public BarcodeRenderer getRenderer() {
            return renderer;
        }

        /**
         * The parameter named dimensions is the size value from the command, not the field. Any
         * matching entry accepts, so a repeated key can allow disjoint ranges; CODE128 with size 2
         * accepts lengths 1–8 or exactly 10.
         */
        public boolean isValid(String data, int dimensions, int dataLength) {
            for (SimpleEntry<Integer, ValueRange> range : ranges) {
                if (range.getKey() == dimensions
                        && dataLength >= range.getValue().getMin()
                        && dataLength <= range.getValue().getMax()) {
                    return true;
                }
            }
            return false;
        }

        public float getWidthFactor(int dataLength) {
            if (this.type == BarCodeType.PDF417) {
                return 1.2f;
            }
            // The factor falls linearly from 1.3 at length 0 to 0.7 at length 30. Below 1 the
            // barcode comes out wider than barcodeWidth. For 2D codes it is clamped to at least 1,
            // so QR with length 60 (factor 0.1) still gets width equal to barcodeWidth.
            float factor = 1.3f - ((float) dataLength / 30) * 0.6f;
            return dimensions == 2 ? Math.max(factor, 1f) : factor;
        }

        public float getHeightFactor(int dataLength) {
            if (this.type == BarCodeType.PDF417) {
                // For PDF417 with length 30 the factor is 6 - 2 = 4, so the height is a quarter of
                // barcodeWidth. At its maximum length of 74 it stays positive, at about 1.07.
                return 6 - ((float) dataLength / 30) * 2;
            }
            return 8 - ((float) dataLength / 30) * 3;
        }
    }

    /**
     * Ignores the size ranges passed in and validates by the GS1 application identifier prefix at
     * the start of data, so the size value is not checked for EAN128.
     */
    private static class Gs1Ean128Spec extends BarcodeSpec {
        public Gs1Ean128Spec(int type, int dimensions, List<SimpleEntry<Integer, ValueRange>> ranges, BarcodeRenderer renderer) {
            super(type, dimensions, ranges, renderer);
        }

        @Override
        public boolean isValid(String data, int dimensions, int dataLength) {
            // GS1 application identifier prefixes and the allowed data length for each
            ArrayList<SimpleEntry<String, ValueRange>> combinedRanges = new ArrayList<>(Arrays.asList(
                    new SimpleEntry<>("[01]", new ValueRange(18, 18)),
                    new SimpleEntry<>("[02]", new ValueRange(18, 18)),
                    new SimpleEntry<>("[10]", new ValueRange(5, 28)),
                    new SimpleEntry<>("[21]", new ValueRange(5, 26)),
                    new SimpleEntry<>("[11]", new ValueRange(10, 10)),
                    new SimpleEntry<>("[13]", new ValueRange(10, 10)),
                    new SimpleEntry<>("[15]", new ValueRange(10, 10)),
                    new SimpleEntry<>("[17]", new ValueRange(10, 10)),
                    new SimpleEntry<>("[30]", new ValueRange(5, 26)),
                    new SimpleEntry<>("[37]", new ValueRange(5, 26)),
                    new SimpleEntry<>("[400]", new ValueRange(6, 26)),
                    new SimpleEntry<>("[401]", new ValueRange(6, 26)),
                    new SimpleEntry<>("[410]", new ValueRange(18, 18))));
            // Adds [3100] through [3109], each requiring a length of exactly 12.
            combinedRanges.ensureCapacity(combinedRanges.size() + 10);
            for (int i = 0; i < 10; i++) {
                combinedRanges.add(new SimpleEntry<>("[310" + i + "]", new ValueRange(12, 12)));
            }

            // The first prefix that matches decides the result; a length outside its range returns
            // false without trying other prefixes. Data with no listed prefix is rejected.
            for (SimpleEntry<String, ValueRange> range : combinedRanges) {
                if (data.startsWith(range.getKey())) {
                    return inRange(range.getValue().getMin(), range.getValue().getMax(), dataLength);
                }
            }
            return false;
        }

        private static boolean inRange(int min, int max, int value) {
            return value >= min && value <= max;
        }
    }

    private static class ZxingBarcodeRenderer implements BarcodeRenderer {
        /**
         * The spec renderers are static singletons, so hints set on one apply to every later
         * render of that type.
         */
        private EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        private BarcodeFormat format;

        public ZxingBarcodeRenderer(BarcodeFormat format) {
            this.format = format;

            // 设置编码和边距
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // This margin is added by the writer; the horizontal part is later trimmed in
            // encodeToBitmap.
            hints.put(EncodeHintType.MARGIN, 2);
        }

        public void setHint(EncodeHintType hintName, Object value) {
            hints.put(hintName, value);
        }

        @SuppressWarnings("SameParameterValue")
        static Bitmap encodeToBitmap(String content, int width, int height, BarcodeFormat format, Map<EncodeHintType, Object> hints) throws WriterException {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(content, format, width, height, hints);

            int bmpWidth = bitMatrix.getWidth();
            int bmpHeight = bitMatrix.getHeight();
            int[] data = new int[bmpWidth * bmpHeight];

            // 从左边开始查，直到有黑点
            int offsetLeft = 0;
            // Only row 0 is scanned. If that row has no dark pixel, the offsets stay at 0 and
            // bmpWidth and no crop happens.
            for (int i = 0; i < bmpWidth; i++) {
                if (bitMatrix.get(i, 0)) {
                    offsetLeft = i;
                    break;
                }
            }
            // 从右边开始查，直到有黑点
            int offsetRight = bmpWidth;
            for (int i = bmpWidth - 1; i >= 0; i--) {
                if (bitMatrix.get(i, 0)) {
                    offsetRight = i + 1;
                    break;
                }
            }

            for (int y = 0; y < bmpHeight; y++) {
                int offset = y * bmpWidth;
                for (int x = 0; x < bmpWidth; x++) {
                    data[offset + x] = bitMatrix.get(x, y) ?
                            Color.BLACK : Color.WHITE;
                }
            }
            Bitmap ret = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);

            ret.setPixels(data, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            // Crops only when the dark span found in row 0 is narrower than the full matrix. For
            // example, a 200-wide matrix dark from 10 to 189 becomes 180 wide.
            if (offsetLeft != 0 || offsetRight - offsetLeft != ret.getWidth() || ret.getHeight() != bmpHeight) {
                ret = Bitmap.createBitmap(ret, offsetLeft, 0, offsetRight - offsetLeft, bmpHeight);
            }
            // Scaling without filtering keeps pure black and white edges. The result always
            // matches the requested width and height, stretching the cropped image when needed.
            if (ret.getWidth() != width || ret.getHeight() != height) {
                ret = Bitmap.createScaledBitmap(ret, width, height, false);
            }
            return ret;
        }

        @Override
        public Bitmap render(String data, int width, int height) throws WriterException {
            // In GS1 mode the bracket notation is stripped before encoding, so
            // "[01]12345678901234" becomes "0112345678901234". BarcodeResult still keeps the
            // bracketed text.
            String newData = format == BarcodeFormat.CODE_128 && Boolean.TRUE == hints.get(EncodeHintType.GS1_FORMAT)
                    ? data.replaceAll("\\[", "").replaceAll("\\]", "")
                    : data;

            return encodeToBitmap(newData, width, height, format, hints);
        }
    }

    public static class BarCodeType {
        public static final int CODE39 = 1; // 39码
        public static final int CODE128 = 2; // 128码
        public static final int EAN13 = 3;
        public static final int EAN128 = 4;
        public static final int PDF417 = 5; // 417
        public static final int GRIDMATRIX = 6; // Gridmatrix
        public static final int QRCODE = 7;

        /**
         * Filled once in the static block below and keyed by the type constants above.
         */
        static final Map<Integer, BarcodeSpec> specs = new ArrayMap<>();

        static {
            specs.put(CODE39, new BarcodeSpec(CODE39, 1,
                    Collections.singletonList(new SimpleEntry<>(1, new ValueRange(1, 12))),
                    new ZxingBarcodeRenderer(BarcodeFormat.CODE_39)
            ));
            // Size 1 allows data lengths 1–26; size 2 allows 1–8 or exactly 10.
            specs.put(CODE128, new BarcodeSpec(CODE128, 1, Arrays.asList(
                    new SimpleEntry<>(1, new ValueRange(1, 26)),
                    new SimpleEntry<>(2, new ValueRange(1, 8)),
                    new SimpleEntry<>(2, new ValueRange(10, 10))
            ), new ZxingBarcodeRenderer(BarcodeFormat.CODE_128)));
            specs.put(EAN13, new BarcodeSpec(EAN13, 1, Arrays.asList(
                    new SimpleEntry<>(1, new ValueRange(12, 12))
            ), new ZxingBarcodeRenderer(BarcodeFormat.EAN_13)));

            // A separate instance, so that the GS1 hint does not affect plain CODE128 rendering.
            ZxingBarcodeRenderer gs1128Renderer = new ZxingBarcodeRenderer(BarcodeFormat.CODE_128);
            gs1128Renderer.setHint(EncodeHintType.GS1_FORMAT, true);
            specs.put(EAN128, new Gs1Ean128Spec(EAN128, 1, Arrays.asList(
                    new SimpleEntry<>(1, new ValueRange(5, 28))
            ), gs1128Renderer));

            ZxingBarcodeRenderer pdf417Renderer = new ZxingBarcodeRenderer(BarcodeFormat.PDF_417);
            // Replaces the UTF-8 character set set by the constructor.
            pdf417Renderer.setHint(EncodeHintType.CHARACTER_SET, "ISO8859-1");
            specs.put(PDF417, new BarcodeSpec(PDF417, 1, Arrays.asList(
                    new SimpleEntry<>(2, new ValueRange(1, 74))
            ), pdf417Renderer));
            // QR requires size 8 and is the only 2D spec, so its height equals its width.
            specs.put(QRCODE, new BarcodeSpec(QRCODE, 2, Arrays.asList(
                    new SimpleEntry<>(8, new ValueRange(1, 126))
            ), new ZxingBarcodeRenderer(BarcodeFormat.QR_CODE)));

        }
    }

    /**
     * Carries the rendered bitmap with its type code and the data text as given in the command.
     */
    static class BarcodeResult {
        private Bitmap bitmap;
        private int type;
        private String content;

        public BarcodeResult(Bitmap bitmap, int type, String content) {
            this.bitmap = bitmap;
            this.type = type;
            this.content = content;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getContent() {
            return content;
        }

        /**
         * PDF417 and QRCODE report false, as do any other codes.
         */
        public boolean isOneDimensional() {
            return this.type == BarCodeType.CODE39
                    || this.type == BarCodeType.CODE128
                    || this.type == BarCodeType.EAN13
                    || this.type == BarCodeType.EAN128;
        }
    }
}
