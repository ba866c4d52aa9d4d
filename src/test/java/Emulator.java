import javax.microedition.lcdui.Canvas;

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
        GameCanvas.playerSubState = GameCanvas.savedGame == null ? 0 : 1;
        GameCanvas.changeState(GameCanvas.STATE_MENU);
        tap(Canvas.FIRE);
    }

    /**
     * The first active actor other than the player at the given level, or null.
     */
    static GameData actorAtLevel(int level) {
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.levelIndex[j]) {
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
        short[] rects = GameCanvas.entries[kind].rects;
        int middle = (rects[(frame << 3) + 4] + rects[(frame << 3) + 6]) / 2;
        return flipX ? -middle : middle;
    }
}
