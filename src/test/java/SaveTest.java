/*
 * Checks the saved game, stored as an int array of level, lives, pending score and total score. It
 * is written by saveOnExit and destroyApp and read back by loadSave. The first test runs the real
 * canvas thread and so polls the state. The second calls the save methods directly to show when a
 * save is written and when it is dropped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The save: written as the loop ends when the MIDlet is left during a level, offered as continue
 * at the next start, and dropped once a game starts from the menu.
 */
public class SaveTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Each test starts with no stored save.
        GameCanvas.writeSave(null);
    }

    private static void waitFor(int state) throws InterruptedException {
        // Polls every 20 ms, up to 1000 times, because the canvas thread changes the state on its
        // own.
        for (int i = 0; i < 1000 && GameCanvas.screenState != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, GameCanvas.screenState);
    }

    private static void press(int gameAction) {
        // Maps the game action to the canvas's key code and sends a press and a release, as a real
        // key would.
        int code = GameMidlet.gameScreen.getKeyCode(gameAction);
        GameMidlet.gameScreen.keyPressed(code);
        GameMidlet.gameScreen.keyReleased(code);
    }

    @Test
    public void leavingDuringALevelSavesItAndContinueResumesIt() throws Exception {
        GameCanvas screen = GameMidlet.gameScreen;
        screen.startThread();
        waitFor(GameCanvas.STATE_SHOWCASE);
        press(Canvas.FIRE);
        waitFor(GameCanvas.STATE_MENU);
        press(Canvas.FIRE);
        waitFor(GameCanvas.STATE_PLAY);
        screen.hideNotify();
        // Waits three frames so the loop can react to being hidden before the values below are
        // set.
        Thread.sleep(3 * GameCanvas.FRAME_MS);
        GameData.lives = 2;
        GameData.pendingScore = 120;
        GameData.totalScore = 40;
        // Leaving the MIDlet writes the save, which should then hold level 0 and the lives and
        // scores set just above.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.gameScreen = screen;
        GameCanvas.savePending = false;
        // Clearing the in-memory copy makes loadSave read the stored save back.
        GameCanvas.savedGame = null;
        GameCanvas.loadSave();
        assertArrayEquals(new int[] {0, 2, 120, 40}, GameCanvas.savedGame);

        // With a save present, the first menu item continues the game, which restores the saved
        // level, lives and scores.
        GameCanvas.menuStartItem = 0;
        GameCanvas.changeState(GameCanvas.STATE_MENU);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(2, GameData.lives);
        assertEquals(120, GameData.pendingScore);
        assertEquals(40, GameData.totalScore);
        GameCanvas.loadSave();
        assertNull("continue drops the save", GameCanvas.savedGame);
    }

    @Test
    public void onlyALevelWithLivesLeftIsSavedAndANewGameDropsTheSave() {
        // savePending is static, so it is turned on only for this test and reset in finally.
        GameCanvas.savePending = true;
        try {
            GameCanvas.menuStartItem = 0;
            GameCanvas.changeState(GameCanvas.STATE_MENU);
            // Nothing is saved while on the menu.
            GameCanvas.saveOnExit();
            assertNull(GameCanvas.savedGame);
            GameData.pendingScore = 99;
            Emulator.tap(Canvas.FIRE);
            // pendingScore is set to 99 first, so a reset to 0 shows that a new game started
            // rather than a continue.
            assertEquals("without a save the first item is new game", 0, GameData.pendingScore);
            GameData.lives = 0;
            // A level with no lives left writes no save.
            GameCanvas.saveOnExit();
            assertNull(GameCanvas.savedGame);

            GameData.lives = 1;
            GameCanvas.saveOnExit();
            assertNotNull(GameCanvas.savedGame);
            // A new game resets lives to START_LIVES and deletes the save that was just written.
            Emulator.newGame();
            assertEquals(GameCanvas.START_LIVES, GameData.lives);
            GameCanvas.loadSave();
            assertNull(GameCanvas.savedGame);
        } finally {
            GameCanvas.savePending = false;
        }
    }
}
