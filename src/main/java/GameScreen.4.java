import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the map and battle views: the tile map layer, actors drawn in depth order, effect
 * animations on combatants, and the portrait gauge track. Every method here returns at once unless
 * its guard field equals the matching GuardTable.keys entry.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener
{

    static DialogScript mainLoader;
    /**
     * This holds the map tile ids indexed [column][row], where 0 means no tile.
     */
    private byte[][] mapOverlay;

    private int elapsed;
    static int[] cooldowns;
    private static int mapWidth;
    private static int mapHeight;
    private int tileWidth;

    static int targetMode;

    private int tilesPerRow;
    private static int cameraX;
    private static int cameraY;

    private int[] playerPortraitX;

    private static int[] hitFlash;

    private static int fillLimit;

    private int tileHeight;
    private Animation animator;
    private static Image[] imagesC;
    static Image backgroundImage;

    private int startRow;
    private int[] enemyPortraitX;

    private static boolean hitMode;

    static int selectedIndex2;
    static int focusIndex;

    static Combatant[] enemies2;
    static Combatant[] heroes;
    static boolean[] aliveFlags2;

    static int[] statTable;
    static int[] gaugeTable;
    static int[] slotTable;
    static int[] orderTable;

    private int targetY;
    private int frameDelay2;
    private static Vector actors;
    private int shakeTime;

    private int frame2;
    private int startCol;
    private int frameWidth;
    private int frameHeight;

    private int frameMode;
    private int frameArea;

    private int targetX;
	
	static DialogScript actorClass;
    private int lastCell;

    private int colorValue;
    private int colorCode;
    private int tileId;
    private String[] itemNames2;

    /**
     * Each of these must equal its GuardTable.keys entry (5, 6 and 7), or drawPanelFrame,
     * drawTileMap and drawAnimatedSprites return without drawing.
     */
    public static int guardKey5 = 23800;
	public static int guardKey6 = 63949;
	public static int guardKey7 = 29804;
	
	/**
	 * Draws a 90 by 40 pixel panel frame whose left edge is at x = i. The order matters. First the
	 * background is filled. Then the top edge and the side edges are tiled, each under its own
	 * clip. The corners are drawn last, with the full-screen clip, so they sit on top of the edge
	 * tiles. Nothing is drawn when borderImages is null.
	 */
	private static void drawPanelFrame(Graphics graphics, int i, int j, int k, int l)
    {
        if (guardKey5 != GuardTable.keys[5])
        {
            return;
        } else
        {
            if (GameScreen2.borderImages == null)
            {
                return;
            }
            graphics.setColor(GameScreen2.panelColor);
            graphics.fillRect(i + 3, 3, 84, 40);
            graphics.setClip(i - 3, 0, 86, 40);
            // Dividing the width by the tile width and adding one covers the whole span even when
            // it does not divide evenly. For example, 16-pixel tiles give 6 tiles, which is 96
            // pixels, and the clip trims the overhang.
            for (int i1 = 0; i1 < ((90 / GameScreen2.borderImages[1].getWidth()) + 1); i1++)
            {
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[1], i + (GameScreen2.borderImages[1].getWidth() * i1) + 4, 0);
            }

            graphics.setClip(i, 3, 90, 34);
            // The left and right edges are tiled down the same rows. The clip keeps them 3 pixels
            // below the top and 3 pixels above the bottom, so they stay clear of the corners.
            for (int j1 = 0; j1 < ((40 / GameScreen2.borderImages[3].getHeight()) + 1); j1++)
            {
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[3], i, 0 + (GameScreen2.borderImages[3].getHeight() * j1));
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[5], (i + 90) - GameScreen2.borderImages[5].getWidth(), 0 + (GameScreen2.borderImages[5].getHeight() * j1));
            }

            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[0], i, 0);
            GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[2], (i + 90) - GameScreen2.borderImages[2].getWidth(), 0);
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            return;
        }
    }

    /**
     * Draws the visible actors, with those having a larger posY plus depthOffset drawn later so
     * they overlap the rest. A parallel index array is sorted instead of the actors Vector, so the
     * stored order never changes. An empty Vector draws nothing.
     */
    private void drawSortedEntities(Graphics graphics)
    {
        if (activeKey != GuardTable.keys[4])
        {
            return;
        }
        int ai[] = new int[actors.size()];
        int ai1[] = new int[actors.size()];
        for (int i = 0; i < ai.length; i++)
        {
            ai[i] = ((Actor)actors.elementAt(i)).posY + ((Actor)actors.elementAt(i)).depthOffset;
            ai1[i] = i;
        }

        // Selection sort by depth so that actors further down are drawn last
        for (int k = 0; k < actors.size() - 1; k++)
        {
            int l = ai[k];
            int i1 = ai1[k];
            int j1 = k;
            for (int k1 = k + 1; k1 < actors.size(); k1++)
            {
                if (ai[k1] < l)
                {
                    l = ai[k1];
                    i1 = ai1[k1];
                    j1 = k1;
                }
            }

            // The depth and index arrays are swapped together, so each depth stays paired with its
            // actor's index.
            ai[j1] = ai[k];
            ai[k] = l;
            ai1[j1] = ai1[k];
            ai1[k] = i1;
        }

        for (int i2 = 0; i2 < ai1.length; i2++)
        {
            Actor entity2;
            // Invisible actors, and actors that fail the overlapsView check, are skipped. Each is
            // drawn relative to the camera.
            if ((entity2 = (Actor)actors.elementAt(ai1[i2])).visible && overlapsView(entity2))
            {
                entity2.draw(graphics, cameraX, cameraY);
            }
        }

    }

    /**
     * Draws the active effect animation for the current frameMode, then advances it by one tick.
     * frame2 counts calls, so frame2 drives both the flash parity and the frame at which mode 1
     * switches from travelling to landing.
     */
    private void drawAnimatedSprites(Graphics graphics)
    {
        if (guardKey7 != GuardTable.keys[7])
        {
            return;
        }
        if (colorCode > 0 && colorCode < 10)
        {
            // Filling only on even values of frame2 makes the colour flash at half the call rate.
            // It only happens while colorCode is between 1 and 9.
            if (frame2 % 2 == 0)
            {
                graphics.setColor(colorValue);
                graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }
        }
        if (animator == null)
        {
            return;
        }
        // In modes 0 to 2, targetMode 3 visits every combatant. For other values, the loop index
        // is forced to the chosen combatant. Heroes marked selected and enemies whose aliveFlags2
        // entry is set are skipped. Hero anchors add offsetX but enemy anchors subtract it, so
        // enemy offsets are mirrored.
        switch (frameMode)
        {
            case 0:
                int j1 = 0;
                int k1 = 0;
                // Every frameHeight calls, shakeTime steps up by one. It is the progress counter
                // for the travel below.
                if (elapsed >= frameHeight)
                {
                    elapsed = 0;
                    shakeTime++;
                }
                elapsed++;
                if (hitMode)
                {
                    for (int i2 = 0; i2 < heroes.length; i2++)
                    {
                        if (targetMode != 3)
                        {
                            i2 = selectedIndex2;
                        }
                        if (!heroes[i2].selected)
                        {
                            // The animation moves from (targetX, targetY) toward the hero anchor
                            // by shakeTime/frameWidth of the gap, and reaches the anchor when
                            // shakeTime equals frameWidth. For example, with targetX 100, anchor x
                            // 40, frameWidth 10 and shakeTime 5, j1 = 60*5/10 = 30, so it is drawn
                            // at x 70. A frameWidth of zero throws ArithmeticException.
                            j1 = (targetX - (heroes[i2].screenX + heroes[i2].offsetX + (heroes[i2].frameWidth / 2))) * shakeTime / frameWidth;
                            k1 = (targetY - ((heroes[i2].screenY + heroes[i2].offsetY) - (heroes[i2].frameHeight / 2))) * shakeTime / frameWidth;
                            animator.draw(graphics, targetX - j1, targetY - k1);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                    }

                } else
                {
                    for (int j2 = 0; j2 < enemies2.length; j2++)
                    {
                        if (targetMode != 3)
                        {
                            j2 = focusIndex;
                        }
                        if (!aliveFlags2[enemies2[j2].kind])
                        {
                            // This is the same travel as for heroes, toward the mirrored enemy
                            // anchor.
                            j1 = (targetX - ((enemies2[j2].screenX - enemies2[j2].offsetX) + (enemies2[j2].frameWidth / 2))) * shakeTime / frameWidth;
                            k1 = (targetY - ((enemies2[j2].screenY + enemies2[j2].offsetY) - (enemies2[j2].frameHeight / 2))) * shakeTime / frameWidth;
                            animator.draw(graphics, targetX - j1, targetY - k1);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                    }

                }
                break;

            case 1:
                int l1 = 0;
                int i2 = 0;
                if (elapsed >= frameHeight)
                {
                    elapsed = 0;
                    shakeTime++;
                }
                elapsed++;
                // Mode 1 travels like mode 0 while frame2 is below frameArea. This break leaves
                // the whole switch, so update() and frame2++ below still run.
                if (frameArea > frame2)
                {
                    if (hitMode)
                    {
                        for (int k2 = 0; k2 < heroes.length; k2++)
                        {
                            if (targetMode != 3)
                            {
                                k2 = selectedIndex2;
                            }
                            if (!heroes[k2].selected)
                            {
                                l1 = (targetX - (heroes[k2].screenX + heroes[k2].offsetX + (heroes[k2].frameWidth / 2))) * shakeTime / frameWidth;
                                i2 = (targetY - ((heroes[k2].screenY + heroes[k2].offsetY) - (heroes[k2].frameHeight / 2))) * shakeTime / frameWidth;
                                animator.draw(graphics, targetX - l1, targetY - i2);
                                if (targetMode == 1 || targetMode == 3)
                                {
                                    continue;
                                }
                                break;
                            }
                        }

                    } else
                    {
                        for (int l2 = 0; l2 < enemies2.length; l2++)
                        {
                            if (targetMode != 3)
                            {
                                l2 = focusIndex;
                            }
                            if (!aliveFlags2[enemies2[l2].kind])
                            {
                                l1 = (targetX - ((enemies2[l2].screenX - enemies2[l2].offsetX) + (enemies2[l2].frameWidth / 2))) * shakeTime / frameWidth;
                                i2 = (targetY - ((enemies2[l2].screenY + enemies2[l2].offsetY) - (enemies2[l2].frameHeight / 2))) * shakeTime / frameWidth;
                                animator.draw(graphics, targetX - l1, targetY - i2);
                                if (targetMode == 1 || targetMode == 3)
                                {
                                    continue;
                                }
                                break;
                            }
                        }

                    }
                    break;
                }
                // On the frame where travel ends, the animation restarts at frame 1 with its timer
                // cleared. This needs frameCount of at least 2, otherwise
                // IndexOutOfBoundsException is thrown. The animation is then drawn at the
                // combatant's anchor, with no offset.
                if (frameArea == frame2)
                {
                    int i3 = 1;
                    Animation animation = animator;
                    if (i3 >= animation.frameCount)
                    {
                        throw new IndexOutOfBoundsException();
                    }
                    animation.currentFrame = i3;
                    animation.frameTimer = 0;
                }
                if (hitMode)
                {
                    for (int i3 = 0; i3 < heroes.length; i3++)
                    {
                        if (targetMode != 3)
                        {
                            i3 = selectedIndex2;
                        }
                        if (!heroes[i3].selected)
                        {
                            int j3 = heroes[i3].screenX + heroes[i3].offsetX + (heroes[i3].frameWidth / 2);
                            int j4 = (heroes[i3].screenY + heroes[i3].offsetY) - (heroes[i3].frameHeight / 2);
                            animator.draw(graphics, j3, j4);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                    }

                } else
                {
                    for (int j3 = 0; j3 < enemies2.length; j3++)
                    {
                        if (targetMode != 3)
                        {
                            j3 = focusIndex;
                        }
                        if (!aliveFlags2[enemies2[j3].kind])
                        {
                            int k4 = (enemies2[j3].screenX - enemies2[j3].offsetX) + (enemies2[j3].frameWidth / 2);
                            int k5 = (enemies2[j3].screenY + enemies2[j3].offsetY) - (enemies2[j3].frameHeight / 2);
                            animator.draw(graphics, k4, k5);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                    }

                }
                break;

            case 2:
                // Mode 2 draws on the side opposite to modes 0 and 1 when frameDelay2 is 0. In
                // that case hitMode targets enemies picked with selectedIndex2. Sub-mode 1 keeps
                // the same side as modes 0 and 1.
                switch (frameDelay2)
                {
                    case 0:
                        if (hitMode)
                        {
                            if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                            {
                                for (int k3 = 0; k3 < enemies2.length; k3++)
                                {
                                    if (targetMode != 1 && targetMode != 3)
                                    {
                                        k3 = selectedIndex2;
                                    }
                                    if (!aliveFlags2[enemies2[k3].kind])
                                    {
                                        int k6 = (enemies2[k3].screenX - enemies2[k3].offsetX) + (enemies2[k3].frameWidth / 2);
                                        int k7 = (enemies2[k3].screenY + enemies2[k3].offsetY) - (enemies2[k3].frameHeight / 2);
                                        animator.draw(graphics, k6, k7);
                                        if (targetMode == 1 || targetMode == 3)
                                        {
                                            continue;
                                        }
                                        break;
                                    }
                                }

                            }
                        } else
                        if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                        {
                            for (int l3 = 0; l3 < heroes.length; l3++)
                            {
                                if (targetMode != 1 && targetMode != 3)
                                {
                                    l3 = focusIndex;
                                }
                                if (!heroes[l3].selected)
                                {
                                    int l6 = heroes[l3].screenX + heroes[l3].offsetX + (heroes[l3].frameWidth / 2);
                                    int l7 = (heroes[l3].screenY + heroes[l3].offsetY) - (heroes[l3].frameHeight / 2);
                                    animator.draw(graphics, l6, l7);
                                    if (targetMode == 1 || targetMode == 3)
                                    {
                                        continue;
                                    }
                                    break;
                                }
                            }

                        }
                        break;

                    case 1:
                        if (hitMode)
                        {
                            if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                            {
                                for (int i4 = 0; i4 < heroes.length; i4++)
                                {
                                    if (targetMode != 1 && targetMode != 3)
                                    {
                                        i4 = selectedIndex2;
                                    }
                                    if (!heroes[i4].selected)
                                    {
                                        int i6 = heroes[i4].screenX + heroes[i4].offsetX + (heroes[i4].frameWidth / 2);
                                        int i7 = (heroes[i4].screenY + heroes[i4].offsetY) - (heroes[i4].frameHeight / 2);
                                        animator.draw(graphics, i6, i7);
                                        if (targetMode == 1 || targetMode == 3)
                                        {
                                            continue;
                                        }
                                        break;
                                    }
                                }

                            } else
                            {
                                animator.draw(graphics, heroes[selectedIndex2].screenX + heroes[selectedIndex2].offsetX + (heroes[selectedIndex2].frameWidth / 2), (heroes[selectedIndex2].screenY + heroes[selectedIndex2].offsetY) - (heroes[selectedIndex2].frameHeight / 2));
                            }
                        } else
                        if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                        {
                            for (int j4 = 0; j4 < enemies2.length; j4++)
                            {
                                if (targetMode != 1 && targetMode != 3)
                                {
                                    j4 = focusIndex;
                                }
                                if (!aliveFlags2[enemies2[j4].kind])
                                {
                                    int j6 = (enemies2[j4].screenX - enemies2[j4].offsetX) + (enemies2[j4].frameWidth / 2);
                                    int j7 = (enemies2[j4].screenY + enemies2[j4].offsetY) - (enemies2[j4].frameHeight / 2);
                                    animator.draw(graphics, j6, j7);
                                    if (targetMode == 1 || targetMode == 3)
                                    {
                                        continue;
                                    }
                                    break;
                                }
                            }

                        } else
                        {
                            animator.draw(graphics, (enemies2[focusIndex].screenX - enemies2[focusIndex].offsetX) + (enemies2[focusIndex].frameWidth / 2), (enemies2[focusIndex].screenY + enemies2[focusIndex].offsetY) - (enemies2[focusIndex].frameHeight / 2));
                        }
                        break;
                }
                break;

            case 3:
                // Centred horizontally, and vertically within the area above the bottom 50 pixels.
                animator.draw(graphics, GameScreen2.screenWidth / 2, (GameScreen2.screenHeight - 50) / 2);
                break;
        }
        // The animation is advanced after drawing, so the frame shown this call is the one left by
        // the previous call.
        animator.update();
        frame2++;
    }

    // Draws the visible part of the 16x16 tile map, one unrolled column step per block
    private void drawTileMap(Graphics graphics, int i, int j)
    {
        if (guardKey6 != GuardTable.keys[6])
        {
            return;
        }
        // The camera offsets are the negated scroll position. Arithmetic shift floors, so cameraX
        // -40 gives column 2 and cameraX 5 gives column -1, which the bounds checks below skip.
        // Both fields are updated even when no tile sheet is loaded.
        startCol = (-cameraX) >> 4;
        startRow = (-cameraY) >> 4;
        if (backgroundImage == null)
        {
            return;
        }
        // This covers 21 rows, and each row covers columns startCol through startCol+15.
        for (int k = startRow; k < startRow + 21; k++)
        {
            int i2 = startCol;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                // mapOverlay is indexed [column][row]. A tile id of 0 leaves the cell empty.
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    // The clip is set to one cell, and the whole sheet is drawn shifted so that
                    // only tile (tileId-1) shows. The sheet is laid out row-major with tilesPerRow
                    // tiles per row. For example, with tilesPerRow 8, tileId 11 is tile 10, at
                    // sheet column 2 and row 1, so the sheet is shifted by (32, 16). Anchor 20 is
                    // TOP|LEFT.
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
        }

        // The clip is reset so that later drawing is not cut to the last tile cell.
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    /**
     * Places each portrait on a 210-pixel track starting at x 11 and y 203, in proportion to its
     * gauge. For example, cooldown 50 with fillLimit 100 gives x 116. A fillLimit or gaugeMax of
     * zero throws ArithmeticException. Enemy portraits use imagesC slots from 0, and hero
     * portraits use slots from 3.
     */
    private void drawPortraits(Graphics graphics)
    {
        if (compactKey != GuardTable.keys[1])
        {
            return;
        }
        if (enemies2 != null)
        {
            for (int i = 0; i < enemies2.length; i++)
            {
                // Enemies whose aliveFlags2 entry is set get neither a position update nor a
                // portrait.
                if (!aliveFlags2[enemies2[i].kind])
                {
                    enemyPortraitX[i] = ((cooldowns[i] * 210) / fillLimit) + 11;
                    if (imagesC != null && imagesC[i] != null)
                    {
                        graphics.drawImage(imagesC[i], enemyPortraitX[i], 203, 20);
                    }
                }
            }

        }
        if (heroes != null)
        {
            for (int j = 0; j < heroes.length; j++)
            {
                if (heroes[j] != null && !heroes[j].selected)
                {
                    if (playerPortraitX != null)
                    {
                        playerPortraitX[j] = ((hitFlash[j] * 210) / heroes[j].gaugeMax) + 11;
                    }
                    if (imagesC != null && imagesC[j + 3] != null)
                    {
                        graphics.drawImage(imagesC[j + 3], playerPortraitX[j], 203, 20);
                    }
                }
            }

        }
    }

    /**
     * Looks up the tile under the centre of the actor's hit box. If that cell is a warp cell with
     * a name starting with "npcs", the matching script is opened. This only happens while
     * scoreBest is 5 or 3, and not while the cell equals lastCell.
     */
    private void checkNpcTrigger(Actor actor)
    {
        if (compactKey != GuardTable.keys[1])
        {
            return;
        }
        int i = tileIndex(actor.posX + actor.hitOffsetX + (actor.hitWidth / 2), actor.posY + actor.hitOffsetY + (actor.hitHeight / 2));
        int j;
        if ((j = findWarpIndex(i)) != -1 && lastCell != i)
        {
            if (GameScreen2.scoreBest == 5 || GameScreen2.scoreBest == 3)
            {
                if (itemNames2[j].startsWith("npcs"))
                {
                    openText(mainLoader, (new StringBuffer()).append("/").append(itemNames2[j]).toString());
                    // scoreBest is set to 3, which still lets a later trigger fire.
                    GameScreen2.scoreBest = 3;
                }
            }
        }
    }

    /**
     * compactKey guards drawPortraits and checkNpcTrigger against GuardTable.keys[1]. activeKey
     * guards drawSortedEntities against GuardTable.keys[4].
     */
    public static int compactKey=20189;
    public static int activeKey=53896;
}
