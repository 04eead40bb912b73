/*
 * Holds the hero's position, stats and actions, called from GameScreen. move advances the walk
 * animation and tests the two corners of the edge ahead; if both are clear it steps and updates
 * the camera. When both corners hit the same blocking code, move unlocks a nearby door or marks a
 * nearby wall, then passes the tile under the hero's centre to handleEvent. act strikes the
 * focused enemy or chips at the wall that move marked. takeDamage and handleEvent lower health and
 * call die, which signals the canvas. Map, trigger, enemy and score state all live in GameScreen
 * statics.
 */
import javax.microedition.lcdui.Graphics;

public class Player {

    public int posX;
    public int posY;
    public static final int STATE_READY = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_ATTACKING = 2;
    public static final int STATE_HURT = 3;
    public int facing = 0; // direction
    public int frame;
    public boolean attackShown;
    public int health;

    /**
     * Frames 0 to 3 map to sheet columns 2, 1, 0, 1, so walking swings back and forth through the
     * three poses.
     */
    private int[] walkCycle = {2, 1, 0, 1};
    /**
     * The sword is drawn 12 pixels from the hero toward the facing: up, right, down and left for
     * facings 0 to 3.
     */
    private int[][] attackOffsets = {{0, -12}, {12, 0}, {0, 12}, {-12, 0}};
    public long lastMoveTime;
    public long lastHitTime;
    private GameScreen gameCanvas;
    public int coins;
    public int keys;
    public int potions;
    /**
     * Slots 0 to 2 are set by tiles 45 to 47. A door can be opened only when the slot matching its
     * frame is 1.
     */
    public int[] keyFound = {0, 0, 0};
    public int interactIndex = -1;
    public int flashTimer;
    public boolean flashing;

    public Player(GameScreen canvas) {
        gameCanvas = canvas;
        health = 128;
        potions = 0;
        keys = 0;
        coins = 0;
        lastHitTime = lastMoveTime = 0;
        frame = 0;
        flashTimer = 0;
        flashing = false;
    }

    public void draw(Graphics g, int scrollColBase, int scrollRowBase, long now) {
        // World pixels become screen pixels by subtracting the scroll origin in tiles times 16 and
        // adding the sub-tile scroll offset.
        int drawX = posX - (scrollColBase << 4) + GameScreen.scrollOffsetX;
        int drawY = posY - (scrollRowBase << 4) + GameScreen.scrollOffsetY;
        g.setClip(drawX, drawY, 16, 16);
        // Each facing owns a 48-pixel band of three 16-pixel poses. Facing 1 at frame 0 uses
        // column 2, an offset of 48 + 32 = 80.
        int offset = (facing * 48) + (walkCycle[frame] * 16);
        g.drawImage(GameScreen.playerImage, drawX - offset, drawY, Graphics.LEFT | Graphics.TOP);
        if (flashing) {
            g.setColor(GameScreen.COLOR_RED);
            g.fillRoundRect(drawX, drawY, 16, 16, 20, 20);
            flashTimer++;
            // The red hurt overlay is shown on three draw calls, then cleared.
            if (flashTimer > 2) {
                flashTimer = 0;
                flashing = false;
            }
        }
        if (attackShown) {
            drawX += attackOffsets[facing][0];
            drawY += attackOffsets[facing][1];
            g.setClip(drawX, drawY, 16, 16);
            // The sword sheet has one 16-pixel column per facing.
            offset = facing << 4;
            g.drawImage(GameScreen.swordImage, drawX - offset, drawY, Graphics.LEFT | Graphics.TOP);
            // The check runs after drawing, so the sword is shown at least once and then stays up
            // while within 40 ms of the last act.
            if (now - lastHitTime > 40) {
                attackShown = false;
            }
        }
    }

