/*
 * Holds one enemy's position, health, animation and timers, all driven through GameScreen statics.
 * wander moves it one step per call along its facing when the tile ahead allows it. update
 * animates it, ends a stun after 1000 ms and, while chasing, bites the player every
 * attackInterval. takeHit lowers health, flashes and stuns the monster, and on death adds 50 to
 * the score. draw shows a 16x16 cell picked by state. While GameScreen.buttonActive[0] is set,
 * update and wander do nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An enemy. State -1 is dead or inactive, 0-2 pick a sprite, and respawn restores state from
 * kind.
 */
public class Monster {

    public int state;
    public int posX, posY, kind; // position
    public int frame, facing; // animation frame, facing direction
    public long lastFrameTime, lastAttackTime, deathTime, hitTime;
    
    public int health;
    public int damage;
    public int size;
    public boolean stunned, flashing, chasing;
    public long attackInterval;
    public int flashTimer;

    public Monster() {
        posX = posY = 0;
        state = -1;
        frame = facing = 0;
        kind = -1;
        lastAttackTime = lastFrameTime = hitTime = deathTime = 0;
        health = 50;
        damage = 5;
        size = 5;
        stunned = flashing = chasing = false;
        flashTimer = 0;
        attackInterval = 500;
    }

    public void update(long now) {
        // While this button flag is set, the monster freezes: no animation, no stun timeout and no
        // attacks.
        if (GameScreen.buttonActive[0]) {
            return;
        }
        // Only state 2 animates, switching between frames 0 and 1 once more than 120 ms has
        // passed.
        if (state == 2 && (now - lastFrameTime > 120)) { // advance animation frame
            frame++;
            if (frame > 1) {
                frame = 0;
            }
            lastFrameTime = now;
        }
        if (stunned && now - hitTime > 1000) { //stuned time is 1000ms
            stunned = false;
        }
        // While chasing it attacks every attackInterval ms. Damage is damage plus half size minus
        // half the player's keys plus potions. With the defaults and 3 keys and 3 potions that is
        // 5 + 2 - 3 = 4.
        if (chasing && (now - lastAttackTime > attackInterval)) {
            int bite;
            lastAttackTime = now;
            bite = damage + (size >> 1)
                    - ((GameScreen.player.keys + GameScreen.player.potions) >> 1);
            // Once a bite is raised to the floor of 1, attackInterval becomes 1000 ms. Nothing in
            // this class sets it back, so this monster keeps attacking at that slower rate.
            if (bite < 1) {
                bite = 1; // damage below 1 becomes 1HP
                attackInterval = 1000;
            }
            // With buttonActive[2] set, the attack timer still resets but the player takes no
            // damage.
            if (!GameScreen.buttonActive[2]) {
                GameScreen.player.takeDamage(bite);
                GameScreen.updateStatLines();
            }
        }

    }

    public void draw(Graphics g, int x, int y) { 

        int skipX = 0, skipY = 0;
        if (0 == 1) {
            if (y < 0) {
                skipY = Math.abs(y);
            }
            if (x < 0) {
                skipX = Math.abs(x);
            }
        }
        // The clip exposes a single 16x16 cell, so the sheet can be drawn shifted to pick a frame.
        g.setClip(x, y, 16 - skipX, 16 - skipY);
        switch (state) {

            case (0): {
                g.drawImage(GameScreen.enemyMImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }

            case (1): {
                // Frames for state 1 are stacked vertically in enemyMImage, so frame 1 draws the
                // sheet 16 pixels higher.
                int offset = frame << 4;
                g.drawImage(GameScreen.enemyMImage, x, y - offset, Graphics.LEFT | Graphics.TOP);
                break;
            }

            case (2): {
                // In enemyBImage, columns are frames and rows are facings. Frame 1 with facing 2
                // draws the sheet at (x - 16, y - 32).
                int offsetX = frame << 4;
                int offsetY = facing << 4;
                g.drawImage(GameScreen.enemyBImage, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
                break;
            }
        }

        if (flashing) {
            g.setColor(GameScreen.COLOR_WHITE);
            g.fillRoundRect(x, y, 16 - skipX, 16 - skipY, 20, 20);
            flashTimer++;
            // flashTimer counts 1, 2 and then 3, so the white overlay appears on three draw calls
            // before it clears.
            if (flashTimer > 2) {
                flashTimer = 0;
                flashing = false;
            }
        }
    }

    public void wander(int mapNo) {
        int offsetX, offsetY;
        if (chasing) {
            return;
        }
        if (GameScreen.buttonActive[0]) {
            return;
        }
        if (stunned) {
            return;
        }
        // Change direction randomly
        if (posX % 16 == 0 && posY % 16 == 0) {
            if (GameScreen.randomInt(100) < 25) {
                facing = GameScreen.randomInt(4);
            }
        }
        // The probe is the sprite centre plus eight times the step, so for a step of (1, 0) it
        // tests (16, 8), the middle of the right edge.
        offsetX = 8 + (GameScreen.monsterSteps[facing][0] << 3);
        offsetY = 8 + (GameScreen.monsterSteps[facing][1] << 3);

        // Check for walkable terrain 
        if (GameScreen.tileAt(mapNo, posX + offsetX, posY + offsetY) >= 0) {
            posX += GameScreen.monsterSteps[facing][0];
            posY += GameScreen.monsterSteps[facing][1];
        } else {
            facing = GameScreen.randomInt(4);
        }

    }

    public void faceToward(int differenceX, int differenceY) {
        int absDifferenceX, absDifferenceY;
        absDifferenceX = Math.abs(differenceX);
        absDifferenceY = Math.abs(differenceY);
        // The longer axis decides the facing. Equal distances, including (0, 0), leave facing
        // unchanged. A difference of (-5, 3) turns the monster left (3).
        if (absDifferenceX > absDifferenceY) {
            if (differenceX <= 0) {
                facing = 3;
            } else if (differenceX > 0) {
                facing = 1;
            }
        } else // facing - 0 == up,  1 == right,  2 == down, 3 == left

        if (absDifferenceY > absDifferenceX) {
            if (differenceY <= 0) {
                facing = 0;
            } else if (differenceY > 0) {
                facing = 2;
            }
        }
    }

    public void startChase() {
        chasing = true;
    }

    public void stopChase() {
        chasing = false;
    }

    public void takeHit(int damage, long now) {
        // Damage is applied even while stunned, and every hit restarts the 1000 ms stun from now.
        health -= damage;
        flashing = true;
        stunned = true;
        hitTime = now;
        // On death, health is clamped to 0 and state -1 marks the monster inactive; deathTime
        // records when it died.
        if (health <= 0) {
            health = 0;
            state = -1;
            deathTime = now;
            GameScreen.score += 50;
            if (GameScreen.score > GameScreen.highScore) {
                GameScreen.highScore = GameScreen.score;
            }
        }

    }

    public void respawn(int level) {
        // A monster whose kind is still -1 stays inactive after respawning.
        state = kind;
        // Health grows by 2 per level. For example, level 3 gives 56.
        health = 50 + (level << 1);
    }
}
