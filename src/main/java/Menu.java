/*
 * Pop-up list box that slides open and closed by animating its height, and draws its items only
 * when fully open, in STATE_SELECTED. setMetrics must be called before use. Then allocate,
 * addItem, open, and one of the open calls set it up. tick advances the slide and the blink timer,
 * and onKey moves a cursor over the enabled items only. The listener is told when the fire key is
 * pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
    public static int STATE_INITIAL = 0;

    public static int STATE_CLOSING = 1;

    public static int STATE_CLOSED = 2;

    public static int STATE_OPENING = 3;

    public static int STATE_SELECTED = 4;

    public static int colorBackground = 0x00000000;

    public static int colorBorder = 0xffff00;

    public static int colorSelected = 0x9F9F9F;

    public String[] labels = null;

    public boolean[] enabled = null;

    public int count = 0;

    /**
     * Item indices of the enabled rows, in order. selected indexes into this array and is -1 when
     * no row is enabled.
     */
    public int[] selectable = null;

    public boolean hasHeader = false;

    public Updatable listener = null;

    public int colorHeaderFill = 0xff0000;
    public int colorHeader = 0x000000;

    public int height = 0;

    public int fullHeight = 0;

    /**
     * Height the closing slide starts from, taken from fullHeight.
     */
    public int slideLength = 0;

    public int slideTime = 0;

    public int selected = 0;

    /**
     * Milliseconds since the last slide start or key move. It times the slide and the highlight
     * blink.
     */
    public int elapsed = 0;

    public int state = STATE_INITIAL;

    /**
     * When set, a finished close goes straight into opening again, and the reopen does not call
     * onOpened.
     */
    public boolean pendingReopen = false;

    public static int width;

    public static int cornerRadius;

    public static Font font;

    public static int fontHeight;

    public static int lineHeight;

    public static int padding;

    public static int slideSpeed;

    public static void setMetrics(Font f, int padY, int menuWidth, int radius) {
        font = f;
        fontHeight = font.getHeight();
        // Example with font height 16 and padY 4: lineHeight is 20, padding is 5, and slideSpeed
        // is 200 pixels per second.
        lineHeight = fontHeight + padY;
        padding = lineHeight / 4;
        slideSpeed = lineHeight * 10;
        width = menuWidth;
        cornerRadius = radius;
    }

    public Menu(Updatable listener) {
        this.listener = listener;
    }

    public final void allocate(int n) {
        labels = new String[n];
        enabled = new boolean[n];
        count = 0;
    }

    public final void addItem(String label, boolean selectable) {
        labels[count] = label;
        enabled[count] = selectable;
        count++;
    }

    public final void open(boolean hasHeader) {
        this.hasHeader = hasHeader;
        // Size is taken from labels.length, the allocated slot count. With 4 slots and the metrics
        // above, fullHeight = 80 + 10 = 90 and slideTime = 90 * 1000 / 200 = 450 ms.
        fullHeight = (lineHeight * labels.length) + (padding * 2);
        slideTime = fullHeight * 1000 / slideSpeed;

        selected = -1;

        int selectableCount = 0;
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                selectableCount++;
            }
        }

        selectable = new int[selectableCount];
        int idx = 0;
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                selectable[idx++] = i;
            }
        }

        // The cursor starts on the first enabled row, or stays -1 when no row is enabled.
        if (selectable.length > 0) {
            selected = 0;
        }
    }

    public final void setItem(int index, String label) {
        labels[index] = label;
    }

    public final void drawBox(Graphics g) {
        g.setColor(colorBackground);
        g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);

        // Header fill appears only when the menu is fully open. With one row the whole box is
        // filled. Otherwise a rounded header is drawn, and a rectangle under it squares off its
        // lower corners.
        if (state == STATE_SELECTED && hasHeader) {
            g.setColor(colorHeaderFill);

            if (labels.length < 2) {
                g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
            } else {
                int headerHeight = lineHeight + padding;
                g.fillRoundRect(0, 0, width, headerHeight, cornerRadius, cornerRadius);
                g.fillRect(0, (headerHeight - cornerRadius), width, cornerRadius);
            }
        }

        g.setColor(colorBorder);
        g.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius);

        int borderOffset = 1;
        // A second outline sits one pixel outside the first, with a radius 3 larger.
        g.drawRoundRect(-borderOffset, -borderOffset, width + (borderOffset * 2), height + (borderOffset * 2), cornerRadius + 3, cornerRadius + 3);
    }

    public void drawItems(Graphics g) {
        int centreX = width / 2;

        for (int i = 0; i < labels.length; i++) {
            // Row i's text top is lineHeight*i + 3*padding - fontHeight/2. With the metrics above,
            // row 0 starts at 7 and row 1 at 27.
            int itemY = (lineHeight * i) + (padding * 2) + padding - (fontHeight / 2);

            if (selected == -1 || i != selectable[selected]) {
                if (hasHeader && i == 0) {
                    g.setColor(colorHeader);
                } else {
                    g.setColor(colorSelected);
                }
            } else {
                g.setColor(colorSelected);
                // The selected row shows a filled bar with text in the background colour for the
                // first 250 ms of each 500 ms cycle kept by tick, so it blinks.
                if (elapsed < 250) {
                    g.fillRoundRect(cornerRadius / 2, itemY, width - cornerRadius, fontHeight, cornerRadius, cornerRadius);
                    g.setColor(colorBackground);
                }
            }

            g.drawString(labels[i], centreX, itemY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        // Shifts the origin so the box is centred on the point the caller translated to, and the
        // translate after drawing undoes the shift.
        g.translate(-halfWidth, -halfHeight);
        drawBox(g);

        if (state == STATE_SELECTED) {
            drawItems(g);
        }

        g.translate(halfWidth, halfHeight);
    }

    public void onKey(int keyCode) {
        // Keys are ignored while sliding or closed.
        if (state != STATE_SELECTED) {
            return;
        }

        int itemCount = selectable.length;

        if (keyCode == Canvas.UP) {
            if (itemCount > 0) {
                selected--;

                if (selected < 0) {
                    selected = itemCount - 1;
                }

                // Resetting elapsed shows the highlight as soon as the cursor moves.
                elapsed = 0;
            }
        } else if (keyCode == Canvas.DOWN) {
            if (itemCount > 0) {
                selected++;

                if (selected >= itemCount) {
                    selected = 0;
                }

                elapsed = 0;
            }
        } else if (keyCode == Canvas.FIRE) {
            select(selected);
        }
    }

    public void select(int index) {
        if (listener != null) {
            // The listener receives the cursor position, which is an index into selectable.
            listener.menuItemSelected(this, selected);
        }
    }

    public void tick(int delta) {
        elapsed += delta;

        if (state == STATE_CLOSING) {
            // Height shrinks linearly from slideLength to 0 over slideTime. For example, at 225 of
            // 450 ms it is half of slideLength.
            height = ((slideTime - elapsed) * slideLength) / slideTime;

            if (height <= 0) {
                height = 0;
                elapsed = 0;

                if (pendingReopen) {
                    state = STATE_OPENING;
                } else {
                    state = STATE_CLOSED;
                }
            }
        } else if (state == STATE_OPENING) {
            // Height grows linearly to fullHeight. slideTime must not be zero, because it is the
            // divisor.
            height = (elapsed * fullHeight) / slideTime;

            if (height >= fullHeight) {
                height = fullHeight;
                elapsed = 0;
                state = STATE_SELECTED;

                if (!pendingReopen) {
                    onOpened();
                }
            }
        } else {
            // While open or closed, elapsed wraps every 500 ms to drive the blink.
            if (elapsed > 500) {
                elapsed = 0;
            }
        }
    }

    public final void startClosing() {
        state = STATE_CLOSING;
        elapsed = 0;
        slideLength = fullHeight;
        pendingReopen = false;
        // onClosed is called as the close starts, not when the box reaches zero height.
        onClosed();
    }

    public final void setClosedNow() {
        state = STATE_CLOSED;
        height = 0;
        pendingReopen = false;
        onClosed();
    }

    public void startOpening() {
        state = STATE_OPENING;
        height = 0;
        elapsed = 0;
        pendingReopen = false;
    }

    public final void setOpenNow() {
        state = STATE_SELECTED;
        height = fullHeight;
        pendingReopen = false;
        onOpened();
    }

    /**
     * Closes and then reopens without calling onClosed or onOpened, which suits replacing the
     * contents while the box is shown.
     */
    public final void startReopening() {
        state = STATE_CLOSING;
        elapsed = 0;
        slideLength = fullHeight;
        pendingReopen = true;
    }

    public final boolean isClosed() {
        return state == STATE_CLOSED;
    }

    public void onOpened() {
    }

    public void onClosed() {
    }
}
