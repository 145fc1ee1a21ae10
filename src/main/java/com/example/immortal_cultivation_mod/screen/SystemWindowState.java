/*
 * Tracks one window's position, size and minimized/maximized state on a desktop of a given size,
 * and turns mouse presses and drags into moves or edge resizes without drawing anything. Call
 * initializeCentered or placeNextTo to place the window. After that, beginDrag records a press,
 * dragTo repositions or resizes relative to that press, and endDrag stops it. dragTo does nothing
 * unless a successful beginDrag came before it. Drags, restores and placements finish with
 * clampToDesktop, so the window stays inside the desktop and keeps its minimum size where the
 * desktop allows. contentLayout derives a uniform scale and origin for drawing a fixed-size
 * reference layout inside the window body, and ContentLayout converts between that reference space
 * and screen space.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.util.Mth;

/** Shared state transitions for movable, resizable windows, independent of rendering. */
final class SystemWindowState {
    /**
     * Height of the title strip. It is also the floor for every height, so a window always has
     * room for its title, and a minimized window occupies only this strip.
     */
    static final int TITLE_HEIGHT = 35;
    /**
     * Width of the band along each edge where a press starts a resize instead of a move.
     */
    private static final int RESIZE_BORDER = 8;

    /**
     * Requested size, kept so the first initializeCentered can fit it to the desktop.
     */
    private final int initialWidth;
    private final int initialHeight;
    private final int minimumWidth;
    private final int minimumHeight;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Geometry saved on maximize and put back when the window is restored.
     */
    private int restoreX;
    private int restoreY;
    private int restoreWidth;
    private int restoreHeight;
    /**
     * Mouse position and window geometry captured by beginDrag. dragTo works from these plus the
     * total mouse delta, so each step is absolute from the press rather than accumulated.
     */
    private int pressMouseX;
    private int pressMouseY;
    private int pressX;
    private int pressY;
    private int pressWidth;
    private int pressHeight;
    private DragMode dragMode = DragMode.NONE;
    /**
     * Lets initializeCentered center the window only on its first call. Later calls just refit the
     * window to a possibly changed desktop.
     */
    private boolean initialized;
    private boolean minimized;
    private boolean maximized;

    /**
     * Default minimums are half the initial size, but at least 220x140. For example, 600x400 gives
     * 300x200, while 300x200 gives 220x140.
     */
    SystemWindowState(int initialWidth, int initialHeight) {
        this(initialWidth, initialHeight, Math.max(220, initialWidth / 2), Math.max(140, initialHeight / 2));
    }

    SystemWindowState(int initialWidth, int initialHeight, int minimumWidth, int minimumHeight) {
        // Width is at least 1 and height at least TITLE_HEIGHT, so later clamp ranges stay valid.
        this.initialWidth = Math.max(1, initialWidth);
        this.initialHeight = Math.max(TITLE_HEIGHT, initialHeight);
        this.minimumWidth = Math.max(1, minimumWidth);
        this.minimumHeight = Math.max(TITLE_HEIGHT, minimumHeight);
        this.width = this.initialWidth;
        this.height = this.initialHeight;
    }

    /**
     * On the first call, shrinks the size to the desktop and centers the window. For example, a
     * 600x400 window on an 800x600 desktop lands at x=100, y=100.
     */
    void initializeCentered(int desktopWidth, int desktopHeight) {
        if (this.initialized) {
            clampToDesktop(desktopWidth, desktopHeight);
            return;
        }
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        this.width = Math.min(this.initialWidth, maximumWidth);
        this.height = Math.min(this.initialHeight, maximumHeight);
        this.x = Math.max(0, (maximumWidth - this.width) / 2);
        this.y = Math.max(0, (maximumHeight - this.height) / 2);
        this.initialized = true;
    }

    /**
     * First tries the right side of other with a 12-pixel gap, then the left side, and otherwise
     * cascades 26 pixels down and right of other. For example, with other at x=100, width 300, and
     * this window 250 wide on an 800 desktop: right is 412, and 412+250=662 fits, so x=412 with
     * other's y.
     */
    void placeNextTo(SystemWindowState other, int desktopWidth, int desktopHeight) {
        // Makes sure this window's width already fits the desktop before it is used in the side
        // tests.
        initializeCentered(desktopWidth, desktopHeight);
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        int right = other.x() + other.width() + 12;
        int left = other.x() - this.width - 12;
        if (right + this.width <= maximumWidth) {
            this.x = right;
            this.y = other.y();
        } else if (left >= 0) {
            this.x = left;
            this.y = other.y();
        } else {
            this.x = Mth.clamp(other.x() + 26, 0, Math.max(0, maximumWidth - this.width));
            this.y = Mth.clamp(other.y() + 26, 0, Math.max(0, maximumHeight - renderedHeight()));
        }
        // The shared y can still push a taller window past the bottom, so the result is clamped
        // again.
        clampToDesktop(desktopWidth, desktopHeight);
    }

