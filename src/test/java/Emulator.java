import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once for all tests in MicroEmulator's Headless mode, waits for the showcase,
 * stops the game thread so that the tests drive the ticks themselves, and taps on to the menu.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 300 && GameCanvas.screenState != GameCanvas.STATE_SHOWCASE; i++) {
            Thread.sleep(100);
        }
        GameMidlet.gameScreen.stopGame();
        Thread.sleep(3 * GameCanvas.FRAME_MS);
        tap(Canvas.FIRE);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.tick();
        }
    }

    /**
     * Presses and releases the key for a game action between two ticks, then runs one tick.
     */
    static void tap(int gameAction) {
        int code = GameMidlet.gameScreen.getKeyCode(gameAction);
        GameMidlet.gameScreen.keyPressed(code);
        GameMidlet.gameScreen.keyReleased(code);
        GameCanvas.tick();
    }

    /**
     * From the menu, new game (below continue while a save exists): level 1 with the player placed.
     */
    static void newGame() {
        GameCanvas.menuStartItem = GameCanvas.savedGame == null ? 0 : 1;
        GameCanvas.changeState(GameCanvas.STATE_MENU);
        tap(Canvas.FIRE);
    }

    /**
     * The first active actor other than the player at the given level, or null.
     */
    static GameData actorAtLevel(int level) {
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.nextActive[j]) {
            GameData actor = GameCanvas.actorPool[j];
            if (actor != GameData.player && actor.level == level) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Pixels from the actor's origin to the middle of its mouth: frame's rectangles in the kind's
     * sprite, mirrored when it faces +x.
     */
    static int mouthX(int kind, int frame, boolean flipX) {
        short[] rects = GameCanvas.kindSprites[kind].rects;
        int middle = (rects[(frame << 3) + 4] + rects[(frame << 3) + 6]) / 2;
        return flipX ? -middle : middle;
    }

    private static Object canvasField(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The pixels of the off-screen image that the ticks draw.
     */
    static int[] screen() throws Exception {
        int[] pixels = new int[240 * 320];
        ((Image) canvasField("screenImage")).getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /**
     * The top row at which the screen shows text as the game's font draws it at x with the
     * horizontal anchor, in color over background; -1000 where it shows nowhere whole.
     */
    static int rowOf(String text, int x, int anchor, int color, int background) throws Exception {
        Font font = (Font) canvasField("font");
        int height = font.getHeight();
        Image line = Image.createImage(240, height);
        Graphics g = line.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 240, height);
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, 0, Graphics.TOP | anchor);
        int[] want = new int[240 * height];
        line.getRGB(want, 0, 240, 0, 0, 240, height);
        int[] shown = screen();
        for (int y = 0; y + height <= 320; y++) {
            boolean same = true;
            for (int i = 0; i < want.length && same; i++) {
                same = (want[i] & 0xFFFFFF) == background || want[i] == shown[y * 240 + i];
            }
            if (same) {
                return y;
            }
        }
        return -1000;
    }
}
