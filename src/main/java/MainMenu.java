/*
 * Draws and navigates a framed pop-up menu centred on the game canvas. The constructor sizes the
 * box from the screen and clamps it, and open picks one of three lists of indices into MENU_LABELS
 * and spaces the rows to fit. render draws the list's first entry as a white title and the others
 * in pale blue, with a yellow box around the selected one. selectPrevious and selectNext keep the
 * selection between 1 and length - 1, so the title is never chosen. activate reports the list type
 * and the selected position to GameScreen.onMenuAction. open must run before render or activate,
 * because currentItems starts null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu {

    private boolean visible;
    private int selected;

    public static String[] MENU_LABELS = new String[]{
        "Menu", "Pausa", "Gioca", "Aiuto", "Esci", "Continua", "Termina","Registra"
    };
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_PAUSE = 1;
    /**
     * In each list the first entry is the title and the rest are selectable items, shown in this
     * order.
     */
    public int[] mainMenuItems = new int[]{0, 2, 3, 4};
    /**
     * This list adds label 7 and is used by open only while GameScreen.licensed is 0.
     */
    public int[] fullMenuItems = new int[]{0, 2, 3, 4,7};
    public int[] pauseMenuItems = new int[]{1, 5, 3, 6};
    private int[] currentItems = null;
    private int lineHeight;
    private int baseline;
    private int itemHeight;
    private static final int ITEM_PADDING = 5;
    private static int menuWidth = 86, menuHeight = 62;
    private static int menuX, menuY;
    private Image cachedImage;
    private GameScreen canvas = null;

    public void render(Graphics g) {
        int drawY = menuY + 2;
        if (1 == 1) {
            // The clip limits the shared background fill to the menu rectangle, and the
            // full-screen clip is restored before the frame is drawn.
            g.setClip(menuX, menuY, menuWidth, menuHeight);
            GameScreen.fillBackground(g, GameScreen.screenWidth, GameScreen.screenHeight);            
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            g.drawImage(cachedImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);            
        }
        // draw chromed frame
        g.setColor(GameScreen.COLOR_DARK_GRAY);
        // The two-pixel frame is dark gray on the top and left edges and black on the bottom and
        // right, drawn just outside the filled rectangle.
        g.drawLine(menuX - 2, menuY - 2, menuX + menuWidth, menuY - 2);
        g.drawLine(menuX - 1, menuY - 1, menuX + menuWidth - 1, menuY - 1);
        g.drawLine(menuX - 2, menuY - 2, menuX - 2, menuY + menuHeight);
        g.drawLine(menuX - 1, menuY - 1, menuX - 1, menuY + menuHeight - 1);
        g.setColor(GameScreen.COLOR_BLACK);
        g.drawLine(menuX - 1, menuY + menuHeight, menuX + menuWidth, menuY + menuHeight);
        g.drawLine(menuX - 2, menuY + menuHeight + 1, menuX + menuWidth + 1, menuY + menuHeight + 1);
        g.drawLine(menuX + menuWidth + 1, menuY - 2, menuX + menuWidth + 1, menuY + menuHeight + 1);
        g.drawLine(menuX + menuWidth, menuY - 1, menuX + menuWidth, menuY + menuHeight);
        g.setColor(GameScreen.COLOR_WHITE);
        g.setFont(GameScreen.bigFont);
        g.drawString(MainMenu.MENU_LABELS[currentItems[0]], menuX + (menuWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
        drawY += lineHeight;
        for (int i = 1; i < currentItems.length; i++) {
            g.setColor(GameScreen.COLOR_PALE_BLUE);
            g.drawString(MainMenu.MENU_LABELS[currentItems[i]], menuX + (menuWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
            if (i == selected) {
                g.setColor(GameScreen.COLOR_YELLOW);
                // The highlight box is inset ITEM_PADDING on each side and starts 2 pixels above
                // the item text. With a width of 110 it spans 100 pixels.
                g.drawRect(menuX + ITEM_PADDING, drawY - 2, menuWidth - (ITEM_PADDING << 1), itemHeight);
            }
            drawY += lineHeight;
        }

    }

    public void selectPrevious() {
        selected--;
        // Stepping up from the first item wraps to the last; index 0, the title, is skipped.
        if (selected < 1) {
            selected = currentItems.length - 1;
        }
    }

    public void selectNext() {
        selected++;
        if (selected == currentItems.length) {
            selected = 1;
        }
    }

    public MainMenu(GameScreen canvas) {
        this.canvas = canvas;

        // Width is the screen minus 10, held between 86 and 110. A 176-pixel screen gives 110, and
        // a 90-pixel screen gives 86.
        menuWidth = GameScreen.screenWidth - 10;
        if (menuWidth < 86) {
            menuWidth = 86;
        } else if (menuWidth > 110) {
            menuWidth = 110;
        }

        // Height is held between 62 and 100, so a 208-pixel screen gives 100.
        menuHeight = GameScreen.screenHeight - 10;
        if (menuHeight < 62) {
            menuHeight = 62;
        } else if (menuHeight > 100) {
            menuHeight = 100;
        }

        // These are static, so the most recently built menu sets the position for every instance.
        menuX = GameScreen.centerX - (menuWidth >> 1);
        menuY = GameScreen.centerY - (menuHeight >> 1);


        if (1 != 1) {
            cachedImage = Image.createImage(menuWidth, menuHeight);
            GameScreen.fillBackground(cachedImage.getGraphics(), menuWidth, menuHeight);
        }
        // This font height is replaced in open by a spacing derived from the menu height.
        lineHeight = GameScreen.bigFont.getHeight();
        itemHeight = lineHeight + 2;
        baseline = GameScreen.bigFont.getBaselinePosition();
    }

    public void open(int type) {
        if (type == TYPE_MAIN) {
            if (GameScreen.licensed == 0) {
                currentItems = fullMenuItems;
            } else currentItems = mainMenuItems;
        } else if (type == TYPE_PAUSE) {
            currentItems = pauseMenuItems;
        }
        selected = 1;
        // Rows share the height minus 4 pixels. A 100-pixel menu with 5 entries gives 96 / 5 = 19
        // pixels per row.
        lineHeight = (menuHeight - 4) / currentItems.length;
        visible = true;
    }

    public void hide() {
        Runtime.getRuntime().gc();
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void activate() {
        // The list type is found by comparing references with pauseMenuItems. selected is a
        // position in the list, not a label index, so position 2 means label 3 in both the main
        // and pause lists.
        canvas.onMenuAction(currentItems == pauseMenuItems ? TYPE_PAUSE : TYPE_MAIN, selected);
    }

}
