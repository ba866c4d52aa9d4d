/*
 * Checks three rules GameCanvas keeps under play, with the game held in the loading state. Key
 * polling latches a press and release that fall between two polls, and reports a press as new only
 * on its first poll. The active list is singly linked through nextActive, gets new actors at its
 * head and can lose an actor from any position. Level 1's placements are read into widths,
 * heights, bounds and hold flags, and come alive only when placeReached finds the camera near
 * them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules GameCanvas adds under play: key latching, the active list and reading placements.
 */
public class GameCanvasRulesTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // The loading state plus endKeys gives every test a start with no key down and no tap
        // latched from an earlier test in the shared emulator.
        GameCanvas.changeState(GameCanvas.STATE_LOADING);
        GameCanvas.endKeys();
    }

    private static void press(int keyCode) {
        GameMidlet.gameScreen.keyPressed(keyCode);
    }

    private static void release(int keyCode) {
        GameMidlet.gameScreen.keyReleased(keyCode);
    }

    @Test
    public void aTapCountsOnceAndAPressOnlyOnItsFirstTick() {
        int left = GameMidlet.gameScreen.getKeyCode(Canvas.LEFT);
        press(left);
        release(left);
        GameCanvas.pollKeys();
        assertTrue(GameCanvas.keyLatched(4));
        assertTrue(GameCanvas.keyJustPressed(4));
        assertFalse(GameCanvas.keyHeld(4));
        GameCanvas.endKeys();
        GameCanvas.pollKeys();
        assertFalse(GameCanvas.keyLatched(4));
        assertFalse(GameCanvas.anyKeyLatched());

        // Two keys stay down over two polls: the first poll reports each as just pressed, and the
        // second reports both held but neither new nor latched. Releasing both and calling endKeys
        // leaves no key held.
        press(GameMidlet.gameScreen.getKeyCode(Canvas.FIRE));
        press(Canvas.KEY_NUM5);
        GameCanvas.pollKeys();
        assertTrue(GameCanvas.keyJustPressed(512));
        assertTrue(GameCanvas.keyJustPressed(1048576));
        GameCanvas.endKeys();
        GameCanvas.pollKeys();
        assertTrue(GameCanvas.keyHeld(512 | 1048576));
        assertFalse(GameCanvas.keyJustPressed(512));
        assertFalse(GameCanvas.keyLatched(1048576));
        release(GameMidlet.gameScreen.getKeyCode(Canvas.FIRE));
        release(Canvas.KEY_NUM5);
        GameCanvas.endKeys();
        assertFalse(GameCanvas.anyKeyHeld());
    }

    @Test
    public void theActiveListLinksAtTheHeadAndUnlinksFromAnywhere() {
        GameCanvas.initActors();
        GameData a = GameCanvas.activateActor(-1, true);
        GameData b = GameCanvas.activateActor(-1, true);
        GameData c = GameCanvas.activateActor(-1, true);
        assertEquals(c.slot, GameCanvas.activeHead);
        assertEquals(b.slot, GameCanvas.nextActive[c.slot]);
        int bSlot = b.slot;
        // Unlinking b sets b.slot to -1 but leaves nextActive at b's old slot pointing at a, so a
        // loop standing on b when it is removed still reaches the rest of the list.
        GameCanvas.deactivateActor(bSlot);
        assertEquals(-1, b.slot);
        assertEquals(a.slot, GameCanvas.nextActive[c.slot]);
        assertEquals("a walk standing on b goes on", a.slot, GameCanvas.nextActive[bSlot]);
        GameCanvas.deactivateActor(bSlot);
        GameCanvas.deactivateActor(c.slot);
        assertEquals(a.slot, GameCanvas.activeHead);
        assertEquals(-1, GameCanvas.nextActive[a.slot]);

        // With only a left active, POOL_SIZE - 1 more activations fill the pool, and one more
        // returns null.
        for (int i = 1; i < GameCanvas.POOL_SIZE; i++) {
            assertNotNull(GameCanvas.activateActor(-1, true));
        }
        assertNull(GameCanvas.activateActor(-1, true));
    }

    @Test
    public void placementsAreReadAndComeAliveWhereTheCameraIs() throws Exception {
        GameCanvas.loadLevel(1);
        GameCanvas.initActors();
        assertEquals(240, GameCanvas.levelPixelWidths[0]);
        assertEquals(320, GameCanvas.heights[0]);
        assertEquals(150, GameCanvas.entryBounds[1]);
        assertEquals(132, GameCanvas.entryBounds[2]);
        assertEquals(0, GameCanvas.levelData[GameCanvas.entryOffsets[0] + 2]);
        assertEquals(48, GameCanvas.levelData[GameCanvas.entryOffsets[4] + 2]);
        assertEquals(-1, GameCanvas.sceneFor(0));

        // Placement 0 puts the player at pixel (120, 160), held in 8-bit fixed point: 120 << 8 =
        // 30720.
        GameData player = GameCanvas.activateActor(0, true);
        assertEquals(120 << 8, player.posX);
        assertEquals(160 << 8, player.posY);
        assertEquals(1, player.pose);
        assertEquals(0x50, GameCanvas.actorHold[0]);

        GameCanvas.actorHold[5] |= 0x400;
        GameCanvas.cameraX = 1000;
        // With the camera at x 1000, placement 4 is out of reach and stays unmarked. Back at the
        // origin it gets 0x50, as 6 does; 5, marked 0x400 beforehand, keeps only that mark.
        GameCanvas.placeReached();
        assertEquals(GameCanvas.actorHold[4], 0);
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.placeReached();
        assertEquals("templates with empty bounds", 0, GameCanvas.actorHold[1] | GameCanvas.actorHold[2] | GameCanvas.actorHold[3]);
        assertEquals(0x50, GameCanvas.actorHold[4]);
        assertEquals("done", 0x400, GameCanvas.actorHold[5]);
        assertEquals(0x50, GameCanvas.actorHold[6]);
    }
}
