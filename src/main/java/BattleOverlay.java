import javax.microedition.lcdui.Graphics;

/**
 * The crafting mini-game of screen state 58; despite its name it has nothing to do with battle.
 * A cursor sweeps to and fro over a row of slots, each holding the amount of product it makes
 * (0 = the craft fails). The fire key stops it (GameScreen's state-58 key handler moves
 * {@link #phase} 0 to 4 and 1 to 3); after a short pause the slot it stopped on becomes
 * {@link #selection}, and GameScreen adds {@code results[selection]} of the product.
 */
public final class BattleOverlay {
    /** Ticks the cursor stays on a slot while sweeping. */
    private static final int SWEEP_TICKS = 2;
    /** Ticks the stopped cursor is shown before the selection is made. */
    private static final int STOP_TICKS = 10;
    /** Width and height of one slot in pixels. */
    private static final int SLOT_SIZE = 24;

    /** Amount of product each slot makes; 0 means the craft fails. */
    int[] results = {0, 1, 1, 2, 3, 2, 1, 1, 0};
    /**
     * 0 sweeping right, 1 sweeping left (both wait for the fire key); 4 and 3 stopped after
     * fire was pressed in phase 0 and 1.
     */
    int phase = 0;
    /** The slot stopped on, or -1 while the overlay is still open. */
    int selection = -1;
    /** The slot under the cursor. */
    private int cursor = 0;
    /** Ticks spent on the current slot, or since the cursor stopped. */
    private int timer = 0;

    /**
     * One tick: moves the sweeping cursor, or counts the pause after it stopped and then sets
     * selection.
     */
    void update() {
        switch (phase) {
            case 0:
                if (++timer >= SWEEP_TICKS) {
                    timer = 0;
                    cursor++;
                    if (cursor == results.length - 1) {
                        phase = 1;
                    }
                }
                break;

            case 1:
                if (++timer >= SWEEP_TICKS) {
                    timer = 0;
                    cursor--;
                    if (cursor == 0) {
                        phase = 0;
                    }
                }
                break;

            case 3:
            case 4:
                if (++timer >= STOP_TICKS) {
                    selection = cursor;
                }
                break;
        }
    }

    /**
     * Draws the panel over the whole screen, the key hint and the row of slots with the cursor's
     * slot highlighted.
     */
    void paint(Graphics g) {
        GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
        int left = (GameScreen2.screenWidth - results.length * SLOT_SIZE) / 2;
        int top = (GameScreen2.screenHeight - SLOT_SIZE) / 2;
        int textTop = (SLOT_SIZE - g.getFont().getHeight()) / 2;
        g.setColor(GameScreen2.colorWhite);
        g.drawString("按5键停止", GameScreen2.screenWidth / 2, top - 30, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < results.length; i++) {
            int x = left + i * SLOT_SIZE;
            if (i == cursor) {
                g.setColor(GameScreen2.colorYellow);
                g.fillRect(x, top, SLOT_SIZE, SLOT_SIZE);
                g.setColor(0);
            } else {
                g.setColor(GameScreen2.colorWhite);
                g.drawRect(x, top, SLOT_SIZE - 1, SLOT_SIZE - 1);
            }
            g.drawString(String.valueOf(results[i]), x + SLOT_SIZE / 2, top + textTop, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
