/*
 * Draws the paged help text over the game's background. On the first paint, initialize borrows
 * GameScreen's offscreen image and works out how many rows fit on a page. It then calls loadPages,
 * which reads a text resource, splits it into words and wraps them into lines narrower than the
 * screen minus 20 pixels. Finally it packs those lines into fixed-size String arrays held in the
 * static pages vector. paint draws a "Help n/m" header and the rows of the page at pageIndex,
 * turning any "<Inn>" tag into a 16-pixel icon. Callers turn pages by setting the public pageIndex
 * within pages.size().
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen {

    private static Image backgroundImage = null;
    private static int lineHeight;
    /**
     * Both sizes are copied from GameScreen when this class is first loaded, so later changes to
     * GameScreen's sizes are not seen here.
     */
    private static final int screenWidth = GameScreen.screenWidth;
    private static int screenHeight = GameScreen.screenHeight;
    private static int linesPerPage;
    public static int pageIndex;
    public static Vector pages = new Vector();
    private static StringBuffer pageLabel = new StringBuffer("Help  ");

    public static void initialize() {
        backgroundImage = GameScreen.offscreenImage;
        GameScreen.fillBackground(backgroundImage.getGraphics(), screenWidth, screenHeight);
        lineHeight = GameScreen.smallFont.getHeight();
        // Four rows are kept for the header and margins. For example, a 160-pixel screen with a
        // 12-pixel font gives 160 / 12 - 4 = 9 rows per page.
        linesPerPage = (screenHeight / lineHeight) - 4; // 4 extra rows
        loadPages();
    }

    public static void paint(Graphics g) {
        int drawY, imgIndex, imgPos;
        // Only the first paint runs initialize, so the words are read and paged once, and the
        // pages vector is filled only then.
        if (backgroundImage == null) {
            initialize();
        } else {
            GameScreen.fillBackground(backgroundImage.getGraphics(), screenWidth, screenHeight);
        }
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The header baseline sits two line heights down, and body rows start two line heights
        // below the header.
        drawY = lineHeight + lineHeight;
        g.setColor(GameScreen.COLOR_WHITE);
        g.setFont(GameScreen.bigFont);
        // Cutting back to 5 characters leaves "Help " so each paint appends a fresh counter. With
        // pageIndex 0 and 3 pages the header reads "Help 1/3".
        pageLabel.setLength(5);
        pageLabel.append(pageIndex + 1).append('/').append(pages.size());
        g.drawString(pageLabel.toString(), 6, drawY, Graphics.BASELINE | Graphics.LEFT);
        drawY += lineHeight + lineHeight;
        g.setFont(GameScreen.smallFont);
        for (int i = 0; i < linesPerPage; i++) {
            g.setColor(GameScreen.COLOR_PALE_BLUE);
            String[] page = (String[]) pages.elementAt(pageIndex);
            // Rows past the last line of the final page are null and are left blank.
            if (page[i] != null) {
                // An icon tag is "<I", two digits and a closing character. The text drawn after
                // the icon starts five characters past the tag's start, so "<I03> Potion" shows "
                // Potion" at x 24.
                imgPos = page[i].indexOf("<I");
                if (imgPos != -1) {
                    g.drawString(page[i].substring(imgPos + 5), 24, drawY, Graphics.BASELINE | Graphics.LEFT);
                    imgIndex = Integer.valueOf(page[i].substring(imgPos + 2, imgPos + 4));
                    // The 16x16 clip, placed 12 pixels above the baseline, exposes one cell of
                    // bonusImage. Shifting the image left by 16 times the index picks the cell, so
                    // index 3 draws the sheet at x 6 - 48 = -42.
                    g.setClip(6, drawY - 12, 16, 16);
                    g.drawImage(GameScreen.bonusImage, 6 - (imgIndex * 16), drawY - 12, Graphics.LEFT | Graphics.TOP);
                    // The full-screen clip is restored so the following rows are not cut off.
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    g.drawString(page[i], 6, drawY, Graphics.BASELINE | Graphics.LEFT);
                }
            }
            drawY += lineHeight;
        }
    }

    private static void loadPages() {
        /* read the help text and break it into words */
        InputStreamReader rs;
        StringBuffer buffer = new StringBuffer();
        Vector words = new Vector();
        try {
            // If opening or reading the resource throws, the exception is swallowed and paging
            // goes on with whatever words were gathered.
            rs = new InputStreamReader(Runtime.getRuntime().getClass().getResourceAsStream("/castlegard_help_en.txt"));
            int c;
            while ((c = rs.read()) != -1) {
                // Carriage returns and line feeds are dropped entirely, so forced line breaks come
                // only from <BR> tags.
                if ((c != 13) && (c != 10)) {
                    // '>' is added before the word is flushed, so a tag keeps its closing bracket.
                    // '<' is added after the flush, so it begins the next word. Spaces also end
                    // words, and a space followed by '<' yields an empty word.
                    if (c == '>') {
                        buffer.append((char) c);
                    }
                    if ((c != ' ') && (c != '<') && (c != '>')) {
                        buffer.append((char) c);
                    } else {
                        words.addElement(buffer.toString());
                        buffer.setLength(0);
                    }
                    if (c == '<') {
                        buffer.append((char) c);
                    }
                }
            }
            // The last word has no delimiter after it, so it is flushed here.
            if (buffer.length() > 0) {
                words.addElement(buffer.toString());
            }
            rs.close();
        } catch (Exception e) {
        }
        /* build into lines */
        StringBuffer currentLine = new StringBuffer(100);
        Vector lines = new Vector();
        int li = 0;
        // A tag is drawn as a 16-pixel icon rather than as text, so its text width is taken back
        // off the measured line.
        int iconTagWidth = GameScreen.smallFont.stringWidth("<I00>");
        int lineWidth;
        String word;
        for (int i = 0; i < words.size(); i++) {
            word = (String) words.elementAt(i);
            if (!word.equals("<BR>")) {
                currentLine.append(word);
            }
            // Each word is added first and the line measured afterwards. If the line is now wider
            // than the screen minus 20, the word is taken back off, the line is stored, and the
            // word starts the next line.
            lineWidth = GameScreen.smallFont.stringWidth(currentLine.toString());
            if (currentLine.toString().indexOf("<I") != -1) {
                lineWidth -= iconTagWidth;
            }
            if ((lineWidth > screenWidth - 20) || (word.equals("<BR>"))) {
                if (!word.equals("<BR>")) {
                    // Every stored line keeps the trailing space that followed its last word.
                    currentLine.delete(currentLine.length() - word.length(), currentLine.length());
                }
                lines.addElement(currentLine.toString());
                // A line holding an icon tag is followed by a single-space line, so the next text
                // row lands one row lower.
                if (currentLine.toString().indexOf("<I") != -1) {
                    lines.addElement(" ");
                }
                currentLine.setLength(0);
                // A <BR> word ends the line and is never copied into any line.
                if (!word.equals("<BR>")) {
                    currentLine.append(word);
                }
            }
            if (!word.equals("<BR>")) {
                currentLine.append(" ");
            }
        }
        if (currentLine.length() > 0) {
            lines.addElement(currentLine.toString());
        }
        /* build into pages */
        int pi = 0;
        // The first page is always created, so paint can fetch page 0 even when the text was
        // empty.
        pages.addElement(new String[linesPerPage]);
        for (int i = 0; i < lines.size(); i++) {
            // li counts rows on the current page starting at 1. With 9 rows per page, 20 lines
            // fill pages of 9, 9 and 2 rows, and the last page keeps 7 null rows.
            li++;
            if (li > linesPerPage) {
                pages.addElement(new String[linesPerPage]);
                pi++;
                li = 1;
            }
            ((String[]) pages.elementAt(pi))[li - 1] = (String) lines.elementAt(i);
        }
    }
}
