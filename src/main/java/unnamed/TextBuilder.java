package unnamed;

/**
 * Holds a text buffer together with title strings and layout values.
 */
final class TextBuilder {
    // Text buffer and its state
    StringBuffer buffer;
    boolean dirty;
    
    // Strings-based variables
    String title;
    String subtitle;
      
    // Numerical variables
    short width, height;
    byte align;
    int lineCount;
    int scrollOffset;
    
    public TextBuilder() {
    	this(0);
    }
    
    private TextBuilder(String text) {
    	buffer = new StringBuffer(text);
    	dirty = false;
    	align = -1;
    }
    
    private TextBuilder(int lines) {
    	this("");
    	// lineCount stays at its default 0 here, since setLineCount ignores values below 1.
    	setLineCount(0);
    }
    
    /**
     * Set how many lines this text area can show.
     * Values below 1 are ignored.
     */
    final void setLineCount(final int lines) {
        if (lines < 1) return;
        lineCount = lines;
    }

  }
