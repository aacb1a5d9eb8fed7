/*
 * Checks how TextLinePrinter, given a paper width in dots, trims and corrects the TextLine it
 * encodes. cut encodes one left-aligned unit on 96 dots and reads back the text that remains in
 * the line. The other two tests check the last bytes of the encoded output with endsWith, and the
 * weights, scale and spacing that encode leaves in the line object.
 */
package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.inf.ITextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextLinePrinterTest {

    @Test
    public void cutsTextToItsShare() throws Exception {
        // 96 dots of 12-dot characters (plus spacing): a character reaching the end is dropped,
        // one whose spacing ends exactly there is kept, one whose spacing overflows is given back
        assertEquals("ABCDEFG", cut("ABCDEFGHIJ", 0));
        // 12 + 4 = 16 dots per character: 6 × 16 = 96, so the sixth character's spacing ends
        // exactly at the edge and it is kept.
        assertEquals("ABCDEF", cut("ABCDEFGHIJ", 4));
        // 12 + 8 = 20 dots per character: the fifth ends its glyph at 92, but its spacing would
        // run to 100, so it is given back.
        assertEquals("ABCD", cut("ABCDEFGHIJ", 8));
        // The text is cut at the line break.
        assertEquals("AB", cut("AB\nCD", 0));
    }

    @Test
    public void measuresWideCharactersInTheChineseFont() throws Exception {
        TextLine line = new TextLine();
        line.addUnit("\u4e2dA", EAlign.RIGHT, 1);

        byte[] bytes = new TextLinePrinter(384).setTextLine(line).encode();

        // 24 + 12 dots end at 384, the text goes out in GBK
        assertTrue(endsWith(bytes, 0x1B, 0x24, 0x5C, 0x01, 0xD6, 0xD0, 'A'));
    }

    @Test
    public void unitsWithoutWeightAndValuesOutOfRangeAreFixedInTheLine() throws Exception {
        // Encode brings the 300 given here down to the 30 asserted below.
        TextLine line = new TextLine(300);
        // A negative weight is set to 0 by encode, and the unit's text is left out of the bytes.
        line.addUnit("gone", EAlign.LEFT, -1);
        line.addUnit("kept", EAsciiFontSize.NORMAL, EChineseFontSize.NORMAL, EAlign.LEFT, 0, 1, 9, 1);

        byte[] bytes = new TextLinePrinter(384).setTextLine(line).encode();

        List<ITextLine.ITextUnit> units = line.getUnitList();
        assertEquals(0, (int) units.get(0).getWeight());
        assertEquals(1, (int) units.get(1).getScaleHeight());
        assertEquals(30, (int) line.getLineSpacing());
        // ISO-8859-1 maps each byte to exactly one char, so indexOf searches the raw bytes.
        assertEquals(-1, new String(bytes, "ISO-8859-1").indexOf("gone"));
        assertTrue(endsWith(bytes, 0x1B, 0x24, 0, 0, 'k', 'e', 'p', 't'));
    }

    /**
     * Encode trims the unit in place, so the result is read from the line and not from the bytes.
     */
    private static String cut(String text, int charSpacing) throws Exception {
        TextLine line = new TextLine();
        line.addUnit(text, null, null, EAlign.LEFT, 0, 1, 1, charSpacing, 1);
        new TextLinePrinter(96).setTextLine(line).encode();
        return line.getUnitList().get(0).getText();
    }

    private static boolean endsWith(byte[] bytes, int... tail) {
        for (int i = 0; i < tail.length; i++) {
            // The cast lets values above 0x7F match Java's signed bytes; bytes must be at least as
            // long as tail.
            if (bytes[bytes.length - tail.length + i] != (byte) tail[i]) {
                return false;
            }
        }
        return true;
    }
}
