/*
 * Lays out and paints a scrollable text menu inside a bordered box with a title bar. The
 * constructor picks fonts and spacing from the screen width. Callers fill items with addItem or
 * setItemAt, move the highlight with moveSelection and read the choice with getSelected. paint
 * draws only the rows between scrollOffset and scrollOffset + visibleRows. Two static flags on
 * GameCanvas replace the whole menu with a yes/no prompt.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Gap from the top of a row to the top of its text.
     */
    private int textOffset;
    /**
     * Height of one menu row: the font height plus padding.
     */
    private int fontHeight;
    /**
     * Top of the box; paint recomputes it on every draw so the box is centred for the current item
     * count.
     */
    private int marginY;
    private int marginX;
    /**
     * How many item rows fit on screen; this is the size of the scroll window.
     */
    private int visibleRows;
    private int bottomLineHeight;
    private int arrowLen;
    private int titleHeight;
    /**
     * Layout class 1, 2 or 4 chosen by screen width; with type 4 the soft-key labels are not
     * drawn.
     */
    private int menuType;

    public Font font;
    public Font megaFont;
    public int width;
    public int height;
    public Vector items;
    /**
     * Rectangles {x, y, 80, 20}, one per item, appended while painting until there are as many as
     * there are items.
     */
    public Vector itemRects = new Vector();
    public String title;
    /**
     * Absolute index into items, not relative to the scroll window.
     */
    public int selected;
    public String leftCommand;
    public String rightCommand;
    /**
     * Index of the first item shown in the top row.
     */
    public int scrollOffset;
    /**
     * Kept equal to items.size() by addItem and clear.
     */
    public int count;

    public MenuScreen(String s, Canvas screen) {
        this.width = screen.getWidth();
        this.height = screen.getHeight();
        this.items = new Vector();
        this.items.removeAllElements();
        this.count = 0;
        this.title = s;

        // layout depends on the screen width
        if (this.width > 170) {
            this.menuType = 1;
            this.titleHeight = 24;
            this.bottomLineHeight = 10;
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.fontHeight = this.font.getHeight() + 2;
            this.textOffset = 3;
            this.marginX = (this.width - this.font.stringWidth("Difficulty: Medium") - 4) / 2;
            this.marginX = 30;
            this.marginY = this.fontHeight;
            // Worked case for the wide layout, if the medium font is 16 high and the screen is 208
            // high: fontHeight 18, so (208 - 24 - 20 - 36) / 18 = 7 rows, and the next line
            // centres them with marginY = (208 - 24 - 126) / 2 = 29.
            this.visibleRows = (this.height - this.titleHeight - 2 * this.bottomLineHeight - 2 * this.marginY) / this.fontHeight;
            this.marginY = (this.height - this.titleHeight - this.visibleRows * this.fontHeight) / 2;

            this.arrowLen = 6;
        }
        else if (this.width > 120) {
            this.menuType = 2;
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.titleHeight = 14;
            this.bottomLineHeight = 8;
            this.fontHeight = this.font.getHeight() + 2;
            this.textOffset = 2;
            this.marginX = (this.width - this.font.stringWidth("Difficulty: Medium") - 4) / 2;
            this.marginY = this.fontHeight;
            this.visibleRows = (this.height - this.titleHeight - 2 * this.bottomLineHeight - 2 * this.marginY) / this.fontHeight;
            this.marginY = (this.height - this.titleHeight - this.visibleRows * this.fontHeight) / 2;
            this.arrowLen = 6;
        } else {
            // Screens 120 pixels wide or narrower size the title bar from the font and use shorter
            // arrows.
            this.menuType = 4;
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.titleHeight = this.font.getHeight() + 3;
            this.bottomLineHeight = 6;
            this.fontHeight = this.font.getHeight() + 1;
            this.textOffset = 2;
            this.marginX = (this.width - this.font.stringWidth("Difficulty: Medium") - 4) / 2;
            this.marginY = 5;
            this.visibleRows = (this.height - this.titleHeight - 2 * this.bottomLineHeight - 2 * this.marginY) / this.fontHeight;
            this.marginY = (this.height - this.titleHeight - this.visibleRows * this.fontHeight) / 2;
            this.arrowLen = 4;
        }
        this.megaFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);


        this.selected = 0;
        this.scrollOffset = 0;

        this.leftCommand = null;
        this.rightCommand = null;
    }

    /**
     * Only the text is stored, and count grows with it.
     */
    public final void addItem(String itemName, Image itemImage) {
        this.items.addElement(itemName);
        ++this.count;
    }

    /**
     * Direction 0 moves up and 1 moves down; any other value does nothing. The selection stops at
     * both ends of the list. The window shifts by one row whenever the selection leaves it. For
     * example, with 5 visible rows, scrollOffset 0 and selected 4, moving down gives selected 5; 5
     * - 0 >= 5, so scrollOffset becomes 1.
     */
    public final void moveSelection(int direction) {
        if (direction == 0) {
            if (this.selected > 0) {
                --this.selected;
            }

            if (this.selected < this.scrollOffset) {
                --this.scrollOffset;
            }
        } else if (direction == 1) {
            if (this.selected < this.count - 1) {
                ++this.selected;
            }

            if (this.selected - this.scrollOffset >= this.visibleRows) {
                ++this.scrollOffset;
            }
        }
    }

    /**
     * Draws a filled triangle, arrowLen lines deep, with its tip at (x, y). Type 0 widens
     * downward, so it points up. Type 1 widens upward, so it points down. Type 2 widens to the
     * right, so it points left. Type 3 narrows to the right, so it points right. Any other type
     * draws nothing.
     */
    private void drawArrow(int arrowType, int x, int y, Graphics g) {
        if (arrowType == 0) { 
            for (int i = 0; i < this.arrowLen; i++)
                g.drawLine(x - i, y + i, x + i, y + i);
            return;
        }
        if (arrowType == 1) { 
            for (int arrowPoint = 0; arrowPoint < this.arrowLen; arrowPoint++)
                g.drawLine(x - arrowPoint, y - arrowPoint, x + arrowPoint, y - arrowPoint);
            return;
        }
        if (arrowType == 3) { 
            for (int arrowPoint = 0; arrowPoint < this.arrowLen; arrowPoint++)
                g.drawLine(x + arrowPoint, y - this.arrowLen + arrowPoint, x + arrowPoint, y + this.arrowLen - arrowPoint);
            return;
        }
        if (arrowType == 2) {
            for (int arrowPoint = 0; arrowPoint < this.arrowLen; arrowPoint++)
                g.drawLine(x + arrowPoint, y - arrowPoint, x + arrowPoint, y + arrowPoint);
            return;
        }
    }


    /**
     * A null title is ignored, so the current title stays.
     */
    public final void setTitle(String s) {
        if (s != null) {
            this.title = s;
        }

    }

    /**
     * Only replaces an existing slot; an index at or past count is ignored, so this never grows
     * the list.
     */
    public final void setItemAt(String s, int i) {
        if (i < this.count) {
            this.items.setElementAt(s, i);
        }

    }

    public final String getSelected() {
        // Returns an empty string when nothing can be selected, for example on an empty menu.
        return this.selected < this.count ? (String) this.items.elementAt(this.selected) : "";
    }

    /**
     * The title is kept; items, soft-key labels and the selection are reset to an empty menu.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.count = 0;
        this.leftCommand = null;
        this.rightCommand = null;
        this.selected = 0;
    }

    public final void paint(Graphics g) {
        // The two confirmation prompts take priority over the menu; confirmMenu is checked first,
        // and either one returns without drawing any items.
        if (GameCanvas.confirmMenu) {
            g.setColor(0xFFFFFF);
            g.drawString("В главное меню?", this.width >> 1, (this.height >> 1), Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Да", 0, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("Нет", this.width, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        if (GameCanvas.confirmDelete) {
            g.setColor(0xFFFFFF);
            g.drawString("Удалить сохранения?", this.width >> 1, (this.height >> 1), Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Да", 0, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("Нет", this.width, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        try {
        	// The box is sized for a full window when the list fills it, and otherwise for the
        	// actual item count. For example, with height 208, title 24, rows 18, bottomLineHeight
        	// 10 and 3 items, marginY = (208 - 24 - 54 - 20) / 2 = 55.
        	if (this.items.size() >= this.visibleRows) {
        		this.marginY = (this.height - this.titleHeight - this.visibleRows * this.fontHeight - 2 * bottomLineHeight) / 2;
        	} else {
        		this.marginY = (this.height - this.titleHeight - this.items.size() * this.fontHeight - 2 * bottomLineHeight) / 2;
        	}
            g.setColor(0xFFFFFF);
            g.setFont(megaFont);


            if (this.leftCommand != null && this.menuType != 4) {
                g.drawString(this.leftCommand, 2, this.height - 1, Graphics.LEFT | Graphics.BOTTOM);
                System.out.println("leftCommand:" + this.leftCommand);
            }
            if (this.rightCommand != null && this.menuType != 4) {
                g.drawString(this.rightCommand, this.width - 2, this.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
                System.out.println("rightCommand：" + this.rightCommand);
            }

            int itemIndex;

            g.setColor(0xFFFFFF);
            // Two nested rectangles give the outer frame a double line; the title bar uses the
            // same pattern in yellow.
            g.drawRect(this.marginX, this.marginY, this.width - this.marginX * 2, this.height - this.marginY * 2 - 1);
            g.drawRect(this.marginX - 1, this.marginY - 1, this.width - this.marginX * 2 + 2, this.height - this.marginY * 2 + 1);

            g.setFont(megaFont);
            g.setColor(0xFFFF00);
            g.drawRect(this.marginX, this.marginY, this.width - this.marginX * 2, titleHeight - 1);
            g.drawRect(this.marginX - 1, this.marginY - 1, this.width - this.marginX * 2 + 2, this.titleHeight + 1);
            g.drawString(this.title, 4 + this.marginX, this.marginY + this.textOffset, Graphics.LEFT | Graphics.TOP);

            g.setColor(0xFFFFFF); //白色
            // The highlight bar is filled before the text, at the same row position the text uses,
            // so the selected label is drawn over it in blue.
            g.fillRect(this.marginX, this.marginY + this.titleHeight + (this.selected - this.scrollOffset) * this.fontHeight + this.bottomLineHeight, this.width - this.marginX * 2, this.fontHeight);


            // Items are hidden above the window, so an up arrow is drawn under the title.
            if (this.scrollOffset > 0) {
                drawArrow(0, this.width / 2, titleHeight + 1 + this.marginY, g);
            }


            // More items lie past the last visible row, so a down arrow is drawn at the bottom of
            // the box.
            if (this.items.size() > this.scrollOffset + this.visibleRows) {
                drawArrow(1, this.width / 2, this.marginY + this.titleHeight + 2 * this.bottomLineHeight + this.visibleRows * this.fontHeight - 2, g);
            }

            g.drawString("Ок", 2, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);

            for (int i = 0; i < this.visibleRows; ++i) {
                if ((itemIndex = i + this.scrollOffset) < this.items.size()) {
                    if (itemIndex == this.selected) {
                        g.setColor(0x296CDF);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    // The comparison is by reference, so only that exact String object from
                    // Messages is drawn in red.
                    if (this.items.elementAt(itemIndex) == Messages.moreGamesLabel) {
                        g.setColor(0xFF0000);
                    }
                    g.drawString((String) this.items.elementAt(itemIndex), 4 + this.marginX, this.marginY + this.titleHeight + i * this.fontHeight + this.textOffset + this.bottomLineHeight, Graphics.LEFT | Graphics.TOP);
                    if (this.itemRects.size() < this.items.size())
                        this.itemRects.addElement(new int[]{4 + this.marginX, this.marginY + this.titleHeight + i * this.fontHeight + this.textOffset + this.bottomLineHeight, 80, 20});
                }
            }
            // Restores a full-screen clip for whatever is drawn after the menu.
            g.setClip(0, 0, this.width, this.height);
            return;

        } catch (Exception e) {
            return;
        }
    }
}
