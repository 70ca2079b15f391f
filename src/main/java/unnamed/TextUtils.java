package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Helper class to split and wrap text.
 */
public final class TextUtils {
    // Split lines
    private static char[] separators = { ' ', '\t', '/', '-', '_', '.', ',' , ';', ':', '!', '?', '(', ')', '[', ']', '{', '}', '|', '&', '=', '<', '>', '+' };

    // Sentence-ending characters
    private static char[] sentenceEnds = { '.', '!', '?', ':','"', '\'' };
    
    /**
     * Null or empty input gives null. Splits on '|'. Empty tokens before or between bars are kept,
     * but an empty tail is dropped: "|a||b|" gives "", "a", "", "b".
     */
    public static String[] splitOnBar(String source, char delim) {
        if ( source == null || source.length() <= 0 )
            return null;

        Vector result = new Vector();

        // Add tokens to the vector
        int pos = -1;
        int prev;

        do {
            prev = pos + 1;
            pos = source.indexOf('|', prev);

            if ( pos >= prev )
                result.addElement(source.substring(prev, pos));
        } while (pos >= prev);

        // Add the tail
        String tail = source.substring(prev);
        if ( tail.length() > 0 )
            result.addElement(tail);

        // Convert it to an array
        String[] ret = new String[result.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = (String) result.elementAt(i);

        // It's done
        return ret;
    }

    /**
     * Returns true if the character is contained in the group.
     */
    private static boolean containsChar ( char c , char[] group )
    {
        int i;

        for ( i = group.length - 1 ; i >= 0 ; i-- )
            if ( group[i] == c )
                break;

        if ( i >= 0 )
            return true;
        else
            return false;
    }
    
    /**
     * Scans back from fromPos inclusive. An out-of-range fromPos, or no match, gives -1.
     */
    private static int lastIndexOfAny( String str , int fromPos , char[] chars )
    {
        // Check parameters
        if ( str == null || chars == null || chars.length == 0 || fromPos < 0 || fromPos >= str.length() )
            return -1;

        // Check for any char match
        int i;

        for ( i = fromPos ; i >= 0 ; i-- )
        {
            if ( containsChar(str.charAt(i), chars) )
                break;
        }

        // Return result
        if ( i >= 0 )
            return i;
        else
            return -1;
    }
    
    /**
     * Determine the maximum number of characters of 'str' that fit
     * within 'maxWidth' pixels when rendered with 'font'.
     * O(log n) binary search.
     */
    private static int maxFitChars(int maxWidth, Font font, String str, int sIndex) {
        int length;

        if (str == null)
            return (0);

        length = str.length();
        if (length == 0)
            return (0);
        
        // Fast path: does the whole string already fit?
        if (font.stringWidth(str) <= maxWidth) {
            return (length);
        }

        // Binary search: lIndex = last known fit, hIndex = upper bound.
        int lIndex = 0;
        int hIndex = length;
        // The first probe is half the string: length 20 tests a 10-char prefix.
        int mIndex = Math.max(length >> 1, 0);
        int aWidth = 0;
        
        while ( lIndex < hIndex ) {
            aWidth = font.substringWidth(str, 0, mIndex);

            if (aWidth > maxWidth) {
                // Too wide — search lower half.
                hIndex = mIndex - 1;
            } else if (aWidth < maxWidth) {
                // Fits — search upper half.
                lIndex = mIndex;
            } else {
                // Exact fit — return immediately.
                return (mIndex);
            }

            // Update midpoint.
            if (lIndex >= hIndex) {
                mIndex = hIndex;
                break;
            }
            // + binds tighter than >>, so this is the midpoint plus one, which keeps the probe
            // moving after lIndex = mIndex. lIndex 10 and hIndex 20 give 16.
            mIndex = (lIndex + hIndex >> 1) + 1;
        }
        
        // Return the highest known fit.
        return (mIndex);
    }
    
    /**
     * Returns true if the string is non-null and not composed entirely of whitespace.
     */
    public static boolean isNotBlank(final String str) {
        if (( str == null ) || ( str.trim().length() <= 0))
            return false;

        return true;
    }
    
    /**
     * Wrap a string to a given page width.
     * Converts tabs into spaces, treats line breaks and '|' as line ends
     * and breaks on delimiter characters.
     *
     * @param text The text to wrap.
     * @param width width in pixels.
     * @param aFont The font to measure the text with.
     * @return the wrapped lines.
     */
    public static Vector wrapText ( final String text , final int width , final Font aFont )
    {
        Vector wLines = new Vector();
        int tIndex = 0;
        int bIndex = 0;
        char mChar;
        String lines;
        String aLine;
        
        // Parse empty string
        if (! isNotBlank(text) ) {
            // Blank or null text yields one empty line, never an empty vector.
            wLines.addElement("");
            return wLines;
        }

        // Split lines
        lines = text.replace('\t', ' ');
        // CR and LF both become line ends, so "\r\n" produces an extra empty line between the two
        // lines.
        lines = lines.replace('\r', '|');
        lines = lines.replace('\n', '|');

        // Now the text
        boolean hasLines = true;
        boolean hasText = true;
        int eIndex;
        int fitChars;
        int mChars;
        
        while ( hasLines == true ) {
            // Take current line token, aka line token
            eIndex = lines.indexOf("|", bIndex);

            // Text after the last bar is the final line, so a trailing bar yields a final empty
            // line.
            if (eIndex >= 0) {
                tIndex = eIndex;
            } else {
                // The last requested
                tIndex = lines.length();
                hasLines = false; 
            }
            
            // Current line token
            aLine = lines.substring(bIndex, tIndex);
            
            // Now wrap the current token over its existing lines/rows
            while ( hasText == true ) {
                // The count of characters that fit, used as an index into aLine. A line
                // takes at least one character, so the text shrinks even when none fits.
                fitChars = Math.max(maxFitChars(width, aFont, aLine, 0), 1);

                if ( aLine.length() <= fitChars ) {
                    // The rest of the text fits!
                    wLines.addElement(aLine);
                    hasText = false;
                } else {
                    // Character at the break position
                    mChar = aLine.charAt(fitChars);
                    // Breaks on a separator that does not end a sentence: the line ends just
                    // before it. A space is dropped; any other separator starts the next line.
                    if ( containsChar(mChar, separators) && !containsChar(mChar, sentenceEnds) )
                    {
                        // The break position is a separator that does not end a sentence:
                        // break right there.
                        wLines.addElement(aLine.substring(0, fitChars));

                        // If it was a whitespace, trash it.
                        if (mChar == ' ') {
                            aLine = aLine.substring(fitChars + 1);
                        } else {
                            aLine = aLine.substring(fitChars);
                        }
                    }
                    else
                    {
                        // General use; check any separator before the break position
                        mChars = lastIndexOfAny(aLine, fitChars - 1, separators);

                        // No separator means too large word
                        if ( mChars <= 0 )
                        {
                            // Cut it at 'max_chars'!
                            wLines.addElement(aLine.substring(0, fitChars));

                            // Set body
                            aLine = aLine.substring(fitChars);
                        }
                        else
                        {
                            // A space separator is dropped, while any other stays at the end of
                            // the current line, so "well-known" can split as "well-" and "known".
                            if ( aLine.charAt(mChars) == ' ')
                            {
                                // When whitespace found trash it, else keep going
                                wLines.addElement(aLine.substring(0, mChars));
                            } else {
                                wLines.addElement(aLine.substring(0, mChars + 1));
                            }

                            // Set remainder
                            aLine = aLine.substring(mChars + 1);
                        }
                    }
                }
            }
            
            // Skip newline character
            bIndex  = tIndex + 1;
            // Steps past the bar and re-enables the inner loop for the next line.
            hasText = true;
        }
        
        return wLines;
    }
}
