/*
 * A map object drawn through a 32x32 clip from one of three images chosen by type: 0 uses the
 * end-level image, and 1 and 2 use the lock and wooden-wall sheets, where frame picks the column.
 * Player sets type to -1 once a door opens or a wall breaks, and then draw matches no case and
 * shows nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Obstacle {

    public int posX, posY;
    public int type, frame;

    {
        posX = posY = 0;
        type = -1;
        frame = 0;
    }

    public void draw(Graphics g, int x, int y) {

        int drawX;

        g.setClip(x, y, 32, 32);
        switch (type) {
            case 0: {
                g.drawImage(GameScreen.endLevelImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }

            case 1: {
                // frame << 5 selects a 32-pixel column, so frame 2 draws the sheet 64 pixels to
                // the left.
                drawX = frame << 5;
                g.drawImage(GameScreen.lockImage, x - drawX, y, Graphics.LEFT | Graphics.TOP);
                break;
            }

            case 2: {
                drawX = frame << 5;
                g.drawImage(GameScreen.woodWallImage, x - drawX, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
    }
}
