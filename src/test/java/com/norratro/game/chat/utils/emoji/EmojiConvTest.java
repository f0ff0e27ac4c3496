/*
 * Checks EmojiConv against a three-row JSON table mapping a standard code, or a "+"-joined pair,
 * to per-type codes and an optional text_fallback. The last row's unicode "zz" is not hex, and the
 * other rows still convert. convert takes the text, then the target type, then the source type.
 */
package com.norratro.game.chat.utils.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiConvTest {

    private static final String TABLE = "["
            + "{\"unicode\":\"2600\",\"google\":\"fe000\",\"docomo\":\"e63e\",\"text_fallback\":\"[sun]\"},"
            + "{\"unicode\":\"1f1e8+1f1f3\",\"google\":\"fe4ed\",\"text_fallback\":\"[cn]\"},"
            + "{\"unicode\":\"zz\",\"google\":\"fe001\"}]";

    /**
     * Builds a String from code points, so values above U+FFFF become surrogate pairs.
     */
    private static String cp(int... cps) {
        return new String(cps, 0, cps.length);
    }

    @Test
    public void convertsStandardToGoogleIncludingPairsAndFallbackText() {
        EmojiConv conv = EmojiConv.init(CodeType.GOOGLE, TABLE);

        assertEquals("a" + cp(0xfe000) + cp(0xfe4ed) + "b",
                conv.convert("a" + cp(0x2600) + cp(0x1f1e8, 0x1f1f3) + "b", CodeType.GOOGLE, CodeType.STANDARD));
        // fallback text becomes the code point of the target type
        assertEquals(cp(0xfe000) + "!", conv.convert("[sun]!", CodeType.GOOGLE, CodeType.STANDARD));
    }

    @Test
    public void convertsOtherTypesAndFallsBackToTextWhenTargetHasNoCode() {
        EmojiConv conv = EmojiConv.init(CodeType.GOOGLE, TABLE);
        // Adds the DOCOMO column, which init did not load.
        conv.loadTable(CodeType.DOCOMO);

        assertEquals(cp(0xe63e), conv.convert(cp(0xfe000), CodeType.DOCOMO, CodeType.GOOGLE));
        // the pair has no docomo code: its fallback text stands in
        assertEquals("[cn]", conv.convert(cp(0x1f1e8, 0x1f1f3), CodeType.DOCOMO, CodeType.STANDARD));
    }

    @Test
    public void noTableGivesNoConverter() {
        // An empty table JSON gives no converter at all.
        assertNull(EmojiConv.init(CodeType.GOOGLE, ""));
        // a table without its JSON is empty
        assertNull(EmojiTable.init(CodeType.GOOGLE, null).get(0x2600, CodeType.STANDARD));
    }
}
