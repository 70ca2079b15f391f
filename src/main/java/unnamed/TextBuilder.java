package unnamed;

/**
 * Holds a text buffer together with title strings and layout values.
 */
final class TextBuilder {
    // Text buffer and its state
    StringBuffer buffer;
    boolean masked;
    
    // Strings-based variables
    String title;
    String cellPattern;
      
    // Numerical variables
    short top, cellHeight;
    byte kind;
    int cellCount;
    int measuredWidth;
    
    public TextBuilder() {
    	this(0);
    }
    
    private TextBuilder(String text) {
    	buffer = new StringBuffer(text);
    	masked = false;
    	kind = -1;
    }
    
    private TextBuilder(int lines) {
    	this("");
    	// cellCount stays at its default 0 here, since setCellCount ignores values below 1.
    	setCellCount(0);
    }
    
    /**
     * Set how many cells this field has.
     * Values below 1 are ignored.
     */
    final void setCellCount(final int cells) {
        if (cells < 1) return;
        cellCount = cells;
    }

  }
