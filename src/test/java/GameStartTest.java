/*
 * Checks what the start leaves once the emulator reaches the menu: the MIDlet registered with the
 * game screen current, the unit, animation and stage tables loaded, sprites and images present,
 * and text passing its check value. A second test feeds loadText text whose first line is its hash
 * code, shows that a wrong hash sets the failed check, and shows that the player then cannot move
 * in a new game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * The start: the MIDlet registers, loads the text and its tables, shows the game screen and
 * reaches the menu; and the text's check value.
 */
public class GameStartTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @Test
    public void startLoadsTheGameAndShowsTheMenuOnTheGameScreen() {
        assertNotNull(GameMidlet.instance);
        assertSame(GameMidlet.gameScreen, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertEquals(28, GameData.unitTable.length);
        assertEquals(15, GameData.unitTable[0].length);
        assertEquals(6, GameData.animTable.length);
        assertEquals(GameData.lastStage + 1, GameData.stageTable.length);
        assertNotNull(GameCanvas.kindSprites[48]);
        assertNotNull(GameCanvas.kindSheets[0]);
        assertNotNull(GameCanvas.numberImage);
        assertFalse(GameCanvas.textCheckFailed());
    }

    @Test
    public void textFailingItsCheckValueFreezesPlay() throws Exception {
        StringBuffer text = new StringBuffer("0\n");
        for (int i = 0; i < GameCanvas.messages.length; i++) {
            text.append(GameCanvas.messages[i]).append(i + 1 < GameCanvas.messages.length ? "\n" : "");
        }
        String shipped = text.toString().substring(2);
        try {
            GameCanvas.loadText(shipped.hashCode() + "\n" + shipped);
            assertFalse(GameCanvas.textCheckFailed());
            GameCanvas.loadText((shipped.hashCode() + 1) + "\n" + shipped);
            assertTrue(GameCanvas.textCheckFailed());
            Emulator.newGame();
            GameData player = GameData.player;
            int x = player.posX;
            // LEFT is held for five ticks, yet posX stays where it was.
            GameMidlet.gameScreen.keyPressed(GameMidlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
            Emulator.ticks(5);
            GameMidlet.gameScreen.keyReleased(GameMidlet.gameScreen.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
            assertEquals(x, player.posX);
        } finally {
            // The passing text is loaded again even when an assertion fails, so later tests in the
            // shared emulator see the shipped messages.
            GameCanvas.loadText(shipped.hashCode() + "\n" + shipped);
            GameCanvas.textCheckFailed();
        }
    }
}
