/*
 * Plays levels 1 to 7 tick by tick through GameCanvas.tick and checks, through GameData's statics,
 * what each kind of level does. Helpers find actors by walking the active list from activeHead.
 * They move the player so its mouth lands on an actor, so that one tick eats it. Tests start
 * levels directly with startLevel and force counters such as tickCount, cameraX, countdown,
 * timeLeft and distance, so a rule shows in few ticks. Positions are 8-bit fixed point, so pixel
 * values appear shifted left by 8.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The shipped levels after the first, played through GameData as GameCanvas runs them: scrolling,
 * enemy patterns, the hazard, items, the timed level, the cutscene, the bosses, the snake, attack
 * and combo, and the tally between levels.
 */
public class LevelsTest {

    @Before
    public void setUp() throws Exception {
        // The emulator and GameData's statics are shared by every test, so lives and both scores
        // are reset to one known start.
        Emulator.start();
        GameData.lives = 3;
        GameData.pendingScore = 0;
        GameData.totalScore = 0;
    }

    private static int kind(GameData actor) {
        // GameData's declared field kind is read by reflection with setAccessible, and any failure
        // is rethrown unchecked so callers need no throws clause.
        try {
            Field field = GameData.class.getDeclaredField("kind");
            field.setAccessible(true);
            return field.getInt(actor);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first active actor of the kind in the pose (-1 for any), or null.
     */
    private static GameData find(int kind, int pose) {
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.nextActive[j]) {
            GameData actor = GameCanvas.actorPool[j];
            if (kind(actor) == kind && (pose < 0 || actor.pose == pose)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Puts the middle of the player's mouth on the actor and runs one tick.
     */
    private static void feed(GameData actor) {
        GameData player = GameData.player;
        // The player's x is set so the middle of its mouth, taken from the frame numbered by
        // player.level in kind 0's sprite, lands on the actor's x. For example a middle of 20
        // pixels, not flipped, gives actor.posX - 5120.
        player.posX = actor.posX - (Emulator.mouthX(0, player.level, player.flipX) << 8);
        player.posY = actor.posY;
        GameCanvas.tick();
    }

    /**
     * Removes every fish, so that only the actor fed next is eaten.
     */
    private static void clearFish() {
        // Every non-player actor with level 0 or more is removed mid-walk; this works because
        // deactivateActor leaves the removed slot's nextActive in place.
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.nextActive[j]) {
            if (GameCanvas.actorPool[j] != GameData.player && GameCanvas.actorPool[j].level >= 0) {
                GameCanvas.deactivateActor(j);
            }
        }
    }

    private static void ticksUntil(int state, int max) {
        // At most max ticks are run, and the assert fails the test if the state never comes.
        for (int i = 0; i < max && GameCanvas.screenState != state; i++) {
            GameCanvas.tick();
        }
        assertEquals(state, GameCanvas.screenState);
    }

    @Test
    public void eachScrollModeMovesTheCameraThreePixelsATickAndPlacementsComeAliveWhenReached() {
        // Each row holds level, expected scroll mode, and pixels per tick in x and y. Level 2, for
        // example, moves the camera up 3 a tick, so ten ticks take 30 off cameraY.
        int[][] modes = {{1, 0, 3, 0}, {2, 1, 0, -3}, {3, 2, 0, 3}};
        for (int[] mode : modes) {
            GameCanvas.startLevel(mode[0]);
            GameCanvas.tick();
            assertTrue(GameCanvas.autoScroll);
            assertEquals(mode[1], GameCanvas.scrollMode);
            int x = GameCanvas.cameraX;
            int y = GameCanvas.cameraY;
            Emulator.ticks(10);
            assertEquals(x + 10 * mode[2], GameCanvas.cameraX);
            assertEquals(y + 10 * mode[3], GameCanvas.cameraY);
            // Up to 60 more ticks are allowed for a kind 37 actor to appear, showing that
            // scrolling reaches placements.
            for (int i = 0; i < 60 && find(37, -1) == null; i++) {
                GameCanvas.tick();
            }
            assertNotNull("particles", find(37, -1));
        }
        GameCanvas.startLevel(1);
        Emulator.ticks(2);
        // Two ticks into level 1 the placement at index 9 is still unmarked. After 120 ticks the
        // camera's right edge (cameraX + 240) has passed x 570, and the placement has the 0x40
        // bit.
        assertEquals("the fish at x 600 waits", 0, GameCanvas.actorHold[9]);
        Emulator.ticks(120);
        assertTrue(GameCanvas.cameraX + 240 > 570);
        assertEquals(0x40, GameCanvas.actorHold[9] & 0x40);
        // Putting the camera at x 1198 is expected to end level 1 in the tally within 300 ticks.
        GameCanvas.cameraX = 1198;
        ticksUntil(GameCanvas.STATE_TALLY, 300);
    }

    @Test
    public void theCameraHoldsWhileABossIsInTheLevelWithTheArrowPointingAtIt() {
        // Up to 400 ticks are allowed for level 6's boss, kind 31, to become the anchor. One tick
        // later the camera locks, and five more ticks leave cameraX unchanged.
        GameCanvas.startLevel(6);
        for (int i = 0; i < 400 && GameData.anchor == null; i++) {
            GameCanvas.tick();
        }
        assertEquals(31, kind(GameData.anchor));
        GameCanvas.tick();
        assertTrue(GameCanvas.cameraLocked);
        int x = GameCanvas.cameraX;
        Emulator.ticks(5);
        assertEquals(x, GameCanvas.cameraX);
        assertNotNull(GameData.arrowActor);
        // Addition binds tighter than the shift, so the arrow sits at (cameraX + 220) << 8, 220
        // pixels into the screen.
        assertEquals(GameCanvas.cameraX + 220 << 8, GameData.arrowActor.posX);
    }

    @Test
    public void formationsGatherAroundTheirOwnerAndTimedGroupsComeLater() {
        GameCanvas.startLevel(1);
        Emulator.ticks(2);
        // A kind 48 actor in pose 2 owns level 1's formation, and level 2 has a kind 48 actor in
        // pose 11 as its group timer.
        GameData owner = find(48, 2);
        assertNotNull("formation owner", owner);
        GameCanvas.startLevel(2);
        Emulator.ticks(2);
        assertNotNull("group timer", find(48, 11));
        int waited = 0;
        for (; waited < 300 && find(15, -1) == null; waited++) {
            GameCanvas.tick();
        }
        assertNotNull(find(15, -1));
        // Rows of unitTable are indexed by kind minus 5, so kind 15's delay is unitTable[10][11];
        // the first kind 15 may appear at most two ticks before it.
        assertTrue("after the timer's ticks", waited >= GameData.unitTable[15 - 5][11] - 2);
    }

    @Test
    public void theHazardDropsPickupsThatScore() throws Exception {
        GameCanvas.startLevel(4);
        GameData pickup = null;
        // For up to 3000 ticks lives and timeLeft are topped up so the run never ends, and any
        // dialog is dismissed with FIRE. A kind 33 pickup in pose 6 or 7 is taken only while the
        // player's pose is not 0.
        for (int i = 0; i < 3000 && pickup == null; i++) {
            GameData.lives = 3;
            GameData.timeLeft = 600;
            if (GameCanvas.screenState == GameCanvas.STATE_DIALOG) {
                Emulator.tap(Canvas.FIRE);
            } else {
                GameCanvas.tick();
            }
            if (GameData.player.pose != 0) {
                pickup = find(33, 6) != null ? find(33, 6) : find(33, 7);
            }
        }
        assertNotNull("a pickup while the player can eat", pickup);
        // Without the other fish, and with the player aside, only the hazard can cover the pickup.
        clearFish();
        // The player is moved 100 pixels toward the wider side of the screen: right when the
        // pickup is in the left half (screen x under 120), left otherwise.
        GameData.player.posX = pickup.posX + ((pickup.posX >> 8) - GameCanvas.cameraX < 120 ? 100 << 8 : -100 << 8);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.drawActors(GameCanvas.screenGraphics);
        // The screen array is row-major and 240 wide, so a pickup at screen (130, 50) reads index
        // 50 * 240 + 130 = 12130.
        int at = ((pickup.posY >> 8) - GameCanvas.cameraY) * 240 + (pickup.posX >> 8) - GameCanvas.cameraX;
        int shown = Emulator.screen()[at];
        assertTrue(drawsSomething(pickup));
        // The pixel shown with all actors drawn must equal the one drawn by the pickup alone, so
        // nothing else covers it.
        assertEquals("on the screen, not under the hazard", Emulator.screen()[at], shown);
        int score = GameData.pendingScore;
        // Pose 6 pickups score attackTable[0][2] and pose 7 pickups attackTable[0][3].
        int points = pickup.pose == 6 ? GameData.attackTable[0][2] : GameData.attackTable[0][3];
        feed(pickup);
        assertEquals(-1, pickup.slot);
        assertEquals(score + points, GameData.pendingScore);
    }

    @Test
    public void itemSpawnersBringTheirItemAndCollectingItActs() {
        GameCanvas.startLevel(3);
        GameCanvas.tick();
        // Setting tickCount one below the spawn tick in animTable (row kind minus 38) makes the
        // next tick bring the item. Eating kind 42 adds animTable[4][2] to the pending score.
        GameCanvas.tickCount = GameData.animTable[42 - 38][1] - 1;
        GameCanvas.tick();
        GameData item = find(42, 0);
        assertNotNull(item);
        int score = GameData.pendingScore;
        clearFish();
        feed(item);
        assertEquals(-1, item.slot);
        assertEquals(score + GameData.animTable[42 - 38][2], GameData.pendingScore);

        GameCanvas.startLevel(4);
        Emulator.ticks(2);
        GameCanvas.tickCount = GameData.animTable[40 - 38][1] - 1;
        GameCanvas.tick();
        GameData bubbles = find(40, 0);
        // The bubbles start below the screen (posY at or past 320 << 8) and get up to 30 ticks to
        // rise into view. Eating them brings a pose 1 kind 40 actor, and eating kind 43 adds one
        // life.
        for (int i = 0; i < 30 && bubbles.posY >= 320 << 8; i++) {
            GameCanvas.tick();
        }
        assertTrue("rises into view", bubbles.slot >= 0 && bubbles.posY < 320 << 8);
        assertNull(find(40, 1));
        feed(bubbles);
        assertNotNull("an enemy in a bubble", find(40, 1));

        GameCanvas.tickCount = GameData.animTable[43 - 38][1] - 1;
        GameCanvas.tick();
        int lives = GameData.lives;
        feed(find(43, 0));
        assertEquals(lives + 1, GameData.lives);
    }

    @Test
    public void theCutsceneMovesItsActorsOpensTheDialogAndEndsBeforeTheClockRuns() {
        // Level 4 is timed and opens with a cutscene. Its first step's actors are a kind 21 fish
        // bound to slot 0 and a kind 16 actor bound to slot 1.
        GameCanvas.startLevel(4);
        GameCanvas.tick();
        assertTrue(GameData.timedMode);
        assertTrue(GameCanvas.scenePlaying);
        assertEquals(0, GameCanvas.cutsceneIndex);
        GameData fish = find(21, -1);
        assertEquals(0, fish.targetSlot);
        assertEquals(1, find(16, -1).targetSlot);
        int time = GameData.timeLeft;
        Emulator.ticks(13);
        assertEquals("tick 12 of the 24 from 280 at step 0 to 160 at step 8", 220 << 8, fish.posX);
        // The first dialog shows messages[12] as its first line and pauses play; five ticks do not
        // close it, and only FIRE returns to play unpaused.
        ticksUntil(GameCanvas.STATE_DIALOG, 100);
        assertEquals(GameCanvas.messages[12], GameCanvas.wrappedLines[0]);
        assertTrue(GameData.paused);
        Emulator.ticks(5);
        assertEquals(GameCanvas.STATE_DIALOG, GameCanvas.screenState);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertFalse(GameData.paused);
        ticksUntil(GameCanvas.STATE_DIALOG, 100);
        Emulator.ticks(4);
        Emulator.tap(Canvas.FIRE);
        // After the second dialog the scene ends within 100 ticks. The fish is removed, placement
        // 3 gets the 0x400 bit, and timeLeft is unchanged from before the scene.
        for (int i = 0; i < 100 && GameCanvas.scenePlaying; i++) {
            GameCanvas.tick();
        }
        assertFalse(GameCanvas.scenePlaying);
        assertEquals(-1, fish.slot);
        assertEquals(0x400, GameCanvas.actorHold[3] & 0x400);
        assertEquals("the clock stood still", time, GameData.timeLeft);
        // After the scene the clock drops by one a tick, and at one tick left the level ends in
        // the tally.
        Emulator.ticks(4);
        assertEquals(time - 4, GameData.timeLeft);
        GameData.timeLeft = 1;
        ticksUntil(GameCanvas.STATE_TALLY, 300);
    }

    @Test
    public void theBossTakesItsHitsThenTheLastBiteEndsTheLevel() {
        GameCanvas.startLevel(5);
        GameCanvas.tick();
        GameData boss = GameData.anchor;
        assertEquals(30, kind(boss));
        // The level 5 boss, kind 30, starts with bossHealth[0] hits left, and the arrow is up
        // while the boss is off screen to the right.
        assertEquals(GameData.bossHealth[0], GameData.countdown);
        assertNotNull("off screen to the right", GameData.arrowActor);
        // One hit is left, so the first bite takes countdown to 0. Later bites, within 200 ticks,
        // finish the boss.
        GameData.countdown = 1;
        for (int i = 0; i < 200 && !GameData.bossBeaten; i++) {
            boss.flipX = false;
            GameData.player.flipX = false;
            // Both face -x, and the player stands (rects[2] + 10) pixels right of the boss, since
            // the shift again applies after the sum.
            GameData.player.posX = boss.posX + (GameCanvas.kindSprites[30].rects[2] + 10 << 8);
            GameData.player.posY = boss.posY;
            GameCanvas.tick();
            if (i == 0) {
                assertEquals(0, GameData.countdown);
            }
        }
        assertEquals(-1, boss.slot);
        ticksUntil(GameCanvas.STATE_TALLY, 300);
        // The tally's total includes at least the boss's score, unitTable[25][13].
        assertTrue(GameData.totalScore >= GameData.unitTable[30 - 5][13]);
    }

    @Test
    public void theArrowShowsWhileTheBossIsOffScreenAndNothingOnceItIsInView() throws Exception {
        GameCanvas.startLevel(5);
        Emulator.ticks(20);
        GameData arrow = GameData.arrowActor;
        assertEquals(0, arrow.pose);
        assertTrue(drawsSomething(arrow));
        // Moving the player 100 pixels left of the boss turns the arrow to pose 1 within 20 ticks,
        // and ten ticks on it draws nothing.
        GameData.player.posX = GameData.anchor.posX - (100 << 8);
        for (int i = 0; i < 20 && arrow.pose == 0; i++) {
            GameCanvas.tick();
        }
        assertEquals(1, arrow.pose);
        Emulator.ticks(10);
        assertFalse("the pose's next loop", drawsSomething(arrow));
    }

    /**
     * Whether the actor alone, drawn on a black screen, changes a pixel.
     */
    private static boolean drawsSomething(GameData actor) throws Exception {
        // The screen is cleared to black and only this actor is drawn. Any pixel whose RGB is not
        // 0 counts, and alpha is masked off.
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        actor.draw(GameCanvas.screenGraphics);
        int[] pixels = Emulator.screen();
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bitingTheSnakesHeadRemovesTheSnakeAndEndsTheLevel() {
        // Eating the level 7 snake's head clears segments to null; by the tally, head and tail
        // have both left the pool.
        GameCanvas.startLevel(7);
        GameCanvas.tick();
        GameData head = GameData.anchor;
        GameData tail = GameData.tail;
        feed(head);
        assertNull(GameData.segments);
        ticksUntil(GameCanvas.STATE_TALLY, 300);
        assertEquals(-1, head.slot);
        assertEquals(-1, tail.slot);
    }

    @Test
    public void theSnakeHasNineSegmentsAndATailAndBitingTheTailHurtsIt() {
        GameCanvas.startLevel(7);
        GameCanvas.tick();
        assertEquals(32, kind(GameData.anchor));
        // The snake is a kind 32 head, nine kind 45 segments and a kind 46 tail.
        for (int i = 0; i < 9; i++) {
            assertEquals(45, kind(GameData.segments[i]));
        }
        assertEquals(46, kind(GameData.tail));
        int health = GameData.countdown;
        // A bite on the tail takes one from countdown and puts the first segment in hurt pose 8.
        // While the head stays in pose 3, up to 30 ticks pass; the segment is then in pose 11 or
        // 12.
        feed(GameData.tail);
        assertEquals(health - 1, GameData.countdown);
        GameData segment = GameData.segments[0];
        assertEquals("hurt", 8, segment.pose);
        for (int i = 0; i < 30 && GameData.anchor.pose == 3; i++) {
            GameCanvas.tick();
        }
        assertTrue("the segment leaves its hurt pose while the head is hurt", segment.pose == 11 || segment.pose == 12);
    }

    @Test
    public void eatingStartsTheComboAndFireRaisesTheShieldWhileStaminaLasts() {
        Emulator.newGame();
        GameCanvas.tick();
        GameData first = null;
        GameData second = null;
        // The first two level 1 actors are kept, other actors above level 0 are removed, and the
        // player and level 0 or lower actors stay.
        for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.nextActive[j]) {
            GameData actor = GameCanvas.actorPool[j];
            if (actor == GameData.player) {
                continue;
            } else if (actor.level == 1 && first == null) {
                first = actor;
            } else if (actor.level == 1 && second == null) {
                second = actor;
            } else if (actor.level > 0) {
                GameCanvas.deactivateActor(j);
            }
        }
        // The second fish is moved 60 pixels vertically toward the middle of the screen (down when
        // the first is above y 160), so the first bite takes only the first.
        second.posY = first.posY + (first.posY < 160 << 8 ? 60 << 8 : -60 << 8);
        int score = GameData.pendingScore;
        feed(first);
        assertTrue(GameData.comboActive);
        assertEquals(0, find(44, -1).pose);
        int gained = GameData.pendingScore - score;
        feed(second);
        // The second bite earns the first bite's points plus unitTable[0][7]. For example 10 and 5
        // make a second gain of 15 and a total of 25.
        assertEquals("the next of a kind in a combo counts once more", score + 2 * gained + GameData.unitTable[0][7], GameData.pendingScore);

        int fire = GameMidlet.gameScreen.getKeyCode(Canvas.FIRE);
        // Three ticks with FIRE held bring a kind 37 actor in pose 11 and drain stamina; two ticks
        // after release it is gone.
        GameMidlet.gameScreen.keyPressed(fire);
        Emulator.ticks(3);
        assertNotNull(find(37, 11));
        assertTrue(GameData.stamina < GameData.maxStamina);
        GameMidlet.gameScreen.keyReleased(fire);
        Emulator.ticks(2);
        assertNull(find(37, 11));
    }

    @Test
    public void theTallyAddsTheRoundScoreThenGoesOnAndTheLastLevelEndsTheGame() {
        Emulator.newGame();
        GameCanvas.tick();
        // One fish is eaten and distance is set to goalDist, so level 1 ends in the tally.
        feed(Emulator.actorAtLevel(1));
        GameData.distance = GameData.goalDist;
        ticksUntil(GameCanvas.STATE_TALLY, 300);
        // The tally's total equals the third value of the first bonus slot, plus that of the
        // second when there are two slots.
        assertEquals(GameData.totalScore, GameCanvas.bonusSlots[0][2] + (GameCanvas.bonusCount > 1 ? GameCanvas.bonusSlots[1][2] : 0));
        int score = GameData.pendingScore + GameData.totalScore;
        // After 11 tally ticks FIRE goes back to play. currentLevel reads 1, pendingScore carries
        // the pending and total scores together, and the bonus slots are emptied.
        Emulator.ticks(11);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(score, GameData.pendingScore);
        assertEquals(0, GameCanvas.bonusCount);

        GameCanvas.currentLevel = GameData.lastStage;
        GameCanvas.changeState(GameCanvas.STATE_TALLY);
        // With the last stage's tally and highScore at Integer.MAX_VALUE, which no int score
        // exceeds, FIRE leads to game over.
        GameCanvas.highScore = Integer.MAX_VALUE;
        Emulator.ticks(11);
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_GAME_OVER, GameCanvas.screenState);
    }
}
