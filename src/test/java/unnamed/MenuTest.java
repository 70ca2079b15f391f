package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    private static Component item(MainScreen screen, int index) {
        return (Component) screen.components.elementAt(index);
    }

    @Test
    public void downMovesTheHighlightAndSelectOpensTheItemsForm() throws Exception {
        MainScreen screen = Host.start();
        assertTrue(item(screen, 0).highlighted);
        Host.key(screen, -2); // Down
        assertFalse(item(screen, 0).highlighted);
        assertTrue(item(screen, 1).highlighted);

        Host.key(screen, MainScreen.KEY_OK);
        assertEquals(5, screen.panel.getValues().size()); // the transfer form's fields
    }

    @Test
    public void aTapOpensTheItemUnderIt() throws Exception {
        MainScreen screen = Host.start();
        Host.serially(() -> screen.pointerPressed(80, 120)); // the third item
        assertTrue(item(screen, 2).highlighted);
        Host.serially(() -> screen.pointerReleased(80, 120));
        assertEquals(3, screen.panel.getValues().size()); // the top-up form's fields
    }

    @Test
    public void textFormatterAbbreviatesWordsUntilTheTextFits() throws Exception {
        Host.start();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        assertEquals("Loan Simulation", TextFormatter.formatLines("Loan Simulation", (short) 500, font));
        // Cut after the last consonant before the final letter, a step a pass, until too short.
        assertEquals("Acc.", TextFormatter.formatLines("Account.", (short) 1, font));
        assertEquals("Acc.", TextFormatter.formatLines("Account. ", (short) 1, font)); // a trailing space adds no word
        // Known words take their short forms; once nothing shortens, the spaces after dots go.
        assertEquals("Cnf.Srv.Crg.", TextFormatter.formatLines("Conf. Serv. Carreg.", (short) 1, font));
        assertEquals("Ab.Ab", TextFormatter.formatLines("Ab. Ab", (short) 1, font));
        // Each line is fitted on its own and the bars stay.
        assertEquals("|Acc.||Acc.|", TextFormatter.formatLines("|Account.||Account.|", (short) 1, font));
        assertEquals("", TextFormatter.formatLines(null, (short) 1, font));
    }

    /** The pixels of a left-icon item painted at the given horizontal offset, within its bounds. */
    private static int[] paintedAt(int offset) {
        ListItem item = new ListItem((short) offset, (short) 0, (short) 160, (short) 40, "Loan Simulation Statement", 'a', true);
        Image image = Image.createImage(offset + 160, 40);
        item.paint(image.getGraphics());
        int[] pixels = new int[160 * 40];
        image.getRGB(pixels, 0, 160, offset, 0, 160, 40);
        return pixels;
    }

    @Test
    public void aLeftItemFitsItsTextAlikeAtAnyOffset() throws Exception {
        Host.start();
        assertArrayEquals(paintedAt(0), paintedAt(40));
    }

    @Test
    public void focusSkipsWhatIsNotFocusableAndMovesOnlyFromTheHighlighted() throws Exception {
        Host.start();
        ListItem a = new ListItem((short) 0, (short) 0, (short) 100, (short) 30, "a", ' ', true);
        ListItem b = new ListItem((short) 0, (short) 30, (short) 100, (short) 30, "b", ' ', true);
        ListItem c = new ListItem((short) 0, (short) 60, (short) 100, (short) 30, "c", ' ', true);
        a.linkNext(b);
        b.linkNext(c);
        a.setFocused(true);
        c.setFocused(true);

        assertTrue(a.focusNext()); // a holds no highlight: nothing moves
        assertFalse(c.highlighted);

        a.setHighlighted(true);
        assertTrue(a.focusNext());
        assertFalse(a.highlighted);
        assertFalse(b.highlighted);
        assertTrue(c.highlighted);
        assertFalse(c.focusNext());
        assertTrue(c.focusPrev());
        assertTrue(a.highlighted);
    }
}
