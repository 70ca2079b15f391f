package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Component that draws as an icon at one side
 * and text next to it.
 */
public final class ListItem extends Component {
    // Content
    private String text;
    /**
     * ' ' means no icon. Any other char must appear in UiConfig.glyphChars, or building the cell
     * image throws.
     */
    private char icon;
    private String firstLine;
    private String secondLine;
    
    // State
    private boolean leftSide;
    
    // Icon images
    private Image normalImage  = null;
    private Image highlightedImage = null;
    
    /**
     * Construct a list item with the given geometry, text, icon, and side.
     *
     * @param y       top-left  y coordinate
     * @param x       top-left  x coordinate
     * @param width   width of this item
     * @param height  height of this item
     * @param text    text string, can use '|' for line breaks
     * @param icon    icon character (' ' for no icon)
     * @param left    true if icon is on the left of the text
     */
    public ListItem(short y, short x, short width, short height, String text, char icon, boolean left) {
        super();
        
        // Configure base
        this.leftSide = left;
        this.icon = icon;
        
        // Configure text
        this.setText(text); 
        
        // Configure visual state
        this.setHighlighted(false);
        // Calls the override below, which also drops the cached lines and icon images.
        this.setBounds(y, x, width, height);
    }
    
    /**
     * Define the bounds for this item.
     * Calls to this function should be done prior to painting.
     */
    public final void setBounds(short y, short x, short width, short height) {
        // Set base
        firstLine = null;
        // The lines were wrapped for the old width, so both are cleared and rebuilt on the next
        // paint.
        secondLine = null;
        
        // Set bounds
        super.y = y;
        super.x = x;
        super.width = width;
        super.height = height;
        
        // Set image variables
        normalImage  = null;
        // Cleared so the icon cells are rebuilt lazily with the current padding and radius.
        highlightedImage = null;
    }
    
