package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The look of the UI: fixed layout values, the glyph strip and the texts.
 */
public final class UiConfig {
    /** The glyph strip: equal cells, one per char of glyphChars. */
    public static Image glyphSheet;

    /** The chars of the strip's cells. 'a' and 'b' are the menu's icons, blank cells for now. */
    public static char[] glyphChars = "0123456789#*ab".toCharArray();

    /** The texts, one per line of /labels.txt. */
    public String[] labels;

    /** The singleton instance of this class */
    private static UiConfig instance = null;

    private UiConfig() throws IOException {
        glyphSheet = Image.createImage("/glyphs.png");

        InputStream in = getClass().getResourceAsStream("/labels.txt");
        if (in == null) {
            throw new IOException("/labels.txt not found");
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        reader.close();
        lines.addElement(line.toString());
        labels = new String[lines.size()];
        lines.copyInto(labels);
    }

    /** Singleton accessor; loads the glyph strip and the texts on first use. */
    public static synchronized UiConfig getInstance() {
        if (instance == null) {
            try {
                instance = new UiConfig();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return instance;
    }

    /** The bezel gap of list items, in pixels. */
    public byte getLayoutMode() {
        return 2;
    }

    /** The corner radius of list items, panels and icon cells. */
    public byte getCornerRadius() {
        return 8;
    }

    /** The padding around an icon cell. */
    public byte getPadding() {
        return 2;
    }

    /** The text placement style of list items; 0 is the plain one. */
    public byte getStyleMode() {
        return 0;
    }

    /** The largest system font of which two lines fit the given height. */
    public Font getFont(short height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        if (font.getHeight() * 2 > height) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        if (font.getHeight() * 2 > height) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    public static boolean isCompact() {
        return false;
    }

    /** The width of the highlight around a panel. */
    public byte getHaloWidth() {
        return 2;
    }

    /** The gap between input cells. */
    public short getCellSpacing() {
        return 2;
    }

    /** A space between runs of cells is drawn as a gap. */
    public boolean useSpaceGaps() {
        return true;
    }

    /** The room kept below the last line when a panel scrolls. */
    public byte getBottomMargin() {
        return 4;
    }

    public static boolean isBaselineAligned() {
        return true;
    }
}
