package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import wit.mobileatm.core.TMB;

/**
 * The one screen of the program: the menu, the form of a menu item and the server's reply,
 * above a soft-key bar.
 */
public final class MainScreen extends Canvas {
    /** Raw key codes of Clear, of the key that deletes a digit ('*') and of Select. */
    public static final int KEY_CLEAR = -8;
    public static final int KEY_DELETE = Canvas.KEY_STAR;
    public static final int KEY_OK = -5;

    /** The right soft key: Exit on the menu, Back elsewhere. */
    private static final int KEY_BACK = -7;

    /** Indexes in UiConfig.labels: the menu items, their forms, then the screen's words. */
    private static final int MENU = 0, FORMS = 4, SEND = 8, BACK = 9, EXIT = 10, SENDING = 11, ERROR = 12;

    /** The icon and its side of each menu item. */
    private static final char[] ICONS = { 'a', 'b', ' ', 'a' };
    private static final boolean[] LEFT = { true, false, false, true };

    private static final short MARGIN = 8, GAP = 4, ITEM_HEIGHT = 40, SEND_HEIGHT = 28;

    /** Set by TMB on resume: the screen starts over at its menu when it is shown again. */
    public boolean restarted = false;

    /** The components shown, in the order of their links. */
    final Vector components = new Vector();

    /** The form or reply shown; null on the menu. */
    RichTextPanel panel = null;

    /** The request being sent; null when none is. */
    PooledRequest request = null;

    /** The menu item whose form is shown. */
    private int form;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** What the soft-key bar shows on its left; null when nothing. */
    String softLabel = null;
    private String softKey = null;

    public MainScreen() {
        setFullScreenMode(true);
        showMenu();
    }

    private static String label(int index) {
        return UiConfig.getInstance().labels[index];
    }

    private int barTop() {
        return getHeight() - font.getHeight() - 4;
    }

    /** Add a focusable component after the others, linked to the last of them. */
    private void add(Component component) {
        component.setFocused(true);
        if (!components.isEmpty()) {
            ((Component) components.lastElement()).linkNext(component);
        }
        components.addElement(component);
    }

    private void showMenu() {
        components.removeAllElements();
        panel = null;
        hideSoftKey();
        for (int i = 0; i < ICONS.length; i++) {
            add(new ListItem(MARGIN, (short) (MARGIN + i * (ITEM_HEIGHT + GAP)), (short) (getWidth() - 2 * MARGIN),
                    ITEM_HEIGHT, label(MENU + i), ICONS[i], LEFT[i]));
        }
        ((Component) components.firstElement()).setHighlighted(true);
    }

    /** Show a rich text from the top margin down to bottom, highlighted. */
    private void showPanel(String text, int bottom) {
        components.removeAllElements();
        hideSoftKey();
        // The panel paints its x field as the left edge and its y as the top, Component the
        // other way round: one margin for both keeps the two readings equal.
        panel = new RichTextPanel(MARGIN, MARGIN, (short) (getWidth() - 2 * MARGIN), (short) (bottom - MARGIN));
        panel.setText(text, false);
        add(panel);
        panel.setHighlighted(true);
    }

    private void showForm(int index) {
        form = index;
        short top = (short) (barTop() - GAP - SEND_HEIGHT);
        showPanel(label(FORMS + index), top - GAP);
        ListItem send = new ListItem(MARGIN, top, (short) (getWidth() - 2 * MARGIN), SEND_HEIGHT, label(SEND), ' ', true);
        add(send);
        panel.setNextPanel(send);
    }

    /** Send the form's values to the server named by the MIDlet's attributes. */
    private void send() {
        StringBuffer target = new StringBuffer(TMB.getInstance().getAppProperty("TMB-Server-URL"));
        target.append("?form=").append(form);
        Vector values = panel.getValues();
        for (int i = 0; i < values.size(); i++) {
            target.append("&v=").append(values.elementAt(i));
        }
        request = PooledRequest.obtain();
        request.target = target.toString();
        showPanel(label(SENDING), barTop() - GAP);
        request.enqueue();
    }

    /** Open a menu item's form, or send the form from its Send item. */
    private void open(Component component) {
        if (panel == null) {
            showForm(components.indexOf(component));
        } else if (component != panel) {
            send();
        }
    }

    private Component highlighted() {
        for (int i = 0; i < components.size(); i++) {
            Component component = (Component) components.elementAt(i);
            if (component.highlighted) return component;
        }
        return null;
    }

    private Component componentAt(int x, int y) {
        for (int i = 0; i < components.size(); i++) {
            Component component = (Component) components.elementAt(i);
            if (component.containsPoint(x, y)) return component;
        }
        return null;
    }

    protected void showNotify() {
        if (restarted) {
            restarted = false;
            showMenu();
        }
    }

    protected void paint(Graphics g) {
        if (request != null && request.dirty) {
            showPanel(request.status == HttpConnection.HTTP_OK ? request.buffer.toString()
                    : label(ERROR) + "|" + request.message, barTop() - GAP);
            request.recycle();
            request = null;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < components.size(); i++) {
            ((Component) components.elementAt(i)).paint(g);
        }
        int top = barTop();
        g.setColor(0x020505);
        g.fillRect(0, top, getWidth(), getHeight() - top);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        if (softLabel != null) {
            g.drawString(softKey + " " + softLabel, 2, top + 2, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString(label(panel == null ? EXIT : BACK), getWidth() - 2, top + 2, Graphics.RIGHT | Graphics.TOP);
    }

    protected void keyPressed(int keyCode) {
        Component current = highlighted();
        if (keyCode == KEY_BACK) {
            if (panel == null) {
                TMB.shutdown();
                return;
            }
            showMenu();
        } else if (current != null && !current.onKey(keyCode)) {
            if (keyCode == KEY_OK) {
                open(current);
            } else if (getGameAction(keyCode) == UP) {
                current.focusPrev();
            } else if (getGameAction(keyCode) == DOWN) {
                current.focusNext();
            }
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        Component hit = componentAt(x, y);
        if (hit != null) {
            if (hit == panel) panel.onAction((short) y);
            Component current = highlighted();
            if (current != null) current.moveFocusTo(hit);
            // Again on the highlighted panel, for the soft key of the field just selected.
            hit.setHighlighted(true);
        }
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        if (panel != null && panel.onPointer((short) x, (short) y)) repaint();
    }

    protected void pointerReleased(int x, int y) {
        if (panel != null) panel.onRelease((short) y);
        Component hit = componentAt(x, y);
        if (hit != null && hit.highlighted) open(hit);
        repaint();
    }

    /** Repaint after a field's text changed. */
    public void onInputChanged() {
        repaint();
    }

    /** Show a label and the key that does it in the soft-key bar, until hideSoftKey. */
    public void showSoftKey(String label, String key) {
        softLabel = label;
        softKey = key;
    }

    public void hideSoftKey() {
        softLabel = null;
    }
}
