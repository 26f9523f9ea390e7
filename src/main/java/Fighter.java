import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the combat stats of one fighter and draws it on the battle
 * screen.
 *
 * <p>Stats are read from {@code GameScreen2.mapLayer1} at construction
 * time using a sequential read pointer ({@link #readOffset}). Each
 * value is a 16-bit big-endian number, in this order:
 *
 * <pre>
 *   (skipped) | maxHealth | healthStep | baseAttack | attackStep
 *   | defense | defenseStep | speed | speedStep | range | rangeStep
 *   | accuracy | accuracyStep | evade | evadeStep | critical
 *   | criticalStep | cost | reward | experience | tier | slot | skillId
 *   | skill flags | resistance | resistanceStep
 *   | luck | luckStep | frameWidth | frameHeight | drawOffsetX
 *   | drawOffsetY | shadowWidth | shadowHeight | turnCooldown
 * </pre>
 */
public final class Fighter {
    // =========================================================================
    // ---- Identity -----------------------------------------------------------
    // =========================================================================
    /** Level value passed in at construction. */
    int level;
    /** Display name resolved from {@code GameScreen2.textLines2[kind]}. */
    String displayName;
    /** Index of this fighter's record within the stat table. */
    int kind;
    /** Current byte offset being read from {@code GameScreen2.mapLayer1}. */
    private int readOffset;

    // =========================================================================
    // ---- Combat stats (base + step * levelUpBonus10) ------------------------
    // =========================================================================
    /** Current hit points. */
    int health;
    /** Maximum hit points. */
    int maxHealth;
    private int healthStep;
    int attack;
    int baseAttack;
    private int attackStep;
    int defense;
    private int defenseStep;
    int gauge = 1000;
    int speed;
    private int speedStep;
    int range;
    private int rangeStep;
    int accuracy;
    private int accuracyStep;
    int cost;
    int reward;
    int experience;
    int tier;
    int slot;
    int skillId;
    /**
     * One entry per skill slot: non-zero when the slot's flag bit is
     * set, then {@code (levelUpBonus10 / 10 + 10) * 1000}.
     */
    int[] skillUnlocks = new int[7];
    int resistance;
    private int resistanceStep;
    int luck;
    private int luckStep;
    int evade;
    private int evadeStep;
    int critical;
    private int criticalStep;
    /** Sprite frame width in pixels. */
    int frameWidth;
    /** Sprite frame height in pixels. */
    int frameHeight;
    int turnCooldown;
    /** Level multiplier applied to every stat step. */
    private int levelUpBonus10 = 10;

    // =========================================================================
    // ---- Animation / rendering ----------------------------------------------
    // =========================================================================
    /** Path of the sprite sheet, {@code "/"} plus the name from {@code textLines3}. */
    private String imagePrefix;
    /** Sprite sheet for fighters whose kind is above 5. */
    private Image sheet;
    /** Single pose images for fighters of kind 0 to 5 (index 1 unused). */
    Image[] frames;
    /** Drawing offset applied in X when painting the sprite. */
    int drawOffsetX;
    /** Drawing offset applied in Y when painting the sprite. */
    int drawOffsetY;
    /** Width of the ellipse drawn as the shadow under the fighter. */
    private int shadowWidth;
    /** Height of the ellipse drawn as the shadow under the fighter. */
    private int shadowHeight;
    /** Frame count of {@link #sheet}. */
    private int frameCount;
    /** Key of the effect image loaded by {@link #loadEffect()}. */
    String effectKey;
    /** Whether the marker above this fighter is shown. */
    public boolean showBadge = false;
    /** Incremented on each paint. */
    int tick;
    /** Advances every 3 ticks. */
    int animFrame;
    /** Horizontal jitter that decays by one per paint. */
    private int shakeAmount;
    /** True when the pose images loaded without error. */
    private boolean hasSprites = false;
    /** Screen X of the fighter's anchor. */
    int positionX = 0;
    /** Screen Y of the fighter's anchor. */
    int positionY = 0;
    /** Vertical gap between the sprite and the marker above it. */
    private int badgeGap = 20;
    /** X offset of each formation slot. */
    private int[] slotOffsetX = {15, -10, -25};
    /** Y offset of each formation slot. */
    private int[] slotOffsetY = {-30, 0, 30};
    /** Set by {@link #loadEffect()}; paints the effect pose. */
    boolean showEffect;
    /** Counter for the marker's bobbing. */
    private int glowTurns;
    public boolean lock;
    public int tierLevel = 0;
    public Image portrait;
    public boolean manualMove;
    /** Draws the fourth pose instead of the first. */
    boolean showAltFrame = false;
    int statusValue = 0;
    /** Effect image drawn by {@link #paintEffect}. */
    static Image effectImage;
    private boolean moved;
    /** True once the sheet sprite has shrunk away after defeat. */
    boolean vanished = false;
    /** Step of the shrink-away clip, 0 to 5. */
    private int vanishStep = 0;
    /** Current X shift set by {@link #updateOffset(int)}. */
    private int xShift = 0;
    /** Current Y shift set by {@link #updateOffset(int)}. */
    private int yShift = 0;
    /** Full X shift used by {@link #updateOffset(int)}. */
    private int targetX = 0;
    /** Full Y shift used by {@link #updateOffset(int)}. */
    private int targetY = 0;
    /** Compared against {@code GuardTable.keys[18]} before work is done. */
    public static int integrityKeyA = 55037;
    /** Compared against {@code GuardTable.keys[19]} before work is done. */
    public static int integrityKeyB = 28113;
    /** True once a monster's health is gone: it is no longer a target, and counts for the win. */
    boolean selected;

    // =========================================================================
    // Constructor
    // =========================================================================

    /**
     * Reads one fighter record and applies level scaling by adding
     * {@code step * levelInt} to each stat. Kinds 0 to 5 load single
     * pose images; other kinds load a sprite sheet.
     *
     * @param kind      index of this fighter in the stat table
     * @param levelStat level value stored in {@link #level}
     * @param levelInt  multiplier for the stat steps
     */
    public Fighter(int kind, int levelStat, int levelInt) {
        // -- Basic identity --
        this.kind = kind;
        this.level = levelStat;

        // -- Label displayed in the combat panel --
        this.displayName = GameScreen2.textLines2[this.kind];

        // -- Level-scaling coefficient --
        this.levelUpBonus10 = levelInt;

        // -- Per-kind record offset --
        this.readOffset = 2 + (this.kind * GameScreen2.MEN_ITIEM);

        // -- Skipped field --
        this.readShort();

        // -- Base stats --
        this.maxHealth = this.readShort();
        this.health = this.maxHealth;
        this.healthStep = this.readShort();
        this.baseAttack = this.readShort();
        this.attack = this.baseAttack;
        this.attackStep = this.readShort();
        this.defense = this.readShort();
        this.defenseStep = this.readShort();
        this.speed = this.readShort();
        this.speedStep = this.readShort();
        this.range = this.readShort();
        this.rangeStep = this.readShort();
        this.accuracy = this.readShort();
        this.accuracyStep = this.readShort();
        this.evade = this.readShort();
        this.evadeStep = this.readShort();
        this.critical = this.readShort();
        this.criticalStep = this.readShort();
        this.cost = this.readShort();
        this.reward = this.readShort();
        this.experience = this.readShort();
        this.tier = this.readShort();
        this.slot = this.readShort();
        this.skillId = this.readShort();

        // -- Skill-unlock table: bit i of the flags marks slot i --
        int skillUnlockFlags = this.readShort();
        if (skillUnlockFlags > 0) {
            for (int i = 0; i < this.skillUnlocks.length; i++) {
                this.skillUnlocks[i] = ((skillUnlockFlags & 255 & (1 << i)) == (1 << i))
                        ? (this.levelUpBonus10 / 10 + 10) * 1000
                        : 0;
            }
        }

        // -- Remaining stats --
        this.resistance = this.readShort();
        this.resistanceStep = this.readShort();
        this.luck = this.readShort();
        this.luckStep = this.readShort();

        // -- Animation / frame metrics --
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();
        this.drawOffsetX = this.readShort();
        this.drawOffsetY = this.readShort();
        this.shadowWidth = this.readShort();
        this.shadowHeight = this.readShort();
        this.turnCooldown = this.readShort();

        // -- Image file path --
        this.imagePrefix = "/" + GameScreen2.textLines3[this.kind];

        // =====================================================================
        // Level scaling
        // =====================================================================
        this.health += this.healthStep * this.levelUpBonus10;
        this.maxHealth = this.health;
        this.attack += this.attackStep * this.levelUpBonus10;
        this.baseAttack = this.attack;
        this.defense += this.defenseStep * this.levelUpBonus10;
        this.speed += this.speedStep * this.levelUpBonus10;
        this.range += this.rangeStep * this.levelUpBonus10;
        this.accuracy += this.accuracyStep * this.levelUpBonus10;
        this.evade += this.evadeStep * this.levelUpBonus10;
        this.critical += this.criticalStep * this.levelUpBonus10;
        this.resistance += this.resistanceStep * this.levelUpBonus10;
        this.luck += this.luckStep * this.levelUpBonus10;

        // =====================================================================
        // Image loading
        // =====================================================================
        if (this.kind <= 5) {
            // -- Pose images; index 1 stays empty --
            this.frames = new Image[4];
            try {
                switch (this.kind) {
                    case 0:
                        this.frames[0] = GameScreen2.loadImage("/zd1.png");
                        this.frames[2] = GameScreen2.loadImage("/zd3.png");
                        this.frames[3] = GameScreen2.loadImage("/zd4.png");
                        break;
                    case 1:
                        this.frames[0] = GameScreen2.loadImage("/zd5.png");
                        this.frames[2] = GameScreen2.loadImage("/zd7.png");
                        this.frames[3] = GameScreen2.loadImage("/zd8.png");
                        break;
                    case 2:
                        this.frames[0] = GameScreen2.loadImage("/zd9.png");
                        this.frames[2] = GameScreen2.loadImage("/zd11.png");
                        this.frames[3] = GameScreen2.loadImage("/zd12.png");
                        break;
                    case 3:
                        this.frames[0] = GameScreen2.loadImage("/zd13.png");
                        this.frames[2] = GameScreen2.loadImage("/zd15.png");
                        this.frames[3] = GameScreen2.loadImage("/zd16.png");
                        break;
                    case 4:
                        this.frames[0] = GameScreen2.loadImage("/zd17.png");
                        this.frames[2] = GameScreen2.loadImage("/zd19.png");
                        this.frames[3] = GameScreen2.loadImage("/zd20.png");
                        break;
                    case 5:
                        this.frames[0] = GameScreen2.loadImage("/zd21.png");
                        this.frames[2] = GameScreen2.loadImage("/zd23.png");
                        this.frames[3] = GameScreen2.loadImage("/zd24.png");
                        break;
                    default:
                        break;
                }
                this.hasSprites = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
        // -- Sprite sheet --
        this.sheet = GameScreen.loadCachedImage(this.imagePrefix);

        // frameCount = total horizontal frames in the sheet
        if (this.sheet != null) {
            this.frameCount = this.sheet.getWidth() / this.frameWidth;
        }
    }

    // =========================================================================
    // Placement
    // =========================================================================

    /**
     * Places this fighter at one of three formation slots; fighters
     * with pose images stand at base X 180, sheet fighters at 45.
     *
     * @param slot formation slot, 0 to 2
     */
    public final void setFormation(int slot) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        this.moved = false;
        if (this.hasSprites) {
            this.positionX = 180 + this.slotOffsetX[slot];
            this.positionY = 150 + this.slotOffsetY[slot];
            return;
        }
        this.positionX = 45 + this.slotOffsetX[slot];
        this.positionY = 150 + this.slotOffsetY[slot];
    }

    // =========================================================================
    // Painting
    // =========================================================================

    /**
     * Top-level paint: advances the tick counters, draws shadow, body
     * and marker, and decays the shake.
     */
    public final void paint(Graphics g) {
        if (integrityKeyA != GuardTable.keys[18]) return;
        if (this.tick > 10000) this.tick = 0;
        this.tick++;
        if (this.animFrame > 1000) this.animFrame = 0;
        if (this.tick % 3 == 0) this.animFrame++;
        g.setColor(0);
        if (this.shakeAmount % 2 == 1) this.shakeAmount = -this.shakeAmount;

        if (this.hasSprites) {
            this.paintShadow(g);
            if (this.showEffect) {
                this.paintEffect(g);
            } else if (this.showAltFrame) {
                if (AppHost.battle.battleTimer == 0) {
                    if (this.frames[3] != null) {
                        GameScreen2.drawImageAt(g, this.frames[3],
                                this.positionX - this.drawOffsetX + this.shakeAmount,
                                this.positionY - this.frames[3].getHeight() + this.drawOffsetY);
                    }
                }
            } else {
                this.paintBody(g);
            }
            this.paintBadge(g);
        } else {
            this.paintShadow(g);
            // Shrink the sprite away from the top once health is gone.
            if (!this.vanished && this.health <= 0) {
                g.setClip(this.positionX + this.shakeAmount + this.drawOffsetX,
                        this.positionY - this.frameHeight + this.drawOffsetY,
                        this.frameWidth,
                        this.frameHeight - this.vanishStep * (this.frameHeight / 5));
                if (this.vanishStep < 5) {
                    this.vanishStep++;
                } else {
                    this.vanished = true;
                }
            }
            this.paintBody(g);
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }

        // Decay shakeAmount toward zero each tick.
        if (Math.abs(this.shakeAmount) > 0) {
            this.shakeAmount = Math.abs(this.shakeAmount);
            this.shakeAmount--;
        }
    }

    public final void setTargetOffset(int dx, int dy) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        this.targetX = dx;
        this.targetY = dy;
    }

    /**
     * Sets the current shift as a fraction of the target offset;
     * step 2 gives no shift.
     */
    public final void updateOffset(int step) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        if (this.hasSprites) {
            this.xShift = (step - 2) * this.targetX / 4;
            this.yShift = (step - 2) * this.targetY / 4;
            return;
        }
        this.xShift = (step - 2) * this.targetX / 3;
        this.yShift = 0;
    }

    /** Draws the fighter shifted by the current offset. */
    public final void paintMoving(Graphics g) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        if (this.hasSprites) {
            if (this.showEffect) {
                this.paintEffect(g);
                return;
            }
            if (this.frames[0] != null) {
                GameScreen2.drawImageAt(g, this.frames[0],
                        this.positionX - this.drawOffsetX - this.xShift + this.shakeAmount,
                        this.positionY - this.frames[0].getHeight() + this.drawOffsetY - this.yShift);
                return;
            }
        } else {
            g.fillArc(this.positionX + this.shakeAmount + this.xShift, this.positionY,
                    this.shadowWidth, this.shadowHeight, 0, 360);
            GameScreen2.drawImageRegion(g, this.sheet,
                    this.positionX + this.drawOffsetX + this.xShift + this.shakeAmount,
                    this.positionY - this.frameHeight + this.drawOffsetY,
                    this.frameWidth,
                    this.frameHeight,
                    0, this.frameCount, 0);
        }
    }

    /** Draws the effect pose together with {@link #effectImage}. */
    private void paintEffect(Graphics g) {
        if (integrityKeyA != GuardTable.keys[18]) return;
        if (this.hasSprites) {
            if (this.frames[2] != null) {
                GameScreen2.drawImageAt(g, this.frames[2],
                        this.positionX - this.drawOffsetX - this.xShift + this.shakeAmount,
                        this.positionY - this.frames[2].getHeight() + this.drawOffsetY - this.yShift);
            }
            if (effectImage != null) {
                GameScreen2.drawImageAt(g, effectImage,
                        this.positionX - this.drawOffsetX - this.xShift + this.shakeAmount
                                - effectImage.getWidth() + 10,
                        this.positionY - this.frames[2].getHeight() + this.drawOffsetY - this.yShift - 5);
                return;
            }
        } else {
            this.paintBody(g);
            int focus;
            if ((focus = GameScreen.focusIndex) < 0 || focus >= 3) {
                focus = 0;
            }
            int x = GameScreen.enemies2[focus].positionX;
            int y = GameScreen.enemies2[focus].positionY;
            if (effectImage != null) {
                GameScreen2.drawImageAt(g, effectImage,
                        x - this.drawOffsetX,
                        y - GameScreen.enemies2[focus].frames[0].getHeight() + this.drawOffsetY + 10);
            }
        }
    }

    /** Draws the standing pose or the current sheet frame. */
    private void paintBody(Graphics g) {
        if (integrityKeyA != GuardTable.keys[18]) return;
        if (this.hasSprites) {
            if (this.frames[0] != null) {
                GameScreen2.drawImageAt(g, this.frames[0],
                        this.positionX - this.drawOffsetX + this.shakeAmount,
                        this.positionY - this.frames[0].getHeight() + this.drawOffsetY);
            }
            if (GameScreen.battleActive2) {
                int focus;
                if ((focus = GameScreen.focusIndex) < 0 || focus >= 3) {
                    focus = 0;
                }
                if (this.kind == GameScreen.enemies2[focus].kind) {
                    int x = GameScreen.enemies2[focus].positionX;
                    int y = GameScreen.enemies2[focus].positionY;
                    if (effectImage != null) {
                        GameScreen2.drawImageAt(g, effectImage,
                                x - this.drawOffsetX,
                                y - GameScreen.enemies2[focus].frames[0].getHeight() + this.drawOffsetY + 10);
                    }
                }
                return;
            }
        } else {
            GameScreen2.drawImageRegion(g, this.sheet,
                    this.positionX + this.shakeAmount + this.drawOffsetX,
                    this.positionY - this.frameHeight + this.drawOffsetY,
                    this.frameWidth,
                    this.frameHeight,
                    0, this.frameCount, 0);
        }
    }

    /** Draws the shadow ellipse under the fighter. */
    public final void paintShadow(Graphics g) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        g.fillArc(this.positionX + this.shakeAmount, this.positionY,
                this.shadowWidth, this.shadowHeight, 0, 360);
    }

    /** Draws the bobbing marker above the fighter while {@link #showBadge} is set. */
    public final void paintBadge(Graphics g) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        if (!this.showBadge) return;
        this.glowTurns++;
        if (this.glowTurns > 1000) this.glowTurns = 0;
        GameScreen2.drawImageAt(g, GameScreen.badgeImage,
                this.positionX - this.drawOffsetX + this.frameWidth / 2,
                this.positionY - this.frameHeight - this.badgeGap - 2 + 2 * (this.glowTurns % 3));
    }

    /** Starts a shake unless one is already running. */
    public final void shake(int amount) {
        if (integrityKeyB != GuardTable.keys[19]) return;
        if (this.shakeAmount <= 0) {
            this.shakeAmount = amount;
        }
    }

    /**
     * Loads the effect image named by {@link #effectKey}, falling back
     * to the second loader, and switches to the effect pose.
     */
    public final void loadEffect() {
        if (integrityKeyA != GuardTable.keys[18]) return;
        if ((effectImage = GameScreen.mainLoader.getImage(effectKey)) == null) {
            effectImage = GameScreen.actorClass.getImage(effectKey);
        }
        tick = 0;
        showEffect = true;
    }

    /** Reads the next big-endian 16-bit value of the stat table. */
    private int readShort() {
        if (integrityKeyA != GuardTable.keys[18]) return 0;
        byte high = GameScreen2.mapLayer1[this.readOffset];
        this.readOffset++;
        byte low = GameScreen2.mapLayer1[this.readOffset];
        this.readOffset++;
        return (high & 0xff) << 8 | low & 0xff;
    }
}
