/*
 * Runs every game actor. Each GameData is one entry of GameCanvas.actorPool: setup claims a placed
 * actor, spawnActor adds one at runtime, activate sets it up, and release or
 * GameCanvas.deactivateActor frees it. Each tick updateActor dispatches on kind (0 the player, 5
 * to 29 enemies, 30 and 31 bosses, 32 the snake head with kind 45 segments and a kind 46 tail, 33
 * hazards, 37 effects, 38 to 43 items, 48 controllers), and draw paints the actor and advances its
 * animation. Actors reach each other through the active list (activeHead, nextActive) and share a
 * large static state: the player and anchor references, distance and score, level-end flags and
 * the scratch rectangles rectA and rectB. Settings come from tables that parseTable builds from
 * message strings, and positions are fixed point with 8 fraction bits; the class also draws the
 * letterbox, the intro showcase and the credits.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

    /**
     * Set by activate for kind 0; almost every update reads it for eating, hits and steering, so a
     * kind 0 actor has to be active before the others update.
     */
    static GameData player;  //player
    private int idleCounter = 50;
    /**
     * Pool index while the entry is in use and -1 while it is free; setup refuses an entry whose
     * slot is already 0 or more, and release sets it back to -1.
     */
    int slot;
    /**
     * Index of the level placement this actor was loaded from, used with entryOffsets, entryBounds
     * and actorHold. killActor treats a negative value as a runtime spawn and credits parentSlot
     * instead.
     */
    int entryIndex;
    private int animTicks;
    private LevelFlags sprite; //Displayed Thing
    /**
     * Animation index into the sprite tables. The player uses a block of six poses per level, so
     * offset k at level L is pose k + 6L; pose 0 itself is the pose playerHit and game over set,
     * and playerProtected treats it as protected.
     */
    int pose;
    /**
     * Placement parameters read by setup. Controllers use params[0] as the placement whose kind
     * they spawn or drop, params[1] as the placement whose actorHold bit 0x40 triggers them (or -1
     * for at once), and params[2] as the time of a timed level.
     */
    private short[] params;
    private boolean flipY;
    boolean flipX;
    /**
     * Positions are fixed point with 8 fraction bits: posX >> 8 is the pixel x, so 256 is one
     * pixel and 768 is three.
     */
    int posX;
    int posY;
    /**
     * Per-tick velocity in the same fixed point. applyPose loads it from the sprite's motion
     * table, setSpeed sets velX to a signed speed, and aimAt reads the size of velX as the speed
     * before turning it into a vector.
     */
    private int velX;
    private int velY;
    private int jumpVel;
    /**
     * Saved position: saveHome records it for enemies and bosses, where homeY is the centre of
     * wandering targets; for the player it is where homing returns to.
     */
    private int homeX;
    private int homeY;
    /**
     * Layer value set per kind in activate, for example 11 for the player, 25 for the snake head,
     * 21 down to 13 for its segments and 100 for kinds 2, 4 and 34.
     */
    int layer;
    /**
     * Selects the branch in activate and updateActor and indexes kindSprites; enemies and bosses
     * use kind - 5 as their unitTable row, items kind - 38 as their animTable row.
     */
    private int kind;
    int zOrder;
    /**
     * Bit flags: 0x10 holds an animation on its last frame, 0x400 is copied into actorHold when
     * the entry is released, and 0x4000 makes draw remove the actor once animDone is set.
     */
    private int flags;
    /**
     * Ticks spent on the current frame; advanceFrame moves on when it reaches frameLength.
     */
    private int frameTime;
    /**
     * Ticks the current frame lasts, from the low 5 bits of the packed frame entry.
     */
    private int frameLength;
    /**
     * Image frame index for drawFrame, and the frame whose rectangles getBounds reads.
     */
    private int frame;
    /**
     * Position within the pose's frame list; -1 just after a looping pose has passed its end.
     */
    private int frameStep;
    /**
     * Set when a pose runs past its last frame and cleared only by changePose and applyPose, so a
     * looping pose keeps it true from its first wrap on.
     */
    boolean animDone;
    private int shotCount;
    /**
     * Row of the current cutscene's track table this actor follows in checkTrigger; set to -1 when
     * another actor starts a cutscene.
     */
    int targetSlot;
    /**
     * Track record matched last; checkTrigger walks it forward or back to the current cutscene
     * step.
     */
    int seqIndex = 0;
    /**
     * Set while a cutscene message is shown; checkTrigger does nothing while it stays set.
     */
    static boolean paused = false;
    /**
     * Height in pixels of each black bar drawLetterbox paints.
     */
    private static int bannerHeight = 40;
    /**
     * Shared scratch rectangles {left, top, right, bottom} in level pixels. overlaps writes rectB
     * whenever the rectangle passed in is not empty, and several loops reload rectA after filling
     * it for another actor, so neither holds a value across such calls.
     */
    static short rectA[] = new short[4];
    private static short rectB[] = new short[4];
    /**
     * Ticks since the last applyPose, counted in updateActor; changePose leaves it running.
     */
    private int age;
    /**
     * Behaviour group: for enemies unitTable column 14 plus 4, for items animTable column 3 plus
     * 37, 0 or 1 for kind 33, and the kind to spawn for a kind 48 pose 11 timer.
     */
    private int subKind;
    /**
     * The kind 44 combo display; touchesPlayer restarts its pose 0 on every bite.
     */
    private static GameData menuActor;
    /**
     * Item settings from parseTable, one row per kind from 38 up: column 0 rise speed in pixels, 1
     * drop interval for droppers, 2 lifetime or points, 3 behaviour code. Row 0 column 2 also sets
     * how long a speed-up lasts.
     */
    static short animTable[][];
    /**
     * True while a speed item's effect lasts; speedX and speedY stay doubled for that time,
     * counted by speedUpTimer.
     */
    private static boolean speedUp = false;
    private static int speedUpTimer = 0;
    /**
     * True while the player dashes from one edible on-screen enemy to the next; playerProtected
     * also counts it as protection.
     */
    static boolean homing = false;
    /**
     * Partner slot of a bubble link: an actor in a bubble points to the bubble, and the bubble
     * points back to the actor.
     */
    private int linkSlot;
    /**
     * True while the player's shield (effect pose 11) is up; the action key starts it and stamina
     * pays for it.
     */
    private static boolean attacking;
    private static boolean playing = false;
    /**
     * Sum of the bonus slots' third column at the end-of-level tally, added to totalScore.
     */
    private static int roundScore;
    static int totalScore;
    /**
     * Kind 33 settings, row 0: columns 0 and 1 spawn chances, 2 and 3 points, 4 to 6 pose delays,
     * 7 and 8 distance gains.
     */
    static short attackTable[][];
    static int maxTimer = 15;
    static int minTimer = 5;
    /**
     * Enemy and boss settings, one row per kind from 5 up. Columns read here: 0 and 1 min and max
     * speed, 2 and 3 group size, 4 and 5 cull margins, 6 player level needed to spawn, 7 points, 8
     * size level, 9 to 12 per-behaviour sizes, counts, times and chances, 13 distance or bonus
     * gain, 14 behaviour code.
     */
    static short unitTable[][];
    /**
     * A stunned enemy does not move. A stunned player has all four direction keys reversed and
     * cannot raise the shield; holding the action key shortens the stun instead.
     */
    private boolean stunned;
    private int stunTimer;
    /**
     * Kind of the subKind 19 actor that last stunned the player; its unitTable row gives the stun
     * bar's full length and how much each action-key tick removes.
     */
    private static int lastKind;
    /**
     * Speed in pixels that setSpeed mode 5 uses; the boss approach and charge set it.
     */
    private static int dropSpeed = 1;
    /**
     * Size rank for eating: an actor may eat one of lower level. activate sets -1, which keeps an
     * actor out of the eating loops, so spawners, initBoss and the player's activation set the
     * real value afterwards; touchesPlayer still lets a -1 actor be eaten.
     */
    int level;
    /**
     * Steps taken along the current aimAt leg; when it reaches animLength the actor picks a new
     * target. aimAt sets animLength to the leg's steps plus one.
     */
    private int animCounter;
    private int animLength;
    /**
     * Set by the shield on actors it pushes; a hidden enemy neither moves nor hurts, and the
     * shield's end clears it.
     */
    private boolean hidden;
    /**
     * True while the actor is inside a bubble (linkSlot points to it); such actors stop moving and
     * animating.
     */
    private boolean hasChild;
    /**
     * Ticks a subKind 13 actor waits before it may leap again; also how long it holds pose 5 in a
     * leap.
     */
    private int cooldown;
    /**
     * Short bounce state: the player bounces for a few ticks, a subKind 13 actor is leaping, and
     * other enemies are knocked back.
     */
    private boolean jumping;
    /**
     * Set once an enemy stops wandering: after fleeing, when its hp runs out, or when it swims
     * away after the level ends.
     */
    private boolean done;
    static int waveIndex = 0;
    /**
     * Drift for kinds 2 and 4: 1 moves them 1 px per tick toward -x, 2 toward +x, anything else
     * leaves them still; the player's activation sets 0.
     */
    static int driftDir;
    /**
     * Slot of the spawner controller whose hp counts this runtime-spawned enemy.
     */
    private int parentSlot;
    /**
     * Slot of the group owner (kind 48 pose 2) whose childSlots lists this enemy, or -1.
     */
    private int ownerSlot = -1;
    /**
     * Counter with a use per kind: a spawner's live count, remaining wander legs for subKinds 13,
     * 17 and 19, shots left for a pose 5 controller, and the number a score popup shows.
     */
    private int hp;
    /**
     * Set by a kind 48 pose 10 controller; such a level ends when timeLeft reaches 0, and eating
     * there resets distance instead of adding to it.
     */
    static boolean timedMode;
    static int timeLeft;
    /**
     * Set once a spawner or dropper controller has been triggered.
     */
    private boolean finished;
    /**
     * Spawn and cull margins in pixels, copied from the kind of the last spawnWave; they decide
     * how far off screen enemies appear and are removed.
     */
    private static int clipHigh = 150;
    private static int clipLow = 50;
    /**
     * Slots of a group owner's members; a removed member's entry becomes -1000, and the array is
     * dropped once none is left.
     */
    private short[] childSlots;
    private static int lastSeq;
    static boolean stageFlag;
    /**
     * Per-level rows: column 0 the player's starting level, then the distances at which the player
     * grows, the last entry being goalDist.
     */
    static short stageTable[][];
    /**
     * Distance that ends the level; 10000 in timed levels.
     */
    static int goalDist;
    /**
     * Respawn invincibility: playerRespawn sets it and it ends after 40 ticks counted in
     * dashTimer; the player blinks and is protected meanwhile.
     */
    private static boolean dashing;
    private static int dashTimer;
    /**
     * Distance from everything eaten this level; unlike distance it is never reset in timed or
     * scrolling levels.
     */
    private static int totalDist;
    /**
     * Progress toward goalDist and the growth thresholds, from eating enemies and kind 33 pickups.
     */
    static int distance;
    /**
     * Base points since the last effect pose 5; at 50 one spawns and the count restarts.
     */
    private static int comboCount;
    /**
     * Score carried to game over; compared with highScore to choose name entry.
     */
    static int pendingScore;
    /**
     * Set while an effect pose 5 is alive, so only one spawns at a time.
     */
    private static boolean warned;
    /**
     * Last growth threshold passed; playerHit sets distance back to it.
     */
    private static int maxDist;
    /**
     * Number of growth thresholds passed, which picks the next stageTable column.
     */
    private static int spawnIndex;
    static int lives;
    /**
     * True while a respawned player flies in from above, or from the left in modes 1 and 2; the
     * rest of its update is skipped meanwhile.
     */
    private static boolean flyingIn;
    /**
     * Indexed by player.level: the player can eat actors whose level is at most
     * maxEdibleLevel[player.level], so level 2 eats up to level 3.
     */
    static final byte maxEdibleLevel[] = {
        0, 1, 3, 5, 7
    };
    /**
     * Per-tick acceleration on the held axis (speedX) and slowdown on the other (speedY), in fixed
     * point; a speed item doubles both.
     */
    private static int speedX;
    private static int speedY;
    static int baseSpeedX;
    static int baseSpeedY;
    /**
     * Faster pair used instead of the base pair on levels listed in boostStages.
     */
    static int boostSpeedX;
    static int boostSpeedY;
    /**
     * Rows whose column 0 is a 1-based level number that uses boostSpeedX and boostSpeedY.
     */
    static short boostStages[][];
    /**
     * The player's velocity this tick, in fixed point.
     */
    private static int moveX;
    private static int moveY;
    /**
     * Speed limit while a speed item lasts; also the divisor, taken in pixels, for the x offset of
     * kinds 2 and 4.
     */
    static int maxSpeedBoost = 4096;
    /**
     * Normal speed limit; speedLimit is the limit in force and rises to maxSpeedBoost during a
     * speed item.
     */
    static int maxSpeed;
    private static int speedLimit;
    /**
     * Impulse of a dash and of a bounce, in fixed point; 4096 is 16 px per tick.
     */
    static int accel = 4096;
    /**
     * Set when the life-lost actor ends with lives left; the player then rises to the top and
     * respawns.
     */
    private static boolean respawnPending = false;
    /**
     * True while the combo display's pose 0 runs; each bite then multiplies its points by that
     * kind's bite count.
     */
    static boolean comboActive = false;
    static int comboTimer;
    /**
     * Bite counts per kind during a combo, 80 entries indexed by kind; resetCounts clears them.
     */
    private static byte countBytes[];
    /**
     * Set once when the level's end condition is met; it stops eating, hits, spawning and
     * controllers.
     */
    private static boolean levelEnded;
    /**
     * Set once no enemy is left after the level ends, when the kind 34 tally actor is spawned.
     */
    private static boolean bonusReady;
    /**
     * Dash state: while dashOut is set, dashX and dashY replace the player's motion and shrink by
     * speedY each tick until within speedLimit.
     */
    private static boolean dashOut;
    private static int dashX;
    private static int dashY;
    /**
     * Stamina cap; the shield drains one per tick and stamina refills one per tick otherwise.
     */
    static int maxStamina = 48;
    /**
     * Stamina needed to raise the shield; with the values set here, an empty bar needs 24 ticks.
     */
    static int startHp = 24;
    static int stamina;
    /**
     * The kind 36 pointer shown while a boss is off screen; only the first one activated is kept.
     */
    static GameData arrowActor;
    /**
     * Pointer position: x in screen pixels from the camera, y in level fixed point.
     */
    private static int camTargetX;
    private static int camTargetY;
    /**
     * Set by initBoss and cleared once the boss comes within 60 px of the screen horizontally; the
     * pointer is only aimed while it is set.
     */
    private static boolean waiting;
    private static boolean waitFlag2;
    private static boolean skipScan;
    private static int trackX;
    private static int trackY;
    /**
     * Hits each boss kind takes, indexed by kind - 30, so the snake uses entry 2.
     */
    static byte bossHealth[];
    /**
     * Boss hits left; -1 means not loaded, so initBoss loads it. The level's end sets -1 again.
     */
    static short countdown = -1;
    /**
     * Set when the boss or snake is beaten; the player's end check treats it like reaching
     * goalDist.
     */
    static boolean bossBeaten;
    /**
     * After the final bite, kind 48 actors draw their number rising 1 px per draw for 20 draws.
     */
    private static boolean flashing;
    private static byte flashTimer;
    private static byte flashOffset;
    /**
     * The first boss-kind actor activated; later passes reuse it, and the snake's segments and
     * tail follow it.
     */
    static GameData anchor;
    private static boolean flagD;
    /**
     * Lets the boss hit test through in any pose; set by the hunters' branch for kind 32 and
     * cleared by a hit and by initBoss.
     */
    private static boolean snakeTurning;
    /**
     * Set when the boss is bitten inside a bubble; updateProjectile pops that bubble early and
     * clears it.
     */
    private static boolean bubblePopPending;
    /**
     * Set when the boss eats a kind 19; its next bite ends through pose 3 back to 0 without a
     * turn.
     */
    private static boolean ateKind19;
    /**
     * Boss charge: chargeSteps counts decisions, the first five at top speed, then slowing ones
     * until dropSpeed reaches the minimum.
     */
    private static boolean bossCharging;
    private static byte chargeSteps;
    /**
     * Hits since the last reset; at 2 the boss ignores bites until its pose 5 ends or it respawns.
     */
    private static byte recentHits;
    private static byte hitCooldown;
    /**
     * Heading codes. For the head 0 is toward +x, 1 toward -x, 2 toward -y and 3 toward +y;
     * segments and the tail use 1 for +x and 0 for -x, as the trail records store them. prevLane
     * holds the heading before the last turn and picks the sign of vertical moves.
     */
    private byte lane = 1;
    private byte prevLane = 1;
    /**
     * Up to four turn records {x, y, heading code for followers, head flipX at the turn}; -1 marks
     * an unused entry.
     */
    static int trail[][];
    private static byte trailCount;
    /**
     * Next trail record this follower waits for.
     */
    private byte trailIndex;
    /**
     * Ticks spent in a turn pose; after four the follower takes its straight pose.
     */
    private byte stepCount;
    /**
     * The nine body segments (kind 45) in order behind the head; resetSnake drops the array when
     * the snake leaves for good.
     */
    static GameData segments[];
    static GameData tail;
    /**
     * Alternates 0 and 1 to vary segment poses.
     */
    private static byte toggle;
    /**
     * Next segment the head visits in its defeat run; frameTick paces that run to one visit per
     * six ticks.
     */
    private static byte groupIndex;
    private static byte frameTick;
    /**
     * Set when the snake head hurts the player; no more turns are recorded until resetSnake.
     */
    private static boolean turnsStopped;
    // square root lookup used by aimAt
    private static final short curve[] = {
        0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
        64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
        90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109,
        110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
        128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
        143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155,
        156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168,
        169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180,
        181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191,
        192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
        202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211,
        212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221,
        221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230,
        230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238,
        239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247,
        247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255
    };
    /**
     * Kinds drawIntro shows one after another.
     */
    private static byte stageOrder[] = {
        5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        15, 16, 17, 18, 19, 30, 31
    };
    private static int introIndex;
    private static boolean introFlag;
    private static GameData introActor;
    /**
     * Credits text offset; starts at screen height and drops by 2 each drawCredits call.
     */
    private static int scrollX;
    /**
     * Level index on which emitters spawn faster and effects drift faster.
     */
    static int bossStage;
    static int lastStage;

    static {
        new Random();
    }

    /**
     * A new entry starts free (slot -1), so setup can claim it.
     */
    public GameData() {
        slot = -1;
    }

    /**
     * Claims this entry as slot newSlot. For placement >= 0 it also loads that placement from
     * levelData: 2 skipped bytes, kind, pose, a 4-byte flag word (bit value 1 flipX, 2 flipY),
     * layer, parameter byte count, x, y, 8 skipped bytes, then the parameters. Returns false if
     * the entry is already in use.
     */
    final boolean setup(int newSlot, int placement)
    {
        // An entry already holding an actor is left as it is.
        if(slot >= 0)
            return false;
        entryIndex = placement;
        // reset leaves kind, position, level and hidden untouched, so with placement < 0 they keep
        // the previous occupant's values until the caller sets them.
        reset();
        // A negative placement is a runtime spawn; the caller fills in kind and position.
        if(placement >= 0)
        {
            byte data[] = GameCanvas.levelData;
            int offset = GameCanvas.entryOffsets[placement] + 2;
            kind = data[offset++];
            pose = data[offset++];
            int flagWord = GameCanvas.readUnsigned(data, offset, 4);
            offset += 4;
            flipX = (flagWord & 1) != 0;
            flipY = (flagWord & 2) != 0;
            layer = data[offset++];
            // The stored count is in bytes and each parameter takes two, so it is halved.
            int paramCount = data[offset++] >> 1;
            params = new short[paramCount];
            // Positions are stored in whole pixels and shifted into fixed point.
            posX = GameCanvas.readUnsigned(data, offset, 2) << 8;
            offset += 2;
            posY = GameCanvas.readUnsigned(data, offset, 2) << 8;
            offset += 2;
            offset += 8;
            if(paramCount > 0)
            {
                for(int i = 0; i < paramCount; i++)
                {
                    params[i] = (short)GameCanvas.readUnsigned(data, offset, 2);
                    offset += 2;
                }

            }
            // sprite has to be set before applyPose, which reads its motion tables.
            sprite = GameCanvas.kindSprites[kind];
            applyPose(pose, true);
        }
        // slot is claimed only after the placement has been read.
        slot = newSlot;
        return true;
    }

    /**
     * Frees the entry: returns false if it was already free, otherwise copies bit 0x400 of flags
     * into the placement's actorHold word and sets slot to -1. Flip and sprite are cleared either
     * way.
     */
    final boolean release()
    {
        flipX = false;
        flipY = false;
        sprite = null;
        if(slot < 0)
        {
            return false;
        } else
        {
            if((flags & 0x400) != 0)
            {
                GameCanvas.actorHold[entryIndex] |= 0x400;
            }
            slot = -1;
            return true;
        }
    }

    /**
     * Takes a pool entry from activateActor and makes it kind i at fixed-point (k, l) with flipX
     * from flag, then runs activate. j is the starting pose, or -1 to skip applyPose; it is set
     * here because activate branches on pose for kinds 33, 37 and 48. Layer 12 is a default
     * activate may replace, and activate overwrites the level set here with -1.
     */
    static GameData spawnActor(int i, int j, int k, int l, boolean flag)
    {
        GameData actor;
        (actor = GameCanvas.activateActor(-1, true)).posX = k;
        actor.posY = l;
        actor.level = 0;
        actor.kind = i;
        actor.sprite = GameCanvas.kindSprites[i];
        actor.flipX = flag;
        actor.layer = 12;
        actor.hidden = false;
        actor.hasChild = false;
        actor.stunned = false;
        actor.subKind = -1;
        if(j != -1)
        {
            actor.applyPose(j, true);
        }
        actor.activate();
        return actor;
    }

    /**
     * Clears motion, animation flags and table references and always returns true.
     */
    final boolean reset()
    {
        velX = 0;
        velY = 0;
        jumpVel = 0;
        layer = -1;
        shotCount = 0;
        animTicks = 0;
        zOrder = 0;
        flags = 0;
        idleCounter = 50;
        params = null;
        sprite = null;
        childSlots = null;
        return true;
    }

    /**
     * Writes a rectangle into ai and returns it. Mode 2 copies the placement's box from
     * entryBounds; mode 0 takes the first and mode 1 the second of the two rectangles stored per
     * frame (eight shorts), mirrors them for flipX or flipY and shifts them to level pixels. Any
     * exception is caught and ai is returned as it stands.
     */
    private short[] getBounds(int i, short ai[])
    {
        int j = frame << 3;
        try
        {
            if(i == 2)
            {
                System.arraycopy(GameCanvas.entryBounds, entryIndex << 2, ai, 0, 4);
            } else
            {
                // Mirroring negates and swaps the two edges: {-5, -10, 15, 0} with flipX becomes
                // {-15, -10, 5, 0}.
                System.arraycopy(sprite.rects, j + (i != 0 ? 4 : 0), ai, 0, 4);
                if(flipX)
                {
                    short word0 = ai[0];
                    ai[0] = (short)-ai[2];
                    ai[2] = (short)-word0;
                }
                if(flipY)
                {
                    short word1 = ai[1];
                    ai[1] = (short)-ai[3];
                    ai[3] = (short)-word1;
                }
                GameCanvas.shiftRect(ai, posX >> 8, posY >> 8);
            }
        }
        catch(Exception exception) { }
        return ai;
    }

    /**
     * Does nothing while textCheckFailed returns true.
     */
    final void playPose(int i)
    {
        if(GameCanvas.textCheckFailed())
        {
            return;
        } else
        {
            applyPose(i, true);
            return;
        }
    }

    /**
     * Restarts the animation at pose i but keeps velocity and age, unlike applyPose.
     */
    final void changePose(int i)
    {
        animDone = false;
        pose = i;
        frameStep = 0;
        frameTime = 0;
        updateFrame();
    }

    /**
     * Starts pose i from its first frame, loads velX, velY and jumpVel from the sprite's motion
     * table (four entries per motion index, chosen by motionIndex), negates the x values when
     * flipX is set, and resets age.
     */
    private void applyPose(int i, boolean flag)
    {
        if(i == -1)
        {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        animDone = false;
        pose = i;
        frameStep = 0;
        frameTime = 0;
        updateFrame();
        GameData actor = this;
        byte byte0 = sprite.motionIndex[pose];
        actor.velY = 0;
        actor.velY = actor.sprite.motion[1 + (byte0 << 2)];
        actor.velX = 0;
        actor.jumpVel = 0;
        actor.velX = actor.sprite.motion[byte0 << 2];
        if(actor.flipX)
        {
            actor.velX *= -1;
        }
        actor.jumpVel = actor.sprite.motion[2 + (byte0 << 2)];
        if(actor.flipX)
        {
            actor.jumpVel *= -1;
        }
        age = 0;
    }

    /**
     * Moves to the next frame once frameTime reaches frameLength. Past the last frame it sets
     * animDone: without flag 0x10 frameStep becomes -1, so the next tick wraps to frame 0 and the
     * pose loops; with 0x10 it steps back and the last frame stays. The frame field is not changed
     * on that tick.
     */
    public final int advanceFrame()
    {
        // A negative frameTime stops the count.
        if(frameTime >= 0)
        {
            frameTime++;
        }
        if(frameTime < frameLength)
        {
            return frame;
        }
        frameStep++;
        try
        {
            if(frameStep >= sprite.frameCounts[pose])
            {
                if((flags & 0x10) == 0)
                {
                    frameStep = -1;
                } else
                {
                    frameStep--;
                }
                animDone = true;
                return 0;
            }
        }
        catch(Exception exception) { }
        frameTime = 0;
        updateFrame();
        return frame;
    }

    /**
     * Unpacks the two-byte entry at frameStep: the high 11 bits are the frame index, the low 5
     * bits its length in ticks. Bytes 0x01, 0x23 give 291, so frame 9 for 3 ticks. If the lookup
     * throws, frame 0 with length 0 is used.
     */
    private void updateFrame()
    {
        int i = 0;
        try
        {
            i = (sprite.frames[pose][frameStep << 1] << 8) + (sprite.frames[pose][1 + (frameStep << 1)] & 0xff);
        }
        catch(Exception exception) { }
        frame = i >> 5;
        frameLength = i & 0x1f;
    }

    /**
     * Paints the actor relative to the camera and advances its animation, so animations run at
     * draw rate and stop in the tally and pause states and while the actor is in a bubble.
     */
    final void draw(Graphics g)
    {
        try {
            // The player is not drawn in menu scenes.
            if (GameCanvas.inMenuScene && this.kind == 0) {
                return;
            }

            // Flag 0x4000 removes the actor here once its animation is done; killActor uses this
            // to retire a group owner.
            if (this.animDone && (this.flags & 0x4000) != 0) {
                GameCanvas.deactivateActor(this.slot);
                return;
            }

            // Kind 48 controllers have no sprite and go straight to the number drawing below.
            if (this.kind != 48) {
                if (this.kind == 0) {
                    // blink while invincible
                    if (!dashing || age % 3 == 0) {
                        this.sprite.drawFrame(0, frame,
                                (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY, this.flipX, this.flipY);
                    }

                    // Stun bar: an outline 60 px wide starting 30 px left of the body's middle at
                    // its top edge, filled in proportion to stunTimer over the stunning kind's
                    // full time; with 120 and 30 left the fill is 15 px. Each draw also counts
                    // stunTimer down, in addition to the count in updateActor.
                    if (stunned) {

                        GameCanvas.screenGraphics.setColor(16405);
                        short maxStun = unitTable[lastKind - 5][10];

                        stunTimer--;
                        player.getBounds(0, rectA);

                        int stunBarX = (rectA[2] - rectA[0] >> 1)
                                + rectA[0] - GameCanvas.cameraX - 30;
                        int stunBarY = rectA[1] - GameCanvas.cameraY;

                        GameCanvas.screenGraphics.fillRect(stunBarX, stunBarY, stunTimer * 60 / maxStun, 5);

                        GameCanvas.screenGraphics.setColor(130853);
                        GameCanvas.screenGraphics.drawRect(stunBarX, stunBarY, 60, 5);
                    }

                } else {
                    this.sprite.drawFrame(0, frame, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY, this.flipX, this.flipY);
                }

                // The clip goes back to the whole 240-px-wide screen before the next actor draws.
                g.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);

                if (GameCanvas.screenState != GameCanvas.STATE_TALLY && !this.hasChild && GameCanvas.screenState != GameCanvas.STATE_PAUSE) {
                    this.advanceFrame();
                }
                return;
            }

            // Pose 6 controllers are score popups; they show hp, the points addScore stored there.
            if (this.pose == 6 && !levelEnded) {
                GameCanvas.drawNumber(GameCanvas.numberImage, hp, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY, 1, 0, GameCanvas.screenGraphics);
            }

            // flashTimer and flashOffset are static, so every kind 48 actor drawn in a frame
            // advances them.
            if (!flashing || flashTimer >= 20) {
                return;
            }
            GameCanvas.drawNumber(GameCanvas.numberImage, hp, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY - 20 - flashOffset, 1, 0, GameCanvas.screenGraphics);

            flashTimer++;
            flashOffset++;

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Drives a cutscene actor from its track sceneTracks[cutsceneIndex][targetSlot]. Each record
     * is eight bytes: step, pose, message index, x and y as two-byte values, and a flag byte where
     * bit value 1 sets flipX and 4 removes the actor.
     */
    final void checkTrigger()
    {
        if(paused)
        {
            return;
        }
        // Each record is 8 bytes; j is the byte offset of record seqIndex.
        byte track[] = GameCanvas.sceneTracks[GameCanvas.cutsceneIndex][targetSlot];
        int recordCount = track.length / 8;
        int j;
        // Finds the record for the current cutsceneStep. A matching record acts only on ticks
        // divisible by 3; otherwise the search stops between two records, moves back when the step
        // is earlier, or moves on once the step reaches the next record's.
        do
        {
            j = seqIndex << 3;
            int recordFlags = track[j + 7];
            if(GameCanvas.cutsceneStep == (track[j] & 0xff))
            {
                if(GameCanvas.cutsceneTick % 3 != 0)
                {
                    break;
                }
                if((recordFlags & 4) != 0)
                {
                    GameCanvas.deactivateActor(slot);
                    GameCanvas.actorHold[entryIndex] |= 0x400;
                    return;
                }
                byte messageIndex;
                // A non-negative message index pauses the track and opens the dialog state; that
                // record's pose and flip are not applied.
                if((messageIndex = track[j + 2]) >= 0)
                {
                    paused = true;
                    GameCanvas.wrapText(GameCanvas.messages[messageIndex]);
                    GameCanvas.changeState(GameCanvas.STATE_DIALOG);
                    return;
                }
                flipX = (recordFlags & 1) == 1;
                applyPose(track[j + 1] & 0xff, true);
                break;
            }
            // Past the last record's step the search stops and the actor keeps its place.
            if(GameCanvas.cutsceneStep > (track[track.length - 8] & 0xff))
            {
                break;
            }
            if(GameCanvas.cutsceneStep > (track[j] & 0xff) && GameCanvas.cutsceneStep < (track[j + 8] & 0xff))
            {
                break;
            }
            if(GameCanvas.cutsceneStep < (track[j] & 0xff))
            {
                // Moving back before the first record leaves the actor untouched this tick.
                seqIndex--;
                if(seqIndex < 0)
                {
                    seqIndex = 0;
                    return;
                }
                continue;
            }
            if(GameCanvas.cutsceneStep >= (track[j + 8] & 0xff))
            {
                seqIndex++;
            }
        } while(true);
        // Positions are interpolated only when a following record exists.
        if(seqIndex < recordCount - 1)
        {
            short fromX = GameCanvas.makeShort(track[j + 3], track[j + 4]);
            short fromY = GameCanvas.makeShort(track[j + 5], track[j + 6]);
            short toX = GameCanvas.makeShort(track[j + 11], track[j + 12]);
            short toY = GameCanvas.makeShort(track[j + 13], track[j + 14]);
            int spanTicks = ((track[j + 8] & 0xff) - (track[j] & 0xff)) * 3;
            int elapsedTicks = GameCanvas.cutsceneTick - (track[j] & 0xff) * 3;
            // Linear move between this record and the next, each step lasting 3 ticks; the shift
            // applies to the whole sum. Example: x 10 at step 2 and x 40 at step 4, at tick 9:
            // spanTicks = 6, elapsedTicks = 3, x = 10 + 30 * 3 / 6 = 25 px.
            posX = fromX + ((toX - fromX) * elapsedTicks) / spanTicks << 8;
            posY = fromY + ((toY - fromY) * elapsedTicks) / spanTicks << 8;
        }
    }

    /**
     * Paints black bars bannerHeight (40 px) tall across the top and bottom of the screen.
     */
    static void drawLetterbox()
    {
        GameCanvas.screenGraphics.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, bannerHeight);
        GameCanvas.screenGraphics.fillRect(0, ScreenSize.SCREEN_HEIGHT - bannerHeight, 240, bannerHeight);
    }

    /**
     * Runs one tick for this actor, dispatching on kind. age and idleCounter are raised first, so
     * age counts ticks since the last applyPose.
     */
    final void updateActor() {
        // Nothing runs while textCheckFailed returns true.
        if (GameCanvas.textCheckFailed()) {
            return;
        }
        if (slot == -1) {
            return;
        }
        // In the showcase screen only controllers (48) and effects (37) act, which the intro's
        // emitters and drifting effects need.
        if (GameCanvas.screenState == GameCanvas.STATE_SHOWCASE && kind != 48 && kind != 37) {
            return;
        }
        age++;
        idleCounter++;
        GameData actor = this;
        outer:
        switch (actor.kind) {
            case 0:
                if (!GameCanvas.inMenuScene && !GameCanvas.scenePlaying) {
                    // Homing: with animCounter 0 the player picks the first active enemy it may
                    // eat that lies on screen, skipping subKind 19 and a leaping subKind 13, and
                    // aimAt heads for it at 50 px per tick (velX 12800); a target 200 px away
                    // gives 4 steps and animLength 5. When nothing is found or the level has
                    // ended, the player jumps back to homeX and homeY and homing stops.
                    if (homing) {
                        boolean returnHome = true;
                        if (player.animCounter == 0) {
                            short next;
                            for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                next = GameCanvas.nextActive[j];
                                GameData other = GameCanvas.actorPool[j];
                                if (isEnemyKind(other.kind) && other.level <= maxEdibleLevel[player.level] && other.subKind != 19
                                        && (other.subKind != 13 || !other.jumping)) {
                                    if (other.posX >= GameCanvas.cameraX << 8 && other.posX <= GameCanvas.cameraX + 240 << 8
                                            && other.posY >= GameCanvas.cameraY << 8 && other.posY <= GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT << 8) {
                                        player.velX = 12800;
                                        aimAt(player, other.posX >> 8, other.posY >> 8);
                                        player.animCounter = 1;
                                        returnHome = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // While a leg runs the player moves by the aimed velocity; eating
                            // happens in the target's own update through touchesPlayer.
                            player.animCounter++;
                            returnHome = false;
                            if (player.animCounter >= player.animLength) {
                                player.animCounter = 0;
                            }
                            player.posX += player.velX;
                            player.posY += player.velY;
                        }
                        if (levelEnded) {
                            returnHome = true;
                        }
                        if (!returnHome) {
                            break;
                        }
                        player.posX = player.homeX;
                        player.posY = player.homeY;
                        homing = false;
                        moveX = 0;
                        moveY = 0;
                    }
                    // A bounce lasts until age passes 3; any applyPose restarts that count.
                    if (player.age > 3 && player.jumping) {
                        player.jumping = false;
                    }
                    // In a bubble the player takes no input and its own motion stops.
                    if (player.hasChild) {
                        moveX = 0;
                        moveY = 0;
                        if (!GameCanvas.autoScroll || levelEnded || GameCanvas.cameraLocked) {
                            break;
                        }
                        // In scroll mode 0 (scrollMode) the level carries things 3 px per tick
                        // toward +x, mode 1 toward -y and mode 2 toward +y. The shield and bubble
                        // code apply the same carry to keep pace.
                        switch (GameCanvas.scrollMode) {
                            case 0:
                                player.posX += 768;
                                break;
                            case 1:
                                player.posY -= 768;
                                break;
                            case 2:
                                player.posY += 768;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The stun runs out here as well as in draw.
                        if (player.stunned) {
                            player.stunTimer--;
                            if (player.stunTimer <= 0) {
                                player.stunned = false;
                            }
                        }
                        // respawnPending is set when the life-lost banner ends with lives left. In modes
                        // other than 1 and 2 the player rises 20 px per tick at screen centre and
                        // respawns once the camera top is at 0. In modes 1 and 2 it is parked at x
                        // -50 px and respawned at once.
                        if (respawnPending) {
                            if (GameCanvas.scrollMode != 1 && GameCanvas.scrollMode != 2) {
                                player.posX = GameCanvas.cameraX + 120 << 8;
                                player.posY -= 5120;
                                if (GameCanvas.cameraY <= 0) {
                                    playerRespawn();
                                }
                                break;
                            }
                            player.posX = -12800;
                            playerRespawn();
                        } else if (player.pose != 0) {
                            if (dashing) {
                                dashTimer++;
                            }
                            // Speed-up ends after animTable[0][2] ticks; halving undoes the
                            // doubling done at pickup.
                            if (speedUp && ++speedUpTimer >= animTable[0][2]) {
                                speedUp = false;
                                speedX >>= 1;
                                speedY >>= 1;
                                speedLimit = maxSpeed;
                            }
                            // Respawn invincibility lasts 40 ticks.
                            if (dashTimer >= 40) {
                                dashTimer = 0;
                                dashing = false;
                            }
                            // Fly-in: down 5 px per tick until y reaches 100 px, or in modes 1 and
                            // 2 right 5 px per tick until x reaches 100 px; the rest of the update
                            // waits until it is over.
                            if (flyingIn) {
                                if (GameCanvas.scrollMode != 1 && GameCanvas.scrollMode != 2) {
                                    player.posY += 1280;
                                    if (player.posY >= 25600) {
                                        flyingIn = false;
                                    }
                                    break;
                                }
                                player.posX += 1280;
                                if (player.posX < 25600) {
                                    break;
                                }
                                flyingIn = false;
                            } else if (player.pose != 0) {
                                reachedEnd:
                                {
                                    // The level ends when distance reaches goalDist, when an autoScroll
                                    // level's camera reaches the end in its scroll direction, or
                                    // when bossBeaten is set after a boss is beaten.
                                    if (distance < goalDist) {
                                        boolean atScrollEnd;
                                        if (GameCanvas.autoScroll) {
                                            switch (GameCanvas.scrollMode) {
                                                case 0:
                                                    atScrollEnd = GameCanvas.levelPixelWidths[0] - GameCanvas.cameraX <= 240;
                                                    break;
                                                case 1:
                                                    atScrollEnd = GameCanvas.cameraY <= 0;
                                                    break;
                                                case 2:
                                                    atScrollEnd = GameCanvas.heights[0] - GameCanvas.cameraY <= ScreenSize.SCREEN_HEIGHT;
                                                    break;
                                                default:
                                                    atScrollEnd = false;
                                                    break;
                                            }
                                        } else {
                                            atScrollEnd = false;
                                        }
                                        if (!atScrollEnd && !bossBeaten) {
                                            break reachedEnd;
                                        }
                                    }
                                    // Runs once at the end: countdown -1 makes the next boss load
                                    // fresh hits, distance is clamped to goalDist outside
                                    // scrolling levels, and every hidden actor is shown again.
                                    if (!levelEnded) {
                                        levelEnded = true;
                                        countdown = -1;
                                        if (!GameCanvas.autoScroll) {
                                            distance = goalDist;
                                        }
                                        short next;
                                        for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                            next = GameCanvas.nextActive[j];
                                            GameData other = GameCanvas.actorPool[j];
                                            if (other.hidden) {
                                                other.hidden = false;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Checked each tick after the end until no enemy is left; then the
                                // tally actor (kind 34 pose 1) appears.
                                if (levelEnded && !bonusReady) {
                                    bonusReady = true;
                                    short next;
                                    for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                        next = GameCanvas.nextActive[j];
                                        GameData other = GameCanvas.actorPool[j];
                                        if (isEnemyKind(other.kind)) {
                                            bonusReady = false;
                                            break;
                                        }
                                    }
                                    if (bonusReady) {
                                        spawnActor(34, 1, 0, 0, false);
                                    }
                                }
                                // Growth only in untimed levels without autoScroll. With a
                                // stageTable row {1, 100, 250, 500} the player starts at level 1,
                                // grows at distance 100 and 250, and the level ends at 500.
                                if (!levelEnded && distance >= stageTable[GameCanvas.currentLevel][1 + spawnIndex] && !timedMode && !GameCanvas.autoScroll) {
                                    // maxDist keeps the threshold just passed; a hit later sets
                                    // distance back to it.
                                    maxDist = stageTable[GameCanvas.currentLevel][1 + spawnIndex];
                                    spawnIndex++;
                                    player.level++;
                                    spawnActor(37, 2, player.posX, player.posY, true);
                                    // Each growth moves the player to the next block of six poses.
                                    // player.level also indexes maxEdibleLevel, which has five entries.
                                    player.changePose(player.pose + 6);
                                }
                                // Being stunned drops the shield.
                                if (player.stunned && attacking) {
                                    attacking = false;
                                }
                                // Movement runs only while neither action key (codes 1048576 and
                                // 512) is held. Key bit 4 moves toward -x, 8 toward +x, 1 toward
                                // -y and 2 toward +y, all reversed while stunned. A fresh press
                                // dashes at accel and spawns a kind 48 pose 5 actor; a held key
                                // adds speedX up to speedLimit while the other axis slows by
                                // speedY; with no key both axes slow by 1 px per tick.
                                if (!GameCanvas.keyHeld(1048576) && !GameCanvas.keyLatched(1048576) && !GameCanvas.keyHeld(512) && !GameCanvas.keyLatched(512)) {
                                    if (GameCanvas.keyJustPressed(4)) {
                                        dashOut = true;
                                        if (player.stunned) {
                                            moveX = accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        } else {
                                            moveX = -accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        }
                                        dashX = moveX;
                                        dashY = 0;
                                    } else if (GameCanvas.keyJustPressed(8)) {
                                        dashOut = true;
                                        if (player.stunned) {
                                            moveX = -accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        } else {
                                            moveX = accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        }
                                        dashX = moveX;
                                        dashY = 0;
                                    } else if (GameCanvas.keyJustPressed(1)) {
                                        dashOut = true;
                                        if (player.stunned) {
                                            moveY = accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        } else {
                                            moveY = -accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        }
                                        dashY = moveY;
                                        dashX = 0;
                                    } else if (GameCanvas.keyJustPressed(2)) {
                                        dashOut = true;
                                        if (player.stunned) {
                                            moveY = -accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        } else {
                                            moveY = accel;
                                            spawnActor(48, 5, player.posX, player.posY, true);
                                        }
                                        dashY = moveY;
                                        dashX = 0;
                                    } else if (!GameCanvas.keyHeld(4) && !GameCanvas.keyLatched(4)) {
                                        if (!GameCanvas.keyHeld(8) && !GameCanvas.keyLatched(8)) {
                                            if (!GameCanvas.keyHeld(1) && !GameCanvas.keyLatched(1)) {
                                                if (!GameCanvas.keyHeld(2) && !GameCanvas.keyLatched(2)) {
                                                    if (attacking) {
                                                        attacking = false;
                                                    }
                                                    moveX = clampSpeed(moveX, 256);
                                                    moveY = clampSpeed(moveY, 256);
                                                } else if (player.stunned) {
                                                    if ((moveY -= speedX) < -speedLimit) {
                                                        moveY = -speedLimit;
                                                    }
                                                    moveX = clampSpeed(moveX, speedY);
                                                    steerPlayer(2, true, true);
                                                } else {
                                                    if ((moveY += speedX) > speedLimit) {
                                                        moveY = speedLimit;
                                                    }
                                                    moveX = clampSpeed(moveX, speedY);
                                                    steerPlayer(3, true, true);
                                                }
                                            } else if (player.stunned) {
                                                if ((moveY += speedX) > speedLimit) {
                                                    moveY = speedLimit;
                                                }
                                                moveX = clampSpeed(moveX, speedY);
                                                steerPlayer(3, true, true);
                                            } else {
                                                if ((moveY -= speedX) < -speedLimit) {
                                                    moveY = -speedLimit;
                                                }
                                                moveX = clampSpeed(moveX, speedY);
                                                steerPlayer(2, true, true);
                                            }
                                        } else if (player.stunned) {
                                            if ((moveX -= speedX) < -speedLimit) {
                                                moveX = -speedLimit;
                                            }
                                            moveY = clampSpeed(moveY, speedY);
                                            steerPlayer(1, false, false);
                                        } else {
                                            if ((moveX += speedX) > speedLimit) {
                                                moveX = speedLimit;
                                            }
                                            moveY = clampSpeed(moveY, speedY);
                                            steerPlayer(1, true, false);
                                        }
                                    } else if (player.stunned) {
                                        if ((moveX += speedX) > speedLimit) {
                                            moveX = speedLimit;
                                        }
                                        moveY = clampSpeed(moveY, speedY);
                                        steerPlayer(1, true, false);
                                    } else {
                                        if ((moveX -= speedX) < -speedLimit) {
                                            moveX = -speedLimit;
                                        }
                                        moveY = clampSpeed(moveY, speedY);
                                        steerPlayer(1, false, false);
                                    }
                                } else if (player.stunned) {
                                    player.stunTimer -= unitTable[lastKind - 5][12];
                                    if (player.stunTimer <= 0) {
                                        player.stunned = false;
                                    }
                                } else if (!attacking) {
                                    if (stamina >= startHp) {
                                        dashOut = false;
                                        attacking = true;
                                        spawnActor(37, 11, player.posX, player.posY, player.flipX);
                                        moveX = 0;
                                        moveY = 0;
                                        player.applyPose(6 + player.level * 6, true);
                                    }
                                } else if (--stamina <= 0) {
                                    attacking = false;
                                }
                                // A bite (pose 5 of the block) and a turn (pose 4) both return to
                                // pose 1 when their animation ends.
                                if (player.pose == 5 + player.level * 6 && player.animDone) {
                                    player.changePose(1 + player.level * 6);
                                } else if (player.pose == 4 + player.level * 6 && player.animDone) {
                                    player.applyPose(1 + player.level * 6, true);
                                }
                                // A dash decays: each tick the dashing component shrinks by speedY
                                // until it is within speedLimit, then normal control resumes. With
                                // accel 4096, speedLimit 2048 and speedY 256 that takes 8 ticks.
                                if (dashOut && !attacking) {
                                    if (dashX > speedLimit) {
                                        if ((dashX -= speedY) <= speedLimit) {
                                            dashOut = false;
                                        }
                                    } else if (dashX < -speedLimit) {
                                        if ((dashX += speedY) >= -speedLimit) {
                                            dashOut = false;
                                        }
                                    } else if (dashY > speedLimit) {
                                        if ((dashY -= speedY) <= speedLimit) {
                                            dashOut = false;
                                        }
                                    } else if (dashY < -speedLimit && (dashY += speedY) >= -speedLimit) {
                                        dashOut = false;
                                    }
                                    moveX = dashX;
                                    moveY = dashY;
                                }
                                // Holding an action key slows the player by 1 px per tick each
                                // tick, dash included.
                                if (GameCanvas.keyHeld(1048576) || GameCanvas.keyLatched(1048576) || GameCanvas.keyHeld(512) || GameCanvas.keyLatched(512)) {
                                    moveX = clampSpeed(moveX, 256);
                                    moveY = clampSpeed(moveY, 256);
                                }
                                player.posX += moveX;
                                player.posY += moveY;
                                // Standing still with no key held returns the player to pose 1 of
                                // its block, unless a bite is still playing.
                                if (moveX == 0 && moveY == 0 && !GameCanvas.anyKeyHeld() && !GameCanvas.anyKeyLatched() && player.pose != 1 + player.level * 6
                                        && (player.pose != 5 + player.level * 6 || player.animDone)) {
                                    player.applyPose(1 + player.level * 6, true);
                                }
                                // Stamina refills one per tick while the shield is down.
                                if (!attacking && ++stamina >= maxStamina) {
                                    stamina = maxStamina;
                                }
                                // The free player gets the same scroll carry as the bubbled one.
                                if (GameCanvas.autoScroll && !levelEnded && !GameCanvas.cameraLocked) {
                                    switch (GameCanvas.scrollMode) {
                                        case 0:
                                            player.posX += 768;
                                            break;
                                        case 1:
                                            player.posY -= 768;
                                            break;
                                        case 2:
                                            player.posY += 768;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Keeps the player inside the level; hitting an edge also cancels
                                // any dash. No clamping happens while scenePlaying is set.
                                if (player.posX < 0 && !GameCanvas.scenePlaying) {
                                    player.posX = 0;
                                    moveX = 0;
                                    dashOut = false;
                                    dashX = 0;
                                    dashY = 0;
                                } else if (player.posX > GameCanvas.levelPixelWidths[0] << 8 && !GameCanvas.scenePlaying) {
                                    player.posX = GameCanvas.levelPixelWidths[0] << 8;
                                    moveX = 0;
                                    dashOut = false;
                                    dashX = 0;
                                    dashY = 0;
                                }
                                if (player.posY < 0 && !GameCanvas.scenePlaying) {
                                    player.posY = 0;
                                    moveY = 0;
                                    dashOut = false;
                                    dashX = 0;
                                    dashY = 0;
                                    break;
                                }
                                if (player.posY > GameCanvas.heights[0] << 8 && !GameCanvas.scenePlaying) {
                                    player.posY = GameCanvas.heights[0] << 8;
                                    moveY = 0;
                                    dashOut = false;
                                    dashX = 0;
                                    dashY = 0;
                                }
                            }
                        }
                    }
                }
                return;
            // Kinds 1 and 3 do nothing per tick.
            case 1:
            case 3:
                return;
            case 2:
            case 4:
                if (driftDir == 1) {
                    actor.posX -= 256;
                    break;
                }
                if (driftDir == 2) {
                    actor.posX += 256;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // Pose 1 is a turn; when it ends the actor faces along velX (flipX true for +x)
                // and returns to pose 0.
                if (actor.pose == 1 && actor.animDone) {
                    if (actor.velX < 0) {
                        actor.flipX = false;
                    } else {
                        actor.flipX = true;
                    }
                    actor.changePose(0);
                }
                // After the level ends, each enemy in pose 0 swims on once at setSpeed mode 3, 15
                // px per tick.
                if (levelEnded && actor.pose == 0 && !actor.done) {
                    setSpeed(actor, 3);
                    actor.done = true;
                }
                if (actor.stunned) {
                    actor.stunTimer--;
                    if (actor.stunTimer <= 0) {
                        actor.stunned = false;
                    }
                }
                // Hidden, bubbled and stunned enemies stay put, and all of them freeze while the
                // player is homing.
                if (!actor.hidden && !actor.hasChild && !homing && !actor.stunned) {
                    actor.posX += actor.velX;
                    actor.posY += actor.velY;
                    // A knock-back ends after 10 ticks: the extra 3 px per moving axis is taken
                    // off and both axes reverse again, restoring the old course. A velX of 512
                    // becomes -1280 at the knock and 512 again here.
                    if (actor.jumping && actor.subKind != 13) {
                        if (actor.age > 10) {
                            actor.jumping = false;
                            if (actor.velX > 0) {
                                actor.velX -= 768;
                            } else if (actor.velX < 0) {
                                actor.velX += 768;
                            }
                            if (actor.velY > 0) {
                                actor.velY -= 768;
                            } else if (actor.velY < 0) {
                                actor.velY += 768;
                            }
                            actor.velX = -actor.velX;
                            actor.velY = -actor.velY;
                            actor.animCounter = 0;
                            // saveHome makes the current y the new centre for wandering targets.
                            saveHome(actor);
                        }
                    } else {
                        if (!actor.done && actor.ownerSlot != -1) {
                            // scatter the group when a member reaches its gathering point
                            GameData owner = GameCanvas.actorPool[actor.ownerSlot];
                            int ownKind = actor.kind;
                            int centerX = owner.posX >> 8;
                            int centerY = owner.posY >> 8;
                            // The gathering box is unitTable columns 9 by 10 around the owner.
                            // When a member enters it, the owner moves to a random point up to 100
                            // px away, kept inside the level, and every remaining member is
                            // re-aimed there, turning in pose 1 if its new velX runs against its
                            // facing.
                            rectA[0] = (short) (centerX - (unitTable[ownKind - 5][9] >> 1));
                            rectA[1] = (short) (centerY - (unitTable[ownKind - 5][10] >> 1));
                            rectA[2] = (short) (centerX + (unitTable[ownKind - 5][9] >> 1));
                            rectA[3] = (short) (centerY + (unitTable[ownKind - 5][10] >> 1));
                            if (actor.overlaps(rectA)) {
                                short[] children;
                                if ((children = owner.childSlots) != null) {
                                    int leftRoom = owner.posX >> 8;
                                    int rightRoom = GameCanvas.levelPixelWidths[0] - (owner.posX >> 8);
                                    int minX = leftRoom >= 100 ? (owner.posX >> 8) - 100 : (owner.posX >> 8) - leftRoom;
                                    int maxX = rightRoom >= 100 ? (owner.posX >> 8) + 100 : (owner.posX >> 8) + rightRoom;
                                    int newX = GameCanvas.randomRange(minX, maxX);
                                    int topRoom = owner.posY >> 8;
                                    int bottomRoom = GameCanvas.heights[0] - (owner.posY >> 8);
                                    int minY = topRoom >= 100 ? (owner.posY >> 8) - 100 : (owner.posY >> 8) - topRoom;
                                    int maxY = bottomRoom >= 100 ? (owner.posY >> 8) + 100 : (owner.posY >> 8) + bottomRoom;
                                    int newY = GameCanvas.randomRange(minY, maxY);
                                    owner.posX = newX << 8;
                                    owner.posY = newY << 8;
                                    for (int k = 0; k < children.length; k++) {
                                        if (owner.childSlots[k] != -1000) {
                                            GameData child;
                                            setSpeed(child = GameCanvas.actorPool[owner.childSlots[k]], 0);
                                            aimAt(child, newX, newY);
                                            if (child.flipX) {
                                                if (child.velX < 0) {
                                                    child.changePose(1);
                                                }
                                            } else if (child.velX > 0) {
                                                child.changePose(1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Behaviour by subKind: 5 and 16 keep the course aimAt gave them; the
                        // others pick new targets as described for each group.
                        switch (actor.subKind) {
                            case 5:
                            case 16:
                                break;
                            case 6:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                                // Wanderers: each leg aims 100 to 200 px ahead in the facing
                                // direction, within half of column 9 above or below homeY. With a
                                // roll at or below column 12 (never when it is -1) the leg uses
                                // the fast speed of column 11, otherwise a random speed between
                                // columns 0 and 1.
                                if (!actor.done) {
                                    if (actor.animCounter == 0) {
                                        int targetX;
                                        if (actor.flipX) {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) + 100, (actor.posX >> 8) + 200);
                                        } else {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) - 200, (actor.posX >> 8) - 100);
                                        }
                                        int targetY = GameCanvas.randomRange((actor.homeY >> 8) - (unitTable[actor.kind - 5][9] >> 1),
                                                (actor.homeY >> 8) + (unitTable[actor.kind - 5][9] >> 1));
                                        if (GameCanvas.randomRange(0, 100) <= unitTable[actor.kind - 5][12] && -1 != unitTable[actor.kind - 5][12]) {
                                            setSpeed(actor, 2);
                                        } else {
                                            setSpeed(actor, 0);
                                        }
                                        aimAt(actor, targetX, targetY);
                                        actor.animCounter++;
                                        break;
                                    }
                                    actor.animCounter++;
                                    if (actor.animCounter >= actor.animLength) {
                                        actor.animCounter = 0;
                                    }
                                }
                                break;
                            case 7:
                            case 18:
                                if (!actor.done) {
                                    if (actor.animCounter == 0) {
                                        int targetX;
                                        if (actor.flipX) {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) + 100, (actor.posX >> 8) + 200);
                                        } else {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) - 200, (actor.posX >> 8) - 100);
                                        }
                                        int targetY = GameCanvas.randomRange((actor.homeY >> 8) - (unitTable[actor.kind - 5][9] >> 1),
                                                (actor.homeY >> 8) + (unitTable[actor.kind - 5][9] >> 1));
                                        setSpeed(actor, 0);
                                        aimAt(actor, targetX, targetY);
                                        actor.animCounter++;
                                    } else {
                                        actor.animCounter++;
                                        if (actor.animCounter >= actor.animLength) {
                                            actor.animCounter = 0;
                                        }
                                    }
                                }
                                // Fleers: while the level runs and the player is at least as big,
                                // a player inside the box of columns 10 by 11 around the actor
                                // sends it away on both axes. Column 1 is split at random between
                                // x and y, so with 6 a roll of 2 gives 2 px on x and 4 px on y,
                                // each pointing away from the player; the actor is then done.
                                if (!levelEnded) {
                                    if (actor.level <= player.level) {
                                        int left = actor.posX - (unitTable[actor.kind - 5][10] << 8 >> 1);
                                        int right = actor.posX + (unitTable[actor.kind - 5][10] << 8 >> 1);
                                        int top = actor.posY - (unitTable[actor.kind - 5][11] << 8 >> 1);
                                        int bottom = actor.posY + (unitTable[actor.kind - 5][11] << 8 >> 1);
                                        int sideSpeed = GameCanvas.randomRange(0, unitTable[actor.kind - 5][1]);
                                        int upSpeed = unitTable[actor.kind - 5][1] - sideSpeed;
                                        int fleeX = sideSpeed << 8;
                                        int fleeY = upSpeed << 8;
                                        if (player.posX >= left && player.posX <= actor.posX) {
                                            if (player.posY >= top && player.posY <= actor.posY) {
                                                actor.done = true;
                                                actor.velX = fleeX;
                                                actor.velY = fleeY;
                                                if (!actor.flipX) {
                                                    actor.flipX = true;
                                                    actor.changePose(1);
                                                }
                                                break;
                                            }
                                            if (player.posY <= bottom && player.posY >= actor.posY) {
                                                actor.done = true;
                                                actor.velX = fleeX;
                                                actor.velY = -fleeY;
                                                if (!actor.flipX) {
                                                    actor.flipX = true;
                                                    actor.changePose(1);
                                                }
                                            }
                                            break;
                                        }
                                        if (player.posX <= right && player.posX >= actor.posX) {
                                            if (player.posY >= top && player.posY <= actor.posY) {
                                                actor.done = true;
                                                actor.velX = -fleeX;
                                                actor.velY = fleeY;
                                                if (actor.flipX) {
                                                    actor.flipX = false;
                                                    actor.changePose(1);
                                                }
                                                break;
                                            }
                                            if (player.posY <= bottom && player.posY >= actor.posY) {
                                                actor.done = true;
                                                actor.velX = -fleeX;
                                                actor.velY = -fleeY;
                                                if (actor.flipX) {
                                                    actor.flipX = false;
                                                    actor.changePose(1);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            // Hunters: when stronger than the player, and the player is
                            // unprotected and inside the detection box, the actor heads straight
                            // for the player. Kind 32 turns with pose 3 and sets snakeTurning. Otherwise
                            // it wanders like the group above.
                            case 8:
                            case 11:
                                if (!actor.done) {
                                    if (actor.level > player.level) {
                                        boolean chasing;
                                        if (player.level < actor.level && !playerProtected()) {
                                            rectA[0] = (short) ((actor.posX >> 8) - (unitTable[actor.kind - 5][10] >> 1));
                                            rectA[2] = (short) ((actor.posX >> 8) + (unitTable[actor.kind - 5][10] >> 1));
                                            rectA[1] = (short) ((actor.posY >> 8) - (unitTable[actor.kind - 5][11] >> 1));
                                            rectA[3] = (short) ((actor.posY >> 8) + (unitTable[actor.kind - 5][11] >> 1));
                                            if (player.overlaps(rectA)) {
                                                setSpeed(actor, 0);
                                                aimAt(actor, player.posX >> 8, player.posY >> 8);
                                                if (actor.pose != 1) {
                                                    if (player.posX < actor.posX) {
                                                        if (actor.flipX) {
                                                            if (actor.kind == 32) {
                                                                snakeTurning = true;
                                                                actor.changePose(3);
                                                            } else {
                                                                actor.changePose(1);
                                                            }
                                                        }
                                                    } else if (player.posX > actor.posX && !actor.flipX) {
                                                        if (actor.kind == 32) {
                                                            snakeTurning = true;
                                                            actor.changePose(3);
                                                        } else {
                                                            actor.changePose(1);
                                                        }
                                                    }
                                                }
                                                chasing = true;
                                            } else {
                                                chasing = false;
                                            }
                                        } else {
                                            chasing = false;
                                        }
                                        // While chasing, animCounter stays at 0 so the actor
                                        // re-aims at the player every tick.
                                        if (chasing) {
                                            actor.animCounter = 0;
                                            break;
                                        }
                                    }
                                    if (actor.animCounter == 0) {
                                        int targetX;
                                        if (actor.flipX) {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) + 100, (actor.posX >> 8) + 200);
                                        } else {
                                            targetX = GameCanvas.randomRange((actor.posX >> 8) - 200, (actor.posX >> 8) - 100);
                                        }
                                        int targetY = GameCanvas.randomRange((actor.homeY >> 8) - (unitTable[actor.kind - 5][9] >> 1),
                                                (actor.homeY >> 8) + (unitTable[actor.kind - 5][9] >> 1));
                                        setSpeed(actor, 0);
                                        aimAt(actor, targetX, targetY);
                                        actor.animCounter++;
                                        break;
                                    }
                                    actor.animCounter++;
                                    if (actor.animCounter >= actor.animLength) {
                                        actor.animCounter = 0;
                                    }
                                }
                                break;
                            // Leapers: while on screen, a bigger actor or an unprotected player of
                            // equal or greater level inside the box of columns 10 by 11 makes the
                            // actor leap at column 0 speed once its cooldown is 0. A leap runs
                            // pose 3, holds pose 5 for column 12 ticks, plays pose 4, then returns
                            // to pose 0 with the cooldown reloaded; a leaping actor cannot be
                            // eaten and knocks back those that bite it.
                            case 13:
                                if (!actor.done) {
                                    if (actor.jumping) {
                                        switch (actor.pose) {
                                            case 3:
                                                if (actor.animDone) {
                                                    actor.changePose(5);
                                                    actor.cooldown = unitTable[actor.kind - 5][12];
                                                }
                                                break;
                                            case 4:
                                                if (actor.animDone) {
                                                    actor.changePose(0);
                                                    actor.cooldown = unitTable[actor.kind - 5][12];
                                                    actor.jumping = false;
                                                }
                                                break;
                                            case 5:
                                                actor.cooldown--;
                                                if (actor.cooldown <= 0) {
                                                    actor.changePose(4);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (actor.posX >> 8 >= GameCanvas.cameraX && actor.posX >> 8 <= GameCanvas.cameraX + 240
                                            && actor.posY >> 8 >= GameCanvas.cameraY && actor.posY >> 8 <= GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT) {
                                        rectA[0] = (short) ((actor.posX >> 8) - (unitTable[actor.kind - 5][10] >> 1));
                                        rectA[2] = (short) ((actor.posX >> 8) + (unitTable[actor.kind - 5][10] >> 1));
                                        rectA[1] = (short) ((actor.posY >> 8) - (unitTable[actor.kind - 5][11] >> 1));
                                        rectA[3] = (short) ((actor.posY >> 8) + (unitTable[actor.kind - 5][11] >> 1));
                                        int j = GameCanvas.activeHead;
                                        boolean threatened;
                                        while (true) {
                                            if (j < 0) {
                                                threatened = false;
                                                break;
                                            }
                                            short next = GameCanvas.nextActive[j];
                                            GameData other;
                                            if ((other = GameCanvas.actorPool[j]).level != -1 && other.overlaps(rectA) && !levelEnded) {
                                                if (other == player && other.level >= actor.level) {
                                                    if (!playerProtected()) {
                                                        threatened = true;
                                                        break;
                                                    }
                                                } else if (other.level > actor.level) {
                                                    threatened = true;
                                                    break;
                                                }
                                            }
                                            j = next;
                                        }
                                        if (threatened && !actor.jumping && actor.cooldown == 0) {
                                            actor.changePose(3);
                                            actor.jumping = true;
                                            setSpeed(actor, 4);
                                            actor.animCounter = 0;
                                            break;
                                        }
                                    }
                                    if (actor.cooldown > 0) {
                                        actor.cooldown--;
                                    }
                                    // Each new leg costs one hp, aims anywhere in the level and
                                    // turns to face the player's side; once hp is 0 or less the
                                    // actor is done and keeps its last course.
                                    if (actor.animCounter == 0) {
                                        if (actor.hp <= 0) {
                                            actor.done = true;
                                        }
                                        int targetX = GameCanvas.randomRange(0, GameCanvas.levelPixelWidths[0]);
                                        int targetY = GameCanvas.randomRange(0, GameCanvas.heights[0]);
                                        actor.hp--;
                                        if (!actor.jumping) {
                                            setSpeed(actor, 0);
                                        }
                                        aimAt(actor, targetX, targetY);
                                        if (actor.pose != 1) {
                                            if (player.posX < actor.posX) {
                                                if (actor.flipX) {
                                                    actor.changePose(1);
                                                }
                                            } else if (player.posX > actor.posX && !actor.flipX) {
                                                actor.changePose(1);
                                            }
                                        }
                                        actor.animCounter++;
                                        break;
                                    }
                                    actor.animCounter++;
                                    if (actor.animCounter >= actor.animLength) {
                                        actor.animCounter = 0;
                                    }
                                }
                                break;
                            // Same as the leapers' wandering but with targets on screen and no
                            // leap; a subKind 19 also stuns whoever eats it, through killActor.
                            case 17:
                            case 19:
                                if (!actor.done) {
                                    if (actor.animCounter == 0) {
                                        if (actor.hp <= 0) {
                                            actor.done = true;
                                        }
                                        int targetX = GameCanvas.randomRange(GameCanvas.cameraX, GameCanvas.cameraX + 240);
                                        int targetY = GameCanvas.randomRange(GameCanvas.cameraY, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT);
                                        actor.hp--;
                                        setSpeed(actor, 0);
                                        aimAt(actor, targetX, targetY);
                                        if (actor.pose != 1) {
                                            if (player.posX < actor.posX) {
                                                if (actor.flipX) {
                                                    actor.changePose(1);
                                                }
                                            } else if (player.posX > actor.posX && !actor.flipX) {
                                                actor.changePose(1);
                                            }
                                        }
                                        actor.animCounter++;
                                        break;
                                    }
                                    actor.animCounter++;
                                    if (actor.animCounter >= actor.animLength) {
                                        actor.animCounter = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The player eats the actor unless it is a leaping subKind 13.
                if (touchesPlayer(actor)) {
                    if (actor.subKind != 13 || !actor.jumping) {
                        // In autoScroll or timed levels eating resets distance to 0 instead of adding
                        // to it; totalDist always grows.
                        if (!GameCanvas.autoScroll && !timedMode) {
                            distance += unitTable[actor.kind - 5][13];
                        } else {
                            distance = 0;
                        }
                        totalDist += unitTable[actor.kind - 5][13];
                        // Points and distance come from columns 7 and 13, and a bubble around the
                        // actor is removed with it.
                        addScore(actor.kind, unitTable[actor.kind - 5][7]);
                        GameCanvas.onEnemyKilled(actor.kind);
                        if (actor.hasChild) {
                            GameCanvas.deactivateActor(actor.linkSlot);
                        }
                        killActor(actor, player);
                        break;
                    }
                    // bounced off a charging enemy
                    if (!homing && !player.jumping) {
                        // The player bounces once per knock: while shielding it is pushed back
                        // against its facing and loses all stamina; otherwise each moving axis
                        // reverses at accel, or, if it was still, it is pushed along the enemy's
                        // motion.
                        player.jumping = true;
                        player.age = 0;
                        dashOut = false;
                        if (attacking) {
                            attacking = false;
                            stamina = 0;
                            if (player.flipX) {
                                moveX = -accel;
                            } else {
                                moveX = accel;
                            }
                        } else {
                            if (moveX > 0) {
                                moveX = -accel;
                            } else if (moveX < 0) {
                                moveX = accel;
                            }
                            if (moveY > 0) {
                                moveY = -accel;
                            } else if (moveY < 0) {
                                moveY = accel;
                            }
                            if (moveY == 0 && moveX == 0) {
                                if (actor.velX > 0) {
                                    moveX = accel;
                                } else {
                                    moveX = -accel;
                                }
                                if (actor.velY > 0) {
                                    moveY = accel;
                                } else {
                                    moveY = -accel;
                                }
                            }
                        }
                    }
                } else if (GameCanvas.autoScroll) {
                    // Culling in autoScroll levels is relative to the camera: clipHigh px past the
                    // right edge, clipLow px past the others, both from the last spawnWave. With
                    // cameraX 400 and clipHigh 150 the actor goes beyond x 790 px.
                    if (actor.posX > GameCanvas.cameraX + 240 + clipHigh << 8) {
                        killActor(actor, null);
                        break;
                    }
                    if (actor.posX < -clipLow + GameCanvas.cameraX << 8) {
                        killActor(actor, null);
                        break;
                    }
                    if (actor.posY < GameCanvas.cameraY - clipLow << 8) {
                        killActor(actor, null);
                        break;
                    }
                    if (actor.posY > GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + clipLow << 8) {
                        killActor(actor, null);
                        break;
                    }
                } else {
                    // Outside scrolling levels an actor is culled clipLow px past the level side
                    // it is heading to, or above or below the level.
                    if (actor.flipX) {
                        if (actor.posX > GameCanvas.levelPixelWidths[0] + clipLow << 8) {
                            killActor(actor, null);
                            break;
                        }
                    } else if (actor.posX < -clipLow << 8) {
                        killActor(actor, null);
                        break;
                    }
                    if (actor.posY < -clipLow << 8) {
                        killActor(actor, null);
                        break;
                    }
                    if (actor.posY > GameCanvas.heights[0] + clipLow << 8) {
                        killActor(actor, null);
                        break;
                    }
                }
                // Pose 2 (a bite) returns to pose 0 when done.
                if (actor.pose == 2 && actor.animDone) {
                    actor.changePose(0);
                }
                // Eating with the second (mouth) rectangle: a bigger actor that is not hidden eats
                // smaller ones it overlaps, except subKind 17; the player case is handled
                // separately below.
                if (!actor.hasChild) {
                    actor.getBounds(1, rectA);
                    short next;
                    for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                        next = GameCanvas.nextActive[j];
                        GameData other;
                        if ((other = GameCanvas.actorPool[j]).level != -1 && actor.level > other.level && other.overlaps(rectA) && !levelEnded) {
                            if (other == player) {
                                // The player is hit only when it could not eat this actor itself
                                // and playerProtected is false.
                                if (actor.level > maxEdibleLevel[player.level] && !playerProtected()) {
                                    actor.changePose(2);
                                    playerHit();
                                }
                            } else if (!actor.hidden && other.subKind != 17) {
                                // A leaping subKind 13 is not eaten; the biter is knocked back
                                // instead, with 3 px added to each moving axis before both
                                // reverse.
                                if (other.subKind == 13 && other.jumping) {
                                    if (!actor.jumping) {
                                        actor.jumping = true;
                                        actor.age = 0;
                                        if (actor.velX > 0) {
                                            actor.velX += 768;
                                        } else if (actor.velX < 0) {
                                            actor.velX -= 768;
                                        }
                                        if (actor.velY > 0) {
                                            actor.velY += 768;
                                        } else if (actor.velY < 0) {
                                            actor.velY -= 768;
                                        }
                                        actor.velX = -actor.velX;
                                        actor.velY = -actor.velY;
                                    }
                                } else {
                                    actor.changePose(2);
                                    killActor(other, actor);
                                }
                            }
                        }
                    }
                }
                return;
            case 30:
            case 31:
                updateBoss(actor);
                return;
            case 32:
                updateSnakeHead(actor);
                return;
            case 33:
                // A kind 33 of subKind 0 runs a fixed cycle: pose 0 ends with a roll that may
                // spawn a pickup, pose 2 waits attackTable column 4 ticks, pose 5 column 6, pose 1
                // acts until its animation ends, pose 4 plays, and pose 3 waits column 5 before
                // pose 0 again.
                switch (actor.subKind) {
                    case 0:
                        switch (actor.pose) {
                            case 0:
                                if (actor.animDone) {
                                    int roll;
                                    // A roll below column 1 spawns pose 7, otherwise below column
                                    // 0 pose 6; with 20 and 50, rolls 0 to 19 give pose 7, 20 to
                                    // 49 pose 6 and the rest nothing.
                                    if ((roll = GameCanvas.randomRange(0, 100)) < attackTable[0][1]) {
                                        spawnActor(33, 7, actor.posX, actor.posY, true);
                                    } else if (roll < attackTable[0][0]) {
                                        spawnActor(33, 6, actor.posX, actor.posY, true);
                                    }
                                    actor.applyPose(2, true);
                                }
                                break;
                            case 1: {
                                // While acting it hurts an unprotected player and kills enemies it
                                // overlaps, and removes other kind 33 actors it overlaps even
                                // after the level ends.
                                actor.getBounds(1, rectA);
                                short next;
                                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                    next = GameCanvas.nextActive[j];
                                    GameData other;
                                    if ((other = GameCanvas.actorPool[j]).overlaps(rectA)) {
                                        if (!levelEnded) {
                                            if (other == player) {
                                                if (!playerProtected()) {
                                                    playerHit();
                                                }
                                            } else if (isEnemyKind(other.kind)) {
                                                killActor(other, null);
                                            }
                                        }
                                        if (other.kind == 33 && other != actor) {
                                            GameCanvas.deactivateActor(other.slot);
                                        }
                                    }
                                }
                                if (actor.animDone) {
                                    actor.applyPose(4, true);
                                }
                                break;
                            }
                            case 2:
                                if (actor.age >= attackTable[0][4]) {
                                    actor.applyPose(5, true);
                                }
                                break;
                            case 3:
                                if (actor.age >= attackTable[0][5]) {
                                    actor.applyPose(0, true);
                                }
                                break;
                            case 4:
                                if (actor.animDone) {
                                    actor.applyPose(3, true);
                                }
                                break;
                            case 5:
                                if (actor.age >= attackTable[0][6]) {
                                    actor.applyPose(1, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Pickups (poses 6 and 7) give distance and points from attackTable when
                        // touched.
                        if (touchesPlayer(actor)) {
                            if (actor.pose == 6) {
                                distance += attackTable[0][7];
                                totalDist += attackTable[0][7];
                                addScore(actor.kind, attackTable[0][2]);
                            } else {
                                distance += attackTable[0][8];
                                totalDist += attackTable[0][8];
                                addScore(actor.kind, attackTable[0][3]);
                            }
                            GameCanvas.deactivateActor(actor.slot);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 34:
                // Kept at screen pixel (120, 80) whatever the camera does.
                actor.posX = GameCanvas.cameraX + 120 << 8;
                actor.posY = GameCanvas.cameraY + 80 << 8;
                switch (actor.pose) {
                    case 0:
                        if (actor.animDone) {
                            // No lives left: game over. Name entry (state 53) only when
                            // pendingScore beats highScore, otherwise state 37. With lives left,
                            // respawnPending starts the respawn.
                            if (lives <= 0) {
                                player.applyPose(0, true);
                                GameCanvas.drawPending = true;
                                GameCanvas.stateAfterGameOver = GameCanvas.STATE_MENU;
                                GameCanvas.menuStartItem = 0;
                                if (pendingScore > 0 && pendingScore > GameCanvas.highScore) {
                                    GameCanvas.changeState(GameCanvas.STATE_NAME);
                                    GameCanvas.enteredName = "AAA";
                                    GameCanvas.cursorIndex = 0;
                                } else {
                                    GameCanvas.changeState(GameCanvas.STATE_GAME_OVER);
                                }
                                GameCanvas.deactivateActor(actor.slot);
                                break outer;
                            }
                            respawnPending = true;
                            GameCanvas.deactivateActor(actor.slot);
                            break outer;
                        }
                        break;
                    case 1:
                        // Tally: the round score is the sum of the bonus slots' third column,
                        // added to totalScore before the tally state starts.
                        if (actor.animDone) {
                            GameCanvas.deactivateActor(actor.slot);
                            roundScore = 0;
                            for (int i = 0; i < GameCanvas.bonusCount; i++) {
                                roundScore += GameCanvas.bonusSlots[i][2];
                            }
                            totalScore += roundScore;
                            GameCanvas.changeState(GameCanvas.STATE_TALLY);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 36:
                updateSlide(actor);
                break;
            case 37:
                actor.updateEffect();
                return;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                actor.updateProjectile();
                return;
            case 44:
                // Held at screen pixel (230, 42). Each bite restarts its pose 0; when an animation
                // ends without a fresh bite the combo ends and the per-kind counts reset.
                actor.posX = GameCanvas.cameraX + 230 << 8;
                actor.posY = GameCanvas.cameraY + 42 << 8;
                switch (actor.pose) {
                    case 0:
                    case 1:
                        if (actor.animDone) {
                            comboActive = false;
                            resetCounts();
                            actor.applyPose(1, true);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 45:
                updateTrail(actor);
                return;
            case 46:
                updateTrailFollower(actor);
                return;
            case 48:
                updateState(actor);
                return;
            default:
                break;
        }
    }

    /**
     * Sets up a newly claimed actor by kind: links its sheet image, sets level -1 and applies
     * kind-specific state; spawnActor calls it after the pose is applied.
     */
    public final void activate() {
        // Kind 48 controllers have no sheet.
        if (kind < 48) {
            sprite.image = GameCanvas.kindSheets[kind];
        }
        level = -1;
        GameData actor = this;
        // In the showcase screen only controllers and effects are set up.
        if (GameCanvas.screenState != GameCanvas.STATE_SHOWCASE || actor.kind == 48 || actor.kind == 37) {
            outer:
            switch (actor.kind) {
                // Player: in a menu scene the level shrinks to one screen; otherwise all per-level
                // state is reset, goalDist is read from the end of the level's stageTable row, the
                // combo display is spawned and the speed pair chosen.
                case 0:
                    player = actor;
                    actor.layer = 11;
                    player.level = stageTable[GameCanvas.currentLevel][0];
                    levelEnded = false;
                    if (GameCanvas.inMenuScene) {
                        GameCanvas.heights = new int[1];
                        GameCanvas.levelPixelWidths = new int[1];
                        GameCanvas.heights[0] = ScreenSize.SCREEN_HEIGHT;
                        GameCanvas.levelPixelWidths[0] = 240;
                        GameCanvas.cameraX = 0;
                        GameCanvas.cameraY = 0;
                        break;
                    }
                    distance = 0;
                    totalDist = 0;
                    waveIndex = 0;
                    driftDir = 0;
                    goalDist = stageTable[GameCanvas.currentLevel][stageTable[GameCanvas.currentLevel].length - 1];
                    // The placement pose is moved into the starting level's block of six.
                    player.changePose(player.pose + player.level * 6);
                    spawnIndex = 0;
                    GameCanvas.prepareLevel();
                    dashTimer = 0;
                    flyingIn = false;
                    maxDist = 0;
                    dashing = false;
                    moveX = 0;
                    moveY = 0;
                    respawnPending = false;
                    homing = false;
                    speedUp = false;
                    speedUpTimer = 0;
                    maxSpeed = 2048;
                    speedLimit = 2048;
                    comboCount = 0;
                    warned = false;
                    comboActive = false;
                    resetCounts();
                    spawnActor(44, 1, player.posX, player.posY, true);
                    bonusReady = false;
                    dashOut = false;
                    dashX = 0;
                    dashY = 0;
                    stamina = maxStamina;
                    speedX = baseSpeedX;
                    speedY = baseSpeedY;
                    // boostStages holds 1-based level numbers, hence currentLevel + 1.
                    for (int i = 0; i < boostStages.length; i++) {
                        if (GameCanvas.currentLevel + 1 == boostStages[i][0]) {
                            speedX = boostSpeedX;
                            speedY = boostSpeedY;
                        }
                    }
                    return;
                case 1:
                case 3:
                    actor.layer = 0;
                    return;
                case 2:
                case 4: {
                    // Only actors in the level's right half get an x offset: width - 240 divided
                    // by maxSpeedBoost in pixels. With 40 tiles of 24 px (960 px) and
                    // maxSpeedBoost 4096, an actor at x 600 moves 720 / 16 = 45 px right.
                    actor.layer = 100;
                    int width = GameCanvas.levelTileWidths[0] * 24;
                    int offset;
                    if (actor.posX >> 8 >= width / 2) {
                        offset = width - 240;
                    } else {
                        offset = 0;
                    }
                    actor.posX += offset / (maxSpeedBoost >> 8) << 8;
                    return;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    // subKind comes from column 14; leapers and subKinds 17 and 19 take their leg
                    // count from column 9.
                    actor.subKind = unitTable[actor.kind - 5][14] + 5 - 1;
                    actor.done = false;
                    actor.animCounter = 0;
                    actor.animLength = 0;
                    saveHome(actor);
                    actor.jumping = false;
                    actor.cooldown = 0;
                    if (actor.subKind == 17 || actor.subKind == 19 || actor.subKind == 13) {
                        actor.hp = unitTable[actor.kind - 5][9];
                    }
                    return;
                case 30:
                case 31:
                case 32:
                    initBoss(actor);
                    return;
                case 33:
                    actor.layer = 10;
                    // Poses 6 and 7 are pickups (subKind 1); any other pose is the hazard.
                    switch (actor.pose) {
                        case 6:
                        case 7:
                            actor.subKind = 1;
                            break;
                        default:
                            actor.subKind = 0;
                            return;
                    }
                    break;
                case 34:
                    actor.layer = 100;
                    actor.posX = GameCanvas.cameraX + 120 << 8;
                    actor.posY = GameCanvas.cameraY + 80 << 8;
                    return;
                case 36:
                    // Only the first pointer is kept in arrowActor and positioned.
                    if (arrowActor == null) {
                        arrowActor = actor;
                    }
                    arrowActor.posX = GameCanvas.cameraX + camTargetX << 8;
                    arrowActor.posY = camTargetY;
                    break;
                case 37:
                    // Effects in poses 0, 1, 3 and 4 drift off screen with the scroll. velX is set
                    // to a speed first because aimAt reads it; in modes 0 and 2 the target lies 50
                    // px past the far edge, or on the near edge when cameraLocked, otherwise 50 px
                    // above the camera. At 14 px per tick toward a point 300 px away aimAt gives
                    // 21 steps, so in modes 0 and 2 the effect lives 22 ticks.
                    switch (actor.pose) {
                        case 0:
                        case 1: {
                            if (GameCanvas.scrollMode == 0) {
                                actor.velX = GameCanvas.randomRange(10, 18) << 8;
                                int offset = GameCanvas.randomRange(-80, 80);
                                if (GameCanvas.cameraLocked) {
                                    aimAt(actor, GameCanvas.cameraX, (actor.posY >> 8) + offset);
                                    break outer;
                                }
                                aimAt(actor, GameCanvas.cameraX + 240 + 50, (actor.posY >> 8) + offset);
                                break outer;
                            }
                            if (GameCanvas.scrollMode == 2) {
                                actor.velX = GameCanvas.randomRange(10, 18) << 8;
                                int offset = GameCanvas.randomRange(-80, 80);
                                if (GameCanvas.cameraLocked) {
                                    aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY);
                                    break outer;
                                }
                                aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 50);
                                break outer;
                            }
                            // The upward drift is slow (3 to 6 px) away from the boss level and
                            // mode 1, and always in the showcase; otherwise it is 13 to 23 px.
                            if (GameCanvas.currentLevel != bossStage && GameCanvas.scrollMode != 1 || GameCanvas.screenState == GameCanvas.STATE_SHOWCASE) {
                                actor.velX = GameCanvas.randomRange(3, 6) << 8;
                            } else {
                                actor.velX = GameCanvas.randomRange(13, 23) << 8;
                            }
                            int offset = GameCanvas.randomRange(-50, 50);
                            aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY - 50);
                            break outer;
                        }
                        case 3:
                        case 4: {
                            if (GameCanvas.scrollMode == 0) {
                                actor.velX = GameCanvas.randomRange(10, 18) << 8;
                                int offset = GameCanvas.randomRange(-80, 80);
                                if (GameCanvas.cameraLocked) {
                                    aimAt(actor, GameCanvas.cameraX, (actor.posY >> 8) + offset);
                                    break outer;
                                }
                                aimAt(actor, GameCanvas.cameraX + 240 + 50, (actor.posY >> 8) + offset);
                                break outer;
                            }
                            if (GameCanvas.scrollMode == 2) {
                                actor.velX = GameCanvas.randomRange(10, 18) << 8;
                                int offset = GameCanvas.randomRange(-80, 80);
                                if (GameCanvas.cameraLocked) {
                                    aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY);
                                    break outer;
                                }
                                aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 50);
                                break outer;
                            }
                            if (GameCanvas.currentLevel != bossStage && GameCanvas.scrollMode != 1 || GameCanvas.screenState == GameCanvas.STATE_SHOWCASE) {
                                actor.velX = GameCanvas.randomRange(3, 6) << 8;
                            } else {
                                actor.velX = GameCanvas.randomRange(13, 23) << 8;
                            }
                            // Poses 3 and 4 lean toward +x by up to 100 px instead of ±50.
                            int offset = GameCanvas.randomRange(0, 100);
                            aimAt(actor, (actor.posX >> 8) + offset, GameCanvas.cameraY - 50);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    // Items: subKind from animTable column 3, rising at column 0 px per tick, and
                    // their placement is marked in actorHold.
                    actor.subKind = animTable[actor.kind - 38][3] + 38 - 1;
                    actor.velY = -animTable[actor.kind - 38][0] << 8;
                    if (actor.entryIndex >= 0) {
                        GameCanvas.actorHold[actor.entryIndex] |= 0x400;
                    }
                    return;
                case 44:
                    actor.layer = 20;
                    actor.posX = GameCanvas.cameraX + 230 << 8;
                    actor.posY = GameCanvas.cameraY + 42 << 8;
                    menuActor = actor;
                    return;
                case 45: {
                    // Segment: takes the first free of nine places, 25 px per place to the right
                    // of the anchor at its y, with layers counting down from 21; anchor has to be
                    // set already by the head's initBoss. The shared trail is created on first use
                    // with every entry -1.
                    frameTick = 0;
                    groupIndex = 0;
                    if (segments == null) {
                        segments = new GameData[9];
                    }
                    int i = 0;
                    while (i < segments.length) {
                        if (segments[i] != null) {
                            i++;
                            continue;
                        }
                        segments[i] = actor;
                        segments[i].lane = 0;
                        segments[i].posY = anchor.posY;
                        segments[i].posX = anchor.posX + (25 * (i + 1) << 8);
                        segments[i].trailIndex = 0;
                        segments[i].layer = 21 - i;
                        break;
                    }
                    if (trail == null) {
                        trailCount = 0;
                        trail = new int[4][4];
                        for (int row = 0; row < trail.length; row++) {
                            for (int col = 0; col < trail[row].length; col++) {
                                trail[row][col] = -1;
                            }
                        }
                        return;
                    }
                    return;
                }
                case 46:
                    // The tail starts 250 px right of the anchor; only the first one is kept.
                    if (tail == null) {
                        tail = actor;
                        actor.lane = 0;
                        tail.posY = anchor.posY;
                        tail.posX = anchor.posX + 64000;
                        tail.trailIndex = 0;
                        tail.layer = 14;
                    }
                    return;
                case 48:
                    // Controllers by pose: 0 spawner, 1 cutscene start, 2 group owner, 3 emitter,
                    // 4 item dropper, 5 shot burst, 6 score popup, 7 to 9 scroll mode, 10 level
                    // timer, 11 delayed group.
                    switch (actor.pose) {
                        case 0:
                        case 4:
                            // Spawners and droppers start out waiting for their trigger.
                            actor.finished = false;
                            break outer;
                        // Starts a cutscene. Any previous cutscene actor loses its track, and
                        // scenePlaying holds back player, boss and snake logic.
                        case 1:
                            GameCanvas.scenePlaying = true;
                            if (GameCanvas.cutsceneActor != null && GameCanvas.cutsceneActor != actor) {
                                GameCanvas.cutsceneActor.targetSlot = -1;
                            }
                            GameCanvas.cutsceneIndex = GameCanvas.sceneFor(actor.entryIndex);
                            GameCanvas.cutsceneEntry = actor.entryIndex;
                            GameCanvas.cutsceneActor = actor;
                            GameCanvas.cutsceneStep = -1;
                            GameCanvas.actorHold[actor.entryIndex] |= 0x400;
                            break outer;
                        case 2:
                            break outer;
                        case 3:
                            // An emitter's first interval is 5 to 50 ticks.
                            actor.animLength = GameCanvas.randomRange(5, 50);
                            break outer;
                        case 5:
                            // Three more shots follow the first one; see fireShot.
                            actor.hp = 3;
                            fireShot(actor);
                            break outer;
                        // Sets the scroll mode, sets autoScroll, and removes this
                        // controller.
                        case 7:
                        case 8:
                        case 9:
                            switch (actor.pose) {
                                case 7:
                                    GameCanvas.scrollMode = 0;
                                    break;
                                case 8:
                                    GameCanvas.scrollMode = 1;
                                    break;
                                case 9:
                                    GameCanvas.scrollMode = 2;
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.actorHold[actor.entryIndex] |= 0x400;
                            GameCanvas.deactivateActor(actor.slot);
                            GameCanvas.autoScroll = true;
                            break outer;
                        case 10:
                            // Timed level: goalDist becomes 10000, and the pose 10 update sets
                            // distance to it when timeLeft runs out.
                            timedMode = true;
                            goalDist = 10000;
                            timeLeft = actor.params[2];
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick logic for items (kinds 38 to 43) by subKind: bubbles, the bubbling item, pickups,
     * and their rise and removal.
     */
    private void updateProjectile() {
        // Bubble: subKind 40 in pose 1, linked to the actor inside. It lasts animTable column 2
        // ticks, 10 fewer when it holds the player, and follows the scroll carry while holding the
        // player. When it ends the link is cleared, and after the level ends the freed actor swims
        // off at setSpeed mode 3.
        if (subKind == 40 && pose == 1) {
            int duration = animTable[kind - 38][2];
            if (GameCanvas.actorPool[linkSlot] == player) {
                if (GameCanvas.autoScroll && !levelEnded && !GameCanvas.cameraLocked) {
                    switch (GameCanvas.scrollMode) {
                        case 0:
                            posX += 768;
                            break;
                        case 1:
                            posY -= 768;
                            break;
                        case 2:
                            posY += 768;
                            break;
                        default:
                            break;
                    }
                }
                duration -= 10;
            }
            // bubblePopPending is set when the boss was hit while in a bubble; it pops that bubble before its
            // time.
            if (age >= duration || anchor != null && GameCanvas.actorPool[linkSlot] == anchor && bubblePopPending) {
                if (age < duration) {
                    bubblePopPending = false;
                }
                GameCanvas.actorPool[linkSlot].hasChild = false;
                if (levelEnded) {
                    setSpeed(GameCanvas.actorPool[linkSlot], 3);
                }
                GameCanvas.deactivateActor(slot);
            }
            return;
        }
        // Bubbling item: as it rises, every enemy or player its rectangle overlaps is put in a
        // bubble, or has its bubble's age set back to 0. The player loses the shield on contact
        // and is skipped while protected. rectA is reloaded because the other actor's body
        // rectangle was written into it.
        if (subKind == 41) {
            if (!levelEnded) {
                getBounds(1, rectA);
                short next;
                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                    next = GameCanvas.nextActive[j];
                    GameData other;
                    if ((other = GameCanvas.actorPool[j]).kind != 30 && other.kind != 31) {
                        if (other.overlaps(rectA) && (isEnemyKind(other.kind) || other == player)) {
                            if (other == player) {
                                attacking = false;
                                if (playerProtected()) {
                                    continue;
                                }
                            }
                            if (other.hasChild) {
                                GameCanvas.actorPool[other.linkSlot].age = 0;
                            } else {
                                other.getBounds(0, rectA);
                                GameData bubble;
                                (bubble = spawnActor(40, 1, other.posX, rectA[1] << 8, true)).linkSlot = other.slot;
                                other.linkSlot = bubble.slot;
                                other.hasChild = true;
                                getBounds(1, rectA);
                            }
                        }
                    } else {
                        boolean hit;
                        // Kinds 30 and 31 are tested against their second rectangle instead, and
                        // only while this item's rectangle is not empty.
                        if (rectA[0] != rectA[2] || rectA[1] != rectA[3]) {
                            other.getBounds(1, rectB);
                            hit = rectB[0] < rectA[2] && rectB[1] < rectA[3] && rectB[2] > rectA[0] && rectB[3] > rectA[1];
                        } else {
                            hit = false;
                        }
                        if (hit) {
                            if (other.hasChild) {
                                GameCanvas.actorPool[other.linkSlot].age = 0;
                            } else {
                                other.getBounds(0, rectA);
                                GameData bubble;
                                (bubble = spawnActor(40, 1, other.posX, rectA[1] << 8, true)).linkSlot = other.slot;
                                other.linkSlot = bubble.slot;
                                other.hasChild = true;
                                getBounds(1, rectA);
                            }
                        }
                    }
                }
            }
        } else if (touchesPlayer(this)) {
            switch (subKind) {
                case 38:
                    // A second speed item only restarts the timer; the speeds double once.
                    if (!speedUp) {
                        speedX <<= 1;
                        speedY <<= 1;
                        speedLimit = maxSpeedBoost;
                    }
                    speedUpTimer = 0;
                    speedUp = true;
                    break;
                case 39:
                    // Homing remembers where the player started, which is where it returns.
                    if (!homing) {
                        homing = true;
                        player.homeX = player.posX;
                        player.homeY = player.posY;
                        player.animCounter = 0;
                    }
                    break;
                case 40:
                    switch (pose) {
                        case 0: {
                            short next;
                            for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                                next = GameCanvas.nextActive[j];
                                GameData other;
                                if (isEnemyKind((other = GameCanvas.actorPool[j]).kind)) {
                                    if (other.hasChild) {
                                        GameCanvas.actorPool[other.linkSlot].age = 0;
                                    } else {
                                        other.getBounds(0, rectA);
                                        GameData bubble;
                                        (bubble = spawnActor(40, 1, other.posX, rectA[1] << 8, true)).linkSlot = other.slot;
                                        other.linkSlot = bubble.slot;
                                        other.hasChild = true;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 42:
                    addScore(42, animTable[kind - 38][2]);
                    break;
                case 43:
                    if (lives < 10) {
                        lives++;
                    }
                    break;
                default:
                    break;
            }
            player.getBounds(1, rectA);
            if (!player.flipX) {
                spawnActor(37, 6, rectA[0] << 8, player.posY, true);
            } else {
                spawnActor(37, 6, rectA[2] << 8, player.posY, true);
            }
            GameCanvas.deactivateActor(slot);
            return;
        }
        // Rising: by velY normally, 1 px per tick upward in mode 1.
        if (!hidden) {
            if (GameCanvas.scrollMode != 1) {
                posY += velY;
            } else {
                posY -= 256;
            }
        }
        // Removal: in mode 1 once 50 px below the screen, in mode 2 once a full screen above the
        // camera, otherwise at the level top.
        if (GameCanvas.autoScroll && GameCanvas.scrollMode != 0) {
            switch (GameCanvas.scrollMode) {
                case 1:
                    if (posY >= GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 50 << 8) {
                        GameCanvas.deactivateActor(slot);
                        return;
                    }
                    return;
                case 2:
                    if (posY <= GameCanvas.cameraY - ScreenSize.SCREEN_HEIGHT << 8) {
                        GameCanvas.deactivateActor(slot);
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (posY <= 0) {
            GameCanvas.deactivateActor(slot);
        }
    }

    /**
     * Per-tick logic for effects (kind 37) by pose.
     */
    private void updateEffect() {
        switch (pose) {
            // Drifting bits: removed after animLength ticks in modes 0 and 2, or once 50 px above
            // the camera in other modes.
            case 0:
            case 1:
                posX += velX;
                posY += velY;
                if (GameCanvas.scrollMode != 0 && GameCanvas.scrollMode != 2) {
                    if (posY < GameCanvas.cameraY - 50 << 8) {
                        GameCanvas.deactivateActor(slot);
                        return;
                    }
                    break;
                }
                if (age >= animLength) {
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            case 2:
                if (animDone) {
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            case 3:
            case 4:
                posX += velX;
                posY += velY;
                // In mode 1 or with no mode, outside the showcase, these last 10 ticks.
                if (GameCanvas.scrollMode != 0 && GameCanvas.scrollMode != 2 && GameCanvas.screenState != GameCanvas.STATE_SHOWCASE) {
                    if (age > 10) {
                        GameCanvas.deactivateActor(slot);
                        return;
                    }
                    break;
                }
                if (age >= animLength) {
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            // Effect pose 5 clears warned when it ends, so the next one may spawn.
            case 5:
                if (animDone) {
                    warned = false;
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            case 6:
                if (animDone) {
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            case 11: {
                // shield around the player pushes enemies and items away
                if (GameCanvas.autoScroll && !levelEnded && !GameCanvas.cameraLocked) {
                    switch (GameCanvas.scrollMode) {
                        case 0:
                            posX += 768;
                            break;
                        case 1:
                            posY -= 768;
                            break;
                        case 2:
                            posY += 768;
                            break;
                        default:
                            break;
                    }
                }
                // The shield stays within the camera's left and top edges and the level's right
                // and bottom ones.
                if (posX < GameCanvas.cameraX << 8) {
                    posX = GameCanvas.cameraX << 8;
                } else if (posX > GameCanvas.levelPixelWidths[0] << 8) {
                    posX = GameCanvas.levelPixelWidths[0] << 8;
                }
                if (posY < GameCanvas.cameraY << 8) {
                    posY = GameCanvas.cameraY << 8;
                } else if (posY > GameCanvas.heights[0] << 8) {
                    posY = GameCanvas.heights[0] << 8;
                }
                getBounds(1, rectA);
                short next;
                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                    next = GameCanvas.nextActive[j];
                    GameData other;
                    // Each enemy or item touching the shield is pushed 6 px away from the player:
                    // vertically when its y lies outside the player's mouth rectangle,
                    // horizontally otherwise. It is hidden, so it neither moves nor hurts, and
                    // loses any bubble.
                    if ((isEnemyKind((other = GameCanvas.actorPool[j]).kind) || isItem(other)) && !levelEnded && other.overlaps(rectA)) {
                        player.getBounds(1, rectB);
                        if (!(other.posY >> 8 < rectB[3] && other.posY >> 8 > rectB[1])) {
                            if (other.posY < player.posY) {
                                other.posY += 1536;
                            } else {
                                other.posY -= 1536;
                            }
                        } else if (other.posX < player.posX) {
                            other.posX += 1536;
                        } else {
                            other.posX -= 1536;
                        }
                        other.hidden = true;
                        if (other.hasChild) {
                            other.hasChild = false;
                            GameCanvas.deactivateActor(other.linkSlot);
                        }
                    }
                }
                // When the shield drops, every hidden actor is shown again and the player returns
                // to pose 1 of its block unless it is in pose 0.
                if (!attacking) {
                    short next2;
                    for (int j = GameCanvas.activeHead; j >= 0; j = next2) {
                        next2 = GameCanvas.nextActive[j];
                        GameData other;
                        if ((other = GameCanvas.actorPool[j]).hidden) {
                            other.hidden = false;
                        }
                    }
                    attacking = false;
                    if (player.pose != 0) {
                        player.changePose(1 + player.level * 6);
                    }
                    GameCanvas.deactivateActor(slot);
                    return;
                }
                break;
            }
            // Pose 12 pushes the player 6 px away from (trackX, trackY) while they overlap and
            // hides it; once its animation is done or skipScan is clear, every hidden actor is
            // shown again and the effect is removed.
            case 12: {
                getBounds(1, rectA);
                short next;
                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                    next = GameCanvas.nextActive[j];
                    GameData other;
                    if ((other = GameCanvas.actorPool[j]).kind == 0 && player.pose != 0 && other.overlaps(rectA)) {
                        anchor.getBounds(1, rectB);
                        if (!(player.posY >> 8 < rectB[3] && player.posY >> 8 > rectB[1])) {
                            if (other.posX < trackX) {
                                other.posX += 1536;
                            } else {
                                other.posX -= 1536;
                            }
                            if (other.posY <= trackY - 768) {
                                other.posY += 1536;
                            } else if (other.posY >= trackY + 768) {
                                other.posY -= 1536;
                            }
                        } else if (other.posX < trackX) {
                            other.posX += 1536;
                        } else {
                            other.posX -= 1536;
                        }
                        other.hidden = true;
                        if (other.hasChild) {
                            other.hasChild = false;
                            GameCanvas.deactivateActor(other.linkSlot);
                        }
                    }
                }
                if (!animDone && skipScan) {
                    break;
                }
                short next2;
                for (int j = GameCanvas.activeHead; j >= 0; j = next2) {
                    next2 = GameCanvas.nextActive[j];
                    GameData other;
                    if ((other = GameCanvas.actorPool[j]).hidden) {
                        other.hidden = false;
                    }
                }
                skipScan = false;
                GameCanvas.deactivateActor(slot);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Kinds 5 to 32: ordinary enemies plus the bosses and the snake head.
     */
    static boolean isEnemyKind(int kind) {
        return kind >= 5 && kind <= 32;
    }

    static boolean isBossKind(int kind) {
        return kind >= 30 && kind <= 32;
    }

    private static boolean isItem(GameData actor) {
        return actor.kind >= 38 && actor.kind <= 43;
    }

    /**
     * Sets velX to a speed by mode, then signs it by facing: 0 random between columns 0 and 1, 1
     * column 1, 2 column 11, 3 a fixed 15 px, 4 column 0, 5 dropSpeed, all in pixels per tick.
     * With columns 2 and 5, mode 0 might give 3 px (768), which becomes -768 for an actor facing
     * -x. velY is not touched.
     */
    private static void setSpeed(GameData actor, int mode) {
        switch (mode) {
            case 0:
                actor.velX = GameCanvas.randomRange(unitTable[actor.kind - 5][0], unitTable[actor.kind - 5][1]) << 8;
                break;
            case 1:
                actor.velX = unitTable[actor.kind - 5][1] << 8;
                break;
            case 2:
                actor.velX = unitTable[actor.kind - 5][11] << 8;
                break;
            case 3:
                actor.velX = 3840;
                break;
            case 4:
                actor.velX = unitTable[actor.kind - 5][0] << 8;
                break;
            case 5:
                actor.velX = dropSpeed << 8;
                break;
            default:
                break;
        }
        // The sign follows facing: facing -x reverses it. In autoScroll mode 0 only kinds 30 and up
        // are reversed, so other enemies there keep a positive velX whatever their facing.
        if (GameCanvas.autoScroll) {
            switch (GameCanvas.scrollMode) {
                case 0:
                    if (!actor.flipX && actor.kind >= 30) {
                        actor.velX = -actor.velX;
                        return;
                    }
                    return;
                case 1:
                    if (!actor.flipX) {
                        actor.velX = -actor.velX;
                        break;
                    }
                    return;
                case 2:
                    if (!actor.flipX) {
                        actor.velX = -actor.velX;
                        return;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (!actor.flipX) {
            actor.velX = -actor.velX;
        }
    }

    private static void saveHome(GameData actor) {
        actor.homeY = actor.posY;
        actor.homeX = actor.posX;
    }

    /**
     * Removes victim, eaten by killer or culled when killer is null, and settles what depends on
     * it.
     */
    private static void killActor(GameData victim, GameData killer) {
        // A subKind 19 stuns its eater: the player for column 10 ticks, with lastKind recorded for
        // the stun bar, anything else for column 11.
        if (victim.subKind == 19 && killer != null) {
            killer.stunned = true;
            if (killer == player) {
                player.stunTimer = unitTable[victim.kind - 5][10];
                lastKind = victim.kind;
            } else {
                killer.stunTimer = unitTable[victim.kind - 5][11];
            }
        }
        if (victim.hasChild) {
            victim.hasChild = false;
            GameCanvas.deactivateActor(GameCanvas.actorPool[victim.linkSlot].slot);
        }
        // A placed actor marks its placement with 0x400 and clears 0x10; a spawned one lowers its
        // spawner's live count and lets spawnWave top the wave up.
        if (victim.entryIndex >= 0) {
            GameCanvas.actorHold[victim.entryIndex] &= ~0x10;
            GameCanvas.actorHold[victim.entryIndex] |= 0x400;
        } else {
            GameCanvas.actorPool[victim.parentSlot].hp--;
            spawnWave(GameCanvas.actorPool[victim.parentSlot]);
        }
        // In a group the victim's entry becomes -1000. If the player ate it, each remaining member
        // not yet done flees at column 1 speed away from the player's side and becomes done. When
        // every member is gone or done, the owner gets flag 0x4000 and animDone so draw removes
        // it.
        if (victim.ownerSlot != -1) {
            short[] children = GameCanvas.actorPool[victim.ownerSlot].childSlots;
            boolean allGone = true;
            boolean fromLeft;
            if (victim.posX < player.posX) {
                fromLeft = true;
            } else {
                fromLeft = false;
            }
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (GameCanvas.actorPool[victim.ownerSlot].childSlots[i] == victim.slot) {
                        GameCanvas.actorPool[victim.ownerSlot].childSlots[i] = -1000;
                    }
                    GameData child;
                    if (GameCanvas.actorPool[victim.ownerSlot].childSlots[i] != -1000
                            && !(child = GameCanvas.actorPool[GameCanvas.actorPool[victim.ownerSlot].childSlots[i]]).done) {
                        allGone = false;
                        if (killer == player) {
                            // the rest of the group flees from the player
                            if (fromLeft) {
                                if (!child.flipX) {
                                    setSpeed(child, 1);
                                } else {
                                    child.flipX = false;
                                    setSpeed(child, 1);
                                    child.changePose(1);
                                }
                            } else if (child.flipX) {
                                setSpeed(child, 1);
                            } else {
                                child.flipX = true;
                                setSpeed(child, 1);
                                child.changePose(1);
                            }
                            child.done = true;
                        }
                    }
                }
                if (allGone) {
                    GameCanvas.actorPool[victim.ownerSlot].childSlots = null;
                    GameCanvas.actorPool[victim.ownerSlot].animDone = true;
                    GameCanvas.actorPool[victim.ownerSlot].flags |= 0x4000;
                }
            }
        }
        victim.ownerSlot = -1;
        GameCanvas.deactivateActor(victim.slot);
    }

    /**
     * Per-tick logic for kind 48 controllers by pose; nothing runs after the level ends.
     */
    private static void updateState(GameData controller) {
        if (levelEnded) {
            return;
        }
        switch (controller.pose) {
            case 0:
                // Spawner: waits until the player's level reaches column 6 of the kind to spawn
                // and until params[1] is -1 or that placement's actorHold bit 0x40 is set. It then
                // starts its wave with a live count of 0; later top-ups come from killActor.
                if (!controller.finished) {
                    byte spawnKind = GameCanvas.levelData[GameCanvas.entryOffsets[controller.params[0]] + 2];
                    if (unitTable[spawnKind - 5][6] > player.level) {
                        return;
                    }
                    short trigger;
                    if ((trigger = controller.params[1]) == -1) {
                        controller.finished = true;
                        controller.hp = 0;
                        spawnWave(controller);
                        return;
                    }
                    if ((GameCanvas.actorHold[trigger] & 0x40) != 0) {
                        controller.finished = true;
                        controller.hp = 0;
                        spawnWave(controller);
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 2:
                return;
            case 3: {
                // Emitter in mode 0: follows the camera's left edge, or the right one when locked,
                // and spawns an effect of pose 0, 1, 3 or 4 whenever age is a multiple of an
                // interval that is then re-rolled from 5 to 50.
                if (GameCanvas.scrollMode == 0) {
                    if (GameCanvas.cameraLocked) {
                        controller.posX = GameCanvas.cameraX + 240 << 8;
                    } else {
                        controller.posX = GameCanvas.cameraX << 8;
                    }
                    if (controller.age % controller.animLength == 0) {
                        controller.animLength = GameCanvas.randomRange(5, 50);
                        int effect = 0;
                        switch (GameCanvas.randomRange(0, 3)) {
                            case 0:
                                effect = 0;
                                break;
                            case 1:
                                effect = 1;
                                break;
                            case 2:
                                effect = 3;
                                break;
                            case 3:
                                effect = 4;
                                break;
                            default:
                                break;
                        }
                        spawnActor(37, effect, controller.posX, controller.posY, true);
                        return;
                    }
                    break;
                }
                // In mode 2 it follows the camera's top, or 50 px below the screen when locked.
                if (GameCanvas.scrollMode == 2) {
                    if (GameCanvas.cameraLocked) {
                        controller.posY = GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 50 << 8;
                    } else {
                        controller.posY = GameCanvas.cameraY << 8;
                    }
                    if (controller.age % controller.animLength == 0) {
                        controller.animLength = GameCanvas.randomRange(5, 50);
                        int effect = 0;
                        switch (GameCanvas.randomRange(0, 3)) {
                            case 0:
                                effect = 0;
                                break;
                            case 1:
                                effect = 1;
                                break;
                            case 2:
                                effect = 3;
                                break;
                            case 3:
                                effect = 4;
                                break;
                            default:
                                break;
                        }
                        spawnActor(37, effect, controller.posX, controller.posY, true);
                        return;
                    }
                    break;
                }
                // Otherwise it spawns every 15 ticks, 5 on the boss level, from the screen bottom
                // in mode 1 or from its own spot.
                if (GameCanvas.scrollMode == 1) {
                    controller.posY = GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT << 8;
                }
                int interval = 15;
                if (GameCanvas.currentLevel == bossStage) {
                    interval = 5;
                }
                if (controller.age % interval == 0) {
                    int effect = 0;
                    switch (GameCanvas.randomRange(0, 3)) {
                        case 0:
                            effect = 0;
                            break;
                        case 1:
                            effect = 1;
                            break;
                        case 2:
                            effect = 3;
                            break;
                        case 3:
                            effect = 4;
                            break;
                        default:
                            break;
                    }
                    spawnActor(37, effect, controller.posX, controller.posY, true);
                    return;
                }
                break;
            }
            case 4: {
                // Dropper: once triggered like a spawner it moves 35 px below the level, then
                // every animTable column 1 ticks drops an item at a random x at least 10 px from
                // the level's sides, or at the screen's right edge when locked in mode 0.
                if (!controller.finished) {
                    short trigger;
                    if ((trigger = controller.params[1]) == -1) {
                        controller.finished = true;
                        controller.posY = GameCanvas.heights[0] + 35 << 8;
                        return;
                    }
                    if ((GameCanvas.actorHold[trigger] & 0x40) != 0) {
                        controller.finished = true;
                        controller.posY = GameCanvas.heights[0] + 35 << 8;
                        return;
                    }
                    break;
                }
                byte itemKind = GameCanvas.levelData[GameCanvas.entryOffsets[controller.params[0]] + 2];
                if (GameCanvas.tickCount % animTable[itemKind - 38][1] == 0 && GameCanvas.tickCount != 0) {
                    if (GameCanvas.cameraLocked && GameCanvas.scrollMode == 0) {
                        spawnActor(itemKind, 0, GameCanvas.cameraX + 240 << 8, controller.posY, true);
                        return;
                    }
                    spawnActor(itemKind, 0, GameCanvas.randomRange(10, GameCanvas.levelPixelWidths[0] - 10) << 8, controller.posY, true);
                    return;
                }
                break;
            }
            case 5:
                fireShot(controller);
                return;
            case 6:
                // Score popup: rises 4 px per tick and is removed at age 10, after travelling 40
                // px.
                controller.posY -= 1024;
                if (controller.age % 10 == 0) {
                    GameCanvas.deactivateActor(controller.slot);
                    return;
                }
                break;
            case 10:
                // Timer: counts down outside cutscenes; at 0 it sets distance to goalDist, which
                // the player's update treats as the end.
                if (!GameCanvas.scenePlaying) {
                    timeLeft--;
                }
                if (timeLeft <= 0) {
                    distance = goalDist;
                    return;
                }
                break;
            case 11:
                // Delayed group: after column 11 ticks of the stored kind it spawns the group
                // through its spawner and removes itself.
                if (controller.age >= unitTable[controller.subKind - 5][11]) {
                    spawnGroup(GameCanvas.actorPool[controller.parentSlot], controller.subKind);
                    GameCanvas.deactivateActor(controller.slot);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns an effect pose 3 on the player's edge opposite its facing and spends one hp, removing
     * the shooter once hp drops below 0. A pose 5 controller starts with hp 3 and fires once in
     * activate and then once per update, so it fires four times and goes on its third update.
     */
    private static void fireShot(GameData shooter) {
        player.getBounds(0, rectA);
        if (!player.flipX) {
            spawnActor(37, 3, rectA[2] << 8, player.posY, true);
        } else {
            spawnActor(37, 3, rectA[0] << 8, player.posY, true);
        }
        shooter.hp--;
        if (shooter.hp < 0) {
            GameCanvas.deactivateActor(shooter.slot);
        }
    }

    /**
     * Adds enemies for a spawner of the kind its params[0] points to. It copies that kind's
     * margins into clipHigh and clipLow, then by behaviour code starts gathering groups (5 and
     * 16), a delayed group through a pose 11 timer (17), or a plain top-up through spawnGroup.
     */
    private static void spawnWave(GameData spawner) {
        if (levelEnded) {
            return;
        }
        byte spawnKind = GameCanvas.levelData[GameCanvas.entryOffsets[spawner.params[0]] + 2];
        clipHigh = unitTable[spawnKind - 5][5];
        clipLow = unitTable[spawnKind - 5][4];
        switch (unitTable[spawnKind - 5][14] + 5 - 1) {
            case 5:
            case 16: {
                int count;
                // A gathering group of column 11 to 12 members is added while the live count stays
                // below column 2. Members enter from one side, left at random heights or right
                // around a shared row, and aim at a new owner controller near the level's middle;
                // then spawnWave runs again for another group. With a cap of 10, groups of 3 and 4
                // make 7, and a roll of 3 then stops because 10 is not below 10.
                if ((count = GameCanvas.randomRange(unitTable[spawnKind - 5][11], unitTable[spawnKind - 5][12])) + spawner.hp < unitTable[spawnKind - 5][2]) {
                    spawner.hp += count;
                    int side = GameCanvas.randomRange(0, 1);
                    int centerX = GameCanvas.randomRange(GameCanvas.levelPixelWidths[0] / 2 - 100, GameCanvas.levelPixelWidths[0] / 2 + 100);
                    int centerY = GameCanvas.randomRange(GameCanvas.cameraY, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT);
                    GameData owner;
                    (owner = spawnActor(48, 2, centerX << 8, centerY << 8, true)).childSlots = new short[count];
                    int rowY = GameCanvas.randomRange(20, GameCanvas.heights[0] - 20);
                    for (int i = 0; i < count; i++) {
                        GameData member;
                        if (side == 0) {
                            member = spawnActor(spawnKind, 0, -GameCanvas.randomRange(clipLow, clipHigh) + GameCanvas.cameraX << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, true);
                        } else {
                            member = spawnActor(spawnKind, 0, GameCanvas.cameraX + 240 + GameCanvas.randomRange(clipLow, clipHigh) << 8, rowY + GameCanvas.randomRange(-10, 10) << 8, false);
                        }
                        member.parentSlot = spawner.slot;
                        member.ownerSlot = owner.slot;
                        member.level = unitTable[spawnKind - 5][8];
                        setSpeed(member, 0);
                        owner.childSlots[i] = (short) member.slot;
                        aimAt(member, centerX, centerY);
                    }
                    spawnWave(spawner);
                    return;
                }
                break;
            }
            case 17: {
                GameData timer;
                (timer = spawnActor(48, 11, 0, 0, true)).subKind = spawnKind;
                timer.parentSlot = spawner.slot;
                return;
            }
            default:
                spawnGroup(spawner, spawnKind);
                break;
        }
    }

    /**
     * Turns the speed in velX into a velocity toward level pixel (x, y). The distance is a table
     * square root refined by Newton steps and refineSqrt; steps is distance over speed in pixels,
     * at least 1, and the velocity is the offset over steps, so the actor arrives in about steps
     * ticks, and animLength becomes steps + 1. |velX| has to be at least 256 or the division
     * throws. For an offset of (300, 400) at 10 px per tick: distance 500, 50 steps, velX 1536,
     * velY 2048, animLength 51.
     */
    private static void aimAt(GameData actor, int x, int y) {
        int dx = (x << 8) - actor.posX >> 8;
        int dy = (y << 8) - actor.posY >> 8;
        long squared;
        long length;
        // integer square root from the lookup table
        if ((squared = dx * dx + dy * dy) >= 65536L) {
            if (squared >= 16777216L) {
                long guess;
                if (squared >= 268435456L) {
                    if (squared >= 1073741824L) {
                        guess = curve[(int) (squared >> 24)] << 8;
                    } else {
                        guess = curve[(int) (squared >> 22)] << 7;
                    }
                } else if (squared >= 67108864L) {
                    guess = curve[(int) (squared >> 20)] << 6;
                } else {
                    guess = curve[(int) (squared >> 18)] << 5;
                }
                long better;
                length = refineSqrt(squared, (better = guess + 1L + squared / guess >> 1) + 1L + squared / better >> 1);
            } else {
                long guess;
                if (squared >= 1048576L) {
                    if (squared >= 4194304L) {
                        guess = curve[(int) (squared >> 16)] << 4;
                    } else {
                        guess = curve[(int) (squared >> 14)] << 3;
                    }
                } else if (squared >= 262144L) {
                    guess = curve[(int) (squared >> 12)] << 2;
                } else {
                    // For 250000: index 244 gives 249, doubled to 498; one Newton step gives 500,
                    // which refineSqrt keeps.
                    guess = curve[(int) (squared >> 10)] << 1;
                }
                length = refineSqrt(squared, guess + 1L + squared / guess >> 1);
            }
        } else if (squared >= 256L) {
            long guess;
            if (squared >= 4096L) {
                if (squared >= 16384L) {
                    guess = curve[(int) (squared >> 8)] + 1;
                } else {
                    guess = (curve[(int) (squared >> 6)] >> 1) + 1;
                }
            } else if (squared >= 1024L) {
                guess = (curve[(int) (squared >> 4)] >> 2) + 1;
            } else {
                guess = (curve[(int) (squared >> 2)] >> 3) + 1;
            }
            length = refineSqrt(squared, guess);
        } else {
            // Below 256 the entry is divided by 16: 100 gives 160, so a root of 10.
            length = squared >= 0L ? refineSqrt(squared, curve[(int) squared] >> 4) : -1L;
        }
        int steps;
        if ((steps = Math.abs((int) length / (actor.velX >> 8))) == 0) {
            steps = 1;
        }
        actor.velX = (dx << 8) / steps;
        actor.velY = (dy << 8) / steps;
        actor.animLength = steps + 1;
    }

    /**
     * Tops a spawner's wave up to a random total between columns 2 and 3, placing the missing
     * members just off screen and setting their level and speed; hp then holds the new total.
     * Nothing happens when the live count already reaches the total.
     */
    private static void spawnGroup(GameData spawner, int spawnKind) {
        int total;
        int missing;
        if ((missing = (total = GameCanvas.randomRange(unitTable[spawnKind - 5][2], unitTable[spawnKind - 5][3])) - spawner.hp) > 0) {
            GameData member = null;
            for (int i = 0; i < missing; i++) {
                if (GameCanvas.autoScroll) {
                    // In scrolling levels the entry side depends on mode: in mode 0 two thirds at
                    // the right edge (either facing) and one third at the left; in modes 1 and 2
                    // at the level's left or right edge near the camera's height. Otherwise
                    // members start clipLow to clipHigh px outside either level side.
                    switch (GameCanvas.scrollMode) {
                        case 0: {
                            int side;
                            if ((side = GameCanvas.randomRange(0, 2)) == 0) {
                                member = spawnActor(spawnKind, 0, GameCanvas.cameraX + 240 + clipLow << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, true);
                                break;
                            }
                            if (side == 1) {
                                member = spawnActor(spawnKind, 0, GameCanvas.cameraX + 240 + clipLow << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, false);
                                break;
                            }
                            member = spawnActor(spawnKind, 0, GameCanvas.cameraX - clipLow << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, true);
                            break;
                        }
                        case 1: {
                            if (GameCanvas.randomRange(0, 1) == 0) {
                                member = spawnActor(spawnKind, 0, -clipLow << 8, GameCanvas.randomRange(GameCanvas.cameraY - 160, GameCanvas.cameraY + 160) << 8, true);
                                break;
                            }
                            member = spawnActor(spawnKind, 0, GameCanvas.levelPixelWidths[0] + clipLow << 8, GameCanvas.randomRange(GameCanvas.cameraY - 160, GameCanvas.cameraY + 160) << 8, false);
                            break;
                        }
                        case 2: {
                            if (GameCanvas.randomRange(0, 1) == 0) {
                                member = spawnActor(spawnKind, 0, -clipLow << 8, GameCanvas.randomRange(GameCanvas.cameraY + 20, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 20) << 8, true);
                                break;
                            }
                            member = spawnActor(spawnKind, 0, GameCanvas.levelPixelWidths[0] + clipLow << 8, GameCanvas.randomRange(GameCanvas.cameraY + 20, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 20) << 8, false);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    if (GameCanvas.randomRange(0, 1) == 0) {
                        member = spawnActor(spawnKind, 0, -GameCanvas.randomRange(clipLow, clipHigh) << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, true);
                    } else {
                        member = spawnActor(spawnKind, 0, GameCanvas.levelPixelWidths[0] + GameCanvas.randomRange(clipLow, clipHigh) << 8, GameCanvas.randomRange(20, GameCanvas.heights[0] - 20) << 8, false);
                    }
                }
                member.parentSlot = spawner.slot;
                member.level = unitTable[spawnKind - 5][8];
                setSpeed(member, 0);
            }
            spawner.hp = total;
            return;
        }
    }

    /**
     * Tests whether the player can eat actor now. A bubbled player eats nothing; homing uses the
     * body rectangle and never takes subKind 19 or items, otherwise the mouth rectangle is used.
     * On a bite it plays the eating pose unless shielding, restarts the combo display and starts
     * the combo.
     */
    private static boolean touchesPlayer(GameData actor) {
        if (player.hasChild) {
            return false;
        }
        if (homing) {
            if (actor.subKind == 19 || isItem(actor)) {
                return false;
            }
            player.getBounds(0, rectA);
        } else {
            player.getBounds(1, rectA);
        }
        if (actor.level <= maxEdibleLevel[player.level] && actor.overlaps(rectA) && !levelEnded) {
            if (!attacking) {
                player.changePose(5 + player.level * 6);
            }
            menuActor.applyPose(0, true);
            comboActive = true;
            return true;
        }
        return false;
    }

    /**
     * Protected while homing, during respawn invincibility, or in pose 0.
     */
    private static boolean playerProtected() {
        return homing || dashing || player.pose == 0;
    }

    /**
     * Costs a life: pops the player's bubble, ends stun, shield and dash, refills stamina, sets
     * distance back to the last growth threshold and shows pose 0. The kind 34 pose 0 actor it
     * spawns chooses game over or respawn when its animation ends.
     */
    private static void playerHit() {
        if (player.hasChild) {
            player.hasChild = false;
            GameCanvas.deactivateActor(GameCanvas.actorPool[player.linkSlot].slot);
        }
        lives--;
        player.stunned = false;
        lastSeq = lives;
        distance = maxDist;
        attacking = false;
        dashOut = false;
        dashX = 0;
        dashY = 0;
        stamina = maxStamina;
        player.applyPose(0, true);
        if (!warned) {
            warned = true;
            spawnActor(37, 5, player.posX, player.posY, true);
        }
        spawnActor(34, 0, 0, 0, false);
    }

    /**
     * Scores points for eating kind and shows them in a popup 20 px above the player. During a
     * combo the n-th bite of a kind scores n times the points, so 10 points on the third bite
     * scores 30. Every 50 base points spawn one effect pose 5, unless one is alive.
     */
    private static void addScore(int kind, int points) {
        GameData popup = spawnActor(48, 6, player.posX, player.posY - 5120, true);
        int gained;
        if (comboActive) {
            countBytes[kind]++;
            comboTimer++;
            gained = points * countBytes[kind];
            GameCanvas.onCombo();
        } else {
            gained = points;
        }
        pendingScore += gained;
        popup.hp = gained;
        if ((comboCount += points) >= 50 && !warned) {
            comboCount = 0;
            warned = true;
            spawnActor(37, 5, player.posX, player.posY - 5120, true);
        }
    }

    /**
     * Ends speed-up and combo, puts the player 20 px above the level top outside modes 1 and 2,
     * and starts the invincible fly-in.
     */
    private static void playerRespawn() {
        if (speedUp) {
            speedX >>= 1;
            speedY >>= 1;
            speedLimit = maxSpeed;
        }
        speedUp = false;
        speedUpTimer = 0;
        comboActive = false;
        resetCounts();
        if (GameCanvas.scrollMode != 1 && GameCanvas.scrollMode != 2) {
            player.posY = -5120;
        }
        dashing = true;
        flyingIn = true;
        respawnPending = false;
        player.applyPose(1 + player.level * 6, true);
    }

    /**
     * Clears the 80 per-kind combo counts and the combo tick count.
     */
    private static void resetCounts() {
        countBytes = new byte[80];
        for (int i = 0; i < 80; i++) {
            countBytes[i] = 0;
        }
        comboTimer = 0;
    }

    /**
     * Keeps the pointer at its target. When an animation ends the pose is set directly, 0 while
     * waiting and 1 after, without restarting the frame count.
     */
    private static void updateSlide(GameData arrow) {
        arrow.posX = GameCanvas.cameraX + camTargetX << 8;
        arrow.posY = camTargetY;
        if (arrow.animDone) {
            arrow.pose = 0;
            if (!waiting) {
                arrow.pose = 1;
            }
        }
    }

    /**
     * While waiting and the boss is more than 60 px beyond either side of the screen, the pointer
     * is aimed at x 20 or 220 on the nearer side and at the boss's y kept 50 px below the top and
     * 20 px above the bottom, and spawned if missing. Once the boss is within that range, waiting
     * ends until the next initBoss.
     */
    private static void trackArrow(GameData boss) {
        if (boss.posX >= GameCanvas.cameraX - 60 << 8 && boss.posX <= GameCanvas.cameraX + 240 + 60 << 8 || !waiting) {
            waiting = false;
        } else {
            camTargetX = 20;
            if (boss.posX > GameCanvas.cameraX + 240 + 60 << 8) {
                camTargetX *= 11;
            }
            if ((camTargetY = boss.posY) < GameCanvas.cameraY + 50 << 8) {
                camTargetY = GameCanvas.cameraY + 50 << 8;
            } else if (camTargetY > GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT - 20 << 8) {
                camTargetY = GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT - 20 << 8;
            }
            if (arrowActor == null) {
                spawnActor(36, 1, 0, 0, false);
                return;
            }
        }
    }

    /**
     * Readies the boss for a pass. The first boss actor becomes anchor and later calls reuse it; a
     * kind 32 starts heading toward -x. countdown is loaded from bossHealth only when below 0, so
     * hits carry over between passes.
     */
    private static void initBoss(GameData boss) {
        if (anchor == null) {
            anchor = boss;
            if (boss.kind == 32) {
                anchor.lane = 1;
                anchor.prevLane = 1;
            }
        }
        if (anchor.kind == 32) {
            anchor.layer = 25;
        }
        anchor.subKind = 0;
        anchor.level = unitTable[anchor.kind - 5][8];
        anchor.done = false;
        anchor.animCounter = 0;
        anchor.animLength = 0;
        if (countdown < 0) {
            countdown = bossHealth[anchor.kind - 30];
            bossBeaten = false;
            flashing = false;
            flashTimer = 0;
            flashOffset = 0;
        }
        saveHome(anchor);
        waiting = true;
        waitFlag2 = false;
        flagD = false;
        snakeTurning = false;
        anchor.hasChild = false;
    }

    /**
     * Per-tick logic for kinds 30 and 31: pose changes, movement and charge, the bite test with
     * the player, and eating. Nothing runs during a cutscene.
     */
    private static void updateBoss(GameData boss) {
        if (GameCanvas.scenePlaying) {
            return;
        }
        // After a turn (pose 1) the boss faces the other way.
        if (boss.pose == 1 && boss.animDone) {
            boss.flipX = !boss.flipX;
            if (boss.kind != 31 && boss.kind != 30) {
                boss.changePose(4);
            } else {
                boss.changePose(0);
            }
        }
        // After the final hit (pose 5) it faces away from the screen centre and leaves in pose 6.
        if (boss.pose == 5 && boss.animDone) {
            if (boss.posX < GameCanvas.cameraX + 120 << 8 && boss.flipX || boss.posX > GameCanvas.cameraX + 120 << 8 && !boss.flipX) {
                boss.flipX = !boss.flipX;
            }
            chargeSteps = 0;
            bossCharging = false;
            boss.changePose(6);
        }
        // The boss moves unless hidden, bubbled or in poses 1, 3, 5 and 7. animLength stays 0 from
        // initBoss, so a new decision comes every second tick.
        if (!boss.hidden && !boss.hasChild && boss.pose != 3 && boss.pose != 7 && boss.pose != 1 && boss.pose != 5) {
            boss.posX += boss.velX;
            boss.posY += boss.velY;
            if (boss.animCounter == 0) {
                switch (boss.kind) {
                    case 30:
                    case 31: {
                        // Charge: five decisions at top speed (column 1), then dropSpeed starts at
                        // column 1 and loses 2 per decision until at or below column 0, when pose
                        // 0 returns. With 9 and 2 the speeds run 9 five times, then 9, 7, 5, 3.
                        if (bossCharging) {
                            if (++chargeSteps <= 5) {
                                setSpeed(boss, 1);
                                if (chargeSteps == 5) {
                                    dropSpeed = unitTable[boss.kind - 5][1];
                                }
                                break;
                            }
                            setSpeed(boss, 5);
                            if ((dropSpeed -= 2) <= unitTable[boss.kind - 5][0]) {
                                chargeSteps = 0;
                                bossCharging = false;
                                boss.changePose(0);
                            }
                            break;
                        }
                        if (boss.pose == 6) {
                            setSpeed(boss, 4);
                            break;
                        }
                        // In pose 0 a player within column 10 px horizontally and half of column
                        // 11 vertically is chased: within 6 px vertically a charge starts (pose
                        // 8); otherwise the boss closes in at 6 px per tick vertically and crawls
                        // at 1 px horizontally when the player is further off vertically than
                        // horizontally. Out of range, kind 31 moves at 5 or 2 px by facing, others
                        // at column 0.
                        if (boss.pose == 0) {
                            short rangeX = unitTable[boss.kind - 5][10];
                            int rangeY = unitTable[boss.kind - 5][11] / 2;
                            int dx = Math.abs(player.posX - boss.posX) >> 8;
                            int dy = Math.abs(player.posY - boss.posY) >> 8;
                            if (dx < rangeX && dy < rangeY) {
                                if (dy <= 6) {
                                    boss.velY = 0;
                                    if (boss.kind == 31 || boss.kind == 30) {
                                        bossCharging = true;
                                        boss.changePose(8);
                                        break;
                                    }
                                } else {
                                    boss.velY = 1536;
                                    if (player.posY < boss.posY) {
                                        boss.velY = -boss.velY;
                                    }
                                }
                                if (dx < dy && boss.pose == 0) {
                                    dropSpeed = 1;
                                    setSpeed(boss, 5);
                                    break;
                                }
                            }
                            if (boss.kind == 31) {
                                if (boss.flipX) {
                                    dropSpeed = 5;
                                } else {
                                    dropSpeed = 2;
                                }
                                setSpeed(boss, 5);
                                break;
                            }
                            setSpeed(boss, 4);
                        }
                        break;
                    }
                    default:
                        break;
                }
                boss.animCounter++;
            } else {
                boss.animCounter++;
                if (boss.animCounter >= boss.animLength) {
                    boss.animCounter = 0;
                }
            }
        }
        // hitCooldown counts up from 1 after a hit and returns to 0 five ticks later. While it is
        // non-zero the boss cannot be hit again.
        if (hitCooldown > 0 && ++hitCooldown > 5) {
            hitCooldown = 0;
        }
        player.getBounds(1, rectA);
        // This branch runs unless the player is biting the boss. The hit path below needs all of
        // the following: the boss overlaps the player's mouth rectangle, the level is still
        // running, there was no hit in the last 5 ticks (hitCooldown), and there were fewer than 2 hits
        // since recentHits was reset. It also needs the boss in pose 0 or 6, in a bubble, or with
        // skipScan, snakeTurning or bossCharging set.
        if (boss.pose != 0 && boss.pose != 6 && !boss.hasChild && !skipScan && !snakeTurning && !bossCharging || !boss.overlaps(rectA) || levelEnded || hitCooldown != 0 || recentHits >= 2) {
            // A boss 120 px beyond the screen is taken away or sent back in by respawnBoss.
            if (boss.flipX) {
                if (boss.posX > GameCanvas.cameraX + 240 + 120 << 8) {
                    respawnBoss(boss);
                    return;
                }
            } else if (boss.posX < GameCanvas.cameraX - 120 << 8) {
                respawnBoss(boss);
                return;
            }
            if (boss.posY < GameCanvas.cameraY - 120 << 8) {
                respawnBoss(boss);
                return;
            }
            if (boss.posY > GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 120 << 8) {
                respawnBoss(boss);
                return;
            }
            // After a bite (pose 2) it returns to 0, or through pose 3 after eating a kind 19;
            // after a hit (pose 3) it turns (pose 1); after the final hit (pose 5) it leaves in
            // pose 6 and the hit count resets.
            if (boss.animDone) {
                switch (boss.pose) {
                    case 2:
                        if (ateKind19) {
                            boss.changePose(3);
                            break;
                        }
                        boss.changePose(0);
                        break;
                    case 3:
                        if (ateKind19) {
                            ateKind19 = false;
                            boss.changePose(0);
                            break;
                        }
                        boss.changePose(1);
                        break;
                    case 5:
                        recentHits = 0;
                        boss.changePose(6);
                        break;
                    default:
                        break;
                }
            }
            boss.getBounds(1, rectA);
            short next;
            for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                next = GameCanvas.nextActive[j];
                GameData other = GameCanvas.actorPool[j];
                // The boss eats lower-level actors overlapping its mouth in pose 0 or 2 or while
                // charging. Eating a kind 19 sets ateKind19, which sends the next bite through pose 3
                // back to 0.
                if ((boss.pose == 0 || bossCharging || boss.pose == 2) && other.level != -1 && boss.level > other.level && other.overlaps(rectA) && !boss.hasChild && !levelEnded) {
                    if (other == player) {
                        // The boss hurts the player unless dashing or in pose 0; homing gives no
                        // protection here, unlike playerProtected.
                        if (!dashing && player.pose != 0) {
                            boss.changePose(2);
                            playerHit();
                        }
                    } else if (other.kind == 19) {
                        boss.changePose(2);
                        killActor(other, null);
                        ateKind19 = true;
                    } else if (!boss.hidden) {
                        boss.changePose(2);
                        killActor(other, null);
                    }
                }
            }
            trackArrow(boss);
            return;
        }
        // the player hit the boss
        hitCooldown++;
        if (!attacking) {
            player.changePose(5 + player.level * 6);
        }
        // countdown already at 0 means the last hit was scored earlier (poses 5 and 6). This bite
        // ends the boss with 1000 points, and bossBeaten ends the level.
        if (countdown == 0) {
            flashing = true;
            addScore(boss.kind, 1000);
            killActor(boss, null);
            bossBeaten = true;
            return;
        }
        // A hit pops any bubble around the boss and clears the turn and scan flags.
        countdown--;
        recentHits++;
        flagD = false;
        skipScan = false;
        snakeTurning = false;
        if (boss.hasChild) {
            bubblePopPending = true;
        }
        boss.hasChild = false;
        // The last hit plays pose 5 with a growth effect and adds column 13 to totalScore; earlier
        // hits play pose 3. Each hit scores column 7.
        if (countdown == 0) {
            boss.changePose(5);
            spawnActor(37, 2, boss.posX, boss.posY, true);
            totalScore += unitTable[boss.kind - 5][13];
        } else {
            boss.changePose(3);
        }
        addScore(boss.kind, unitTable[boss.kind - 5][7]);
    }

    /**
     * Called once the boss is 120 px outside the screen. In exit pose 6 it is removed and bossBeaten
     * ends the level. Otherwise it re-enters at a random screen row and initBoss runs again;
     * initBoss keeps countdown, so the hits already taken still count.
     */
    private static void respawnBoss(GameData boss) {
        chargeSteps = 0;
        recentHits = 0;
        bossCharging = false;
        if (boss.pose == 6) {
            killActor(boss, null);
            bossBeaten = true;
            return;
        }
        // It either keeps its x facing +x or moves 480 px toward +x facing -x, at a random screen
        // height; dropSpeed starts again at 6.
        if (GameCanvas.randomRange(0, 1) == 0) {
            boss.flipX = true;
        } else {
            boss.posX += 122880;
            boss.flipX = false;
        }
        boss.posY = GameCanvas.randomRange(GameCanvas.cameraY, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT) << 8;
        boss.applyPose(0, true);
        initBoss(boss);
        dropSpeed = 6;
    }

    /**
     * Per-tick logic for the snake head (kind 32): the defeat run, recording turns toward the
     * player, moving along its heading, culling, eating and being bitten.
     */
    private static void updateSnakeHead(GameData head) {
        if (GameCanvas.scenePlaying) {
            return;
        }
        if (levelEnded && anchor != null) {
            resetSnake(head);
        }
        // Defeat run (poses 9 to 11): every six ticks the head jumps to the next segment, takes
        // the pose matching that segment's shape and sets it to pose 22; after the ninth it jumps
        // to the tail, which takes pose 6.
        if (head.pose >= 9 && head.pose <= 11 && ++frameTick > 5) {
            frameTick = 0;
            if (groupIndex < 9) {
                head.posX = segments[groupIndex].posX;
                head.posY = segments[groupIndex].posY;
                switch (segments[groupIndex].pose) {
                    case 17:
                        head.changePose(9);
                        break;
                    case 18:
                    case 20:
                        head.changePose(10);
                        break;
                    case 19:
                    case 21:
                        head.changePose(11);
                        break;
                    default:
                        break;
                }
                segments[groupIndex++].changePose(22);
            } else if (groupIndex == 9) {
                groupIndex++;
                head.posX = tail.posX;
                head.posY = tail.posY;
                head.changePose(9);
                tail.changePose(6);
            }
        }
        // A turn is recorded, at most four per pass, when the head comes within four ticks of
        // travel of the player's line; at 3 px per tick that is 12 px. Horizontal headings turn up
        // or down toward the player, vertical ones toward the player's side.
        if (trailCount < 4 && head.pose <= 2 && !turnsStopped) {
            // record turning points for the segments to follow
            switch (head.lane) {
                case 0:
                    if (head.posX >= player.posX - (Math.abs(head.velX) << 2) && head.posX > unitTable[head.kind - 5][4] + (Math.abs(head.velX) << 2)) {
                        head.prevLane = head.lane;
                        if (head.posY > player.posY) {
                            head.changePose(6);
                            head.lane = 2;
                        } else if (head.posY < player.posY) {
                            head.changePose(7);
                            head.lane = 3;
                        }
                        trail[trailCount][0] = head.posX;
                        trail[trailCount][1] = head.posY;
                        trail[trailCount][2] = head.lane;
                        if (head.flipX) {
                            trail[trailCount++][3] = 1;
                            break;
                        }
                        trail[trailCount++][3] = 0;
                    }
                    break;
                case 1:
                    if (head.posX <= player.posX + (Math.abs(head.velX) << 2)) {
                        head.prevLane = head.lane;
                        if (head.posY > player.posY) {
                            head.changePose(6);
                            head.lane = 2;
                        } else if (head.posY < player.posY) {
                            head.changePose(7);
                            head.lane = 3;
                        }
                        trail[trailCount][0] = head.posX;
                        trail[trailCount][1] = head.posY;
                        trail[trailCount][2] = head.lane;
                        if (head.flipX) {
                            trail[trailCount++][3] = 1;
                            break;
                        }
                        trail[trailCount++][3] = 0;
                    }
                    break;
                case 2:
                    if (head.posY <= player.posY + (Math.abs(head.velX) << 2) && head.posY >= player.posY && (!head.flipX || head.posX <= player.posX)
                            && (head.flipX || head.posX >= player.posX)) {
                        head.prevLane = head.lane;
                        if (head.posX > player.posX) {
                            head.changePose(6);
                            if (head.flipX) {
                                trail[trailCount][3] = 1;
                            } else {
                                trail[trailCount][3] = 0;
                            }
                            head.flipX = false;
                            head.lane = 1;
                            trail[trailCount][2] = 0;
                        } else if (head.posX < player.posX) {
                            head.changePose(6);
                            if (head.flipX) {
                                trail[trailCount][3] = 1;
                            } else {
                                trail[trailCount][3] = 0;
                            }
                            head.flipX = true;
                            head.lane = 0;
                            trail[trailCount][2] = 1;
                        }
                        trail[trailCount][0] = head.posX;
                        trail[trailCount++][1] = head.posY;
                    }
                    break;
                case 3:
                    if (head.flipX && head.posX > player.posX || !head.flipX && head.posX < player.posX || head.posY < player.posY - (Math.abs(head.velX) << 2)
                            || head.posY > player.posY) {
                        break;
                    }
                    head.prevLane = head.lane;
                    if (head.posX > player.posX) {
                        head.changePose(7);
                        if (head.flipX) {
                            trail[trailCount][3] = 1;
                        } else {
                            trail[trailCount][3] = 0;
                        }
                        head.flipX = false;
                        head.lane = 1;
                        trail[trailCount][2] = 0;
                    } else if (head.posX < player.posX) {
                        head.changePose(7);
                        if (head.flipX) {
                            trail[trailCount][3] = 1;
                        } else {
                            trail[trailCount][3] = 0;
                        }
                        head.flipX = true;
                        head.lane = 0;
                        trail[trailCount][2] = 1;
                    }
                    trail[trailCount][0] = head.posX;
                    trail[trailCount++][1] = head.posY;
                    break;
                default:
                    break;
            }
        }
        // In vertical headings the head moves along y by velX, whose sign still follows its old
        // facing, so prevLane decides between adding and subtracting; turn poses 6 and 7 add a
        // second step that rounds the corner.
        if (!head.hidden && !head.hasChild && head.pose != 3 && head.pose != 5 && head.pose != 4 && head.pose != 9 && head.pose != 11 && head.pose != 10) {
            if (head.lane != 0 && head.lane != 1) {
                if (head.lane == 2 && head.prevLane == 1 || head.lane == 3 && head.prevLane == 0) {
                    head.posY += head.velX;
                    head.posX += head.velY;
                } else if (head.lane == 3 && head.prevLane == 1 || head.lane == 2 && head.prevLane == 0) {
                    head.posY -= head.velX;
                    head.posX -= head.velY;
                }
            } else {
                head.posX += head.velX;
                head.posY += head.velY;
            }
            if (head.pose == 6 || head.pose == 7) {
                if (head.lane != 2 && head.lane != 3) {
                    if (head.lane == 0 && head.prevLane == 2 || head.lane == 1 && head.prevLane == 3) {
                        head.posY -= head.velX;
                    } else {
                        head.posY += head.velX;
                    }
                } else {
                    head.posX += head.velX;
                }
            }
            // Speed is refreshed from column 0 every second tick, as animLength stays 0.
            if (head.animCounter == 0) {
                setSpeed(head, 4);
                head.animCounter++;
            } else {
                head.animCounter++;
                if (head.animCounter >= head.animLength) {
                    head.animCounter = 0;
                }
            }
        }
        // Once head and tail are both 120 px beyond the side the head is heading to, or the head
        // alone in exit pose 8, the snake is reset.
        if (head.flipX) {
            if ((tail.posX > GameCanvas.cameraX + 240 + 120 << 8 || head.pose == 8) && head.posX > GameCanvas.cameraX + 240 + 120 << 8) {
                resetSnake(head);
                return;
            }
        } else if ((tail.posX < GameCanvas.cameraX - 120 << 8 || head.pose == 8) && head.posX < GameCanvas.cameraX - 120 << 8) {
            resetSnake(head);
            return;
        }
        // Likewise when 120 px above or below the screen.
        if (tail.posY >= GameCanvas.cameraY - 120 << 8 && head.pose != 8 || head.posY >= GameCanvas.cameraY - 120 << 8) {
            if (tail.posY <= GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 120 << 8 && head.pose != 8 || head.posY <= GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT + 120 << 8) {
                // After animations: hurt poses 3 to 5 return to 0 to 2, turn poses 6 and 7 settle
                // into up (1), down (2) or horizontal (0), and after the defeat run the head exits
                // in pose 8 along its facing.
                if (head.animDone) {
                    switch (head.pose) {
                        case 3:
                            head.changePose(0);
                            break;
                        case 4:
                            head.changePose(1);
                            break;
                        case 5:
                            head.changePose(2);
                            break;
                        case 6:
                            if (head.lane == 2) {
                                head.changePose(1);
                                break;
                            }
                            head.changePose(0);
                            break;
                        case 7:
                            if (head.lane == 3) {
                                head.changePose(2);
                                break;
                            }
                            head.changePose(0);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            if (groupIndex > 9) {
                                if (head.flipX) {
                                    head.lane = 1;
                                } else {
                                    head.lane = 0;
                                }
                                head.changePose(8);
                            }
                            break;
                        default:
                            break;
                    }
                }
                head.getBounds(1, rectA);
                short next;
                for (int j = GameCanvas.activeHead; j >= 0; j = next) {
                    next = GameCanvas.nextActive[j];
                    GameData other = GameCanvas.actorPool[j];
                    // The head eats lower-level actors in poses 0 to 2 and 7. Hurting the player
                    // sets turnsStopped, which stops further turns until the next reset.
                    if ((head.pose >= 0 && head.pose <= 2 || head.pose == 7) && other.level != -1 && head.level > other.level && other.overlaps(rectA)
                            && !head.hasChild && !levelEnded) {
                        if (other == player) {
                            if (!dashing && player.pose != 0) {
                                turnsStopped = true;
                                playerHit();
                            }
                        } else if (!head.hidden) {
                            killActor(other, null);
                        }
                    }
                }
                player.getBounds(1, rectA);
                // The player biting the head scores 1000; the snake is removed as in exit pose 8,
                // and bossBeaten ends the level.
                if (head.overlaps(rectA) && !levelEnded) {
                    if (!attacking) {
                        player.changePose(5 + player.level * 6);
                    }
                    flashing = true;
                    addScore(anchor.kind, 1000);
                    bossBeaten = true;
                    head.changePose(8);
                    resetSnake(head);
                    return;
                }
                trackArrow(head);
                return;
            }
            resetSnake(head);
            return;
        }
        resetSnake(head);
    }

    /**
     * Per-tick logic for a segment (kind 45): follows the head's speed along the recorded turns,
     * animates turns and hurt poses, and blocks the player.
     */
    private static void updateTrail(GameData segment) {
        if (GameCanvas.scenePlaying) {
            return;
        }
        if (anchor.pose != 3 && anchor.pose != 5 && anchor.pose != 4 && anchor.pose != 9 && anchor.pose != 11 && anchor.pose != 10) {
            // Segments move at the head's velocity, reversed when the head's facing differs from
            // the facing stored in the segment's next turn record.
            segment.velX = anchor.velX;
            segment.velY = anchor.velY;
            if (segment.trailIndex < trail.length && (!anchor.flipX && trail[segment.trailIndex][3] == 1 || anchor.flipX && trail[segment.trailIndex][3] == 0)) {
                segment.velX = -anchor.velX;
                segment.velY = -anchor.velY;
            }
            if (segment.lane != 0 && segment.lane != 1) {
                if (segment.lane == 2 && segment.prevLane == 0 || segment.lane == 3 && segment.prevLane == 1) {
                    segment.posY += segment.velX;
                    segment.posX += segment.velY;
                } else if (segment.lane == 3 && segment.prevLane == 0 || segment.lane == 2 && segment.prevLane == 1) {
                    segment.posY -= segment.velX;
                    segment.posX -= segment.velY;
                }
            } else {
                segment.posX += segment.velX;
                segment.posY += segment.velY;
            }
            // A segment past every recorded turn and on the head's heading is snapped onto the
            // head's line.
            if (segment.pose <= 5 && segment.lane == anchor.lane && segment.trailIndex == trailCount) {
                if (anchor.lane != 0 && anchor.lane != 1) {
                    if (anchor.lane == 2 || anchor.lane == 3) {
                        segment.posX = anchor.posX;
                    }
                } else {
                    segment.posY = anchor.posY;
                }
            }
            // In turn poses a segment adds a corner step for four ticks, then alternates between
            // the two straight poses of its heading: 0 and 1 horizontal, 2 and 3 up, 4 and 5 down.
            if ((segment.pose == 6 || segment.pose == 7) && trailCount > 0) {
                segment.stepCount++;
                if (segment.lane != 2 && segment.lane != 3) {
                    if (segment.lane == 0 && segment.prevLane == 2 || segment.lane == 1 && segment.prevLane == 3) {
                        segment.posY += segment.velX;
                    } else {
                        segment.posY -= segment.velX;
                    }
                } else {
                    segment.posX += segment.velX;
                }
                if (segment.stepCount >= 4) {
                    segment.stepCount = 0;
                    if (segment.lane != 0 && segment.lane != 1) {
                        if (segment.lane == 2) {
                            segment.changePose(2 + toggle % 2);
                        } else if (segment.lane == 3) {
                            segment.changePose(4 + toggle % 2);
                        }
                    } else {
                        segment.changePose(toggle % 2);
                    }
                    if (++toggle == 2) {
                        toggle = 0;
                    }
                }
            }
        }
        // On reaching its next turn point it takes that record's heading and the head's facing and
        // plays turn pose 6 when up is involved or 7 when down is.
        if (segment.trailIndex < trail.length && segment.pose != 22 && (segment.lane == 0 && segment.posX <= trail[segment.trailIndex][0] || segment.lane == 1 && segment.posX >= trail[segment.trailIndex][0]
                || segment.lane == 2 && segment.posY <= trail[segment.trailIndex][1] || segment.lane == 3 && segment.posY >= trail[segment.trailIndex][1]) && trail[segment.trailIndex][0] >= 0
                && trail[segment.trailIndex][1] >= 0) {
            segment.prevLane = segment.lane;
            segment.lane = (byte) trail[segment.trailIndex][2];
            segment.flipX = anchor.flipX;
            segment.trailIndex++;
            if (segment.prevLane != 2 && segment.lane != 2) {
                if (segment.prevLane == 3 || segment.lane == 3) {
                    segment.changePose(7);
                }
            } else {
                segment.changePose(6);
            }
        }
        // While the head plays a hurt pose, finished hurt poses 8 to 10 pass on to alternating 11
        // and 12, 13 and 14, or 15 and 16 by heading.
        if (segment.animDone && segment.pose >= 8 && segment.pose <= 10 && anchor.pose >= 3 && anchor.pose <= 5) {
            if (segment.lane != 0 && segment.lane != 1) {
                if (segment.lane == 2) {
                    segment.changePose(13 + toggle % 2);
                } else if (segment.lane == 3) {
                    segment.changePose(15 + toggle % 2);
                }
            } else {
                segment.changePose(11 + toggle % 2);
            }
            if (++toggle == 2) {
                toggle = 0;
            }
        }
        // While the snake is in its normal poses, touching a segment bounces the player as an
        // enemy's knock does.
        player.getBounds(1, rectA);
        if (segments[0].pose <= 5 && segment.overlaps(rectA) && !levelEnded) {
            if (attacking) {
                attacking = false;
                stamina = 0;
                if (player.flipX) {
                    moveX = -accel;
                    return;
                }
                moveX = accel;
                return;
            }
            if (moveX > 0) {
                moveX = -accel;
            } else if (moveX < 0) {
                moveX = accel;
            }
            if (moveY > 0) {
                moveY = -accel;
            } else if (moveY < 0) {
                moveY = accel;
            }
            if (moveY == 0 && moveX == 0) {
                if (segment.velX > 0) {
                    moveX = accel;
                } else {
                    moveX = -accel;
                }
                if (segment.velY > 0) {
                    moveY = accel;
                    return;
                }
                moveY = -accel;
            }
        }
    }

    /**
     * Per-tick logic for the tail (kind 46): follows the turns like a segment, with poses 0
     * horizontal, 1 vertical and 2 turning, and is where the player hurts the snake.
     */
    private static void updateTrailFollower(GameData follower) {
        if (GameCanvas.scenePlaying) {
            return;
        }
        if (anchor.pose != 3 && follower.pose != 6 && anchor.pose != 5 && anchor.pose != 4 && anchor.pose != 9 && anchor.pose != 11 && anchor.pose != 10) {
            follower.velX = anchor.velX;
            follower.velY = anchor.velY;
            if (follower.trailIndex < trail.length && (!anchor.flipX && trail[follower.trailIndex][3] == 1 || anchor.flipX && trail[follower.trailIndex][3] == 0)) {
                follower.velX = -anchor.velX;
                follower.velY = -anchor.velY;
            }
            if (follower.lane != 0 && follower.lane != 1) {
                if (follower.lane == 2 && follower.prevLane == 0 || follower.lane == 3 && follower.prevLane == 1) {
                    follower.posY += follower.velX;
                    follower.posX += follower.velY;
                } else if (follower.lane == 3 && follower.prevLane == 0 || follower.lane == 2 && follower.prevLane == 1) {
                    follower.posY -= follower.velX;
                    follower.posX -= follower.velY;
                }
            } else {
                follower.posX += follower.velX;
                follower.posY += follower.velY;
            }
            if (follower.pose <= 1 && follower.lane == anchor.lane && follower.trailIndex == trailCount) {
                if (anchor.lane != 0 && anchor.lane != 1) {
                    if (anchor.lane == 2 || anchor.lane == 3) {
                        follower.posX = anchor.posX;
                    }
                } else {
                    follower.posY = anchor.posY;
                }
            }
            if (follower.pose == 2 && trailCount > 0) {
                follower.stepCount++;
                if (follower.lane != 2 && follower.lane != 3) {
                    if (follower.lane == 0 && follower.prevLane == 2 || follower.lane == 1 && follower.prevLane == 3) {
                        follower.posY += follower.velX;
                    } else {
                        follower.posY -= follower.velX;
                    }
                } else {
                    follower.posX += follower.velX;
                }
                if (follower.stepCount >= 4) {
                    follower.stepCount = 0;
                    if (follower.lane != 2 && follower.lane != 3) {
                        follower.changePose(0);
                    } else {
                        follower.changePose(1);
                    }
                }
            }
        }
        if (follower.trailIndex < trail.length && (follower.lane == 0 && follower.posX <= trail[follower.trailIndex][0] || follower.lane == 1 && follower.posX >= trail[follower.trailIndex][0]
                || follower.lane == 2 && follower.posY <= trail[follower.trailIndex][1] || follower.lane == 3 && follower.posY >= trail[follower.trailIndex][1]) && trail[follower.trailIndex][0] >= 0
                && trail[follower.trailIndex][1] >= 0) {
            follower.prevLane = follower.lane;
            follower.lane = (byte) trail[follower.trailIndex][2];
            follower.trailIndex++;
            follower.changePose(2);
        }
        player.getBounds(1, rectA);
        // A bite on the tail costs one countdown and scores column 7. It puts the head in a hurt
        // pose and the segments in 8 to 10, which blocks further bites until segment 0 is back in
        // poses 0 to 5. The last bite starts the defeat run instead (head 9 to 11, segments 17 to
        // 21, tail 5) and adds column 13 to totalScore.
        if (segments[0].pose <= 5 && follower.overlaps(rectA) && !levelEnded) {
            if (!attacking) {
                player.changePose(5 + player.level * 6);
            }
            countdown--;
            anchor.hasChild = false;
            if (countdown == 0) {
                if (anchor.lane != 0 && anchor.lane != 1) {
                    if (anchor.lane == 2) {
                        anchor.changePose(10);
                    } else if (anchor.lane == 3) {
                        anchor.changePose(11);
                    }
                } else {
                    anchor.changePose(9);
                }
                for (int i = 0; i < segments.length; i++) {
                    switch (segments[i].pose) {
                        case 0:
                        case 1:
                            segments[i].changePose(17);
                            break;
                        case 2:
                        case 3:
                            segments[i].changePose(18);
                            break;
                        case 4:
                        case 5:
                            segments[i].changePose(19);
                            break;
                        case 6:
                            segments[i].changePose(20);
                            break;
                        case 7:
                            segments[i].changePose(21);
                            break;
                        default:
                            break;
                    }
                }
                tail.changePose(5);
                totalScore += unitTable[anchor.kind - 5][13];
            } else {
                if (anchor.lane != 0 && anchor.lane != 1) {
                    if (anchor.lane == 2) {
                        anchor.changePose(4);
                    } else if (anchor.lane == 3) {
                        anchor.changePose(5);
                    }
                } else {
                    anchor.changePose(3);
                }
                for (int i = 0; i < segments.length; i++) {
                    switch (segments[i].pose) {
                        case 0:
                        case 1:
                            segments[i].changePose(8);
                            break;
                        case 2:
                        case 3:
                            segments[i].changePose(9);
                            break;
                        case 4:
                        case 5:
                            segments[i].changePose(10);
                            break;
                        default:
                            break;
                    }
                }
            }
            addScore(follower.kind, unitTable[anchor.kind - 5][7]);
            return;
        }
    }

    /**
     * Clears the turn records. In exit pose 8 it removes head, tail and all segments and ends the
     * boss; otherwise the snake re-enters from a random side just outside the level with segments
     * 25 px apart and the tail 250 px behind, and initBoss runs again with the hits kept.
     */
    private static void resetSnake(GameData head) {
        turnsStopped = false;
        trailCount = 0;
        for (int i = 0; i < trail.length; i++) {
            for (int k = 0; k < trail[i].length; k++) {
                trail[i][k] = -1;
            }
        }
        if (head.pose == 8) {
            bossBeaten = true;
            head.lane = 1;
            head.prevLane = 1;
            killActor(head, null);
            killActor(tail, null);
            for (int i = 0; i < segments.length; i++) {
                killActor(segments[i], null);
            }
            segments = null;
            trail = null;
            return;
        }
        switch (GameCanvas.randomRange(0, 1)) {
            case 0:
                head.posX = -GameCanvas.randomRange(clipLow, clipHigh) << 8;
                head.flipX = true;
                head.lane = 0;
                head.posY = GameCanvas.randomRange(GameCanvas.cameraY + 106, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT) << 8;
                head.changePose(0);
                for (int i = 0; i < segments.length; i++) {
                    segments[i].posX = head.posX - (25 * (i + 1) << 8);
                    segments[i].posY = head.posY;
                    segments[i].trailIndex = 0;
                    segments[i].lane = 1;
                    segments[i].flipX = head.flipX;
                    segments[i].changePose(i % 2);
                }
                tail.posX = head.posX - 64000;
                tail.posY = head.posY;
                tail.trailIndex = 0;
                tail.lane = 1;
                tail.flipX = head.flipX;
                tail.changePose(0);
                break;
            case 1:
                head.posX = GameCanvas.levelPixelWidths[0] + GameCanvas.randomRange(clipLow, clipHigh) << 8;
                head.flipX = false;
                head.lane = 1;
                head.posY = GameCanvas.randomRange(GameCanvas.cameraY, GameCanvas.cameraY + ScreenSize.SCREEN_HEIGHT) << 8;
                head.changePose(0);
                for (int i = 0; i < segments.length; i++) {
                    segments[i].posX = head.posX + (25 * (i + 1) << 8);
                    segments[i].posY = head.posY;
                    segments[i].trailIndex = 0;
                    segments[i].lane = 0;
                    segments[i].flipX = head.flipX;
                    segments[i].changePose(i % 2);
                }
                tail.posX = head.posX + 64000;
                tail.posY = head.posY;
                tail.trailIndex = 0;
                tail.lane = 0;
                tail.flipX = head.flipX;
                tail.changePose(0);
                break;
            default:
                break;
        }
        head.prevLane = head.lane;
        initBoss(head);
    }

    /**
     * Sets the player's motion pose within its level's block of six, offset 1 horizontal, 2 up, 3
     * down, and drops the shield. A bite still playing is not interrupted. A horizontal change of
     * facing first plays the turn pose 4 and takes the target once it finishes: at level 2,
     * turning to +x goes to pose 16, then 13.
     */
    private static void steerPlayer(int offset, boolean facing, boolean vertical) {
        attacking = false;
        int target = player.level * 6 + offset;
        if (player.pose == 5 + player.level * 6 && !player.animDone) {
            return;
        }
        if (vertical) {
            if (player.pose != target) {
                player.applyPose(target, true);
                return;
            }
        } else if (player.pose == 4 + player.level * 6) {
            if (player.animDone) {
                player.flipX = facing;
                player.applyPose(target, true);
                return;
            }
        } else {
            if (player.flipX != facing) {
                player.flipX = facing;
                player.applyPose(4 + player.level * 6, true);
                return;
            }
            if (player.pose != target) {
                player.flipX = facing;
                player.applyPose(target, true);
            }
        }
    }

    /**
     * Moves speed toward 0 by step without passing it: -300 with step 256 gives -44, then 0.
     */
    private static int clampSpeed(int speed, int step) {
        if (speed < 0) {
            if ((speed += step) > 0) {
                speed = 0;
            }
        } else if (speed > 0 && (speed -= step) < 0) {
            speed = 0;
        }
        return speed;
    }

    /**
     * Tests rect against this actor's body rectangle, loaded into rectB. A rectangle whose corners
     * are equal counts as empty and never overlaps, and edges that only touch do not count.
     */
    private boolean overlaps(short[] rect) {
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        }
        getBounds(0, rectB);
        if (rectB[0] == rectB[2] && rectB[1] == rectB[3]) {
            return false;
        }
        return rectB[0] < rect[2] && rectB[1] < rect[3] && rectB[2] > rect[0] && rectB[3] > rect[1];
    }

    // picks the closest of root-1, root and root+1
    private static long refineSqrt(long value, long root) {
        long square;
        long errorSame;
        if ((errorSame = (square = root * root) - value) < 0L) {
            errorSame = -errorSame;
        }
        long twice = root << 1;
        long errorLower;
        // errorLower is |value - (root - 1)²| and errorHigher is (root + 1)² - value, both from
        // the expanded squares.
        if ((errorLower = value - square + twice - 1L) < 0L) {
            errorLower = -errorLower;
        }
        long errorHigher = square + twice + 1L - value;
        if (errorSame > errorLower) {
            if (errorLower > errorHigher) {
                return root + 1L;
            }
            return root - 1L;
        }
        if (errorSame > errorHigher) {
            return root + 1L;
        }
        return root;
    }

    /**
     * Builds a table from count message strings starting at index first, one row per string of
     * comma-separated integers, so "3,-1,20" becomes {3, -1, 20}. Each row's length is its comma
     * count plus one, and values are narrowed to short.
     */
    static short[][] parseTable(int first, int count) {
        short[][] table = new short[count][];
        int from = 0;
        for (int row = 0; row < count; row++) {
            String line = GameCanvas.messages[first + row];
            int fields = 0;
            int comma;
            for (; (comma = line.indexOf(",", from)) != -1; from = comma + 1) {
                fields++;
            }
            fields++;
            table[row] = new short[fields];
            int start = 0;
            int column = 0;
            int separator;
            for (; (separator = line.indexOf(",", start)) != -1; start = separator + 1) {
                table[row][column] = (short) Integer.parseInt(line.substring(start, separator));
                column++;
            }
            table[row][column] = (short) Integer.parseInt(line.substring(start, line.length()));
            from = 0;
        }
        return table;
    }

    /**
     * Builds an image with each pixel's alpha scaled by alpha / 255 and its colour kept. Pixels
     * that are 0 stay 0, and pixels whose colour part is black become 0. With alpha 128,
     * 0xFF336699 becomes 0x80336699.
     */
    static Image makeFadedImage(int[] pixels, int width, int height, int alpha) {
        int[] faded = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0) {
                faded[i] = pixels[i];
            } else {
                faded[i] = alpha * (pixels[i] >>> 24) / 255 << 24 | pixels[i] & 0xffffff;
                if ((faded[i] & 0xffffff) == 0) {
                    faded[i] = 0;
                }
            }
        }
        return Image.createRGBImage(faded, width, height, true);
    }

    /**
     * Intro showcase: clears the actors and starts two particle emitters at pixel (48, 320) and
     * (192, 320). scenePlaying holds back the game logic.
     */
    static void startIntro() {
        GameCanvas.cameraLocked = false;
        GameCanvas.scrollMode = -1;
        GameCanvas.wrapText(GameCanvas.messages[126]);
        introIndex = 0;
        introFlag = true;
        GameCanvas.clearActors(true);
        GameCanvas.initActors();
        spawnActor(48, 3, 12288, ScreenSize.SCREEN_HEIGHT << 8, false);
        spawnActor(48, 3, 49152, ScreenSize.SCREEN_HEIGHT << 8, false);
        try {
            GameCanvas.loadKind(37, true);
        } catch (Exception e) {}
        GameCanvas.scenePlaying = true;
        resetScroll();
    }

    /**
     * Draws one intro frame on black. With introFlag set it drops the images of every kind but 37,
     * loads the next kind from stageOrder and spawns it at (270, 180) px; a failed load leaves the
     * flag set to retry next frame. It then updates and draws all actors and slides that actor 5
     * px left, and at -50 px removes it so the next kind follows.
     */
    static void drawIntro() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        if (introFlag) {
            for (int i = 0; i < 48; i++) {
                if (i != 37) {
                    GameCanvas.kindSheets[i] = null;
                }
            }
            for (int i = 0; i < GameCanvas.kindSprites.length; i++) {
                if (i != 37) {
                    GameCanvas.kindSprites[i].image = null;
                }
            }
            try {
                GameCanvas.loadKind(stageOrder[introIndex], true);
                introActor = spawnActor(stageOrder[introIndex], 0, 69120, 46080, false);
                if (++introIndex >= stageOrder.length) {
                    introIndex = 0;
                }
                introFlag = false;
            } catch (Exception e) {}
        }
        GameCanvas.updateActors();
        GameCanvas.drawActors(GameCanvas.screenGraphics);
        introActor.posX -= 1280;
        if (introActor.posX <= -12800) {
            introFlag = true;
            GameCanvas.deactivateActor(introActor.slot);
        }
    }

    /**
     * Puts the credits at the screen's bottom edge.
     */
    private static void resetScroll() {
        scrollX = ScreenSize.SCREEN_HEIGHT;
        GameCanvas.textBottom = ScreenSize.SCREEN_HEIGHT;
    }

    /**
     * Scrolls the first credits text up 2 px per call, centred, and starts it again from the
     * bottom once its bottom passes 10 px above the screen.
     */
    static void drawCredits() {
        scrollX -= 2;
        GameCanvas.centerText = true;
        GameCanvas.drawTextBlock(GameCanvas.credits[0], 0, 120, scrollX, 1, 1, 240, true, 0, 0, false);
        GameCanvas.centerText = false;
        if (GameCanvas.textBottom < -10) {
            resetScroll();
        }
    }
}