    /**
     * Starts a drag only for button 0 on a non-maximized window under the mouse. It returns true
     * only when a move or resize actually began.
     */
    boolean beginDrag(double mouseX, double mouseY, int button, int desktopWidth, int desktopHeight) {
        if (button != 0 || this.maximized) {
            return false;
        }
        // Floors the mouse position so fractional coordinates hit the pixel that contains them,
        // the same way dragTo measures deltas.
        int mx = (int) Math.floor(mouseX);
        int my = (int) Math.floor(mouseY);
        if (!contains(mx, my)) {
            return false;
        }
        // Edge bands take priority over the title bar. A minimized window gets no resize mode,
        // because only its title strip is shown.
        DragMode candidate = this.minimized ? DragMode.NONE : resizeMode(mx, my);
        // A title-bar move is refused in the rightmost 82 pixels. For example, with x=100 and
        // width 400, moves start only where mx < 418.
        if (candidate == DragMode.NONE
                && my >= this.y && my < this.y + TITLE_HEIGHT
                && mx < this.x + this.width - 82) {
            candidate = DragMode.MOVE;
        }
        if (candidate == DragMode.NONE) {
            return false;
        }
        this.dragMode = candidate;
        this.pressMouseX = mx;
        this.pressMouseY = my;
        this.pressX = this.x;
        this.pressY = this.y;
        this.pressWidth = this.width;
        this.pressHeight = this.height;
        clampToDesktop(desktopWidth, desktopHeight);
        return true;
    }

    boolean dragTo(double mouseX, double mouseY, int desktopWidth, int desktopHeight) {
        if (this.dragMode == DragMode.NONE) {
            return false;
        }
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        // Minimums are capped at the desktop size, so a desktop smaller than the minimum still
        // gives a valid clamp range.
        int effectiveMinimumWidth = Math.min(this.minimumWidth, maximumWidth);
        int effectiveMinimumHeight = Math.min(this.minimumHeight, maximumHeight);
        int dx = (int) Math.floor(mouseX) - this.pressMouseX;
        int dy = (int) Math.floor(mouseY) - this.pressMouseY;

        // Moves are press position plus delta, then clamped. For example, pressX=100 and a
        // 50-pixel drag right gives x=150.
        if (this.dragMode == DragMode.MOVE) {
            this.x = this.pressX + dx;
            this.y = this.pressY + dy;
            clampToDesktop(desktopWidth, desktopHeight);
            return true;
        }

        // Keeps the right edge fixed at its press position, capped at the desktop, and moves x
        // within [0, fixedRight - minWidth]. For example, with pressX=100, pressWidth=400, min 300
        // and dx=-150: fixedRight=500, nextX=clamp(-50,0,200)=0, and width becomes 500.
        if (this.dragMode.left) {
            int fixedRight = Math.min(maximumWidth, this.pressX + this.pressWidth);
            int maximumX = Math.max(0, fixedRight - effectiveMinimumWidth);
            int nextX = Mth.clamp(this.pressX + dx, 0, maximumX);
            this.x = nextX;
            this.width = Math.max(effectiveMinimumWidth, fixedRight - nextX);
        }
        // Keeps x at the press position and grows the width by dx, up to the space left on the
        // desktop. For example, with pressX=100, pressWidth=400, desktop 800 and dx=500: the limit
        // is 700, so width is 700.
        if (this.dragMode.right) {
            int maximumResizableWidth = Math.max(effectiveMinimumWidth, maximumWidth - this.pressX);
            this.x = Math.min(this.pressX, Math.max(0, maximumWidth - effectiveMinimumWidth));
            this.width = Mth.clamp(this.pressWidth + dx, effectiveMinimumWidth, maximumResizableWidth);
        }
        // Same as the left edge, applied vertically, with the bottom edge fixed.
        if (this.dragMode.top) {
            int fixedBottom = Math.min(maximumHeight, this.pressY + this.pressHeight);
            int maximumY = Math.max(0, fixedBottom - effectiveMinimumHeight);
            int nextY = Mth.clamp(this.pressY + dy, 0, maximumY);
            this.y = nextY;
            this.height = Math.max(effectiveMinimumHeight, fixedBottom - nextY);
        }
        // Same as the right edge, applied vertically, with the top edge fixed.
        if (this.dragMode.bottom) {
            int maximumResizableHeight = Math.max(effectiveMinimumHeight, maximumHeight - this.pressY);
            this.y = Math.min(this.pressY, Math.max(0, maximumHeight - effectiveMinimumHeight));
            this.height = Mth.clamp(this.pressHeight + dy, effectiveMinimumHeight, maximumResizableHeight);
        }
        clampToDesktop(desktopWidth, desktopHeight);
        return true;
    }

