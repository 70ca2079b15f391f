package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base for all UI components.
 * Provides layout bounds (framework-facing),
 * a basic highlight flag, and a 4-direction doubly-linked navigation graph.
 */
public abstract class Component {

    // Framework-facing layout state.
    short y;
    /**
     * y, declared above, pairs with width and is tested against the first (horizontal) point
     * coordinate in containsPoint; x pairs with height and the second.
     */
    public short x;
    short width;
    public short height;

    // Basic UI state.
    public boolean highlighted = false;
    public String label = null;

    // Doubly-linked spatial graph for D-pad navigation.
    private Component up = null;
    private Component down = null;
    private Component prev = null;
    private Component next = null;
    
    /**
     * Marks this component as a valid focus target. The component currently holding focus is the
     * one with highlighted set.
     */
    private boolean focused = false;

    /**
     * Draw this component on the given Graphics context.
     * Each subclass defines its own rendering.
     */
    public abstract void paint(Graphics g);

    /** Handle a raw key press. Return true if consumed. */
    public boolean onKey(int keyCode) {
        return false;
    }

    /** Handle a semantic action. Return true if consumed. */
    public boolean onAction(short action) {
        return false;
    }

    /** Handle a touch press. Return true if consumed. */
    public boolean onPointer(short clickX, short clickY) {
        return false;
    }

    /** Handle a touch release. Return true if consumed. */
    public boolean onRelease(short time) {
        return false;
    }
    
    public void setBounds(short y, short x, short width, short height) {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
    }
    
    public void setHighlighted(boolean flag) {
        this.highlighted = flag;
    }
    
    /**
     * Sets only this side of the link. Unlike linkPrev, the other component's next link is left
     * untouched.
     */
    public final void setPrev(Component linkedComponent) {
        this.prev = linkedComponent;
    }
    
    public final void setNext(Component linkedComponent) {
        this.next = linkedComponent;
    }
    
    // Getters/setters --------------------------------------------------------------------
    public final Component getUp() {
        return up;
    }

    public final void setUp(Component linkedComponent) {
        this.up = linkedComponent;
    }

    public final Component getDown() {
        return down;
    }

    public final void setDown(Component linkedComponent) {
        this.down = linkedComponent;
    }
    
    // Spatial linking helpers -------------------------------------------------------------
    public final void linkPrev(Component newPrev) {
        prev = newPrev;
        // Sets the back link too. Old neighbours keep their links to this component.
        if (newPrev != null) newPrev.next = this;
    }

    public final void linkNext(Component newNext) {
        next = newNext;
        if (newNext != null) newNext.prev = this;
    }
    
    public final void linkDown(Component other) {
        down = other;
        if (other != null) other.up = this;
    }
    
    /**
     * Centralized focus transfer. Moves only if the caller HAS focus
     * and the target is a valid focusable component.
     */
    public final void moveFocusTo(Component target) {
        // Moves the highlight only when this component holds it and the target is focusable.
        // Otherwise nothing changes.
        if (this != target && highlighted && target != null) {
            if (target.focused) {
                setHighlighted(false);
                target.setHighlighted(true);
            }
        }
    }
    
    public final boolean isFocused() {
        return focused;
    }
    
    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final boolean containsPoint(int px, int py) {
        // Edges are inclusive, so a box 10 wide at 0 accepts 0 through 10.
        return (px >= y && px <= y + width &&
                py >= x && py <= x + height);
    }

    // UP/LEFT: walk backward.
    public boolean focusPrev() {
        // Non-focusable components are skipped. True is returned once a focusable one is found,
        // even if moveFocusTo leaves the highlight where it was.
        for (Component p = prev; p != null; p = p.prev) {
            if (p.focused) {
                moveFocusTo(p);
                return true;
            }
        }
        return false;
    }

    // DOWN/RIGHT: walk forward.
    public boolean focusNext() {
        // Same rule as focusPrev, following next links.
        for (Component n = next; n != null; n = n.next) {
            if (n.focused) {
                moveFocusTo(n);
                return true;
            }
        }
        return false;
    }
}
