import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable,
CommandListener {
    private byte screenState;
    private byte savedScreenState;
    static Image backgroundImage;
    private int menuUpTicks;
    private int menuDownTicks;
    static int[] defenseValues;
    /**
     * Each row, indexed like equipList, holds one gem id per socket. A negative entry marks an
     * empty socket.
     */
    private int[][] equipBagCounts;
    /**
     * Column 0 of each row holds the item id of the entry at that list index. A negative id means
     * the entry has no item.
     */
    private int[][] equipStats;
    private ItemGrid equipList;
    private boolean confirmPending;
    private int showCount;
    private int hideCount;
    public static int guardCode1;
    public static int checkpoint3;
    public static int checkpoint6;

    static {
        // These three values must equal the matching IntegrityCheck.codes entries. Otherwise every
        // method that tests them returns early and does nothing.
        GameScreen.checkpoint6 = 63949;
        GameScreen.checkpoint3 = 15992;
        GameScreen.guardCode1 = 20189;
    }

    protected final void keyReleased(int n) {
        // integrity guard: do nothing if the check table does not match
        if (guardCode1 != IntegrityCheck.codes[1]) return;
        BaseCanvas.debugMode = false;
        BaseCanvas.vibrationEnabled = false;
        BaseCanvas.musicEnabled = false;
        BaseCanvas.soundEnabled = false;
        // Clearing both hold counters on release stops any held-key repeat from carrying over to
        // the next press.
        this.menuDownTicks = 0;
        this.menuUpTicks = 0;
        // The pending confirmation is dropped only in state 60. In every other state it survives
        // the key release.
        if (this.screenState != 60) return;
        this.confirmPending = false;
    }

    protected final void hideNotify() {
        if (guardCode1 != IntegrityCheck.codes[1]) return;
        this.hideCount++;
        super.dirty = false;
        // While in state 120, the state saved earlier is kept, so state 120 itself is never stored
        // as the state to return to.
        if (this.screenState == 120) return;
        this.savedScreenState = this.screenState;
    }

    protected final void showNotify() {
        if (checkpoint6 != IntegrityCheck.codes[6]) return;
        this.showCount++;
        ((Canvas) this).repaint();
        // Marks the screen for redraw after being hidden, because hideNotify cleared the flag.
        super.dirty = true;
    }

    private static String describeGem(int n) {
        // Returns null, not an empty string, when the check value does not match, so callers get
        // null in that case.
        if (checkpoint3 != IntegrityCheck.codes[3]) return null;
        String string = "";
        int n2 = BaseCanvas.gemAttribute(n, 2);
        int n3 = BaseCanvas.gemAttribute(n, 4);
        int n4 = BaseCanvas.gemAttribute(n, 5);
        // The type code packs two stats as tens digit and units digit. The tens digit picks the
        // first stat, shown with n3, and a nonzero units digit picks a second stat from the same
        // family list, shown with n4. For example, 13 gives the family-1 stat plus n3 and the
        // family-3 stat plus n4, while 30 gives the family-3 stat alone. Only pairs with a units
        // digit greater than the tens digit are listed. Families 6, 7 and 8 are shown as percentOf
        // values with a percent sign.
        switch (n2) {
            case 10: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).toString();
                break;
            }
            case 12: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u6cd5\u672f+").append(n4).toString();
                break;
            }
            case 13: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u653b\u51fb+").append(n4).toString();
                break;
            }
            case 14: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 15: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 16: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u547d\u4e2d+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 17: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 18: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 20: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).toString();
                break;
            }
            case 23: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u653b\u51fb+").append(n4).toString();
                break;
            }
            case 24: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 25: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 26: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u547d\u4e2d+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 27: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 28: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 30: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).toString();
                break;
            }
            case 34: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 35: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 36: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u547d\u4e2d+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 37: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 38: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 40: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).toString();
                break;
            }
            case 45: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 46: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u547d\u4e2d+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 47: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 48: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 50: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).toString();
                break;
            }
            case 56: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u547d\u4e2d+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 57: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 58: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 60: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(percentOf(n3, 1)).append("%").toString();
                break;
            }
            case 67: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(percentOf(n3, 1)).append("%").append("/\u95ea\u907f+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 68: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(percentOf(n3, 1)).append("%").append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 70: {
                string = new StringBuffer().append(string).append("\u95ea\u907f+").append(percentOf(n3, 1)).append("%").toString();
                break;
            }
            case 78: {
                string = new StringBuffer().append(string).append("\u95ea\u907f+").append(percentOf(n3, 1)).append("%").append("/\u66b4\u51fb+").append(percentOf(n4, 1)).append("%").toString();
                break;
            }
            case 80: {
                string = new StringBuffer().append(string).append("\u66b4\u51fb+").append(percentOf(n3, 1)).append("%").toString();
                break;
            }
            // An unlisted type code leaves the text empty rather than failing.
            default: {
                break;
            }
        }
        return string;
    }

    private String describeSockets() {
        if (guardCode1 != IntegrityCheck.codes[1]) return null;
        String string = "";
        // No equipment data gives an empty description, not null.
        if (this.equipStats == null) return string;
        // An empty entry, shown by a negative item id, yields an empty description. This also
        // keeps the negative id out of the itemAttribute and itemDescriptions lookups below.
        if (this.equipStats[this.equipList.getSelectedIndex()][0] < 0) return string;
        int n = 0;
        // Attributes 6 to 13 are the stat bonuses. Zero bonuses are skipped, and attributes 11 to
        // 13 are shown as percentages through percentOf.
        for (int i = 6; i < 14; ++i) {
            int n2;
            if ((n2 = BaseCanvas.itemAttribute(this.equipStats[this.equipList.getSelectedIndex()][0], i)) == 0) continue;
            switch (i) {
                case 6: {
                    string = new StringBuffer().append(string).append("\u751f\u547d+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 7: {
                    string = new StringBuffer().append(string).append("\u6cd5\u529b+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 8: {
                    string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 9: {
                    string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 10: {
                    string = new StringBuffer().append(string).append("\u654f\u6377+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 11: {
                    string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(percentOf(n2, 1)).append("%").append("\uff0c").toString();
                    break;
                }
                case 12: {
                    string = new StringBuffer().append(string).append("\u95ea\u907f+").append(percentOf(n2, 1)).append("%").append("\uff0c").toString();
                    break;
                }
                case 13: {
                    string = new StringBuffer().append(string).append("\u66b4\u51fb+").append(percentOf(n2, 1)).append("%").append("\uff0c").toString();
                }
            }
        }
        // attribute 3 holds the number of gem sockets
        int n3 = BaseCanvas.itemAttribute(this.equipStats[this.equipList.getSelectedIndex()][0], 3);
        String string2 = new StringBuffer().append(string).append("\u5b9d\u77f3\u63d2\u69fd\uff1a").append(n3).append("\uff0c").toString();
        if (n3 > 0) {
            // Reads one gem entry per socket, so the row in equipBagCounts must hold at least n3
            // entries.
            for (int j = 0; j < n3; ++j) {
                // A filled socket is described by describeGem, and a negative entry gets the
                // empty-socket label instead.
                if (this.equipBagCounts[this.equipList.getSelectedIndex()][j] >= 0) {
                    string2 = new StringBuffer().append(string2).append(GameScreen.describeGem(this.equipBagCounts[this.equipList.getSelectedIndex()][j])).append("\uff0c").toString();
                    continue;
                }
                string2 = new StringBuffer().append(string2).append("\u7a7a\uff0c").toString();
            }
        }
        // The item's own description always comes last, after the bonus list and the socket list.
        string = new StringBuffer().append(string2).append(BaseCanvas.itemDescriptions[this.equipStats[this.equipList.getSelectedIndex()][0]]).toString();
        return string;
    }
}