    public void move(int direction, long now) {
        // The walk frame advances at most once per 100 ms, whether or not the step succeeds.
        if (now - lastMoveTime > 100) {
            lastMoveTime = now;
            frame++;
            if (frame > 3) {
                frame = 0;
            }
        }
        // The probe points at the left-hand and right-hand corners of the edge ahead must both be
        // walkable (tile code >= 0) before the step is applied.
        int nextX = posX + GameScreen.leftHandProbes[direction][0];
        int nextY = posY + GameScreen.leftHandProbes[direction][1];
        int nextMapCode = GameScreen.tileAt(GameScreen.currentMap, nextX, nextY);
        int nextMapCode2 = GameScreen.tileAt(GameScreen.currentMap, posX + GameScreen.rightHandProbes[direction][0], posY + GameScreen.rightHandProbes[direction][1]);
        // Facing turns toward the requested direction even when the step is blocked.
        facing = direction;
        if (nextMapCode >= 0 && nextMapCode2 >= 0) {
            posX += GameScreen.playerSteps[direction][0];
            posY += GameScreen.playerSteps[direction][1];
            GameScreen.updateCamera(posX, posY);
        }
        // The wall target is cleared on every move, so act can chip a wall only right after a move
        // pushes against it.
        interactIndex = -1;
        // Both probe corners must report the same code of -2 or less before doors and walls are
        // checked. The loop stops at the first trigger, in list order, that qualifies.
        if (nextMapCode <= -2 && nextMapCode2 <= -2 && nextMapCode == nextMapCode2) {
            for (int i = 0; i < GameScreen.triggers.size(); i++) {
                Obstacle o = (Obstacle) GameScreen.triggers.elementAt(i);
                if (o.type == 1) { // door
                    int doorTileX = o.posX >> 4;
                    int doorTileY = o.posY >> 4;
                    int dx = Math.abs(doorTileX - (posX >> 4));
                    int dy = Math.abs(doorTileY - (posY >> 4));
                    // The door needs its matching key and must be within 2 tiles in Manhattan
                    // distance. Its 2x2 block of map cells, starting at its top-left tile, is
                    // cleared.
                    if (keyFound[o.frame] == 1 && dx + dy <= 2) {
                        GameScreen.objectMap[GameScreen.currentMap][doorTileY][doorTileX] = 0;
                        GameScreen.objectMap[GameScreen.currentMap][doorTileY][doorTileX + 1] = 0;
                        GameScreen.objectMap[GameScreen.currentMap][doorTileY + 1][doorTileX] = 0;
                        GameScreen.objectMap[GameScreen.currentMap][doorTileY + 1][doorTileX + 1] = 0;
                        GameScreen.redrawNeeded = true;
                        o.type = -1;
                        break;
                    }
                } else if (o.type == 2) { // wall
                    int wallX = o.posX >> 4;
                    int wallY = o.posY >> 4;
                    int dx = Math.abs(wallX - (posX >> 4));
                    int dy = Math.abs(wallY - (posY >> 4));
                    // A wall within 3 tiles in Manhattan distance becomes the target for act.
                    if (dx + dy <= 3) {
                        interactIndex = i;
                        break;
                    }
                }
            }
        }
        // The tile under the sprite centre decides pickups. A posX of 40 gives (40 + 8) >> 4 = 3.
        int tileCode = GameScreen.tileAt(GameScreen.currentMap, posX + 8, posY + 8); // +8 x center
        if (tileCode > -1) {
            handleEvent((byte) tileCode, (posX + 8) >> 4, (posY + 8) >> 4);
        }
    }

