/*
 * Renders a scrollable block of text in which "{...}" tokens become digit-entry fields drawn as
 * glyph cells, and handles keypad entry, focus moves and pointer drags for those fields. setText
 * splits the text on '|', wraps the plain parts into display lines and parses each field token
 * into a TextBuilder. It then calls layout to measure the fields and total height. paint draws
 * each segment, taking the next entry for every field segment, and records each field's top and
 * height. onAction, onRelease, scrollToSelected and the key handlers rely on those recorded
 * positions, and every method works through the shared selected index and scrollY offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

public final class RichTextPanel
  extends Component
{
  /**
   * Glyph images for the 13 keys that getKeyIndex maps (digits at 0–9, '#' at 10, '*' at 11, space
   * at 12); built lazily by glyphFor, shared by every panel, and replaced with an empty array each
   * time the constructor runs.
   */
  private static Image[] glyphCache;
  /**
   * Inner insets in top, right, bottom, left order, rebuilt by setBounds from the corner radius.
   */
  private short[] padding;
  private String text;
  /**
   * Display lines in order, each either a wrapped run of plain text or a whole "{...}" field
   * token.
   */
  private Vector segments;
  private Component nextPanel = null;
  /**
   * One TextBuilder per field segment, in the same order, so the n-th segment containing '{' owns
   * entries[n].
   */
  private Vector entries;
  private Font font;
  /**
   * True when the widest field does not fit beside its title, so paint puts the cells on the line
   * below the title.
   */
  private boolean stacked;
  /**
   * Total height of the laid-out content; when it exceeds height, scrolling and dragging are
   * enabled.
   */
  private short contentHeight;
  private byte selected;
  /**
   * True until the first pointer event of a gesture has been seen; onRelease sets it back.
   */
  private boolean pressPending = true;
  private short pressY = 0;
  private short lastY = 0;
  private boolean dragEnabled = true;
  private boolean dragging = false;
  /**
   * Vertical scroll offset in pixels; paint clamps a negative value to zero before drawing.
   */
  private short scrollY;
  private byte lineHeight;

  public RichTextPanel(short x, short y, short width, short height) {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    setBounds(x, y, width, height);
    stacked = false;
    selected = 0;
    segments = entries = null;
    glyphCache = new Image[13];
  }
  
  public final void setBounds(short x, short y, short width, short height) {
    super.setBounds(x, y, width, height);
    // The line height used by focusPrev and focusNext is cached here and caps how far one focus
    // step may scroll.
    lineHeight = (byte)font.getHeight();
    scrollY = 0;
    UiConfig cfg = UiConfig.getInstance();
    // top, right, bottom, left
    padding = new short[] { (short)(cfg.getCornerRadius() / 4), (short)(cfg.getCornerRadius() / 2), (short)(cfg.getCornerRadius() / 4), (short)(cfg.getCornerRadius() / 2) };
  }
  
  public final void paint(Graphics g)  {
    UiConfig cfg = UiConfig.getInstance();
    // Nothing is drawn until setText has been given non-blank text.
    if (segments == null) return;
    if (scrollY < 0) scrollY = 0;

    int origColor = g.getColor();
    int x = this.x, y = this.y, w = this.width, h = this.height;
    // Content shorter than the panel is centred vertically, and the box shrinks to the content
    // height.
    if (contentHeight < h) {
      y += ((h-contentHeight)/2);
      h = contentHeight;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    byte cornerRad = UiConfig.getInstance().getCornerRadius();
    short halo = UiConfig.getInstance().getHaloWidth();
    if (highlighted) {
      g.setColor(0x0B6690);
      g.fillRoundRect(x-halo, y-halo, w+(halo<<1), h+(halo<<1), cornerRad, cornerRad);
    }
    g.setColor(0x020505);
    g.fillRoundRect(x, y, w, h, cornerRad, cornerRad);
    // The clip is widened by 3 px on each side so glyphs placed right at the padding edge are not
    // cut.
    g.setClip(x+padding[3]-3, y+padding[0], w-(padding[1]+padding[3])+6, h-(padding[2]+padding[0]));

    int size = segments.size();
    short ty = (short)(y + padding[0]);
    int sc = 0;
    // Everything between here and the matching translate is drawn shifted up by scrollY.
    g.translate(0, -scrollY);
    // The widest title across all fields sets a shared column, so the cells of every titled field
    // start at the same x.
    int maxPrefix = Integer.MIN_VALUE;
    for (int i=0; i<entries.size(); i++) {
      TextBuilder ab = (TextBuilder)entries.elementAt(i);
      if (ab != null) {
        String pref = ab.title;
        if (pref != null) {
          int n = font.stringWidth(pref);
          if (n > maxPrefix) maxPrefix = n;
        }
      }
    }
    for (int i=0; i<size; ++i) {
      String text = (String)segments.elementAt(i);
      short fy;
      // Plain segments never contain '{' because setText cuts every brace token into its own
      // segment.
      if (text.indexOf("{") == -1) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, this.x+padding[3], ty, Graphics.LEFT|Graphics.TOP);
        fy = (short)(ty + font.getHeight());
      }
      else {
        TextBuilder ab = (TextBuilder)entries.elementAt(sc);
        int cellCount = ab.cellCount;
        short xoff = cfg.getCellSpacing();

        Image source = UiConfig.glyphSheet;
        char[] chars = UiConfig.glyphChars;
        short cellWidth = (short)(source.getWidth() / chars.length);
        short h2 = (short)UiConfig.glyphSheet.getHeight();
        // The gap span of the cells without the last cell: with cellWidth 10, spacing 2 and 4
        // cells this is 36, so the run is 46 px wide.
        short totalWidth = (short)((cellWidth + xoff) * (cellCount - 1));

        g.setFont(font);
        int trimY = ty-2;
        short tx;
        String title = ab.title;
        if (TextUtils.isNotBlank(title)) {
          g.setColor(0xFFFFFF);
          short titleX = (short)(this.x+padding[3]);
          g.drawString(title, titleX, ty, Graphics.LEFT|Graphics.TOP);
          // Cells follow the widest title plus one spacing, rather than this field's own title.
          tx = (short)(titleX + (maxPrefix + xoff));
          if (stacked) {
            ty += font.getHeight();
            tx = (short)(this.x + padding[3]);
          }
        }
        else {
          // Untitled fields are centred: with w 200, cellWidth 10, totalWidth 36 the start is
          // x+77, but never left of the left padding.
          tx = (short)(this.x+Math.max((w-totalWidth-cellWidth)/2, padding[3]));
        }
        String cellPattern = ab.cellPattern;
        if (TextUtils.isNotBlank(cellPattern)) {
          int slen = cellPattern.length();
          int sStart = 0;
          int drawnCells = 0;
          int valueIdx = 0;
          int totalCells = ab.cellCount;
          int valueLen = ab.buffer.toString().length();
          // Walks the pattern made by parseField: "-n]" draws n cells and any other run up to the
          // next '-' is literal text.
          do {
            char c = cellPattern.charAt(sStart);
            int end;
            if (c == '-') {
              end = cellPattern.indexOf(']', sStart);
              int nPad = Integer.parseInt(cellPattern.substring(sStart+1, end));
              for (int j=0; j<nPad; j++) {
                char cc = ' ';
                // the value fills the last cells, right aligned
                if ((totalCells - drawnCells) <= valueLen) {
                  cc = ab.buffer.toString().charAt(valueIdx);
                  valueIdx++;
                }
                drawnCells++;
                Image glyph = glyphFor(cc);
                int yoff = 0;
                // Glyphs shorter than the font are pushed down to sit on the text baseline when
                // the config asks for it.
                if (glyph.getHeight() < font.getHeight()) {
                  if (UiConfig.isBaselineAligned()) {
                    yoff = font.getHeight()-glyph.getHeight()-2;
                  }
                }
                g.drawImage(glyph, tx, (ty + yoff), Graphics.LEFT | Graphics.TOP);
                tx += (cellWidth + xoff);
              }
              end++;
            }
            else {
              end = cellPattern.indexOf('-', sStart);
              if (end == -1) end = cellPattern.length();
              String literal = cellPattern.substring(sStart, end);
              // A single space can be drawn as a pixel gap instead of a text space.
              if (literal.equals(" ") && UiConfig.getInstance().useSpaceGaps()) {
                if (xoff == 0)
                  tx += 2;
                else
                  tx += xoff;
              }
              else {
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawString(literal, tx, ty, Graphics.LEFT | Graphics.TOP);
                tx += g.getFont().stringWidth(literal);
                if (xoff == 0) tx += 2;
              }
            }
            sStart = end;
          }
          while (sStart < slen);
        }
        else for (int k=0; k<cellCount; k++) {
          char value = ' ';
          if (ab.buffer.toString().length() > k) {
            if (!ab.masked)
              value = ab.buffer.toString().charAt(k);
            else
              value = '*';
          }
          Image img = glyphFor(value);
          int yoff = 0;
          if (img.getHeight() < font.getHeight()) {
            if (UiConfig.isBaselineAligned())
              yoff = font.getHeight()-img.getHeight()-2;
          }
          g.drawImage(img, tx, (ty + yoff), Graphics.LEFT | Graphics.TOP);
          tx += (cellWidth + xoff);
        }
        // The field's on-screen top (scroll removed) and glyph height from the last paint.
        // onAction, onRelease and scrollToSelected hit-test against them, so they are stale until
        // the panel has been painted once.
        ab.top = (short)(ty - scrollY);
        ab.cellHeight = h2;
        // The field takes the taller of a text line and a glyph row.
        fy = (short)(ty + Math.max(font.getHeight(), h2));
        // The selected field is framed by lines above and below it, drawn only while the panel is
        // highlighted.
        if (sc == selected && highlighted) {
          g.setColor(0x0B6690);
          g.drawLine(x+padding[3], trimY, x+w-padding[1], trimY);
          g.drawLine(x+padding[3], fy+1, x+w-padding[1], fy+1);
        }
        sc++;
      }
      // Each segment is followed by a 5 px gap, the same gap layout counts.
      ty = (short)(fy + 5);
    }
    g.translate(0, scrollY);
    g.setColor(origColor);  
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Returns the cached glyph for key, building it from the glyph sheet on first use; keys outside
   * the 13 mapped characters give null.
   */
  private static Image glyphFor(char key) {
    int i = -1;
    if ((i = getKeyIndex(key)) != -1) {
      Image rv = null;
      if (glyphCache[i] != null) {
        rv = glyphCache[i];
      }
      else {
        rv = CellImageBuilder.createCellImage(UiConfig.glyphSheet, UiConfig.glyphChars, key, 0, 0,
            0xFFFFFF, 0);
        glyphCache[i] = rv;
      }
      return rv;
    }
    return null;
  }
  
  private static int getKeyIndex(char key) {
    if (Character.isDigit(key)) {
      // Radix 36 still yields 0–9 for a digit, matching the first ten cache slots.
      return Character.digit(key, 36);
    }
    if (key == ' ') {
      return 12;
    }
    if (key == '*') {
      return 11;
    }
    if (key == '#') {
      return 10;
    }
    return -1;
  }
  
  /**
   * Resets scroll and selection, then rebuilds segments and entries. "A {x}B|C" gives segments "A
   * ", "{x}", "B", "C", with one entry for "{x}". Blank text leaves both null.
   */
  public final void setText(String text, boolean fixed) {
    this.text = text;
    contentHeight = 0;
    scrollY = 0;
    selected = 0;
    segments = null;
    entries = null;
    label = null;
    if (TextUtils.isNotBlank(text)) {
      int maxWidth = width - padding[3] - padding[1];
      segments = new Vector();
      entries = new Vector();

      StringBuffer sb = new StringBuffer();
      String[] splitOnBar = TextUtils.splitOnBar(this.text, '|');
      for (int i=0; i<splitOnBar.length; i++) {
        String line = splitOnBar[i];
        sb.setLength(0);
        sb.append(line);
        for (boolean moreLines = true; moreLines; ) {
          int start = 0, end = 0;
          String tmp = sb.toString();
          String sub = null;  
          if ((start = tmp.indexOf("{")) == -1) {
            // The rest of the line has no field, so it is wrapped to the inner width and the line
            // is finished.
            Vector nl = TextUtils.wrapText(sb.toString(), maxWidth, font);
            for (int j=0; j<nl.size(); j++)
              segments.addElement(nl.elementAt(j));
            moreLines = false;
          }
          else {
            end = tmp.indexOf("}", start);
            if (start != 0) {
              sub = tmp.substring(0, start);
              Vector nl = TextUtils.wrapText(sub, maxWidth, font);
              for (int j=0; j<nl.size(); j++)
                segments.addElement(nl.elementAt(j));
              sb.delete(0, start);
              start = 0;
              // Removing the prefix shifts the closing brace: in "Pin {**}" end moves from 7 to 3,
              // so the token is "{**}".
              end = end - sub.length();
            }
            sub = sb.toString().substring(start, end+1);
            segments.addElement(sub);
            // The segment and its entry are added together, which keeps the segment-to-entry
            // pairing that paint depends on.
            entries.addElement(parseField(sub));
            sb.delete(start, end+1);
          }
          if (sb.length() == 0)
            moreLines = false;
        }
      }
      if (segments.size() == 0)
        throw new IllegalStateException("Contents cannot be empty");
      // layout runs only after segments and entries are complete because it counts both.
      layout();
    } // if not blank
  }
  
  /**
   * Returns each field's current text in field order, or an empty vector when no text has been
   * set.
   */
  public final Vector getValues() {
    Vector rv = new Vector(3);
    if (entries != null) {
      for (int i=0, sz=entries.size(); i<sz; i++) {
        TextBuilder b = (TextBuilder)entries.elementAt(i);
        rv.addElement(b.buffer.toString());
      }
    }
    return rv;
  }
  
  public final String getSelectedValue() {
    TextBuilder b = (TextBuilder)entries.elementAt(selected);
    return b.buffer.toString();
  }
  
  public final void setNextPanel(Component p) {
    nextPanel = p;
  }

  public final void setEntryText(int idx, String input) {
    if (entries != null && idx < entries.size()) {
      TextBuilder b = (TextBuilder)entries.elementAt(idx);
      if (b.kind != 3) {
        // Input fields append to the text already in the buffer, while label fields (kind 3) are
        // replaced.
        if (input.length() <= b.cellCount) {
          b.buffer.append(input);
        }
        else {
          // Overlong input is cut to cellCount characters: with 4 cells, "12345" keeps "1234".
          input = input.substring(0, b.cellCount);
          b.buffer.append(input);
        }
      }
      else {
        b.buffer.setLength(0);
        b.buffer.append(input);
      }
      selected = (byte)idx;
    }
  }
  
  /**
   * Returns true when the key was used. Backspace trims an input field, OK is accepted only on
   * input fields, and digits fill cells and move on to the next field once the last cell is
   * filled.
   */
  public final boolean onKey(int key) {
    boolean rv = false;
    short nEntries = (short)(entries == null ? 0 : entries.size());
    if (nEntries > 0 && selected >= 0) {
      TextBuilder cur = (TextBuilder)entries.elementAt(selected);
      // On a label field a delete key falls through to the OK and digit checks and is not used.
      if (key == MainScreen.KEY_CLEAR || key == MainScreen.KEY_DELETE) {
        if (cur.kind != 3) {
          byte n = (byte)cur.buffer.length();
          if (n > 0) cur.buffer.setLength(n-1);
          rv = true;
          TMB.getInstance().getMainScreen().onInputChanged();
          setHighlighted(true);
          return rv;
        }
      } // backspace
      if (key == MainScreen.KEY_OK) {
        if (cur.kind == 3)
          rv = false;
        else
          rv = true;
      }
      else if (cur.kind != 3) {
        switch (key) {
          // Canvas digit key codes are the character codes of '0' to '9', so casting the key to
          // char appends that digit.
          case Canvas.KEY_NUM0:
          case Canvas.KEY_NUM1:
          case Canvas.KEY_NUM2:
          case Canvas.KEY_NUM3:
          case Canvas.KEY_NUM4:
          case Canvas.KEY_NUM5:
          case Canvas.KEY_NUM6:
          case Canvas.KEY_NUM7:
          case Canvas.KEY_NUM8:
          case Canvas.KEY_NUM9:
            byte sz = 0;
            // A one-cell field is overwritten by each digit instead of appended to.
            if (cur.cellCount == 1) {
              cur.buffer.setLength(sz = 0);
            }
            else {
              sz = (byte)cur.buffer.length();
            }
            if (cur.cellCount > sz) {
              cur.buffer.append((char)key);
              byte nc = (byte)(sz+1); 
              if (nc == cur.cellCount) { // filled the last cell
                // After the last cell, focus goes to the next input field here; failing that, to
                // nextPanel when it reports focus, else to the next component.
                if (!selectNext()) {
                  // Maybe there is some other component to the right
                  if (nextPanel != null && nextPanel.isFocused()) {
                    setHighlighted(false);
                    nextPanel.setHighlighted(true);
                  }
                  else
                    super.focusNext();
                }
              }
              else {
                scrollToSelected();        
              }
            }
            else {
              // A digit typed into a full field moves to the next field and is entered there by a
              // recursive call.
              if (selectNext()) {
                // retry
                onKey(key);
              }
            }
            rv = true;
          break;
        }
      }
    }
    return rv;
  }
  
  /**
   * Selects the first field whose recorded band contains cursorY, ends included, and skips labels
   * with no text; returns false when no field is hit.
   */
  public final boolean onAction(short cursorY) {
    boolean entryHit = false;
    short nEntries = (short)(entries == null ? 0 : entries.size());
    for (byte i=0; i<nEntries; i++) {
      TextBuilder cur = (TextBuilder)entries.elementAt(i);
      short ttx = cur.top;
      if (cursorY >= ttx && cursorY <= ttx + cur.cellHeight) {
        if (cur.kind == 3) {
          if (cur.buffer == null || cur.buffer.length() <= 0) 
            continue;
        }
        this.selected = i;
        return true;
      }
    } // for: all fields
    return entryHit;
  }
  
  /**
   * Ends a gesture by clearing all drag state. A real drag over scrollable content is reported as
   * handled. Otherwise the result is false only when the release falls on the field that is
   * already selected.
   */
  public final boolean onRelease(short cursorY) {
    boolean rv = this.dragging;
    pressPending = true;
    dragEnabled = true;
    dragging = false;
    if (rv && contentHeight > height) {
      return true;
    }
    short nEntries = (short)(entries == null ? 0 : entries.size());
    boolean otherEntry = true;
    for (byte i=0; i<nEntries; i++) {
      TextBuilder cur = (TextBuilder)entries.elementAt(i);
      short ttx = cur.top;
      if (cursorY >= ttx && cursorY <= ttx + cur.cellHeight) {
        if (cur.kind == 3) {
          if (cur.buffer == null || cur.buffer.length() <= 0) 
            continue;
        }
        if (i == this.selected) {
          otherEntry = false;
        }
        return otherEntry;
      }
    } // for: all fields
    return otherEntry;
  }
  
  /**
   * Drag-to-scroll state machine. The first event records the press point, moves under 5 px are
   * treated as a tap, and later moves scroll the content by their change in y.
   */
  public final boolean onPointer(short relX, short relY) {
    if (!dragEnabled) {
      dragging = true;
      return false;
    }
    else if (contentHeight <= height) {
      dragging = true;
      return false;
    }
    else if (pressPending) {
      pressPending = false;
      // A gesture that starts outside the panel disables dragging until the next release.
      if (!containsPoint(relX, relY)) {
        dragEnabled = false;
        return false;
      }
      pressY = relY;
      lastY = relY;
    }
    if (!dragging) {
      int start = Math.abs(relY-pressY);
      if (start >= 5) {
        dragging = true;
      }
      else {
        return true;  
      }
    }
    // Moving the finger up increases scrollY: press at 100 and move to 90 adds 10. Only the
    // maximum is clamped here; paint fixes negatives.
    scrollY -= (relY-lastY);
    scrollY = (short)Math.min(scrollY,  contentHeight-height+UiConfig.getInstance().getBottomMargin());
    lastY = relY;
    return true;
  }
  
  /**
   * Moves the selection back to the previous input field or label with text. With none left, it
   * first scrolls up by at most one line, and only at the top does it pass focus to the previous
   * component.
   */
  public final boolean focusPrev() {
    boolean rv = true;
    short scroll = (short)(this.y+scrollY);
    byte i = (byte)(selected-1);
    while (i >= 0) {
      TextBuilder cur = (TextBuilder)entries.elementAt(i);
      if (cur.kind == 3 && (cur.buffer == null || cur.buffer.length() == 0)) {
        i--;
        continue;
      }
      if (cur.kind != 3) {
        TMB.getInstance().getMainScreen().showSoftKey(UiConfig.getInstance().labels[136], "*");      
      }
      break;
    }
    if (i >= 0) {
      selected = i;
      // This subtracts y+scrollY, leaving scrollY at -y; paint clamps such a value to zero.
      if (scroll > 0) scrollY -= scroll;
    }
    else {
      if (scrollY > 0) {
        short toZero = scrollY;
        if (toZero > lineHeight) toZero = lineHeight;
        scrollY -= toZero;
      }
      else rv = super.focusPrev();
    }
    scrollToSelected();
    return rv;
  }
  
  /**
   * Moves to the next selectable field. If there is none, it scrolls hidden content into view one
   * line at a time before passing focus to the next component.
   */
  public final boolean focusNext() {
    boolean rv = true;
    byte pad = UiConfig.getInstance().getBottomMargin(); 
    if (!selectNext()) {
      // Hidden content below the view: with contentHeight 300, scrollY 100, height 150 and margin
      // 10 this is 60 px.
      short tp = contentHeight;
      tp -= scrollY;
      tp -= height-pad;
      if (tp > 0) {
        short toZero = tp;
        if (toZero > lineHeight) toZero = lineHeight;
        scrollY += toZero;
      }
      else rv = super.focusNext();
    }
    return rv;
  }
  
  /**
   * Searches forward from the selection for the next input field or label with text and returns
   * whether one was found. The soft key is shown only when the new field is an input field.
   */
  private boolean selectNext() {
    boolean rv = false;
    short n = (short)(entries == null ? 0 : entries.size());
    byte boundTweak = UiConfig.getInstance().getBottomMargin();
    short top = (short)(this.y+scrollY+height-boundTweak);
    byte i = (byte)(selected+1);
    for (; i<n; i++) {
      TextBuilder cur = (TextBuilder)entries.elementAt(i);
      if (cur.kind == 3 && (cur.buffer == null || cur.buffer.length() == 0)) {
        continue;
      }
      if (cur.kind != 3) {
        TMB.getInstance().getMainScreen().showSoftKey(UiConfig.getInstance().labels[136], "*");      
      }
      break;
    }
    // The loop stops at n when nothing qualified, so the selection changes only when i stayed
    // below n.
    if (rv = (n > i)) {
      selected = i;
      short toZero = (short)-top;
      if (toZero > 0) scrollY += toZero;
    }
    scrollToSelected();
    return rv;
  }

  /**
   * Besides the inherited highlight, shows the soft key while an input field is selected and
   * highlighted and hides it when unhighlighted; label fields leave it alone.
   */
  public final void setHighlighted(boolean onOff) {
    super.setHighlighted(onOff);
    if (entries != null && entries.size() > 0) {
      TextBuilder cur = (TextBuilder)entries.elementAt(selected);
      if (cur.kind != 3) {
        if (onOff) {
          TMB.getInstance().getMainScreen().showSoftKey(
                                                    UiConfig.getInstance().labels[136], "*");
          return;
        }
        TMB.getInstance().getMainScreen().hideSoftKey();
      }
    }
  }

  private void scrollToSelected() {
    if (entries != null && selected >= 0 && selected < entries.size()) {
      TextBuilder b = (TextBuilder)entries.elementAt(selected);
      short minY = (short)(y + padding[0] - scrollY);
      short maxY = (short)(y - scrollY + height - padding[2]);
      short fieldTop = b.top;
      fieldTop -= scrollY;
      short fieldBottom = (short)(fieldTop+b.cellHeight);
      // Any part of the field outside the padded view band triggers a rescroll.
      if (fieldTop > maxY || fieldBottom < minY || fieldTop < minY || fieldBottom > maxY) {
        // With scrollY 0, height 200 and cellHeight 20 the new offset is 90, capped so the view
        // cannot pass the end of the content.
        int idealPos = (scrollY+height)-b.cellHeight;
        scrollY = (short)(idealPos/2);
        byte pad = UiConfig.getInstance().getBottomMargin(); 
        scrollY = (short)Math.min(scrollY,  contentHeight-height+pad);
      }
    }
  }
  
  /*
   * Field syntax inside the braces: "#text" is a plain label, "*..." is a
   * masked input whose length gives the cell count, otherwise an optional
   * title followed by '_' or '-' cell markers mixed with literal text.
   * Runs of cells are stored in the cellPattern as "-n]".
   */
  private static TextBuilder parseField(String field) {
    TextBuilder rv = new TextBuilder();
    String f = field.substring(1, field.length()-1);
    int lc = 0;
    if (f.indexOf('#') == 0) {
      rv.kind = 3;
      f = f.substring(1);
      rv.title = f;
    }
    else if (f.indexOf('*') == 0) {
      // The inner text gives the cell count, so "{****}" has length 6 and yields 4 cells.
      rv.setCellCount(field.length()-2);
      rv.masked = true;
    }
    else {
      // A leading word that does not start with a cell marker is the title, taken up to the first
      // space.
      StringBuffer tmp = new StringBuffer(f);
      char first = tmp.charAt(0);
      if (first != '_' && first != '-') {
        int lastIdx = tmp.toString().indexOf(' ');
        String title = tmp.toString().substring(0, lastIdx);
        rv.title = title;
        tmp.delete(0, lastIdx+1);
      }
      int len = 0;
      StringBuffer purged = new StringBuffer();
      do {
        char c = tmp.charAt(0);
        // "{Date __/__/____}" gives title "Date", pattern "-2]/-2]/-4]" and 8 cells.
        if (c == '-' || c == '_') {
          lc++;
          len++;
        }
        else {
          if (len > 0) {
            purged.append("-").append(len).append("]");
          }
          purged.append(c);
          len = 0;
        }
        tmp.deleteCharAt(0);
      }
      while (tmp.length() > 0);
      if (len > 0) {
        purged.append("-").append(len).append("]");
      }
      rv.setCellCount(lc);
      rv.cellPattern = purged.toString();
    }
    return rv;
  }

  /**
   * Measures each unmeasured field, sets stacked from the widest one, and computes contentHeight
   * from the line counts.
   */
  private void layout() {
    short nCells = (short)entries.size();
    Image source = UiConfig.glyphSheet;
    char[] chars = UiConfig.glyphChars;
    short cellWidth = (short)(source.getWidth() / chars.length);
    if (nCells > 0) {
      int maxWidth = 0;
      for (int i=0; i<nCells; i++) {
        TextBuilder ltmp = (TextBuilder)entries.elementAt(i);
        // A positive measuredWidth means the field's width was already measured, so it is kept.
        if (ltmp.measuredWidth > 0) continue;
        int n = 0;
        String title = ltmp.title;
        if (TextUtils.isNotBlank(title)) {
          n += font.stringWidth(title) + 2;
        }
        
        String cellPattern = ltmp.cellPattern;
        if (TextUtils.isNotBlank(cellPattern)) {
          int slen = cellPattern.length();
          int sStart = 0;
          do {
            int e = 0;
            char c = cellPattern.charAt(sStart);
            if (c == '-') {
              e = cellPattern.indexOf(']', sStart);
              int nPad = Integer.parseInt(cellPattern.substring(sStart+1, e));
              // A run of n cells measures n cell widths plus 2 px between neighbours: 2 cells of
              // width 10 give 22.
              for (int j=0; j<nPad-1; j++) {
                n += (cellWidth + 2);
              }
              n += (cellWidth);
              e++;
            }
            else {
              e = cellPattern.indexOf('-', sStart);
              if (e == -1) e = cellPattern.length();
              String tm = cellPattern.substring(sStart, e);
              n += font.stringWidth(tm);
              // Literal text gets a 2 px gap only when another run follows it.
              if (e < slen) {
                n += 2;
              }
            }
            sStart = e;
          }
          while (sStart < slen);
        }
        else {
          // Patternless fields add cellWidth+2 for every cell but the last.
          for (int j=0; j<ltmp.cellCount-1; j++) {
            n += (cellWidth + 2);
          }
        }
        ltmp.measuredWidth = n;
        if (n > maxWidth)
          maxWidth = n;
      }
      stacked = maxWidth > width-padding[3]-padding[1];
    }

    short heights = 0;
    short plainLines = (short)(segments.size() - nCells);
    short linesY = (short)font.getHeight();
    short cellsY = (short)Math.max(linesY, cellWidth);
    // Example: 3 plain lines, 2 fields, font 14, cellWidth 12 and top padding 2 give 42+28+2, plus
    // 4 gaps of 5 for 92.
    heights += (plainLines*linesY)+(nCells*cellsY);
    heights += padding[0];
    short linePadding = (short)(segments.size()-1);
    contentHeight = (short)(heights+(linePadding*5));
    // Stacked titles sit on their own line, so each titled field adds one text line plus 1 px.
    if (nCells > 0 && stacked) {
      for (int i=0, sz=entries.size(); i<sz; i++) {
        TextBuilder cur = (TextBuilder)entries.elementAt(i);
        if (TextUtils.isNotBlank(cur.title))
          contentHeight += (linesY+1);
      }
    }
    // The bottom padding and 2 extra pixels complete the height, making the example 96 with bottom
    // padding 2.
    contentHeight += padding[2]+2;
  }
}