    void endDrag() {
        this.dragMode = DragMode.NONE;
    }

    /**
     * Cancels any drag, because a press was measured against the old hit areas.
     */
    void toggleMinimize() {
        this.minimized = !this.minimized;
        endDrag();
    }

    /**
     * Leaves the minimized state and cancels any drag. Maximizing saves the current geometry and
     * fills the desktop. Restoring puts the saved geometry back and clamps it, in case the desktop
     * changed while maximized.
     */
    void toggleMaximize(int desktopWidth, int desktopHeight) {
        if (this.minimized) {
            this.minimized = false;
        }
        endDrag();
        if (this.maximized) {
            this.x = this.restoreX;
            this.y = this.restoreY;
            this.width = this.restoreWidth;
            this.height = this.restoreHeight;
            this.maximized = false;
            clampToDesktop(desktopWidth, desktopHeight);
        } else {
            this.restoreX = this.x;
            this.restoreY = this.y;
            this.restoreWidth = this.width;
            this.restoreHeight = this.height;
            this.x = 0;
            this.y = 0;
            this.width = maximumDesktopWidth(desktopWidth);
            this.height = maximumDesktopHeight(desktopHeight);
            this.maximized = true;
        }
    }

    /**
     * The scale is the smaller of the width ratio and the body-height ratio, capped at 1 so
     * content never enlarges and floored at 0.01. The content is then centered in the body. For
     * example, a 480x344 reference (body 309) in a 400x300 window (body 265) gives scale 0.8333,
     * originX = x, and bodyTop = y+38.75.
     */
    ContentLayout contentLayout(int referenceWidth, int referenceHeight) {
        float safeReferenceWidth = Math.max(1.0f, referenceWidth);
        float safeReferenceBodyHeight = Math.max(1.0f, referenceHeight - TITLE_HEIGHT);
        float availableWidth = Math.max(1.0f, this.width);
        float availableBodyHeight = Math.max(1.0f, this.height - TITLE_HEIGHT);
        float scale = Math.min(
                1.0f,
                Math.min(availableWidth / safeReferenceWidth, availableBodyHeight / safeReferenceBodyHeight));
        scale = Math.max(0.01f, scale);
        float renderedWidth = safeReferenceWidth * scale;
        float renderedBodyHeight = safeReferenceBodyHeight * scale;
        float originX = this.x + (availableWidth - renderedWidth) / 2.0f;
        float bodyTop = this.y + TITLE_HEIGHT + (availableBodyHeight - renderedBodyHeight) / 2.0f;
        // The reference layout has its own title strip, so the origin moves up by the scaled title
        // height. That way reference y baseY+35 lands exactly on bodyTop, giving originY = y+9.58
        // in the example above.
        float originY = bodyTop - TITLE_HEIGHT * scale;
        return new ContentLayout(this.x, this.y, originX, originY, scale);
    }

    /**
     * Uses half-open bounds and the rendered height, so a minimized window is hit only in its
     * title strip.
     */
    boolean contains(double mouseX, double mouseY) {
        return mouseX >= this.x
                && mouseX < this.x + this.width
                && mouseY >= this.y
                && mouseY < this.y + renderedHeight();
    }

    boolean isDragging() {
        return this.dragMode != DragMode.NONE;
    }

    boolean isResizing() {
        return this.dragMode != DragMode.NONE && this.dragMode != DragMode.MOVE;
    }

    boolean isMinimized() { return this.minimized; }
    boolean isMaximized() { return this.maximized; }
    int x() { return this.x; }
    int y() { return this.y; }
    int width() { return this.width; }
    int height() { return this.height; }
    int renderedHeight() { return this.minimized ? TITLE_HEIGHT : this.height; }

