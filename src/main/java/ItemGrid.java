import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu component that displays a grid of items with selection
 * support. While {@link #navigable} is false, key input is ignored
 * and the grid is only shown.
 */
public final class ItemGrid {
    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------
    /** Text label for each item. */
    public String[] itemNames;
    /** One <code>Image</code> per grid item (icon cell). Null for
     *  text-only grids. */
    private Image[] cellImages;
    /** Absolute screen X of the grid's top-left corner. */
    public int originX;
    /** Absolute screen Y of the grid's top-left corner. */
    public int originY;
    /** Number of rows shown at once. */
    public int rows;
    /** Number of columns in the grid. */
    public int columns;
    /** Pixel width of one cell. */
    public int cellWidth;
    /** Pixel height of one cell. */
    public int cellHeight;
    /** Flat index of the selected item. */
    int selectedCol = -1;
    /** First row shown in the visible window. */
    int scrollRow;
    /** Total number of rows needed for all items. */
    private int totalRows;
    public boolean navigable = true;
    public boolean showArrows = true;
    /** Optional description shown above the grid. */
    private String[] descriptionLines = null;
    /** Total number of occupied cells. */
    private int totalCells;
    private static ItemGrid activeList;
    private int animFrame = 0;
    /** True after {@link #activate()}; gates painting. */
    private boolean ready;
    boolean autoCenter = true;
    boolean hoverLocked;
    private int repeatDelay = 0;
    private boolean isCustomColumns;
    private byte lastHover = -2;
    /** True when there are more items than visible rows. */
    private boolean paged;
    private String[] hoverLines = null;


    // =========================================================================
    // Initialisation
    // =========================================================================

    /**
     * Builds a text list with one column and activates it.
     *
     * @param desc optional description text shown above the list,
     *             may be null
     * @param labels item label strings (one per row)
     * @param x left edge of the list in screen pixels
     * @param y top edge of the list in screen pixels
     * @param maxVisible maximum rows shown before scrolling starts
     * @param rowStride not used
     * @param colStride pixel width of a cell
     */
    public ItemGrid(
            String desc,
            String[] labels,
            int x,
            int y,
            int maxVisible,
            int rowStride,
            int colStride
    ) {
        // ---- Store item labels ----------------------------------------
        this.itemNames = labels;

        // ---- Determine the number of items ----------------------------
        final int itemCount =
                (this.itemNames == null) ? 0 : this.itemNames.length;

        autoCenter = false;

        // ---- Detect scroll mode ---------------------------------------
        paged = false;
        if (maxVisible < itemCount) paged = true;

        // ---- Configure layout -----------------------------------------
        setLayout(itemCount, x, y, maxVisible, 1);

        // ---- Store the column stride ----------------------------------
        this.cellWidth = colStride;

        // ---- Wrap and store description text --------------------------
        if (desc != null) {
            this.descriptionLines = GameScreen2.wrapText(
                    desc,
                    contentWidth() - 20
            );
        }

        // ---- Reset cursor to first item and activate ------------------
        resetCursor();
        activate();
    }

    /**
     * Builds an icon grid of four columns and two visible rows at
     * (80, 0). The numeric and label parameters are not used.
     *
     * @param images icon of each item
     */
    public ItemGrid(Image[] images, int maxVisible, int rowStride, int colStride, int x, String[] labels) {
        this.hoverLines = null;
        this.cellImages = images;
        setLayout(
                this.cellImages.length,
                80,
                0,
                2,
                4);
        resetCursor();
    }

    public final void centerX() {
        originX = (GameScreen2.screenWidth - contentWidth()) / 2;
    }

    public final void centerY() {
        originY = (GameScreen2.screenHeight - contentHeight()) / 2;
    }

    public final int contentWidth() {
        return cellWidth * columns + 8;
    }

    public final int contentHeight() {
        int descHeight = 0;
        if (descriptionLines != null) {
            descHeight = 18 * descriptionLines.length + 2;
        }
        return cellHeight * rows + descHeight + 16;
    }

    public final int getOriginX() { return originX; }
    public final int getOriginY() { return originY; }

    /**
     * Stores position and size, and calculates how many rows all
     * items need.
     */
    private void setLayout(
            int itemCount,
            int x,
            int y,
            int maxVisible,
            int colStride
    ) {
        this.originX = x;
        this.originY = y;
        this.rows = maxVisible;
        this.columns = colStride;

        this.cellWidth = 35;
        this.cellHeight = 23;

        this.totalCells = itemCount;
        this.totalRows = itemCount / this.columns;
        if (this.totalRows * this.columns < itemCount) this.totalRows++;
    }

    /** Resets the selection cursor and scroll to the first item. */
    private void resetCursor() {
        scrollRow = 0;
        selectedCol = 0;
    }

    /**
     * Marks this grid as active: enables painting and registers it as
     * the global {@link #activeList}.
     *
     * <p>Only one ItemGrid can be active at a time.
     */
    public final void activate() {
        activeList = this;
        if (autoCenter) {
            this.centerX();
        }
        ready = true;
    }

    public final boolean isActive() {
        return activeList == this;
    }

    // =========================================================================
    // Painting
    // =========================================================================

    /**
     * Renders the grid panel border, description text, and all item
     * cells that are within the visible scroll window.
     */
    public final void paint(Graphics g) {
        try {
            // ---- Guard: skip painting if not yet activated -----------------------
            if (!ready) return;
            int descHeight =
                    (descriptionLines == null) ? 0 : descriptionLines.length * 18 + 2;
            if (showArrows) {
                int bottomPadding = 8;
                if (rows == 0 || columns == 0 || itemNames == null) {
                    bottomPadding = 6;
                }
                try {
                    GameScreen2.drawPanel(g,
                            (originX - 2),
                            (originY - 2),
                            (cellWidth * columns + 12),
                            (cellHeight * rows
                                    + bottomPadding + descHeight + 6), true, true);
                    if (paged) {
                        g.drawImage(AppHost.battle.arrowImages[0],
                                originX - 2 + (cellWidth * columns) + 4,
                                originY, 0); // top
                        g.drawImage(AppHost.battle.arrowImages[1],
                                originX - 2 + (cellWidth * columns) + 4,
                                originY + (cellHeight * rows) + bottomPadding + descHeight - 6, 0); // bottom
                    }
                } catch (Exception e) {
                    System.out.println("list" + e);
                }
            }
            if (descriptionLines != null) {
                for (int i = 0; i < descriptionLines.length; i++) {
                    g.setColor(0xFFFFFF);
                    g.drawString(
                            descriptionLines[i],
                            originX + 8,
                            originY + (i * 18 + 3) + 2,
                            20
                    );
                    g.setColor(0);
                    g.drawString(
                            descriptionLines[i],
                            originX + 7,
                            originY + (i * 18 + 3) + 1,
                            20
                    );
                }
            }

            // ---- Paint item cells -----------------------------------------
            boolean sel;
            for (int row = scrollRow; row < (scrollRow + rows); row++) {
                for (int col = 0; col < columns; col++) {
                    // ---- Compute screen position for this cell ---------------
                    int curX = originX + (cellWidth * col);
                    int curY = originY + (cellHeight * (row - scrollRow));

                    // ---- Items are laid left-to-right, top-to-bottom ---------
                    int itemIndex = row * columns + col;

                    // ---- Draw icon --------------------------
                    if (cellImages != null) {
                        if (itemIndex < cellImages.length) {
                            if (selectedCol == itemIndex && isActive()) {
                                if (hoverLines != null) {
                                    if (cellImages[itemIndex] != null) {
                                        GameScreen2.drawPanel(
                                                g,
                                                curX + 2,
                                                curY + descHeight + 2,
                                                cellImages[itemIndex].getWidth() + 5,
                                                cellImages[itemIndex].getHeight() + 5, false, true);
                                    } else {
                                        GameScreen2.drawPanel(
                                                g,
                                                curX + 4,
                                                curY + descHeight + 3,
                                                cellWidth,
                                                cellHeight, true, true);
                                    }
                                } else {
                                    if (cellImages[itemIndex] != null) {
                                        AppHost.battle.drawEdgeBar(g, curX + 2, curY + descHeight + 2, cellWidth);
                                    } else {
                                        GameScreen2.drawPanel(
                                                g,
                                                curX + 4,
                                                curY + descHeight + 3,
                                                cellWidth,
                                                cellHeight, true, true);
                                    }
                                }
                            }
                            if (selectedCol == itemIndex && isActive()) {
                                g.setColor(GameScreen2.colorYellow);
                            }
                            if (cellImages[itemIndex] != null) {
                                GameScreen2.drawImageAt(
                                        g,
                                        cellImages[itemIndex],
                                        curX + 9,
                                        curY + descHeight + 5);
                                g.setColor(-1);
                            } else {
                                if (cellImages[itemIndex] != null) {
                                    int off = 0;
                                    if (itemNames == null) off = ((cellWidth - cellImages[itemIndex].getWidth()
                                            - 1) / 2);
                                    GameScreen2.drawImageAt(
                                            g,
                                            cellImages[itemIndex],
                                            (curX + 5 + off),
                                            (curY + descHeight + 5
                                                    + ((cellHeight
                                                    - cellImages[itemIndex].getHeight() - 1)
                                                    / 2)));
                                    g.setColor(-1);
                                }
                            }
                        } else {
                            if (selectedCol == itemIndex && isActive()) {
                                GameScreen2.drawPanel(g, curX + 4, curY + descHeight
                                        + 3, cellWidth, cellHeight, true, true);
                            }
                        }
                    }
                    // ---- Draw item label -------------------------------------
                    if (itemNames != null) {
                        int iconOffset = 0;
                        g.setColor(0);
                        sel = !hoverLocked && navigable && selectedCol == itemIndex;
                        if (sel && isActive()) {
                            AppHost.battle.drawEdgeBar(g, curX + 4, curY + descHeight + 1, cellWidth);
                        }
                        sel = !hoverLocked && selectedCol == itemIndex;
                        if (sel && lastHover != itemIndex) {
                            g.setColor(255);
                        } else {
                            g.setColor(0);
                        }
                        if (cellImages != null) {
                            iconOffset += cellImages[0].getWidth() + 5;
                        }
                        if (itemIndex < itemNames.length) {
                            if (itemNames[itemIndex] != null) {
                                g.drawString(
                                        itemNames[itemIndex],
                                        curX + 10 + iconOffset,
                                        curY + descHeight + 5,
                                        20
                                );
                            }
                        }
                    }
                    if (selectedCol == itemIndex
                            && (hoverLines != null)) {
                        for (int hoverIndex = 0; hoverIndex < hoverLines.length; hoverIndex++) {
                            GameScreen2.drawOutlinedText(g,
                                    hoverLines[hoverIndex],
                                    originX + cellImages[0].getWidth() + 10,
                                    originY + (cellHeight * hoverIndex) + 3,
                                    0xFFFFFF,
                                    0,
                                    true);
                        }
                    }
                }
            }

            // ---- Reset clip so other drawing ops are not affected ---------
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        } catch (Exception e) {
            return;
        }
    }

    public final int getSelectedIndex() {
        if ((totalCells > 0) && (selectedCol < totalCells)) {
            return selectedCol;
        }
        return -1;
    }

    public final void handleKey(int key) {
        if (!navigable) return;

        if (GameScreen2.isSpecialKey(key)) {
            if (getSelectedIndex() >= 0 && getSelectedIndex() < totalCells) {
                if (getSelectedIndex() != lastHover) {
                    AppHost.battle.handleMenuSelection(this, getSelectedIndex());
                }
            }
        }
        switch (key) {
            case 50: // '2'
            case 1:
                if (totalRows > 1) {
                    if (scrollRow > 0
                            && ((selectedCol / columns) - scrollRow) <= 0) {
                        scrollRow--;
                    }
                    if (selectedCol >= columns) {
                        selectedCol -= columns;
                    } else {
                        int column = selectedCol % columns;
                        int lastColumn = (totalCells - 1) % columns;
                        if (column >= lastColumn) {
                            selectedCol = totalCells - 1;
                        } else {
                            selectedCol = ((totalCells - 1)
                                    + column - lastColumn);
                        }
                        if (rows > totalRows) {
                            scrollRow = 0;
                        } else {
                            scrollRow = totalRows - rows;
                        }
                    }
                }
                break;
            case 56: // '8'
            case 2:
                if (totalRows > 1) {
                    if (totalRows - scrollRow > rows && (selectedCol
                            / columns) - scrollRow >= rows - 1) {
                        scrollRow++;
                    }
                    selectedCol += columns;
                    if (selectedCol > totalCells - 1) {
                        scrollRow = 0;
                        selectedCol %= columns;
                    }
                }
                break;
            case 52: // '4'
            case 3:
                if (columns > 0) {
                    if (selectedCol >= 1) {
                        selectedCol--;
                        if (selectedCol % columns == (columns - 1)
                                && totalRows > rows && (selectedCol / columns)
                                - scrollRow <= rows / 2) {
                            if (scrollRow > 0) {
                                scrollRow--;
                            }
                        }
                    } else {
                        selectedCol = totalCells - 1;
                        if (totalRows > rows) {
                            scrollRow = totalRows - rows;
                        } else {
                            scrollRow = 0;
                        }
                    }
                } else {
                    if (repeatDelay == 0) {
                        selectedCol--;
                        if (selectedCol < 0) {
                            selectedCol = 4;
                        }
                        repeatDelay = -3;
                    }
                }
                break;
            case 54: // '6'
            case 4:
                if (columns > 0) {
                    if (selectedCol < totalCells - 1) {
                        selectedCol++;
                        if (totalRows - scrollRow > rows && (selectedCol / columns)
                                - scrollRow >= rows / 2) {
                            scrollRow++;
                        }
                    } else {
                        selectedCol = 0;
                        scrollRow = 0;
                    }
                } else {
                    if (repeatDelay == 0) {
                        selectedCol++;
                        if (selectedCol > 4) {
                            selectedCol = 0;
                        }
                        repeatDelay = 3;
                    }
                }
                break;
        }
    }
}
