package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Helper / Utility class to abbreviate text so that it fits a given width.
 */
public final class TextFormatter {
    /* Divide any string suing the vertical bar, line delimiter. */
    private static Vector splitLines(String str, char del) {
        // Splits on '|'. Unlike TextUtils.splitOnBar, every empty segment is kept, a trailing one
        // included: "a|" gives "a" and "". Null or empty input gives one empty line.
        Vector result = new Vector();
        
        // Empty input gives one empty line.
        if ((str == null) || (str.length() == 0)) {
            result.addElement("");
            return result;
        }
        
        // Add tokens to the vector
        short pos = 0;
        short prev = 0;

        do {
            prev = pos;
            pos = (short) str.indexOf('|', prev);

            // A bar at index 0 makes pos equal prev and yields an empty first line. No bar (-1)
            // takes the tail. The loop ends when pos + 1 is 0, that is, after indexOf returns -1.
            if (pos > 0) {
                // Add a whole section of it.
                result.addElement(str.substring(prev, pos));
            } else if (prev == pos) {
                // In this case we add an empty string.
                result.addElement("");
            } else {
                // Add the tail
                result.addElement(str.substring(prev));
            }

        } while ((pos = (short) (pos + 1)) > 0);

        return (result);
    }
    
    /**
     * Abbreviation rules:
     *
     * Known words get a fixed short form. Other words are cut after the last
     * consonant before their final character and get a dot; returns null if
     * no such cut is possible.
     */
    private static String abbreviate ( String str )
    {
        byte pos;
        char ch = 0;

        if ( str.equals("Conf.") ) {
            // Custom pattern.
            return ("Cnf.");
        } else if ( str.equals("Cont.") ) {
            // Custom pattern.
            return ("Cnt.");
        } else if ( str.equals("Exbank.") ) {
            return ("Exb.");
        } else if ( str.equals("Serv.") ) {
            return ("Srv.");
        } else if ( str.equals("Sald.") ) {
            return ("Sld.");
        } else if ( str.equals("Cart.") ) {
            return ("Crt.");
        } else if ( str.equals("Carreg.") ) {
            return ("Crrg.");
        } else if ( str.equals("Crrg.") ) {
            return ("Crg.");
        } else if ( str.equals("Simul.") ) {
            return ("Sml.");
        } else {
            // Select a position.
            pos = (byte) (str.length() - 1);

            // The scan starts one character before the last letter, past any trailing dot. Only
            // lowercase b to z without e, i, o, u count as consonants, so 'y' counts and capitals
            // never do.
            if ( str.charAt(pos) == '.' ) {
                // Skip the dot.
                pos--;
            }
    
            // Find the last consonant before the final character
            for ( pos -= 1 ; pos >= 0 ; pos-- ) {
                ch = str.charAt(pos);
    
                if ( ( ch >= 'b' ) && ( ch <= 'z' ) && ( ch != 'e' ) && ( ch != 'i' ) && ( ch != 'o' ) && ( ch != 'u' ) )
                    break;
            }
    
            // Generate abbreviation
            if ( pos <= 1 ) {
                // A consonant at index 0 or 1, or none, leaves too short a stem. Repeated calls
                // shorten further: "Account." gives "Accoun.", then "Acc.", then null.
                return ( null );
            } else {
                // Now generate the alias
                return ( str.substring(0, pos + 1) + "." );
            }
        }
    }

    /**
     * Make text fit the given column in pixels. If the title does
     * not fit in the sapce, abbreviate as posible.
     */
    private static String fitToWidth( String text , short maxWidth , Font font )
    {
        short totalWidth;
        
        // Test until it fits
        totalWidth = (short) font.stringWidth(text);

        // Text that already fits is returned unchanged, without splitting.
        if ( totalWidth <= maxWidth ) {
            return ( text );
        }

        // Split the string on spaces.
        String aux;
        Vector ele = new Vector();
        short token = 0;
        short start = 0;

        // Split the string
        if ( ( text == null ) || ( text.length() == 0 ) ) {
            ele.addElement("");
        } else {
            // Add tokens to the vector
            for ( ; ; )
            {
                // Attempt to get the space
                token = (short) text.indexOf(' ', start);

                // Consecutive or trailing spaces yield no empty tokens, so the rejoined text has
                // single spaces.
                if ( ( token != start ) && ( start < text.length() ) )
                {
                    // New tokens
                    if ( token > 0 ) {
                        // Add a whole section of it.
                        ele.addElement(text.substring(start, token));
                    } else {
                        // Add the tail
                        ele.addElement(text.substring(start));
                    }
                }

                // Finish
                if ( ( start = (short) ( token + 1 ) ) <= 0 )
                    break;
            }
        }

        // Input string
        StringBuffer result;
        
        // Cache the width of each word.
        short sizes[] = new short[ele.size()];
        byte max = 0;

        for ( byte i = 0 ; i < sizes.length ; i++ ) {
            sizes[i] = (short) font.stringWidth(((String) ele.elementAt(i)));
        }

        // Shorten it
        for ( ; ; ) {
            // Locate bigger string
            max = 0;

            // Picks the widest remaining word. Ties keep the earlier one.
            for ( byte i = 1 ; i < sizes.length ; i++ ) {
                // Keep the first of equally wide words.
                if ( sizes[max] < sizes[i] ) {
                    max = i;
                }
            }

            // Shorten it
            if ( sizes[max] < 0 ) {
                // Failed to make it fit.
                break;
            } else {
                // Current str
                aux = (String) ele.elementAt(max);
                // Each pass shortens one word by one step, so a word can be abbreviated several
                // times.
                aux = abbreviate(aux);

                // Take a choice.
                if ( aux == null ) {
                    // -1 retires a word that cannot be shortened. Once every width is negative,
                    // the widest is negative and the loop gives up.
                    sizes[max] = -1;
                } else {
                    // Accepted.
                    // Set the string.
                    ele.setElementAt(aux, max);

                    // Update the total width.
                    totalWidth -= sizes[max];
                    // totalWidth changes only by the word's own change. The width of the spaces
                    // stays counted from the first measure.
                    sizes[max] = (short) font.stringWidth(((String) ele.elementAt(max)));
                    totalWidth += sizes[max];

                }

                // Check
                if ( totalWidth <= maxWidth )
                    break;
            }
        }

        // Combine result
        result = new StringBuffer((String) ele.elementAt(0));

        for ( byte i = 1 ; i < ele.size() ; i++ )
        {
            // If abbreviation still leaves the text too wide, the space after a word ending in '.'
            // is dropped to save room. totalWidth does not include that saving.
            if ( ( totalWidth > maxWidth ) && ( ( (String) ele.elementAt(i - 1) ).endsWith(".") == true ) )
            {
                // Do not use a space.
            }
            else
            {
                // A space is possible
                result.append(' ');
            }

            // Rest
            result.append(ele.elementAt(i));
        }

        // The string
        return ( result.toString() );
    }

    /**
     * Split lines
     */
    public static final String formatLines( String str , short width , Font font )
    {
        StringBuffer result;
        Vector lines;
        
        // Parse result
        lines = splitLines(str, '|');
        result = new StringBuffer();
        
        // Format the string for writting.
        for ( byte i = 0 ; i < lines.size() ; i++ )
        {
            if ( i != 0 )
                result.append('|');

            // Each bar-separated line is fitted on its own and rejoined with bars, so the line
            // count is kept.
            result.append(fitToWidth((String) lines.elementAt(i), width, font));
        }

        return (result.toString());
    }
}