    /**
     * Corners are tested before single edges, so a press inside two bands resizes both edges at
     * once.
     */
    private DragMode resizeMode(int mouseX, int mouseY) {
        boolean left = mouseX < this.x + RESIZE_BORDER;
        boolean right = mouseX >= this.x + this.width - RESIZE_BORDER;
        boolean top = mouseY < this.y + RESIZE_BORDER;
        boolean bottom = mouseY >= this.y + this.height - RESIZE_BORDER;
        if (left && top) return DragMode.TOP_LEFT;
        if (right && top) return DragMode.TOP_RIGHT;
        if (left && bottom) return DragMode.BOTTOM_LEFT;
        if (right && bottom) return DragMode.BOTTOM_RIGHT;
        if (left) return DragMode.LEFT;
        if (right) return DragMode.RIGHT;
        if (top) return DragMode.TOP;
        if (bottom) return DragMode.BOTTOM;
        return DragMode.NONE;
    }

    /**
     * A maximized window is forced to fill the desktop. Otherwise the size is clamped first, and
     * the position is then clamped using the new size. The vertical limit uses renderedHeight, so
     * a minimized window may sit lower than its full height would allow.
     */
    private void clampToDesktop(int desktopWidth, int desktopHeight) {
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        if (this.maximized) {
            this.x = 0;
            this.y = 0;
            this.width = maximumWidth;
            this.height = maximumHeight;
            return;
        }
        int effectiveMinimumWidth = Math.min(this.minimumWidth, maximumWidth);
        int effectiveMinimumHeight = Math.min(this.minimumHeight, maximumHeight);
        this.width = Mth.clamp(this.width, effectiveMinimumWidth, maximumWidth);
        this.height = Mth.clamp(this.height, effectiveMinimumHeight, maximumHeight);
        this.x = Mth.clamp(this.x, 0, Math.max(0, maximumWidth - this.width));
        this.y = Mth.clamp(this.y, 0, Math.max(0, maximumHeight - renderedHeight()));
    }

    /**
     * The desktop width is floored at 1 and the height at TITLE_HEIGHT, so the clamp ranges used
     * elsewhere never invert.
     */
    private static int maximumDesktopWidth(int desktopWidth) {
        return Math.max(1, desktopWidth);
    }

    private static int maximumDesktopHeight(int desktopHeight) {
        return Math.max(TITLE_HEIGHT, desktopHeight);
    }

    /**
     * Each flag marks an edge that follows the mouse. NONE and MOVE set no flags, and MOVE is
     * handled separately in dragTo.
     */
    private enum DragMode {
        NONE(false, false, false, false), MOVE(false, false, false, false),
        LEFT(true, false, false, false), RIGHT(false, true, false, false),
        TOP(false, false, true, false), BOTTOM(false, false, false, true),
        TOP_LEFT(true, false, true, false), TOP_RIGHT(false, true, true, false),
        BOTTOM_LEFT(true, false, false, true), BOTTOM_RIGHT(false, true, false, true);

        private final boolean left;
        private final boolean right;
        private final boolean top;
        private final boolean bottom;
        DragMode(boolean left, boolean right, boolean top, boolean bottom) {
            this.left = left; this.right = right; this.top = top; this.bottom = bottom;
        }
    }

    /**
     * Maps reference coordinates as screen = origin + (v - base) * scale, and virtualX/Y invert
     * that for mouse input. translationX/Y are origin - base * scale, so translating and then
     * scaling gives the same result as mapX/Y. For example, with base 100, origin 120 and scale
     * 0.5, mapX(200) is 170 and virtualX(170) is 200.
     */
    record ContentLayout(int baseX, int baseY, float originX, float originY, float scale) {
        float translationX() { return this.originX - this.baseX * this.scale; }
        float translationY() { return this.originY - this.baseY * this.scale; }
        int mapX(int value) { return Math.round(this.originX + (value - this.baseX) * this.scale); }
        int mapY(int value) { return Math.round(this.originY + (value - this.baseY) * this.scale); }
        /**
         * Sizes never round down to 0, so small elements stay at least one pixel wide or tall.
         */
        int mapWidth(int value) { return Math.max(1, Math.round(value * this.scale)); }
        int mapHeight(int value) { return Math.max(1, Math.round(value * this.scale)); }
        double virtualX(double value) { return this.baseX + (value - this.originX) / this.scale; }
        double virtualY(double value) { return this.baseY + (value - this.originY) / this.scale; }
    }
}
