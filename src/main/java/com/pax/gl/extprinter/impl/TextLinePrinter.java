/*
 * Encodes one TextLine into ESC/POS bytes by splitting the printer's dot width among the line's
 * units in proportion to their weights. Each unit is cut to fit its share and placed at an
 * absolute horizontal dot position chosen by its alignment. The unit is then emitted with its own
 * font, scale, style and spacing commands. The caller must call setTextLine before encode.
 * Encoding changes the entities: negative weights, out-of-range settings and too-long texts are
 * written back into the units and the line.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.entity.TextUnit;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ITextLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * It is about how to print a line of text.
 *
 */
class TextLinePrinter extends PrintCommand {

    private static final String TAG = TextLinePrinter.class.getSimpleName();

    /**
     * Dot widths per character at scale 1, used only to measure text for cutting and alignment;
     * wide characters use the Chinese widths.
     */
    private final int asciiFontWidth = 12;
    private final int smallAsciiFontWidth = 8;
    private final int chineseFontWidth = 24;
    private final int smallChineseFontWidth = 16;
    private final char lineFeed = '\n';
    private final char carriageReturn = '\r';

    /**
     * Held between setTextLine and encode; because it is reused, callers serialize access
     * (EscPosPrinter's methods are synchronized).
     */
    private TextLine textLine; // text line to print
    private int printWidth;

    /**
     * Construct a TextLinePrinter object.
     *
     * @param printWidth
     *            printer max width for horizontal pixels
     */
    public TextLinePrinter(int printWidth) {
        this.printWidth = printWidth;
    }

    /**
     * Set the text line to be printed by printer.
     *
     * @param textLine
     *            text line to print.
     */
    public TextLinePrinter setTextLine(TextLine textLine) {
        this.textLine = textLine;
        return this;
    }