    /**
     * A focused enemy takes priority over a wall. Damage is coins plus half the keys and potions,
     * minus half the enemy size, and at least 1. For example, 4 coins, 2 keys, 2 potions and size
     * 5 give 4+1+1-2 = 4.
     */
    public void act(long now) {
        lastHitTime = now;
        attackShown = true;
        if (GameScreen.focusedEnemyIndex != -1) {
            Monster e = (Monster) GameScreen.enemies.elementAt(GameScreen.focusedEnemyIndex);
            e.takeHit(Math.max(1, coins + (keys >> 1) + (potions >> 1) - (e.size >> 1)), now);
            // This runs after takeHit, so the shown enemy info reflects the health just lost.
            GameScreen.updateEnemyInfo(e);
        } else if (interactIndex != -1) {
            Obstacle o = (Obstacle) GameScreen.triggers.elementAt(interactIndex);
            if (o.type == 2) {
                // Each act against a marked wall advances its crack frame. The fifth hit makes
                // frame 5, which removes the wall and clears its 2x2 map block.
                o.frame++;
                GameScreen.redrawNeeded = true;
                if (o.frame >= 5) {
                    o.type = -1;
                    int wallX = o.posX >> 4;
                    int wallY = o.posY >> 4;
                    GameScreen.objectMap[GameScreen.currentMap][wallY][wallX] = 0;
                    GameScreen.objectMap[GameScreen.currentMap][wallY][wallX + 1] = 0;
                    GameScreen.objectMap[GameScreen.currentMap][wallY + 1][wallX] = 0;
                    GameScreen.objectMap[GameScreen.currentMap][wallY + 1][wallX + 1] = 0;
                    GameScreen.redrawNeeded = true;
                }
            }
        }
    }

    public void stand() {
        frame = 1;
    }

    public void handleEvent(byte tileCode, int tileX, int tileY) {
        switch (tileCode) {
            case 25: {
                gameCanvas.playSound(1);
                coins++;
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 26: {
                gameCanvas.playSound(1);
                keys++;
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 27: {
                gameCanvas.playSound(1);
                potions++;
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 28:
            case 29:
            case 30: {
                // health pickups
                gameCanvas.playSound(1);
                // Codes 28, 29 and 30 restore 75, 50 and 25 health, capped at 128.
                health += 25 * (31 - tileCode);
                if (health > 128) {
                    health = 128;
                }
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 31: {
                gameCanvas.playSound(1);
                // This pickup costs 25 health with no red flash, and dies when health reaches 0 or
                // below.
                health -= 25;
                if (health <= 0) {
                    die();
                }
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 32: {
                gameCanvas.playSound(1);
                gameCanvas.onButtonPressed(0);
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 33: {
                gameCanvas.playSound(1);
                gameCanvas.onButtonPressed(1);
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 34: {
                gameCanvas.playSound(1);
                gameCanvas.onButtonPressed(2);
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 40: {
                // This tile is not cleared, so it arms the level end again each time it is stepped
                // on.
                gameCanvas.armLevelEnd();
                break;
            }
            case 45:
            case 46:
            case 47: {
                gameCanvas.playSound(1);
                // Codes 45 to 47 map to key slots 0 to 2.
                keyFound[tileCode - 45] = 1;
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            case 55:
            case 56:
            case 57: {
                gameCanvas.playSound(1);
                // The teleport tile stays on the map and receives the tile coordinates of the
                // hero's centre.
                gameCanvas.useTeleport((tileCode - 55), GameScreen.currentMap, tileX, tileY);
                break;
            }
            case 60:
            case 61:
            case 62:
            case 63:
            case 64: {
                // Codes 60 to 64 score 0, 25, 50, 75 and 100 points.
                GameScreen.score += 25 * (tileCode - 60);
                if (GameScreen.score > GameScreen.highScore) {
                    GameScreen.highScore = GameScreen.score;
                }
                gameCanvas.clearObjectAt(GameScreen.currentMap, (posX + 8), (posY + 8));
                break;
            }
            default:
                break;
        }
    }

    public void die() {
        gameCanvas.playSound(2);
        // The canvas is flagged to show death, and the high score is saved at that moment.
        gameCanvas.showingDeath = true;
        gameCanvas.saveHighScore();
        gameCanvas.armDoublePress();
    }

    public void takeDamage(int amount) {
        health -= amount;
        flashing = true;
        if (health <= 0) {
            // Health is clamped to 0 before die runs, and die is called on every hit that leaves
            // health at 0 or below.
            health = 0;
            die();
        }
    }

    /**
     * Each counter adds to the player's attack damage and to the amount subtracted from each
     * monster bite.
     */
    public void bumpCounters() {
        coins++;
        keys++;
        potions++;
    }
}
