package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellImageBuilder {
    public static Image createCellImage(Image sourceImage, char[] keys, char letter,
    		                            int padding, int borderColor, int backgroundColor, int radius) throws IllegalArgumentException {
        if (sourceImage == null) {
            throw new IllegalArgumentException("Image cannot be null");
        }

        // Calculate the cell dimensions.
        // The source is a strip of equal cells, one per key. A strip 160 px wide with 16 keys
        // gives 10 px cells.
        int width = sourceImage.getWidth() / keys.length;
        int height = sourceImage.getHeight();

        // Calculate the padding' width
        int padW = padding << 1;

        // Calculate the index of the character in the keys array
        int index = -1; // -1 means not found
        // A ' ' missing from keys is accepted and drawn as a blank white cell below.
        for (int i = 0; i < keys.length; i++) {
            if (letter == keys[i]) {
                index = i;
                break;
            }
        }

        // Throw an exception if the character is not found
        if (index == -1 && letter != ' ') {
            throw new IllegalArgumentException("Character '" + letter + "' not found in array");
        }

        // Create a new image object.
        Image newImage = Image.createImage(width + padW, height + padW);
        Graphics g = newImage.getGraphics();
        
        // Paint the background.
        g.setColor(backgroundColor);
        // With padding > 0, it shows only in the corners outside the rounded border fill. With
        // no padding it is the whole background.
        g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
        
        // Draw the rounded border and the white inner area.
        if ( padding > 0 )
        {
            // The outer corners use half the radius and the white area a quarter: radius 8 gives 4
            // and 2.
            int rW1 = radius / 2;
            int rW2 = rW1 / 2;

            // Draw
            g.setColor(borderColor);
            g.fillRoundRect(0, 0, newImage.getWidth(), newImage.getHeight(), rW1, rW1);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(padding, padding, newImage.getWidth() - padding * 2, newImage.getHeight() - padding * 2, rW2, rW2);
        }

        // Set the clip region
        if ( letter != ' ' ) {
            // The clip keeps one cell, and shifting the strip left by index cells puts that glyph
            // at the padding. Index 3, 10 px cells and padding 2 draw the strip at -28.
            g.setClip(padding, padding, width, height);
    
            // Draw the needed character
            g.drawImage(sourceImage, padding - index * width, padding, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(padding, padding, width, height);
        }
        
        return newImage;
    }
}