    /**
     * Translate a TextLine entity into escpos printer command set.
     */
    @Override
    byte[] encode() throws PrintException {
        // With no line set the result is an empty command, so the caller still sends only its
        // trailing line feed.
        if (textLine == null) {
            return new byte[0];
        }

        List<ITextLine.ITextUnit> units = textLine.getUnitList();

        // find the summation
        int totalWeight = 0;
        // Negative weights are stored back as 0 so that the sum and the later per-unit share use
        // the same value.
        for (int i = 0; i < units.size(); i++) {
            int weight = units.get(i).getWeight();
            if (weight < 0) {
                units.get(i).setWeight(0);
                totalWeight += 0;
            } else {
                totalWeight += weight;
            }
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // set the line spacing first, so every text unit will inherit
            if (null != textLine.getLineSpacing()) {
                // An out-of-range spacing is replaced by 30 and written back into the line before
                // the command is built.
                if (textLine.getLineSpacing() < 0 || textLine.getLineSpacing() > 255) {
                    GLExtPrinterDebug.logError(TAG, "lineSpacing:" + textLine.getLineSpacing() + " should be >=0 && <= 255");
                    textLine.setLineSpacing(30);
                }

                os.write(EscPosCommands.lineSpacing(textLine.getLineSpacing()));
            }

            // turn reverse mode off
            os.write(EscPosCommands.REVERSE_OFF);

            // make the command stream
            int currentWeight = 0;
            Iterator<ITextLine.ITextUnit> iter = units.iterator();
            while (iter.hasNext()) {
                TextUnit unit = (TextUnit) iter.next();

                // Integer share of the paper, for example printWidth 384 and weights 1, 2, 1 give
                // 96, 192 and 96 dots, starting at 0, 96 and 288.
                int currentWidth = totalWeight == 0 ? 0 : printWidth * unit.getWeight() / totalWeight;
                // A unit whose share rounds down to 0 is emitted as nothing at all, and its text
                // is not cut.
                if (currentWidth == 0)
                    continue;

                // truncate the redundant characters if needed
                int width = truncateToWidth(unit, currentWidth);

                switch (unit.getAlign()) {
                    case LEFT:
                        os.write(encodeUnit(unit, currentWeight));
                        break;

                    case CENTER:
                        // The slack is split in half, for example a 96-dot share holding 60 dots
                        // of text starts 18 dots into the share.
                        int leftWeight = currentWidth - width;
                        os.write(encodeUnit(unit, currentWeight + leftWeight / 2));
                        break;

                    case RIGHT:
                        // Right alignment pushes the text to the end of its share, so a 60-dot
                        // text in a 96-dot share starting at 96 is placed at 132.
                        os.write(encodeUnit(unit, currentWeight + currentWidth - width));
                        break;

                    default:
                        break;
                }

                // Positions advance by the full share whatever the alignment, so later units keep
                // their place even if earlier text was cut.
                currentWeight += currentWidth;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    /**
     * See the unit can be show in given width or not, truncate the redundant characters if needed.<br>
     * 
     * @param unit
     *            the text unit to be truncate
     * @param width
     *            max allowed width
     * @return the width of the kept text
     */
    private int truncateToWidth(ITextLine.ITextUnit unit, int width) {
        // Null and empty texts measure 0 and are left unchanged.
        if ("".equals(unit.getText()) || unit.getText() == null) {
            return 0;
        }
        
        int i = 0; // record how many characters will be kept
        int charSpacing = 0; // record the given charSpacing
        int width2 = 0; // record the width will be truncated to
        int char_Height = unit.getScaleHeight(); // vertical scale, not used for the width
        // Every width below is multiplied by char_Width + 1, which equals the scale width.
        int scaleWidth = unit.getScaleWidth();
        int char_Width = (scaleWidth < 1 || scaleWidth > 8 ? 1 : scaleWidth) - 1; // horizontal scale minus one
        charSpacing = Math.max(unit.getCharSpacing(), 0);

        int strLen = unit.getText().length();
        char[] c = unit.getText().toCharArray();

        int curAsciiFontWidth = 0;
        int curChineseFontWidth = 0;

        // A missing font size counts as 0 dots, so characters of that kind take no room when
        // measuring.
        if (null == unit.getAsciiSize()) {
            curAsciiFontWidth = 0;
        } else {
            switch (unit.getAsciiSize()) {
                case SMALL:
                    curAsciiFontWidth = smallAsciiFontWidth;
                    break;
                default:
                    curAsciiFontWidth = asciiFontWidth;
                    break;
            }
        }

        if (null == unit.getChineseSize()) {
            curChineseFontWidth = 0;
        } else {
            switch (unit.getChineseSize()) {
                case SMALL:
                    curChineseFontWidth = smallChineseFontWidth;
                    break;
                default:
                    curChineseFontWidth = chineseFontWidth;
                    break;
            }
        }

        while (true) {
            if (i >= strLen) {
                break;
            }

            if (c[i] == lineFeed || c[i] == carriageReturn) {
                break;
            }

            int charWidth;
            // CharWidthUtil decides which characters take the Chinese font width.
            if (CharWidthUtil.isWide(c[i])) {
                charWidth = curChineseFontWidth * (char_Width + 1);
            } else {
                charWidth = curAsciiFontWidth * (char_Width + 1);
            }

            // the character does not fit, keep the width so far
            if (width2 + charWidth >= width) {
                // A character that would reach or pass the limit is dropped, for example in a
                // 96-dot share only 7 of 12-dot characters fit, because the 8th would end exactly
                // at 96.
                break;
            }

            // The spacing after each kept character counts too, scaled by the same horizontal
            // factor.
            width2 += charWidth;
            width2 += charSpacing * (char_Width + 1);

            // Three cases: room is left, so keep going; the character and its spacing end exactly
            // at the limit, so keep it and stop; or the spacing overflows, so the character is
            // given back below.
            if (width2 < width) {
                i = i + 1;
                continue;
            } else if (width2 == width) {
                // Here the result equals width, so an alignment using it places the text with no
                // slack.
                i = i + 1;
                break;
            } else {
                // Takes away the character and its spacing again and stops without keeping it, so
                // width2 again matches the first i characters.
                if (CharWidthUtil.isWide(c[i])) {
                    width2 = width2 - curChineseFontWidth * (char_Width + 1) - charSpacing * (char_Width + 1);
                } else {
                    width2 = width2 - curAsciiFontWidth * (char_Width + 1) - charSpacing * (char_Width + 1);
                }
                break;
            }
        }

        // Also cuts at the first line feed or carriage return, since the loop stops there; the
        // unit's text is replaced, so the entity keeps the cut text.
        String tempS = unit.getText().substring(0, i);
        // update the unit's string
        unit.setText(tempS);
        
        // The result includes the spacing after the last kept character, which alignment then
        // treats as part of the text.
        return width2;
    }

    /**
     * Encode a single unit and combine the align into single unit.
     */
    private byte[] encodeUnit(ITextLine.ITextUnit unit, int currentWeight) {
        // A null text yields no bytes at all, not even the size or position commands.
        if (unit.getText() == null) {
            return new byte[0];
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // set ascii font size if needed
            if (unit.getAsciiSize() != null) {
                os.write(asciiSizeCommand(unit.getAsciiSize()));
            }

            // set chinese font size if needed
            if (unit.getChineseSize() != null) {
                os.write(chineseSizeCommand(unit.getChineseSize()));
            }

            // always left aligned, the unit is placed by absolute position
            if (unit.getAlign() != null) {
                // Any non-null alignment becomes the left-align command, because placement is done
                // by the absolute position written below.
                os.write(alignCommand(EAlign.LEFT));
            }

            // Low nibble holds scale height minus 1 and high nibble scale width minus 1, for
            // example height 2 and width 3 give 0x21.
            int textSize = 0;
            // set vertical scale
            if (unit.getScaleHeight() != null) {
                if (unit.getScaleHeight() < 1 || unit.getScaleHeight() > 8) {
                    GLExtPrinterDebug.logError(TAG, "text is " + unit.getText() + ", verticalScale:" + unit.getScaleHeight()
                            + " should be >=1 && <=8");
                    unit.setScaleHeight(1);
                }

                textSize = textSize | (unit.getScaleHeight() - 1);
            }

            // set horizontal scale
            if (unit.getScaleWidth() != null) {
                if (unit.getScaleWidth() < 1 || unit.getScaleWidth() > 8) {
                    GLExtPrinterDebug.logError(TAG, "text is " + unit.getText() + ", horizontalScale:" + unit.getScaleWidth()
                            + " should be >=1 && <=8");
                    unit.setScaleWidth(1);
                }

                textSize = textSize | ((unit.getScaleWidth() - 1) << 4);
            }

            // Always sent, even as 0 when both scales are null, so one unit's scale does not carry
            // over to the next.
            os.write(EscPosCommands.charSize(textSize));

            // set style
            if (unit.getStyle() != null) {

                // set bold
                if ((unit.getStyle() & 0x01) != 0) {
                    // Style bits: 0x01 bold, 0x02 white-on-black, 0x04 underline. Each is set on
                    // or off, so a unit with a style clears what the previous unit set; a null
                    // style leaves them as they were.
                    os.write(EscPosCommands.BOLD_ON);
                } else {
                    os.write(EscPosCommands.BOLD_OFF);
                }

                // set reverse
                if ((unit.getStyle() & 0x02) != 0) {
                    os.write(EscPosCommands.WHITE_BLACK_ON);
                } else {
                    os.write(EscPosCommands.WHITE_BLACK_OFF);
                }

                // set underline
                if ((unit.getStyle() & 0x04) != 0) {
                    os.write(EscPosCommands.UNDERLINE_ON);
                } else {
                    os.write(EscPosCommands.UNDERLINE_OFF);
                }
            }

            // set char spacing if needed
            if (unit.getCharSpacing() != null) {

                if (unit.getCharSpacing() < 0) {
                    GLExtPrinterDebug.logError(TAG, "text is " + unit.getText() + ", charSpacing:" + unit.getCharSpacing()
                            + " should be >=0");
                    unit.setCharSpacing(0);
                }

                // Position is in dots from the left edge, and the text bytes after it use the GBK
                // encoding.
                os.write(EscPosCommands.charSpacing(unit.getCharSpacing()));
            }

            // set absolute horizontal position
            os.write(EscPosCommands.absolutePosition(currentWeight));
            // set print text
            os.write(unit.getText().getBytes("GBK"));

        } catch (IOException e) {
            // Any write error, including an unsupported encoding, is logged and the bytes
            // collected so far are returned.
            GLExtPrinterDebug.logError(TAG, "(printText) ByteArrayOutputStream write IOException: " + e.getMessage());
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    /**
     * Transform the given ascii font size into it's command stream.
     * 
     * @param n
     *            size of ascii font
     * @return binary set with escpos command
     */
    private byte[] asciiSizeCommand(EAsciiFontSize n) {
        // Callers only pass non-null sizes; the default branch covers other enum values with the
        // normal font.
        switch (n) {
            case NORMAL: {
                return EscPosCommands.ASCII_FONT_NORMAL;
            }

            case SMALL: {
                return EscPosCommands.ASCII_FONT_SMALL;
            }

            default: {
                return EscPosCommands.ASCII_FONT_NORMAL;
            }
        }
    }

    /**
     * Transform given chinese font size into it's command stream.
     * 
     * @param n
     *            size of chinese font
     * @return binary set with escpos command
     */
    private byte[] chineseSizeCommand(EChineseFontSize n) {
        // The same mapping for the Chinese font, with normal as the default.
        switch (n) {
            case NORMAL: {
                return EscPosCommands.CHINESE_FONT_NORMAL;
            }

            case SMALL: {
                return EscPosCommands.CHINESE_FONT_SMALL;
            }

            default: {
                return EscPosCommands.CHINESE_FONT_NORMAL;
            }
        }
    }

    /**
     * Transform the given align type into it's command stream.
     * 
     * @param type
     *            align of text
     * @return binary set with escpos command
     */
    private byte[] alignCommand(EAlign type) {
        // Maps each alignment to its fixed command; encodeUnit only ever asks for LEFT.
        switch (type) {
            case LEFT: {
                return EscPosCommands.ALIGN_LEFT;
            }

            case CENTER: {
                return EscPosCommands.ALIGN_CENTER;
            }

            case RIGHT: {
                return EscPosCommands.ALIGN_RIGHT;
            }

            default: {
                return EscPosCommands.ALIGN_LEFT;
            }
        }
    }
}
