/*
 * Turns escape-coded print data into a receipt image. parse splits the text into elements:
 * plain text, line breaks, styles (\L \C \R alignment, \1 \2 \3 small, normal and big font, \I
 * inverted until the end of the line), fields (\$Date, \$Time, \$SN#, \$Header, \$Trailer,
 * \$Disclaimer, each printed on a line of its own) and barcodes (\$BARD,type,size,length,data).
 * convertPrintDataToBitmap lays the elements out in rows of the given pixel width, wrapping long
 * text, and draws them black on white.
 */
package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.pax.poslink.peripheries.DeviceModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintDataConverter {
    /**
     * Field names after "\$". None is a prefix of another, so at most one can match at a position,
     * and \$BARD is checked before them.
     */
    private static final List<String> FIELDS = Arrays.asList("Date", "Time", "SN#", "Header", "Trailer", "Disclaimer");

    /**
     * Plain characters collect into a TEXT element until a newline or backslash interrupts them; a
     * backslash must start a known escape.
     */
    public static List<Element> parse(String printData) throws PrintDataException, BarcodeParser.BarcodeFormatException {
        List<Element> elements = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < printData.length()) {
            char c = printData.charAt(i);
            if (c != '\\' && c != '\n') {
                text.append(c);
                i++;
                continue;
            }
            // Flushing first keeps elements in the order they appear, so "ab\Ccd" yields TEXT ab,
            // STYLE C, TEXT cd.
            if (text.length() > 0) {
                elements.add(new Element(Element.TEXT, text.toString()));
                text.setLength(0);
            }
            if (c == '\n') {
                elements.add(new Element(Element.NEWLINE, null));
                i++;
            } else if (i + 1 < printData.length() && "LCR123I".indexOf(printData.charAt(i + 1)) >= 0) {
                elements.add(new Element(Element.STYLE, String.valueOf(printData.charAt(i + 1))));
                i += 2;
            } else if (printData.startsWith("$BARD", i + 1)) {
                // i + 6 is just past "\$BARD". For "\$BARD,1,2,3,abcXYZ" the end is 16, so the
                // element holds "BARD,1,2,3,abc" and "XYZ" is read on as plain text.
                int end = BarcodeParser.findEnd(printData, i + 6);
                elements.add(new Element(Element.BARCODE, printData.substring(i + 2, end)));
                i = end;
            } else {
                String field = null;
                for (String name : FIELDS) {
                    if (printData.startsWith("$" + name, i + 1)) {
                        field = name;
                    }
                }
                if (field == null) {
                    throw new PrintDataException("Unknown escape at " + i + ": "
                            + printData.substring(i, Math.min(i + 2, printData.length())));
                }
                elements.add(new Element(Element.FIELD, field));
                // Skips the backslash, the dollar sign and the name: 5 characters for \$SN#.
                i += 2 + field.length();
            }
        }
        if (text.length() > 0) {
            elements.add(new Element(Element.TEXT, text.toString()));
        }
        return elements;
    }

    /**
     * Builds rows from the elements in one pass, then sums their heights, makes a white bitmap of
     * that size and draws each row from the top down.
     */
    public static Bitmap convertPrintDataToBitmap(Context context, List<Element> elements, int width, Typeface typeface)
            throws PrintDataException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface : Typeface.MONOSPACE);
        List<Row> rows = new ArrayList<>();
        Row row = new Row(Paint.Align.LEFT);
        // Normal size is a sixteenth of the width: 24 pixels on a 384-pixel receipt, against about
        // 20.2 for small and 32 for big.
        float size = width / 16f;
        boolean inverted = false;
        for (Element element : elements) {
            // Alignment is read when the row is drawn, so a \C anywhere in a row centers the whole
            // row; size and inversion affect only text that follows.
            if (element.kind == Element.STYLE) {
                switch (element.value.charAt(0)) {
                    case 'L': row.align = Paint.Align.LEFT; break;
                    case 'C': row.align = Paint.Align.CENTER; break;
                    case 'R': row.align = Paint.Align.RIGHT; break;
                    case '1': size = width / 19f; break;
                    case '2': size = width / 16f; break;
                    case '3': size = width / 12f; break;
                    default: inverted = true;
                }
            } else if (element.kind == Element.NEWLINE) {
                row = nextRow(rows, row, size);
                // Inversion lasts until the next explicit newline; rows made by wrapping keep it.
                inverted = false;
            } else if (element.kind == Element.TEXT) {
                row = addText(rows, row, element.value, size, inverted, paint, width);
            } else if (element.kind == Element.FIELD) {
                String value = fieldValue(context, element.value);
                // An empty value, as Header, Trailer and Disclaimer always give here, adds no row
                // at all.
                if (!value.isEmpty()) {
                    if (!row.runs.isEmpty()) {
                        row = nextRow(rows, row, size);
                    }
                    row = nextRow(rows, addText(rows, row, value, size, inverted, paint, width), size);
                }
            } else {
                PrintBarcode.BarcodeResult barcode = PrintBarcode.generateBarcode(element.value, width);
                // Saved because the caption row sets its own alignment; restored below for the row
                // after the barcode.
                Paint.Align align = row.align;
                // The barcode takes a row of its own, so text already on the current row is closed
                // first.
                if (!row.runs.isEmpty()) {
                    row = nextRow(rows, row, size);
                }
                // Copied by pixels, so the barcode is drawn in the receipt's own format.
                Bitmap source = barcode.getBitmap();
                int[] pixels = new int[source.getWidth() * source.getHeight()];
                source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
                Bitmap image = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                // Only wider images are scaled, keeping proportions: 500 by 100 on a 384-pixel
                // receipt becomes 384 by 76; the max keeps the height at least 1.
                if (image.getWidth() > width) {
                    image = Bitmap.createScaledBitmap(image, width,
                            Math.max(1, image.getHeight() * width / image.getWidth()), false);
                }
                row.image = image;
                row = nextRow(rows, row, 0);
                // One-dimensional codes get their content printed centered beneath, never
                // inverted.
                if (barcode.isOneDimensional()) {
                    row.align = Paint.Align.CENTER;
                    row = nextRow(rows, addText(rows, row, barcode.getContent(), size, false, paint, width), size);
                }
                row.align = align;
            }
        }
        // A last row with no runs, such as after a trailing newline, is dropped; blank rows from
        // newlines inside the text are kept.
        if (!row.runs.isEmpty()) {
            nextRow(rows, row, size);
        }

        int height = 0;
        for (Row r : rows) {
            height += r.height;
        }
        // Bitmap.createBitmap rejects a height of 0, which empty print data would otherwise give.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int top = 0;
        for (Row r : rows) {
            if (r.image != null) {
                // Images are always centered; the row's alignment is not used for them.
                canvas.drawBitmap(r.image, (width - r.image.getWidth()) / 2f, top, null);
            } else {
                float x = r.align == Paint.Align.LEFT ? 0
                        : r.align == Paint.Align.RIGHT ? width - r.width : (width - r.width) / 2;
                for (Run run : r.runs) {
                    paint.setTextSize(run.size);
                    float runWidth = paint.measureText(run.text);
                    if (run.inverted) {
                        paint.setColor(Color.BLACK);
                        // The black box spans the run's width and the full row height, and the
                        // text is then drawn white on it.
                        canvas.drawRect(x, top, x + runWidth, top + r.height, paint);
                    }
                    paint.setColor(run.inverted ? Color.WHITE : Color.BLACK);
                    // The baseline sits one text size below the row top; the extra quarter of the
                    // row height leaves room below it.
                    canvas.drawText(run.text, x, top + run.size, paint);
                    x += runWidth;
                }
            }
            top += r.height;
        }
        return bitmap;
    }

    private static String fieldValue(Context context, String field) {
        switch (field) {
            case "Date":
                // Month/day/year and 24-hour time, with the US locale so the digits don't follow
                // the device language.
                return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
            case "Time":
                return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            case "SN#":
                return DeviceModel.getSN(context);
            default:
                // Header, trailer and disclaimer are kept by the terminal's own settings, which a
                // local print has none of.
                return "";
        }
    }

    /**
     * Closes the current row, at least one text line high, and starts the next with the same
     * alignment.
     */
    private static Row nextRow(List<Row> rows, Row row, float size) {
        // A text row is at least 1.25 times the current size, rounded up: 30 pixels at size 24.
        row.height = row.image != null ? row.image.getHeight() : Math.max(row.height, (int) Math.ceil(size * 1.25f));
        rows.add(row);
        return new Row(row.align);
    }

    /**
     * Appends text to the row, breaking it into further rows where it passes the width.
     */
    private static Row addText(List<Row> rows, Row row, String text, float size, boolean inverted, Paint paint, int width) {
        // The paint must carry the size before breakText and measureText, or widths would be
        // measured at the last size drawn.
        paint.setTextSize(size);
        while (!text.isEmpty()) {
            // Counts how many leading characters fit in what is left of the row, so wrapping falls
            // between characters, not words.
            int fit = paint.breakText(text, true, width - row.width, null);
            // A character wider than a whole empty row is placed anyway; without this the loop
            // would add empty rows forever.
            if (fit == 0 && row.runs.isEmpty()) {
                fit = 1;
            }
            if (fit > 0) {
                String part = text.substring(0, fit);
                row.runs.add(new Run(part, size, inverted));
                row.width += paint.measureText(part);
                // The row grows to its largest font: 24 and 32 pixel runs give a height of 40.
                row.height = Math.max(row.height, (int) Math.ceil(size * 1.25f));
                text = text.substring(fit);
            }
            if (!text.isEmpty()) {
                row = nextRow(rows, row, size);
            }
        }
        return row;
    }

    /**
     * One parsed unit; value is the text, the style letter, the field name or the barcode command
     * without "\$", and null for a newline.
     */
    public static class Element {
        static final int TEXT = 0;
        static final int NEWLINE = 1;
        static final int STYLE = 2;
        static final int FIELD = 3;
        static final int BARCODE = 4;

        final int kind;
        final String value;

        Element(int kind, String value) {
            this.kind = kind;
            this.value = value;
        }
    }

    private static class Run {
        final String text;
        final float size;
        final boolean inverted;

        Run(String text, float size, boolean inverted) {
            this.text = text;
            this.size = size;
            this.inverted = inverted;
        }
    }

    /**
     * width is the summed run width in pixels; image is set only on barcode rows, which hold no
     * runs.
     */
    private static class Row {
        Paint.Align align;
        final List<Run> runs = new ArrayList<>();
        float width;
        int height;
        Bitmap image;

        Row(Paint.Align align) {
            this.align = align;
        }
    }

    /**
     * Finds where a barcode command ends: after ",type,size,length," come exactly length
     * characters of data, and the print data goes on after them.
     */
    public static class BarcodeParser {
        /**
         * Splitting into at most five parts leaves header[4] as the whole rest of the print data,
         * so its length measures from the data start to the end.
         */
        static int findEnd(String printData, int start) throws BarcodeFormatException {
            String[] header = printData.substring(start).split(",", 5);
            if (header.length < 5 || !header[0].isEmpty()) {
                throw new BarcodeFormatException("Barcode command incomplete");
            }
            int length;
            try {
                // Type and size are parsed only to reject non-numbers; their values aren't used
                // here.
                Integer.parseInt(header[1]);
                Integer.parseInt(header[2]);
                length = Integer.parseInt(header[3]);
            } catch (NumberFormatException e) {
                throw new BarcodeFormatException("Barcode command invalid: " + e.getMessage());
            }
            if (length < 0 || header[4].length() < length) {
                throw new BarcodeFormatException("Barcode data shorter than its length " + length);
            }
            // Print data length minus the rest gives where the data starts; adding length gives
            // the end. In the example above: 19 - 6 + 3 = 16.
            return printData.length() - header[4].length() + length;
        }

        public static class BarcodeFormatException extends Exception {
            public BarcodeFormatException(String message) {
                super(message);
            }
        }
    }
}
