import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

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
        assertTrue(GameCanvas.messages[126].startsWith(GameCanvas.wrappedLines[0]));
        assertNull("the showcase drops the images", GameCanvas.gliCache[0]);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertFalse(GameCanvas.ready);
        for (int kind = 0; kind < 48; kind++) {
            assertSame(GameCanvas.gliCache[kind], GameCanvas.entries[kind].image);
            assertNotNull(GameCanvas.gliCache[kind]);
        }
        assertTrue(GameCanvas.dialogOpen);
        int y = GameData.player.posY;
        Emulator.ticks(300);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertEquals(y, GameData.player.posY);
        assertNotSame("fish swim", GameData.player, GameCanvas.actorPool[GameCanvas.activeHead]);
    }

    @Test
    public void theMenuOpensHighScoreHelpAndCreditsAndAKeyReturns() {
        int[] states = {GameCanvas.STATE_HIGH_SCORE, GameCanvas.STATE_HELP, GameCanvas.STATE_CREDITS};
        for (int i = 0; i < states.length; i++) {
            GameCanvas.playerSubState = 0;
            GameCanvas.changeState(GameCanvas.STATE_MENU);
            for (int down = 0; down <= i; down++) {
                Emulator.tap(Canvas.DOWN);
            }
            Emulator.tap(Canvas.FIRE);
            assertEquals(states[i], GameCanvas.screenState);
            Emulator.ticks(3);
            Emulator.tap(Canvas.LEFT);
            assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        }
    }

    @Test
    public void aSoftKeyOrHidingTheScreenPausesPlayUntilResumeOrBackToTheMenu() {
        Emulator.newGame();
        GameMidlet.gameScreen.keyPressed(-6);
        GameMidlet.gameScreen.keyReleased(-6);
        GameCanvas.tick();
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        int x = GameData.player.posX;
        int ticks = GameCanvas.tickCount;
        int right = GameMidlet.gameScreen.getKeyCode(Canvas.RIGHT);
        GameMidlet.gameScreen.keyPressed(right);
        Emulator.ticks(5);
        GameMidlet.gameScreen.keyReleased(right);
        assertEquals(x, GameData.player.posX);
        assertEquals(ticks, GameCanvas.tickCount);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);

        GameMidlet.gameScreen.hideNotify();
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        Emulator.tap(Canvas.DOWN);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        assertTrue(GameCanvas.dialogOpen);
        GameMidlet.gameScreen.hideNotify();
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
    }

    @Test
    public void aNewHighScoreAsksTheNameWithWrappingLettersAndCursorAndKeepsIt() {
        Emulator.newGame();
        int score = GameCanvas.highScore + 70;
        GameData.pendingScore = score;
        GameCanvas.currentLevel = GameData.lastStage;
        GameCanvas.changeState(GameCanvas.STATE_TALLY);
        Emulator.ticks(11);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_NAME, GameCanvas.screenState);
        assertEquals("AAA", GameCanvas.enteredName);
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
