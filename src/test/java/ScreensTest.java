/*
 * Drives the screens outside play with ticks and taps from the emulator. Drawn output is checked
 * through Emulator.rowOf, which gives the row at which a text was drawn with a given position,
 * anchor and colours. openItem always starts from the menu with the cursor on new game, and
 * leaveWithFire checks that leaving sends nothing online. The pause test also uses raw key codes
 * and hideNotify. The high-score test walks name entry letter by letter, then reloads the stored
 * scores.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens around play: the showcase, the main menu and its screens, the pause, and a new
 * high score through name entry.
 */
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @Test
    public void theShowcaseRunsUntilAKeyThenTheMenuPlaysAOneScreenSceneBehind() {
        GameCanvas.startShowcase();
        Emulator.ticks(3);
        assertEquals(GameCanvas.STATE_SHOWCASE, GameCanvas.screenState);
        // The showcase text is wrapped into lines, and the first shown line must begin message
        // 126.
        assertTrue(GameCanvas.messages[126].startsWith(GameCanvas.wrappedLines[0]));
        assertNull("the showcase drops the images", GameCanvas.kindSheets[0]);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertFalse(GameCanvas.scenePlaying);
        // Going to the menu must reload the sheet of each of the 48 kinds and point its sprite at
        // that same image.
        for (int kind = 0; kind < 48; kind++) {
            assertSame(GameCanvas.kindSheets[kind], GameCanvas.kindSprites[kind].image);
            assertNotNull(GameCanvas.kindSheets[kind]);
        }
        assertTrue(GameCanvas.inMenuScene);
        // In the menu scene the player keeps its height over 300 ticks, while a level-1 fish must
        // move within 3 ticks.
        int y = GameData.player.posY;
        Emulator.ticks(300);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertEquals(y, GameData.player.posY);
        GameData fish = Emulator.actorAtLevel(1);
        int x = fish.posX;
        int fishY = fish.posY;
        Emulator.ticks(3);
        assertTrue("fish swim", fish.posX != x || fish.posY != fishY);
    }

    /**
     * From the menu, opens item (counted from new game) and draws its screen once.
     */
    private static void openItem(int item) {
        // Setting menuStartItem to 0 before entering the menu puts the cursor on new game, so item
        // n is reached with n taps of DOWN. The last tick draws the opened screen.
        GameCanvas.menuStartItem = 0;
        GameCanvas.changeState(GameCanvas.STATE_MENU);
        for (int down = 0; down < item; down++) {
            Emulator.tap(Canvas.DOWN);
        }
        Emulator.tap(Canvas.FIRE);
        GameCanvas.tick();
    }

    /**
     * Fire leaves the screen for the menu and sends nothing, not even with a friend's number
     * typed earlier on the SMS screen.
     */
    private static void leaveWithFire() {
        // A friend's number is typed first so that a Fire which sent anything would set
        // netStarted.
        GameCanvas.friendNumber = "15000002222";
        GameCanvas.netStarted = false;
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertFalse("no online task", GameCanvas.netStarted);
    }

    @Test
    public void theMenuOpensHighScoreHelpAndCreditsEachDrawnAsItselfAndFireOnlyReturns() throws Exception {
        GameCanvas.highScore = 4321;
        GameCanvas.highScoreName = "BAB";
        openItem(1);
        assertEquals(GameCanvas.STATE_HIGH_SCORE, GameCanvas.screenState);
        // The high-score line is drawn centred at x 120, white on black, and must sit on row 155.
        assertEquals(155, Emulator.rowOf("BAB 4321", 120, Graphics.HCENTER, 0xFFFFFF, 0));
        leaveWithFire();

        openItem(2);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.screenState);
        // Only the first line of the help, broken at width 220, is looked for.
        String help = GameCanvas.breakLines(GameCanvas.messages[GameCanvas.M_HELP_TEXT], 220)[0];
        assertEquals(20, Emulator.rowOf(help, 10, Graphics.LEFT, 0xFFFFFF, 0x003366));
        leaveWithFire();

        openItem(3);
        assertEquals(GameCanvas.STATE_CREDITS, GameCanvas.screenState);
        String credits = GameCanvas.breakLines(GameCanvas.credits[0], 240)[0];
        int y = -1000;
        // Ticks until the first credit line has scrolled onto the screen at row 2 or below, for at
        // most 400 ticks.
        for (int i = 0; i < 400 && (y = Emulator.rowOf(credits, 120, Graphics.HCENTER, 0xFFFFFF, 0x003366)) < 2; i++) {
            GameCanvas.tick();
        }
        assertTrue("the credits show", y >= 2);
        GameCanvas.tick();
        // One more tick moves it up by exactly 2 rows.
        assertEquals("and scroll up", y - 2, Emulator.rowOf(credits, 120, Graphics.HCENTER, 0xFFFFFF, 0x003366));
        leaveWithFire();
    }

    @Test
    public void aSoftKeyOrHidingTheScreenPausesPlayUntilResumeOrBackToTheMenu() {
        Emulator.newGame();
        // Raw code -6 is sent rather than a game action, as a soft key has none.
        GameMidlet.gameScreen.keyPressed(-6);
        GameMidlet.gameScreen.keyReleased(-6);
        GameCanvas.tick();
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        int x = GameData.player.posX;
        int ticks = GameCanvas.tickCount;
        int right = GameMidlet.gameScreen.getKeyCode(Canvas.RIGHT);
        GameMidlet.gameScreen.keyPressed(right);
        // RIGHT is held for 5 ticks while paused. Neither the player nor tickCount may change.
        Emulator.ticks(5);
        GameMidlet.gameScreen.keyReleased(right);
        assertEquals(x, GameData.player.posX);
        assertEquals(ticks, GameCanvas.tickCount);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);

        GameMidlet.gameScreen.hideNotify();
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        // DOWN then FIRE picks the second pause item, which leads back to the menu scene. Hiding
        // the screen there leaves the menu unchanged.
        Emulator.tap(Canvas.DOWN);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertTrue(GameCanvas.inMenuScene);
        GameMidlet.gameScreen.hideNotify();
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
    }

    @Test
    public void aNewHighScoreAsksTheNameWithWrappingLettersAndCursorAndKeepsIt() {
        Emulator.newGame();
        // Adding 70 to the stored high score makes this score the new high score. Setting the last
        // stage sends the tally on to name entry.
        int score = GameCanvas.highScore + 70;
        GameData.pendingScore = score;
        GameCanvas.currentLevel = GameData.lastStage;
        GameCanvas.changeState(GameCanvas.STATE_TALLY);
        Emulator.ticks(11);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_NAME, GameCanvas.screenState);
        assertEquals("AAA", GameCanvas.enteredName);
        // Trace from AAA: UP raises the first letter to B, RIGHT moves to the second, and DOWN
        // wraps A to Z, giving BZA. UP wraps Z back to A. Two LEFTs move to the first letter and
        // then wrap the cursor to the third, and UP makes it B, giving BAB.
        Emulator.tap(Canvas.UP);
        Emulator.tap(Canvas.RIGHT);
        Emulator.tap(Canvas.DOWN);
        assertEquals("BZA", GameCanvas.enteredName);
        Emulator.tap(Canvas.UP);
        Emulator.tap(Canvas.LEFT);
        Emulator.tap(Canvas.LEFT);
        Emulator.tap(Canvas.UP);
        assertEquals("BAB", GameCanvas.enteredName);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_GAME_OVER, GameCanvas.screenState);

        // The in-memory values are cleared so that loadScores must read the stored score and name.
        GameCanvas.highScore = 0;
        GameCanvas.highScoreName = "";
        GameCanvas.loadScores();
        assertEquals(score, GameCanvas.highScore);
        assertEquals("BAB", GameCanvas.highScoreName);
        Emulator.ticks(11);
        Emulator.tap(Canvas.LEFT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
    }
}