    /**
     * Paint the item: draw an icon on one side, then paint text
     * (possibly two lines) on the other side.
     */
    public final void paint(Graphics g) {
        // Aliases
        UiConfig uiConfig = UiConfig.getInstance();
        
        // Local variables
        byte bezelGap  = uiConfig.getLayoutMode();
        byte outMargin = uiConfig.getCornerRadius();
        int  inMargin  = outMargin / 2;
        
        // The layout mode value is used directly as the bezel gap in pixels. Mode 3 widens the
        // inner radius to three quarters of the outer: radius 8 gives 6 instead of 4.
        if (bezelGap == 3) {
            inMargin = outMargin - uiConfig.getCornerRadius() / 4;
        } 
        
        // Paint background
        if (this.leftSide) {
            g.setColor(0x020505);
            // The outer fill starts outMargin left of the bounds, so its rounded corners fall
            // outside the item on the icon side. The right-side branch mirrors this.
            g.fillRoundRect(this.y - outMargin, this.x, this.width + outMargin, this.height, outMargin, outMargin);
            
            // The inner fill
            if (this.highlighted == true)
                g.setColor(0x0B6690);                    
            else
                g.setColor(0x020505);
            
            g.fillRoundRect(this.y - inMargin, this.x + bezelGap, this.width + inMargin - bezelGap, this.height - 2 * bezelGap, inMargin, inMargin);
        } else {
            g.setColor(0x020505);
            g.fillRoundRect(this.y, this.x, this.width + outMargin, this.height, outMargin, outMargin);
            
            // The inner fill
            if (this.highlighted == true)
                g.setColor(0x0B6690);                    
            else
                g.setColor(0x020505);
            
            g.fillRoundRect(this.y + bezelGap, this.x + bezelGap, this.width + inMargin - bezelGap, this.height - 2 * bezelGap, inMargin, inMargin); 
        }
        
        // Resolve variables for rendering icon/text
        int iconW, iconY, iconX, tW, pX;
        
        // With no icon, iconW is 0 and iconX sits at the inner bezel edge, so the text offsets
        // below still apply.
        if (this.icon == ' ') {
            // Nothing to render actually
            iconW = 0;
            if (this.leftSide)
                iconX = this.y + bezelGap;
            else
                iconX = this.y + this.width - bezelGap;
        } else {
            // Icon cell width, including padding
            iconW = UiConfig.glyphSheet.getWidth() / UiConfig.glyphChars.length + 2 * uiConfig.getPadding();
        
            // Calculate icon position
            if (this.leftSide)
                iconX = this.y + 5;
            else
                iconX = this.y + this.width - 5 - iconW;
        
            // Style mode 5 moves the icon 4 px toward the outer edge. The text start below shifts
            // by the same 4 px.
            if (uiConfig.getStyleMode() == 5) {
                if (this.leftSide)
                    iconX -= 4;
                else
                    iconX += 4;
            }
        
            // Center vertically
            iconY = this.x + ( this.height - iconW ) / 2;

            // Draw the icon image
            Image iconImage;
        
            // Each state's cell is built once and cached until setBounds clears it. The
            // highlighted cell's corner colour matches the highlighted inner fill.
            if (highlighted) {
                if (highlightedImage == null) {
                    highlightedImage = CellImageBuilder.createCellImage(
                            UiConfig.glyphSheet,
                            UiConfig.glyphChars, 
                            this.icon,
                            uiConfig.getPadding(),
                            0x020505,
                            0x0B6690,
                            uiConfig.getCornerRadius());
                }
                iconImage = highlightedImage;
            } else {
                if (normalImage == null) {
                    normalImage = CellImageBuilder.createCellImage(
                            UiConfig.glyphSheet,
                            UiConfig.glyphChars, 
                            this.icon,
                            uiConfig.getPadding(),
                            0x020505,
                            0x020505,
                            uiConfig.getCornerRadius());
                }
                
                iconImage = normalImage;
            }

            g.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        
        // Now compute text rendering
        int anchor;
        if (this.leftSide) {
            // For a left icon, pX is the text's left edge. For a right icon it is the right edge,
            // matched by the RIGHT anchor.
            pX  = (iconX + iconW + 5);
            if (uiConfig.getStyleMode() == 5)
                pX -= 4;
            
            tW  = this.y + this.width - pX - 5;
            anchor = Graphics.TOP | Graphics.LEFT;
        } else {
            pX = (iconX - 5);
            if (uiConfig.getStyleMode() == 5)
                pX += 4;
            
            tW = pX - (this.y + 5);
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        
        // Paint the text
        short tH    = (short) (this.height - 2 * bezelGap);
        // Font size follows the inner height between the bezels.
        Font  tF    = uiConfig.getFont(tH);
        
        g.setColor(0xFFFFFF);
        g.setFont(tF);
        
        // Create lines only once
        int textH   = tF.getHeight();
        // Wrapping runs once per text and width; setText and setBounds reset firstLine to trigger
        // it again. Highlight changes do not.
        if (firstLine == null) {
            // Determine if a record has more than one line
            String formatedText = TextFormatter.formatLines(text, (short) (tW - 3), tF);
            // Only the first '|' splits. Anything after it, further bars included, becomes the
            // second line. A trailing '|' gives an empty second line, which still selects the
            // two-line layout.
            int idx = formatedText.indexOf('|');

            if (idx >= 0) {
                firstLine = formatedText.substring(0, idx);
                if (idx < formatedText.length())
                    secondLine = formatedText.substring(idx + 1);
            } else {
                firstLine = formatedText;
            }
        }
        
        int mH   = this.height - 2 * bezelGap;
        int fY;
        
        // fY is the top of the first line (TOP anchor). Example with x 0, gap 2, height 30, font
        // height 14, baseline 11: 2 + 13 - (7 + 1) = 7.
        if (this.secondLine == null) {
            // Centered for only one line
            fY = this.x + bezelGap + mH / 2;
            if (uiConfig.getStyleMode() == 4) {
                fY -= textH / 2 + (textH - tF.getBaselinePosition());
            } else {
                fY -= textH / 2 + (textH - tF.getBaselinePosition()) / 2;
            }
        } else {
            // A third of the height for two lines
            fY = this.x + bezelGap + mH / 3;
            
            // For two lines, the first starts near a third of the inner height and the second is
            // drawn one font height below it.
            if (uiConfig.getStyleMode() == 5)
                fY -= textH / 2 + (textH - tF.getBaselinePosition()) / 2 + 3;
            else if (uiConfig.getStyleMode() == 4)
                fY -= textH / 2 + ((textH - tF.getBaselinePosition()) << 1);
            else {
                fY -= textH / 2 + (textH - tF.getBaselinePosition()) / 2;
                if (UiConfig.isCompact())
                    fY -= 3;
            }

            g.drawString(this.secondLine, pX, fY + textH, anchor);
        }
        
        g.drawString(this.firstLine, pX, fY, anchor);
    }
    
    /**
     * Set a new text string for this item.
     */
    public final void setText(String str) {
        text = str;
        
        // Reset line parts
        firstLine = null;
        secondLine = null;
    }
    
    /**
     * Returns true if the icon is on the left side,
     * false if it's on the right.
     */
    public final boolean isLeftSide() {
        return leftSide;
    }
}
