/*
 * Plays level 1 by driving GameCanvas.tick directly instead of a thread, so each step is exact.
 * Each test begins with a new game from the menu and three settling ticks. The helpers place a
 * fish or the player at the other's mouth so that the next tick resolves a bite. The tests then
 * check score, growth, lives, banners and the state the screen reaches.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Level 1 played through GameData as GameCanvas runs it: new game from the menu, eating, growing,
 * losing lives and clearing the level.
 */
public class PlayLevelTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh emulator and a new game, because the game's state is
        // static and shared between tests.
        Emulator.start();
        Emulator.newGame();
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        Emulator.ticks(3);
    }

    /**
     * Puts the fish on the player's mouth and runs one tick.
     */
    private static void feed(GameData fish) {
        GameData player = GameData.player;
        // The mouth offset is shifted left by 8 to match posX's scale, so an offset of 12 adds
        // 3072 to the player's posX.
        fish.posX = player.posX + (Emulator.mouthX(0, player.level, player.flipX) << 8);
        fish.posY = player.posY;
        GameCanvas.tick();
    }

    /**
     * Puts the player in the mouth of the fish and runs one tick.
     */
    private static void bite(GameData fish, int kind) {
        // Kind 7 and level 0 are passed here, whereas feed passes kind 0 and the player's level,
        // so the offset is measured on the biting fish.
        fish.posX = GameData.player.posX - (Emulator.mouthX(kind, 0, fish.flipX) << 8);
        fish.posY = GameData.player.posY;
        GameCanvas.tick();
    }

    private static GameData findPose(int pose, int layer) {
        // Walks the linked list of active actors from activeHead through nextActive until a
        // negative index ends it. It returns the first non-player match, or null.
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.nextActive[j]) {
            GameData actor = GameCanvas.actorPool[j];
            if (actor != GameData.player && actor.pose == pose && actor.layer == layer) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void eatingSmallerFishScoresGrowsThePlayerAndReachingTheGoalClearsTheLevel() {
        GameData player = GameData.player;
        assertEquals(GameData.stageTable[0][0], player.level);
        GameData small = Emulator.actorAtLevel(1);
        GameData medium = Emulator.actorAtLevel(3);
        assertNotNull(small);
        assertNotNull(medium);
        // Removes every level-5 actor, one per pass until none is found, so that none can bite the
        // player during the feeding steps.
        for (GameData big; (big = Emulator.actorAtLevel(5)) != null;) {
            GameCanvas.deactivateActor(big.slot);
        }

        int score = GameData.pendingScore;
        feed(small);
        assertEquals(score + GameData.unitTable[0][7], GameData.pendingScore);
        // A slot of -1 shows that the eaten fish was deactivated.
        assertEquals(-1, small.slot);
        assertNotNull("score popup", findPose(6, 12));

        // Setting distance to the stage's first threshold and ticking once should raise the level
        // by exactly one.
        GameData.distance = GameData.stageTable[0][1];
        GameCanvas.tick();
        assertEquals(GameData.stageTable[0][0] + 1, player.level);
        // The pose group is (pose - 1) / 6, so pose 13 gives (13 - 1) / 6 = 2.
        assertEquals(2, (player.pose - 1) / 6);

        score = GameData.pendingScore;
        feed(medium);
        assertEquals(score + GameData.unitTable[1][7], GameData.pendingScore);

        GameData.distance = GameData.goalDist;
        boolean banner = false;
        // The clear banner is checked on every tick because it may appear and go again before the
        // state leaves play. The loop stops at 400 ticks so that a stuck level fails instead of
        // hanging.
        for (int i = 0; i < 400 && GameCanvas.screenState == GameCanvas.STATE_PLAY; i++) {
            GameCanvas.tick();
            banner |= findPose(1, 100) != null;
        }
        assertTrue("clear banner", banner);
        assertEquals(GameCanvas.STATE_TALLY, GameCanvas.screenState);
    }

    @Test
    public void biggerFishCostsTheLastLifeWithTheBannerAndTheGameReturnsToTheMenu() {
        GameData.lives = 1;
        int highScore = GameCanvas.highScore;
        // The high score is raised to the maximum so that the score cannot beat it. The finally
        // block puts the static value back for later tests.
        GameCanvas.highScore = Integer.MAX_VALUE;
        try {
            bite(Emulator.actorAtLevel(5), 7);
            assertEquals(0, GameData.lives);
            assertNotNull("life-lost banner", findPose(0, 100));
            Emulator.ticks(80);
            assertEquals(GameCanvas.STATE_GAME_OVER, GameCanvas.screenState);
            Emulator.tap(Canvas.LEFT);
            assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        } finally {
            GameCanvas.highScore = highScore;
        }
    }

    @Test
    public void aHitPlayerEatsNothingUntilItRespawnsSoABiterCostsOneLife() {
        // While the hit player has pose 0, the biter is placed back at its mouth and the small
        // fish fed on each of 10 ticks. Neither the score nor the lives may change after the first
        // bite.
        int lives = GameData.lives;
        GameData big = Emulator.actorAtLevel(5);
        GameData small = Emulator.actorAtLevel(1);
        bite(big, 7);
        assertEquals(lives - 1, GameData.lives);
        int score = GameData.pendingScore;
        for (int i = 0; i < 10; i++) {
            assertEquals(0, GameData.player.pose);
            big.posX = GameData.player.posX - (Emulator.mouthX(7, 0, big.flipX) << 8);
            big.posY = GameData.player.posY;
            feed(small);
        }
        assertEquals(score, GameData.pendingScore);
        assertEquals(lives - 1, GameData.lives);
    }
}
