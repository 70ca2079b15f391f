/*
 * Exercises the form panel both through the running MIDlet and on its own: digits typed into cell
 * fields, masked and label fields, Delete and Clear, and the hand-off of the highlight to a
 * following Send item. It also covers the bar splitting, wrapping and glyph helpers the panel
 * relies on. Painted screens are checked by searching their pixels for the glyph cell of a char.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FormTest {
    /** How often the cell that the panel draws for c stands in the image. */
    private static int cells(Image image, char c) {
        Image cell = CellImageBuilder.createCellImage(UiConfig.glyphSheet, UiConfig.glyphChars, c, 0, 0, 0xFFFFFF, 0);
        int w = cell.getWidth(), h = cell.getHeight(), iw = image.getWidth(), ih = image.getHeight();
        int[] want = new int[w * h], have = new int[iw * ih];
        cell.getRGB(want, 0, w, 0, 0, w, h);
        image.getRGB(have, 0, iw, 0, 0, iw, ih);
        int found = 0;
        for (int y = 0; y + h <= ih; y++) {
            scan: for (int x = 0; x + w <= iw; x++) {
                for (int i = 0; i < want.length; i++) {
                    // Cell pixel i lies at row i / w and column i % w of the window at (x, y);
                    // with w = 10, i = 23 is row 2, column 3. The first differing pixel abandons
                    // this x, and windows may overlap, so each matching position counts once.
                    if (have[(y + i / w) * iw + x + i % w] != want[i]) continue scan;
                }
                found++;
            }
        }
        return found;
    }

    /**
     * The panel is linked to no other component, so a full last field has nowhere to pass the
     * highlight.
     */
    private static RichTextPanel panel(String text) throws Exception {
        Host.start();
        RichTextPanel panel = new RichTextPanel((short) 8, (short) 8, (short) 160, (short) 100);
        panel.setText(text, false);
        return panel;
    }

    private static void type(RichTextPanel panel, String digits) {
        // Each char goes in as the key code, since the MIDP codes of the number keys and of '*'
        // equal the chars' values.
        for (int i = 0; i < digits.length(); i++) panel.onKey(digits.charAt(i));
    }

    @Test
    public void typedDigitsFillTheFieldsAndMaskedOnesShowStars() throws Exception {
        MainScreen screen = Host.start();
        Host.key(screen, MainScreen.KEY_OK); // the balance form: account, then PIN
        // Opening the form already sets a soft-key label, which the full PIN clears later.
        assertEquals(UiConfig.getInstance().labels[136], screen.softLabel);
        Host.type(screen, "1234567890"); // eight fill the account, the rest go on to the PIN
        Host.type(screen, "*");
        // The PIN's trace: '9' and '0' after the eight account digits make "90", the '*' deletes
        // it to "9", Clear removes that digit, and "4321" then fills the four cells.
        Host.key(screen, MainScreen.KEY_CLEAR);
        Host.type(screen, "4321");

        Vector values = screen.panel.getValues();
        assertEquals("12345678", values.elementAt(0));
        assertEquals("4321", values.elementAt(1));
        Image shown = Host.paint(screen);
        // Four stars are the masked PIN; a single '4' must be the account's, since a plainly drawn
        // PIN digit would make two.
        assertEquals(4, cells(shown, '*'));
        assertEquals(1, cells(shown, '4')); // the account's; the PIN's is masked
        assertTrue(((Component) screen.components.elementAt(1)).highlighted); // a full PIN moves on to Send
        assertNull(screen.softLabel);
    }

    @Test
    public void fieldSyntaxGivesTitlesCellRunsMaskedAndLabelFields() throws Exception {
        RichTextPanel panel = panel("Pay {Card __x__} now|{****}|{#Fee 1}|{_}");
        type(panel, "12345678"); // four cells, four masked ones, the empty label skipped
        // The lone cell of {_} gets '1', which '2' then replaces instead of being refused.
        type(panel, "12"); // a single cell is overwritten
        assertEquals("[1234, 5678, , 2]", panel.getValues().toString());

        panel.setText("{#Fee}", false);
        // A label field consumes neither digits nor Clear, so onKey returns false and
        // MainScreen.keyPressed acts on the key itself.
        assertFalse(panel.onKey('1'));
        assertFalse(panel.onKey(MainScreen.KEY_CLEAR));
        panel.setEntryText(0, "x");
        panel.setEntryText(0, "y");
        assertEquals("y", panel.getSelectedValue()); // a label's text is replaced

        panel.setText("{____}", false);
        panel.setEntryText(0, "12345");
        assertEquals("1234", panel.getSelectedValue()); // an input is cut to its cells

        panel.setText("  ", false);
        assertTrue(panel.getValues().isEmpty());
        assertFalse(panel.focusNext()); // no fields and nothing next
        assertFalse(panel.focusPrev());
    }

    @Test
    public void deleteAndClearRemoveTheLastDigit() throws Exception {
        RichTextPanel panel = panel("{A ___}");
        type(panel, "12");
        assertTrue(panel.onKey(MainScreen.KEY_DELETE));
        assertEquals("1", panel.getSelectedValue());
        // Clear still returns true on an empty field, so the screen never acts on it as well.
        assertTrue(panel.onKey(MainScreen.KEY_CLEAR));
        assertTrue(panel.onKey(MainScreen.KEY_CLEAR));
        assertEquals("", panel.getSelectedValue());
    }

    @Test
    public void aFullLastFieldAndDownPastItMoveToTheNextComponent() throws Exception {
        RichTextPanel panel = panel("{A __}|{B __}");
        ListItem send = new ListItem((short) 8, (short) 120, (short) 160, (short) 28, "Send", ' ', true);
        panel.linkNext(send);
        // linkNext chains the two for focus moves and setNextPanel names where a full last field
        // sends the highlight, as MainScreen.showForm does.
        panel.setNextPanel(send);
        panel.setFocused(true);
        send.setFocused(true);
        panel.setHighlighted(true);
        type(panel, "123");
        // The '3' overflows the full first field into the second.
        assertEquals("[12, 3]", panel.getValues().toString());
        assertFalse(send.highlighted);
        type(panel, "4");
        assertTrue(send.highlighted);

        // Taller than the panel: Down scrolls to its end before it moves on.
        panel.setText("{A __}|1|2|3|4|5|6|7|8|9", false);
        send.setHighlighted(false);
        panel.setHighlighted(true);
        int downs = 1;
        while (!panel.focusNext() || !send.highlighted) downs++;
        assertTrue(downs > 1);
        assertTrue(send.focusPrev());
        assertTrue(panel.highlighted);
    }

    /**
     * The timeout makes a wrap that never returns fail the test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void textUtilsSplitsOnBarsAndWrapsAtSeparators() throws Exception {
        Host.start();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] parts = TextUtils.splitOnBar("|a||b|", '|');
        // The leading bar and the double bar each give an empty part, but the trailing bar adds
        // none: four parts, not five.
        assertEquals("[, a, , b]", java.util.Arrays.asList(parts).toString());
        assertNull(TextUtils.splitOnBar("", '|'));

        assertEquals("[one two, three]", TextUtils.wrapText("one two three", font.stringWidth("one two"), font).toString());
        assertEquals("[well-, known]", TextUtils.wrapText("well-known", font.stringWidth("well-kn"), font).toString());
        // Even narrower than a letter, each line still takes one letter.
        assertEquals("[a, b]", TextUtils.wrapText("ab", 1, font).toString()); // narrower than a letter
        assertEquals("[abc, def]", TextUtils.wrapText("abcdef", font.stringWidth("abc"), font).toString());
        // The CR LF pair gives three lines, the middle one empty.
        assertEquals("[a, , b]", TextUtils.wrapText("a\r\nb", 100, font).toString());
        assertEquals("[]", TextUtils.wrapText(" ", 100, font).toString()); // one empty line
    }

    @Test
    public void cellImageBuilderRefusesAMissingImageOrChar() throws Exception {
        Host.start();
        try {
            CellImageBuilder.createCellImage(null, UiConfig.glyphChars, '1', 0, 0, 0, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            CellImageBuilder.createCellImage(UiConfig.glyphSheet, UiConfig.glyphChars, 'x', 0, 0, 0, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A space is absent from glyphChars yet gives a blank cell; with 14 chars, a 140-pixel
        // strip would mean a 10-pixel cell and a 14-pixel blank.
        Image blank = CellImageBuilder.createCellImage(UiConfig.glyphSheet, UiConfig.glyphChars, ' ', 2, 0, 0, 8);
        assertEquals(UiConfig.glyphSheet.getWidth() / UiConfig.glyphChars.length + 4, blank.getWidth());
    }
}
