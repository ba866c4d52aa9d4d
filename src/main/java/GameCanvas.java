import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game loop, screens, input, resources, levels and records. State is static and shared by
 * the loading canvas, built by the MIDlet, and the game screen, built by refreshScreen; one
 * thread loads the game and then runs the loop.
 */
public class GameCanvas extends Canvas implements Runnable {

    static final int STATE_LOADING = 0;
    static final int STATE_MENU = 15;
    static final int STATE_DIALOG = 16;
    static final int STATE_PLAY = 20;
    static final int STATE_TALLY = 32;
    static final int STATE_GAME_OVER = 37;
    static final int STATE_NAME = 53;

    /**
     * Milliseconds a tick.
     */
    static final int FRAME_MS = 70;
    static final int POOL_SIZE = 160;
    static final int KIND_COUNT = 49;
    static final int START_LIVES = 3;

    // Indices into messages: the texts the screens show, then the tables from TABLES on.
    static final int M_NEW_GAME = 0;
    static final int M_EXIT = 1;
    static final int M_SCORE = 2;
    static final int M_LIVES = 3;
    static final int M_TIME = 4;
    static final int M_GAME_OVER = 5;
    static final int M_CLEAR = 6;
    static final int M_ROUND = 7;
    static final int M_NAME = 8;
    static final int M_PRESS = 9;
    static final int M_TITLE = 10;
    static final int M_COMBO = 11;
    static final int M_CREDITS = 125;
    /**
     * Settings row: baseSpeedX, baseSpeedY, boostSpeedX, boostSpeedY, bossStage, lastStage and
     * the number of boostStages rows. Then bossHealth, attackTable, the six animTable rows, the
     * 28 unitTable rows, boostStages and one stageTable row a level.
     */
    static final int TABLES = 128;

    static GameMidlet midlet;
    private static boolean running;
    static boolean savePending;

    private static Image screenImage;
    static Graphics screenGraphics;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Random random = new Random();

    // Input: keyHeld is down now, keyLatched went down since the last tick, keyJustPressed went
    // down this tick after being up at the end of the last one.
    private static int heldKeys;
    private static int pendingKeys;
    private static int latchedKeys;
    private static int pressedKeys;
    private static int prevHeldKeys;

    // Text and tables.
    static String[] messages;
    static String[] credits;
    private static String checkedText;
    private static int checkValue;
    private static int hashState;
    static String[] wrappedLines = new String[0];
    static boolean centerText;
    static int textBottom;

    // Sprites.
    static LevelFlags[] kindSprites = new LevelFlags[KIND_COUNT];
    static AnimationSheet[] kindSheets = new AnimationSheet[KIND_COUNT];
    static Image numberImage;

    // Actors.
    static GameData[] actorPool;
    static short[] nextActive;
    static int activeHead = -1;
    private static int nextFree;
    private static final GameData[] drawList = new GameData[POOL_SIZE];

    // The level: placements in levelData, found by entryOffsets.
    static byte[] levelData;
    static int[] entryOffsets;
    static short[] entryBounds;
    static int[] actorHold;
    static int[] heights = new int[1];
    static int[] levelPixelWidths = new int[1];
    static int[] levelTileWidths = new int[1];
    static int currentLevel;
    static int cameraX;
    static int cameraY;
    static boolean cameraLocked;
    static boolean autoScroll;
    static int scrollMode = -1;
    static int tickCount;
    static boolean inMenuScene;

    // Cutscenes: one scene a starting placement, one track an actor taking part.
    static byte[][][] sceneTracks = new byte[0][][];
    private static int[] sceneEntries = new int[0];
    private static int[][] sceneActors = new int[0][];
    static boolean scenePlaying;
    static int cutsceneIndex = -1;
    static int cutsceneEntry = -1;
    static GameData cutsceneActor;
    static int cutsceneStep;
    static int cutsceneTick;

    // Screens.
    static int screenState = STATE_LOADING;
    private static int stateTicks;
    static int selectedItem;
    static int stateAfterGameOver = STATE_MENU;
    static int menuStartItem;
    static boolean drawPending;
    static int[][] bonusSlots = new int[40][3];
    static int bonusCount;

    // Records.
    static int highScore;
    static String highScoreName = "";
    static String enteredName = "AAA";
    static int cursorIndex;

    // Online.
    static int netStatus;
    static int editMode;
    static String[] menuLabels = new String[1];
    static String[] rankingRows = new String[10];
    static String playerRank = "";
    static String inputText;
    static boolean mobileInputActive;
    static String mobileNumber;
    static String friendNumber = "";
    static String downloadUrl;
    static Image[] pageImages = new Image[0];
    static String[] pageTexts = new String[0];
    static String[] pageUrls = new String[0];
    static int pageIndex;

    /**
     * The loading screen: registers the MIDlet and shows itself until the game screen is ready.
     */
    public GameCanvas(GameMidlet m) {
        midlet = m;
        m.registerInstance();
        Display.getDisplay(m).setCurrent(this);
    }

    /**
     * The game screen, drawn from the off-screen image.
     */
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Ends the loop after its current tick.
     */
    public final void stopGame() {
        running = false;
    }

    public final void run() {
        try {
            loadGame();
            midlet.refreshScreen();
            startShowcase();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            GameCanvas screen = GameMidlet.gameScreen;
            if (screen != null) {
                screen.repaint();
                screen.serviceRepaints();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        saveOnExit();
    }

    protected void paint(Graphics g) {
        if (screenState == STATE_LOADING || screenImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- input

    /**
     * Maps a key code to its mask: 1 up, 2 down, 4 left, 8 right, 16 a soft key, 512 fire,
     * 1048576 key 5.
     */
    private int keyMask(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 1048576;
        }
        if (keyCode == -6 || keyCode == KEY_BACK) {
            return 16;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 512;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (random) {
            heldKeys |= mask;
            pendingKeys |= mask;
            typedKey = keyCode;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (random) {
            heldKeys &= ~mask;
        }
    }

    /**
     * Called at the start of a tick: what went down since the last tick is latched for this one,
     * so a tap released before the tick still counts, once.
     */
    static void pollKeys() {
        synchronized (random) {
            latchedKeys = pendingKeys;
            pendingKeys = 0;
            pressedKeys = latchedKeys & ~prevHeldKeys;
        }
    }

    /**
     * Called at the end of a tick.
     */
    static void endKeys() {
        prevHeldKeys = heldKeys;
    }

    static boolean keyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    static boolean keyLatched(int mask) {
        return (latchedKeys & mask) != 0;
    }

    static boolean keyJustPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    static boolean anyKeyHeld() {
        return heldKeys != 0;
    }

    static boolean anyKeyLatched() {
        return latchedKeys != 0;
    }

    // ---------------------------------------------------------------- resources

    static InputStream openResource(Class owner, String name) {
        return owner.getResourceAsStream(name);
    }

    static int readSignedByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    static int readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    static int readUnsignedShort(DataInputStream in) throws IOException {
        return in.readUnsignedShort();
    }

    static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    static void readBytesInto(DataInputStream in, byte[] data, int offset, int length) throws IOException {
        in.readFully(data, offset, length);
    }

    /**
     * n bytes from offset, high byte first, as an unsigned value.
     */
    static int readUnsigned(byte[] data, int offset, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }

    static short makeShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xFF);
    }

    private static byte[] readAll(String name) throws IOException {
        InputStream in = openResource(GameCanvas.class, name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Loads the text, fills GameData's tables from it, and reads the records.
     */
    static void loadGame() throws IOException {
        loadText(new String(readAll("/text.txt"), "UTF-8"));
        loadScores();
        loadSave();
        loadUserInfo();
    }

    /**
     * The first line is the check value of the rest, which is one message a line.
     */
    static void loadText(String text) {
        int first = text.indexOf('\n');
        checkValue = Integer.parseInt(text.substring(0, first).trim());
        checkedText = text.substring(first + 1);
        hashState = 0;
        int count = 0;
        for (int i = first + 1; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        messages = new String[count + 1];
        int start = first + 1;
        for (int i = 0; i <= count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            messages[i] = line;
            start = end + 1;
        }
        credits = new String[] {messages[M_CREDITS]};
        short[] settings = GameData.parseTable(TABLES, 1)[0];
        GameData.baseSpeedX = settings[0];
        GameData.baseSpeedY = settings[1];
        GameData.boostSpeedX = settings[2];
        GameData.boostSpeedY = settings[3];
        GameData.bossStage = settings[4];
        GameData.lastStage = settings[5];
        short[] health = GameData.parseTable(TABLES + 1, 1)[0];
        GameData.bossHealth = new byte[health.length];
        for (int i = 0; i < health.length; i++) {
            GameData.bossHealth[i] = (byte) health[i];
        }
        GameData.attackTable = GameData.parseTable(TABLES + 2, 1);
        GameData.animTable = GameData.parseTable(TABLES + 3, 6);
        GameData.unitTable = GameData.parseTable(TABLES + 9, 28);
        GameData.boostStages = GameData.parseTable(TABLES + 37, settings[6]);
        GameData.stageTable = GameData.parseTable(TABLES + 37 + settings[6], GameData.lastStage + 1);
    }

    /**
     * True when the text loaded at start fails its check value; computed once.
     */
    static boolean textCheckFailed() {
        if (hashState == 0) {
            hashState = checkedText != null && checkedText.hashCode() == checkValue ? 1 : 2;
            checkedText = null;
        }
        return hashState == 2;
    }

    /**
     * Reads kind's sprite definition into kindSprites[kind] and, for kinds below 48, its image sheet
     * into kindSheets[kind], building the frame images when build is set.
     */
    static void loadKind(int kind, boolean build) throws IOException {
        DataInputStream in = new DataInputStream(openResource(GameCanvas.class, "/sprite" + kind + ".bin"));
        LevelFlags flags = new LevelFlags();
        int poses = in.readUnsignedByte();
        flags.frames = new byte[poses][];
        flags.frameCounts = new byte[poses];
        flags.motionIndex = new byte[poses];
        for (int p = 0; p < poses; p++) {
            flags.frameCounts[p] = in.readByte();
            flags.motionIndex[p] = in.readByte();
            flags.frames[p] = new byte[flags.frameCounts[p] << 1];
            in.readFully(flags.frames[p]);
        }
        flags.motion = new short[in.readUnsignedByte() << 2];
        for (int i = 0; i < flags.motion.length; i++) {
            flags.motion[i] = in.readShort();
        }
        flags.rects = new short[in.readUnsignedByte() << 3];
        for (int i = 0; i < flags.rects.length; i++) {
            flags.rects[i] = in.readShort();
        }
        in.close();
        if (kind < 48) {
            AnimationSheet sheet = new AnimationSheet();
            sheet.loadResource("/sheet" + kind + ".bin");
            if (build) {
                sheet.buildFrameImages(flags.rects.length >> 3, 0);
            }
            kindSheets[kind] = sheet;
            flags.image = sheet;
        }
        kindSprites[kind] = flags;
    }

    /**
     * Loads what every screen uses: the off-screen image, every kind's sprites and the digits.
     */
    final void initSprites() {
        if (screenImage == null) {
            screenImage = Image.createImage(240, ScreenSize.SCREEN_HEIGHT);
            screenGraphics = screenImage.getGraphics();
        }
        loadKinds();
        if (numberImage == null) {
            numberImage = makeDigits();
        }
    }

    /**
     * Loads every kind's sprites and images.
     */
    static void loadKinds() {
        for (int kind = 0; kind < KIND_COUNT; kind++) {
            try {
                loadKind(kind, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ten digit cells drawn with the font, on a transparent background.
     */
    private static Image makeDigits() {
        int cell = font.charWidth('0');
        int height = font.getHeight();
        Image image = Image.createImage(cell * 10, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, cell * 10, height);
        g.setColor(0xFFFF00);
        g.setFont(font);
        for (int d = 0; d < 10; d++) {
            g.drawChar((char) ('0' + d), cell * d, 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] pixels = new int[cell * 10 * height];
        image.getRGB(pixels, 0, cell * 10, 0, 0, cell * 10, height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, cell * 10, height, true);
    }

    /**
     * Draws value with the ten digit cells of image; anchor 0 puts the left edge at x, 1 the
     * centre and 2 the right edge; spacing is added between digits.
     */
    static void drawNumber(Image image, int value, int x, int y, int anchor, int spacing, Graphics g) {
        String digits = Integer.toString(value < 0 ? -value : value);
        int cell = image.getWidth() / 10;
        int width = digits.length() * (cell + spacing) - spacing;
        int left = x - (anchor == 1 ? width / 2 : anchor == 2 ? width : 0);
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            g.drawRegion(image, d * cell, 0, cell, image.getHeight(), Sprite.TRANS_NONE, left + i * (cell + spacing), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * Breaks text into lines no wider than width; '|' starts a new line.
     */
    static String[] breakLines(String text, int width) {
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|') {
                lines[count++] = text.substring(start, i);
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines[count++] = text.substring(start, i);
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines[count++] = text.substring(start);
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * Wraps text to the screen for the dialog and showcase screens.
     */
    static void wrapText(String text) {
        wrappedLines = breakLines(text, 220);
    }

    /**
     * Draws text from line firstLine on, at most maxLines lines (0 for all), wrapped to width when
     * wrap is set; x is the left edge, or the centre while centerText is set. colorIndex picks
     * white, yellow or black; lineGap and paragraphGap add pixels after each line and after each
     * '|'; shadow draws a dark copy one pixel down-right first. textBottom is left below the last
     * line.
     */
    static void drawTextBlock(String text, int colorIndex, int x, int y, int lineGap, int paragraphGap, int width, boolean wrap,
            int firstLine, int maxLines, boolean shadow) {
        Graphics g = screenGraphics;
        g.setFont(font);
        int anchor = Graphics.TOP | (centerText ? Graphics.HCENTER : Graphics.LEFT);
        int count = 0;
        int lineY = y;
        int paragraphStart = 0;
        while (paragraphStart <= text.length()) {
            int end = text.indexOf('|', paragraphStart);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(paragraphStart, end);
            String[] lines = wrap ? breakLines(paragraph, width) : new String[] {paragraph};
            for (int i = 0; i < lines.length; i++, count++) {
                if (count < firstLine || maxLines > 0 && count >= firstLine + maxLines) {
                    continue;
                }
                if (shadow) {
                    g.setColor(0x202020);
                    g.drawString(lines[i], x + 1, lineY + 1, anchor);
                }
                g.setColor(colorIndex == 1 ? 0xFFFF00 : colorIndex == 2 ? 0 : 0xFFFFFF);
                g.drawString(lines[i], x, lineY, anchor);
                lineY += font.getHeight() + lineGap;
            }
            lineY += paragraphGap;
            paragraphStart = end + 1;
        }
        textBottom = lineY;
    }

    // ---------------------------------------------------------------- actors

    static void initActors() {
        actorPool = new GameData[POOL_SIZE];
        nextActive = new short[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            actorPool[i] = new GameData();
            nextActive[i] = -1;
        }
        activeHead = -1;
        nextFree = 0;
    }

    /**
     * Claims a free entry for placement entry (or -1 for a runtime actor) and, with link, puts it
     * at the head of the active list. Returns null when the pool is full.
     */
    static GameData activateActor(int entry, boolean link) {
        for (int n = 0; n < POOL_SIZE; n++) {
            int i = (nextFree + n) % POOL_SIZE;
            GameData actor = actorPool[i];
            if (actor.setup(i, entry)) {
                nextFree = (i + 1) % POOL_SIZE;
                actor.targetSlot = -1;
                actor.seqIndex = 0;
                if (link) {
                    nextActive[i] = (short) activeHead;
                    activeHead = i;
                }
                if (entry >= 0) {
                    actorHold[entry] |= 0x10 | 0x40;
                }
                return actor;
            }
        }
        return null;
    }

    /**
     * Releases the actor in slot and unlinks it. Its own link is kept, so a walk of the list that
     * stands on it goes on to the rest.
     */
    static void deactivateActor(int slot) {
        if (slot < 0 || actorPool[slot].slot < 0) {
            return;
        }
        if (activeHead == slot) {
            activeHead = nextActive[slot];
        } else {
            for (int j = activeHead; j >= 0; j = nextActive[j]) {
                if (nextActive[j] == slot) {
                    nextActive[j] = nextActive[slot];
                    break;
                }
            }
        }
        actorPool[slot].release();
    }

    /**
     * Releases every actor; with all, the placements may also come alive again.
     */
    static void clearActors(boolean all) {
        if (actorPool != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                actorPool[i].release();
            }
        }
        activeHead = -1;
        if (all && actorHold != null) {
            for (int i = 0; i < actorHold.length; i++) {
                actorHold[i] = 0;
            }
        }
    }

    /**
     * One tick for every active actor; cutscene tracks run their records instead.
     */
    static void updateActors() {
        short next;
        for (int j = activeHead; j >= 0; j = next) {
            next = nextActive[j];
            GameData actor = actorPool[j];
            if (scenePlaying && cutsceneIndex >= 0 && actor.targetSlot >= 0) {
                actor.checkTrigger();
            } else {
                actor.updateActor();
            }
        }
    }

    /**
     * Draws the active actors by layer, lowest first.
     */
    static void drawActors(Graphics g) {
        int count = 0;
        for (int j = activeHead; j >= 0 && count < POOL_SIZE; j = nextActive[j]) {
            GameData actor = actorPool[j];
            int k = count++;
            while (k > 0 && drawList[k - 1].layer > actor.layer) {
                drawList[k] = drawList[k - 1];
                k--;
            }
            drawList[k] = actor;
        }
        for (int i = 0; i < count; i++) {
            if (drawList[i].slot >= 0) {
                drawList[i].draw(g);
            }
        }
    }

    static void shiftRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    /**
     * A random value from lo to hi, both included.
     */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    // ---------------------------------------------------------------- levels

    /**
     * Reads level n (from 1): its height and width in 24 px tiles, the placements, then the
     * cutscenes: a starting placement, and per track the placement that plays it and its
     * eight-byte records.
     */
    static void loadLevel(int n) throws IOException {
        byte[] data = readAll("/level" + n + ".bin");
        heights = new int[] {readUnsigned(data, 0, 2)};
        levelTileWidths = new int[] {readUnsigned(data, 2, 2)};
        levelPixelWidths = new int[] {levelTileWidths[0] * 24};
        int count = readUnsigned(data, 4, 2);
        entryOffsets = new int[count];
        entryBounds = new short[count << 2];
        actorHold = new int[count];
        int offset = 6;
        for (int j = 0; j < count; j++) {
            entryOffsets[j] = offset;
            for (int b = 0; b < 4; b++) {
                entryBounds[(j << 2) + b] = makeShort(data[offset + 14 + 2 * b], data[offset + 15 + 2 * b]);
            }
            offset += readUnsigned(data, offset, 2);
        }
        int scenes = data[offset++];
        sceneEntries = new int[scenes];
        sceneActors = new int[scenes][];
        sceneTracks = new byte[scenes][][];
        for (int s = 0; s < scenes; s++) {
            sceneEntries[s] = readUnsigned(data, offset, 2);
            int tracks = data[offset + 2];
            offset += 3;
            sceneActors[s] = new int[tracks];
            sceneTracks[s] = new byte[tracks][];
            for (int t = 0; t < tracks; t++) {
                sceneActors[s][t] = readUnsigned(data, offset, 2);
                int length = readUnsigned(data, offset + 2, 2);
                sceneTracks[s][t] = new byte[length];
                System.arraycopy(data, offset + 4, sceneTracks[s][t], 0, length);
                offset += 4 + length;
            }
        }
        levelData = data;
    }

    /**
     * The cutscene that placement entry starts, or -1.
     */
    static int sceneFor(int entry) {
        for (int s = 0; s < sceneEntries.length; s++) {
            if (sceneEntries[s] == entry) {
                return s;
            }
        }
        return -1;
    }

    /**
     * The cutscene clock, run after the actors: on the scene's first tick each track's placement
     * gets its track (targetSlot); then the clock counts ticks, a step every 3, and after the last
     * record of every track the scene ends and the actors go back to their own logic.
     */
    static void runCutscene() {
        if (!scenePlaying || cutsceneIndex < 0) {
            return;
        }
        byte[][] tracks = sceneTracks[cutsceneIndex];
        if (cutsceneStep < 0) {
            for (int j = activeHead; j >= 0; j = nextActive[j]) {
                for (int t = 0; t < tracks.length; t++) {
                    if (actorPool[j].entryIndex == sceneActors[cutsceneIndex][t]) {
                        actorPool[j].targetSlot = t;
                        actorPool[j].seqIndex = 0;
                    }
                }
            }
            cutsceneTick = 0;
            cutsceneStep = 0;
            return;
        }
        cutsceneStep = ++cutsceneTick / 3;
        int last = 0;
        for (int t = 0; t < tracks.length; t++) {
            last = Math.max(last, tracks[t][tracks[t].length - 8] & 0xFF);
        }
        if (cutsceneStep > last) {
            for (int j = activeHead; j >= 0; j = nextActive[j]) {
                actorPool[j].targetSlot = -1;
            }
            scenePlaying = false;
            cutsceneIndex = -1;
        }
    }

    /**
     * Starts level index level (from 0): loads it, places the player first, whose activation
     * calls prepareLevel, then everything the camera reaches.
     */
    static void startLevel(int level) {
        currentLevel = level;
        inMenuScene = false;
        GameData.paused = false;
        if (!placePlayer(level + 1)) {
            return;
        }
        changeState(STATE_PLAY);
        placeReached();
    }

    /**
     * Loads level n (from 1) into a fresh actor pool and places its player; false when the
     * level can't be read.
     */
    private static boolean placePlayer(int n) {
        try {
            loadLevel(n);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        initActors();
        for (int j = 0; j < entryOffsets.length; j++) {
            if (levelData[entryOffsets[j] + 2] == 0) {
                activateActor(j, true).activate();
                break;
            }
        }
        return true;
    }

    /**
     * Resets what a level leaves behind; called by the player's activation.
     */
    static void prepareLevel() {
        autoScroll = false;
        cameraLocked = false;
        scrollMode = -1;
        scenePlaying = false;
        cutsceneIndex = -1;
        cutsceneEntry = -1;
        cutsceneActor = null;
        tickCount = 0;
        bonusCount = 0;
        GameData.anchor = null;
        GameData.arrowActor = null;
        GameData.segments = null;
        GameData.tail = null;
        GameData.trail = null;
        GameData.countdown = -1;
        GameData.bossBeaten = false;
        GameData.timedMode = false;
        followPlayer();
    }

    private static void followPlayer() {
        cameraX = clamp((GameData.player.posX >> 8) - 120, levelPixelWidths[0] - 240);
        cameraY = clamp((GameData.player.posY >> 8) - 160, heights[0] - ScreenSize.SCREEN_HEIGHT);
    }

    private static int clamp(int value, int max) {
        return value > max ? max : value < 0 ? 0 : value;
    }

    /**
     * Inside the level the camera follows the player; once autoScroll is set it scrolls 3 px a
     * tick in the scroll mode's direction, held while a cutscene plays or a boss is in the level.
     */
    static void updateCamera() {
        cameraLocked = autoScroll && (scenePlaying || GameData.anchor != null);
        if (!autoScroll) {
            followPlayer();
        } else if (!cameraLocked) {
            switch (scrollMode) {
                case 0:
                    cameraX = clamp(cameraX + 3, levelPixelWidths[0] - 240);
                    break;
                case 1:
                    cameraY = clamp(cameraY - 3, heights[0] - ScreenSize.SCREEN_HEIGHT);
                    break;
                case 2:
                    cameraY = clamp(cameraY + 3, heights[0] - ScreenSize.SCREEN_HEIGHT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Brings alive each placement, not yet placed or done, whose bounds the camera overlaps. A
     * placement with empty bounds is only ever read, never placed.
     */
    static void placeReached() {
        for (int j = 0; j < entryOffsets.length; j++) {
            if ((actorHold[j] & (0x10 | 0x400)) != 0) {
                continue;
            }
            int b = j << 2;
            if (entryBounds[b] == entryBounds[b + 2] && entryBounds[b + 1] == entryBounds[b + 3]) {
                continue;
            }
            if (entryBounds[b] < cameraX + 240 && entryBounds[b + 2] > cameraX && entryBounds[b + 1] < cameraY + ScreenSize.SCREEN_HEIGHT && entryBounds[b + 3] > cameraY) {
                GameData actor = activateActor(j, true);
                if (actor != null) {
                    actor.activate();
                }
            }
        }
    }

    // ---------------------------------------------------------------- scoring

    /**
     * Counts an eaten enemy in its kind's tally row: [kind, count, points].
     */
    static void onEnemyKilled(int kind) {
        addBonus(kind, GameData.unitTable[kind - 5][7]);
    }

    /**
     * Counts a combo hit in the combo row (kind -1).
     */
    static void onCombo() {
        addBonus(-1, 10);
    }

    private static void addBonus(int kind, int points) {
        int i = 0;
        while (i < bonusCount && bonusSlots[i][0] != kind) {
            i++;
        }
        if (i == bonusCount) {
            if (bonusCount == bonusSlots.length) {
                return;
            }
            bonusSlots[i][0] = kind;
            bonusSlots[i][1] = 0;
            bonusSlots[i][2] = 0;
            bonusCount++;
        }
        bonusSlots[i][1]++;
        bonusSlots[i][2] += points;
    }

    // ---------------------------------------------------------------- records

    /**
     * Keeps the high score, its name and the last top ten in store "score".
     */
    static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highScore);
            out.writeUTF(highScoreName);
            for (int i = 0; i < rankingRows.length; i++) {
                out.writeUTF(rankingRows[i] == null ? "" : rankingRows[i]);
            }
            keepRecord("score", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadScores() {
        try {
            DataInputStream in = firstRecord("score");
            if (in != null) {
                highScore = in.readInt();
                highScoreName = in.readUTF();
                for (int i = 0; i < rankingRows.length; i++) {
                    rankingRows[i] = in.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps what was written to bytes as record 1 of store name.
     */
    private static void keepRecord(String name, ByteArrayOutputStream bytes) throws Exception {
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Record 1 of store name to read from, or null while the store is empty.
     */
    private static DataInputStream firstRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data == null ? null : new DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    /**
     * Reads store "flack": the download address into downloadUrl, then per page its image, its text
     * and its address into pageUrls.
     */
    static void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("flack", true);
            int records = store.getNumRecords();
            if (records > 0) {
                downloadUrl = readUTF(store.getRecord(1));
                int pages = (records - 1) / 3;
                pageImages = new Image[pages];
                pageTexts = new String[pages];
                pageUrls = new String[pages];
                for (int p = 0; p < pages; p++) {
                    byte[] png = store.getRecord(2 + 3 * p);
                    pageImages[p] = Image.createImage(png, 0, png.length);
                    pageTexts[p] = readUTF(store.getRecord(3 + 3 * p));
                    pageUrls[p] = readUTF(store.getRecord(4 + 3 * p));
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readUTF(byte[] data) throws IOException {
        return new DataInputStream(new java.io.ByteArrayInputStream(data)).readUTF();
    }

    // ---------------------------------------------------------------- states

    static void changeState(int state) {
        screenState = state;
        stateTicks = 0;
        if (state == STATE_MENU) {
            selectedItem = menuStartItem;
            if (!inMenuScene) {
                startMenuScene();
            }
        }
    }

    /**
     * One tick of the current screen, drawn to the off-screen image.
     */
    static void tick() {
        pollKeys();
        stateTicks++;
        Graphics g = screenGraphics;
        g.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        g.setFont(font);
        if (screenState == STATE_PLAY && keyLatched(16)) {
            pause();
        }
        switch (screenState) {
            case STATE_MENU:
                updateMenu();
                drawMenu(g);
                break;
            case STATE_PLAY:
                tickCount++;
                placeReached();
                updateActors();
                runCutscene();
                updateCamera();
                drawPlay(g);
                break;
            case STATE_DIALOG:
                drawPlay(g);
                drawDialog(g);
                if (stateTicks > 3 && anyKeyLatched()) {
                    GameData.paused = false;
                    changeState(STATE_PLAY);
                }
                break;
            case STATE_TALLY:
                drawPlay(g);
                drawTally(g);
                if (stateTicks > 10 && anyKeyLatched()) {
                    endTally();
                }
                break;
            case STATE_NAME:
                updateNameEntry();
                drawPlay(g);
                drawNameEntry(g);
                break;
            case STATE_GAME_OVER:
                drawPlay(g);
                drawPanel(g, messages[M_GAME_OVER], messages[M_SCORE] + " " + GameData.pendingScore);
                g.drawString(messages[M_TO_RANKING], 120, 215, Graphics.TOP | Graphics.HCENTER);
                if (stateTicks > 10 && keyLatched(512)) {
                    drawPending = false;
                    openOnline(0);
                } else if (stateTicks > 10 && anyKeyLatched()) {
                    drawPending = false;
                    changeState(stateAfterGameOver);
                }
                break;
            case STATE_SHOWCASE:
                tickShowcase(g);
                break;
            case STATE_PAUSE:
                drawPlay(g);
                tickPause(g);
                break;
            case STATE_HELP:
            case STATE_CREDITS:
            case STATE_HIGH_SCORE:
                drawInfo(g);
                if (anyKeyLatched()) {
                    changeState(STATE_MENU);
                }
                break;
            case STATE_RANKING:
            case STATE_PAGES:
            case STATE_SMS:
                tickOnline(g);
                break;
            default:
                break;
        }
        endKeys();
    }

    /**
     * The items of MENU_ITEMS from the first shown one (continue only while a save exists):
     * continue and new game start play, dropping the save; then the high score, help and credits
     * screens, the four online items and exit. The scene behind the menu plays on.
     */
    private static void updateMenu() {
        updateActors();
        int first = savedGame == null ? 1 : 0;
        int item = choose(MENU_ITEMS.length - first);
        if (item < 0) {
            return;
        }
        item += first;
        switch (item) {
            case 0:
            case 1:
                int[] game = item == 0 ? savedGame : new int[] {0, START_LIVES, 0, 0};
                GameData.lives = game[1];
                GameData.pendingScore = game[2];
                GameData.totalScore = game[3];
                writeSave(null);
                startLevel(game[0]);
                break;
            case 2:
                changeState(STATE_HIGH_SCORE);
                break;
            case 3:
                changeState(STATE_HELP);
                break;
            case 4:
                changeState(STATE_CREDITS);
                break;
            case 9:
                midlet.destroyApp(true);
                break;
            default:
                openOnline(item - 5);
                break;
        }
    }

    private static void drawMenu(Graphics g) {
        g.setColor(0x003366);
        g.fillRect(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        drawActors(g);
        g.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        g.setColor(0xFFFF00);
        g.drawString(messages[M_TITLE], 120, 30, Graphics.TOP | Graphics.HCENTER);
        drawChoices(g, MENU_ITEMS, savedGame == null ? 1 : 0, 66);
    }

    /**
     * The level behind its actors, then the HUD: score, lives, stamina, growth toward the goal
     * and, in a timed level, the time left.
     */
    static void drawPlay(Graphics g) {
        g.setColor(0x1060A0);
        g.fillRect(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        drawActors(g);
        g.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        if (scenePlaying && cutsceneIndex >= 0) {
            GameData.drawLetterbox();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 20);
        g.setColor(0xFFFFFF);
        g.drawString(messages[M_SCORE] + " " + GameData.pendingScore, 2, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(messages[M_LIVES] + " " + GameData.lives, 238, 3, Graphics.TOP | Graphics.RIGHT);
        if (GameData.timedMode) {
            g.drawString(messages[M_TIME] + " " + GameData.timeLeft * FRAME_MS / 1000, 120, 3, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0);
        g.fillRect(0, 308, 240, 12);
        drawBar(g, 2, 310, 70, GameData.stamina, GameData.maxStamina, 0x40C040);
        drawBar(g, 80, 310, 158, GameData.distance, GameData.goalDist, 0xE0A020);
        short[] stage = GameData.stageTable[currentLevel];
        int goal = GameData.goalDist > 0 ? GameData.goalDist : 1;
        g.setColor(0xFFFFFF);
        for (int i = 1; i < stage.length - 1; i++) {
            int x = 80 + stage[i] * 158 / goal;
            g.drawLine(x, 308, x, 319);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int width, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, width, 8);
        g.setColor(color);
        g.fillRect(x, y, max > 0 ? Math.min(value, max) * width / max : 0, 8);
    }

    private static void drawPanel(Graphics g, String title, String line) {
        drawBox(g, title);
        g.setColor(0xFFFFFF);
        g.drawString(line, 120, 155, Graphics.TOP | Graphics.HCENTER);
        g.drawString(messages[M_PRESS], 120, 185, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The panel in the middle of the screen with its title.
     */
    private static void drawBox(Graphics g, String title) {
        g.setColor(0);
        g.fillRect(20, 110, 200, 100);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 110, 199, 99);
        g.setColor(0xFFFF00);
        g.drawString(title, 120, 125, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The level tally: a row for each kind eaten and for the combo (count and points), then the
     * round score, which GameData has added to totalScore.
     */
    private static void drawTally(Graphics g) {
        g.setColor(0);
        g.fillRect(20, 40, 200, 240);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 40, 199, 239);
        g.setColor(0xFFFF00);
        g.drawString(messages[M_CLEAR], 120, 48, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < bonusCount && i < 8; i++) {
            int y = 72 + i * 20;
            int kind = bonusSlots[i][0];
            g.setColor(0xFFFFFF);
            if (kind < 0) {
                g.drawString(messages[M_COMBO], 30, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(30, y, 40, 18);
                kindSprites[kind].drawFrame(0, 0, 50, y + 9, false, false);
                g.setClip(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
            }
            g.drawString("x" + bonusSlots[i][1], 80, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("+" + bonusSlots[i][2], 210, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0xFFFF00);
        g.drawString(messages[M_ROUND] + " " + GameData.totalScore, 120, 238, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(messages[M_PRESS], 120, 258, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Leaves the tally: the round score joins the score, then the next level, or after the last
     * one the game ends as a game over does.
     */
    static void endTally() {
        GameData.pendingScore += GameData.totalScore;
        GameData.totalScore = 0;
        if (currentLevel >= GameData.lastStage) {
            endGame();
        } else {
            startLevel(currentLevel + 1);
        }
    }

    /**
     * The cutscene's message, wrapped by GameData into wrappedLines, in a box at the bottom.
     */
    private static void drawDialog(Graphics g) {
        int height = wrappedLines.length * font.getHeight() + 30;
        g.setColor(0);
        g.fillRect(0, 300 - height, 240, height);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 300 - height, 239, height - 1);
        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], 10, 308 - height + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFF00);
        g.drawString(messages[M_PRESS], 230, 298 - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Ends the game: name entry when the score beats the high score, else game over; both go on
     * to the menu.
     */
    static void endGame() {
        drawPending = true;
        stateAfterGameOver = STATE_MENU;
        menuStartItem = 0;
        if (GameData.pendingScore > 0 && GameData.pendingScore > highScore) {
            enteredName = "AAA";
            cursorIndex = 0;
            changeState(STATE_NAME);
        } else {
            changeState(STATE_GAME_OVER);
        }
    }

    /**
     * Up and down change the letter at cursorIndex, left and right move it, fire keeps the name
     * and the score.
     */
    static void updateNameEntry() {
        char[] name = enteredName.toCharArray();
        if (keyLatched(1) || keyLatched(2)) {
            int c = name[cursorIndex] - 'A' + (keyLatched(1) ? 1 : 25);
            name[cursorIndex] = (char) ('A' + c % 26);
            enteredName = new String(name);
        } else if (keyLatched(4)) {
            cursorIndex = (cursorIndex + name.length - 1) % name.length;
        } else if (keyLatched(8)) {
            cursorIndex = (cursorIndex + 1) % name.length;
        } else if (keyLatched(512 | 1048576)) {
            highScore = GameData.pendingScore;
            highScoreName = enteredName;
            saveScores();
            changeState(STATE_GAME_OVER);
        }
    }

    private static void drawNameEntry(Graphics g) {
        drawPanel(g, messages[M_NAME], "");
        int x = 120 - 3 * 14 / 2;
        for (int i = 0; i < enteredName.length(); i++) {
            g.setColor(i == cursorIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawChar(enteredName.charAt(i), x + i * 14, 155, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- screens around play

    static final int STATE_PAUSE = 11;
    static final int STATE_SHOWCASE = 40;
    static final int STATE_HELP = 41;
    static final int STATE_CREDITS = 42;
    static final int STATE_HIGH_SCORE = 43;

    static final int M_CONTINUE = 40;
    static final int M_HIGH_SCORE = 41;
    static final int M_RANKING = 44;
    static final int M_PAGES = 45;
    static final int M_SMS = 46;
    static final int M_RESUME = 48;
    static final int M_TO_MENU = 49;
    static final int M_PAUSE = 50;
    static final int M_HELP_TEXT = 51;
    /**
     * The main menu's labels: continue, new game, high score, help, credits, ranking, content,
     * SMS to a friend, more games, exit.
     */
    static final int[] MENU_ITEMS = {M_CONTINUE, M_NEW_GAME, M_HIGH_SCORE, 42, 43, M_RANKING, M_PAGES, M_SMS, 47, M_EXIT};
    static final int[] PAUSE_ITEMS = {M_RESUME, M_TO_MENU};

    /**
     * The saved game: level, lives, score and total score; null while there is none.
     */
    static int[] savedGame;

    /**
     * Hiding the screen during play opens the pause.
     */
    protected void hideNotify() {
        if (screenState == STATE_PLAY) {
            pause();
        }
    }

    /**
     * Opens the pause over the level, on its first item.
     */
    static void pause() {
        selectedItem = 0;
        changeState(STATE_PAUSE);
    }

    /**
     * Moves selectedItem among count items with up and down; returns it when fire is pressed,
     * else -1.
     */
    private static int choose(int count) {
        if (keyLatched(1)) {
            selectedItem = (selectedItem + count - 1) % count;
        } else if (keyLatched(2)) {
            selectedItem = (selectedItem + 1) % count;
        } else if (keyLatched(512 | 1048576)) {
            return selectedItem;
        }
        return -1;
    }

    /**
     * Draws the labels from first on, one a line from y, the selected one marked.
     */
    private static void drawChoices(Graphics g, int[] labels, int first, int y) {
        for (int i = first; i < labels.length; i++) {
            boolean selected = i - first == selectedItem;
            String label = messages[labels[i]];
            g.setColor(selected ? 0xFFFFFF : 0x88AACC);
            g.drawString(selected ? "> " + label + " <" : label, 120, y + (i - first) * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The showcase, shown once after loading; it replaces the actors, so no scene plays on.
     */
    static void startShowcase() {
        inMenuScene = false;
        changeState(STATE_SHOWCASE);
        GameData.startIntro();
    }

    /**
     * The showcase with its text over it until a key; then every kind is loaded again (the
     * showcase drops their images) and the menu opens, whose scene clears scenePlaying.
     */
    private static void tickShowcase(Graphics g) {
        GameData.drawIntro();
        g.setColor(0xFFFFFF);
        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], 120, 30 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(messages[M_PRESS], 120, 290, Graphics.TOP | Graphics.HCENTER);
        if (anyKeyLatched()) {
            loadKinds();
            changeState(STATE_MENU);
        }
    }

    /**
     * Level 1 as a one-screen scene behind the menu: the player is placed with inMenuScene set,
     * so it is neither moved nor drawn, and kept far above the screen, where nothing eats it or
     * is eaten by it; what an earlier level left behind is reset; then everything on the screen.
     */
    static void startMenuScene() {
        currentLevel = 0;
        inMenuScene = true;
        if (!placePlayer(1)) {
            return;
        }
        GameData.player.posY = -1000 << 8;
        prepareLevel();
        placeReached();
    }

    /**
     * The pause over the frozen level: resume, or back to the menu.
     */
    private static void tickPause(Graphics g) {
        int item = choose(PAUSE_ITEMS.length);
        if (item == 0) {
            changeState(STATE_PLAY);
        } else if (item == 1) {
            menuStartItem = 0;
            changeState(STATE_MENU);
        }
        drawBox(g, messages[M_PAUSE]);
        drawChoices(g, PAUSE_ITEMS, 0, 155);
    }

    /**
     * The help, credits or high score screen.
     */
    private static void drawInfo(Graphics g) {
        g.setColor(0x003366);
        g.fillRect(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        if (screenState == STATE_HELP) {
            drawTextBlock(messages[M_HELP_TEXT], 0, 10, 20, 4, 10, 220, true, 0, 0, false);
            g.drawString(messages[M_PRESS], 120, 290, Graphics.TOP | Graphics.HCENTER);
        } else if (screenState == STATE_CREDITS) {
            GameData.drawCredits();
        } else {
            drawPanel(g, messages[M_HIGH_SCORE], highScoreName + " " + highScore);
        }
    }

    /**
     * Called as the loop ends: with savePending set (the MIDlet is being left) during a level (play,
     * its dialog or the pause) with lives left, the game is kept for continue. Starting a game
     * from the menu drops it.
     */
    static void saveOnExit() {
        if (savePending && GameData.lives > 0 && (screenState == STATE_PLAY || screenState == STATE_PAUSE || screenState == STATE_DIALOG)) {
            writeSave(new int[] {currentLevel, GameData.lives, GameData.pendingScore, GameData.totalScore});
        }
    }

    /**
     * Keeps game as savedGame and in store "save"; null drops the save.
     */
    static void writeSave(int[] game) {
        savedGame = game;
        if (game == null) {
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception e) {
            }
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < game.length; i++) {
                out.writeInt(game[i]);
            }
            keepRecord("save", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads store "save" into savedGame.
     */
    static void loadSave() {
        savedGame = null;
        try {
            DataInputStream in = firstRecord("save");
            if (in != null) {
                savedGame = new int[4];
                for (int i = 0; i < 4; i++) {
                    savedGame[i] = in.readInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- online

    static final int STATE_RANKING = 60;
    static final int STATE_PAGES = 61;
    static final int STATE_SMS = 62;

    /**
     * Three characters that come before the score in menuLabels[0].
     */
    static final int M_SCORE_TAG = 81;
    static final int M_MOBILE = 82;
    static final int M_CONNECTING = 83;
    static final int M_DONE = 84;
    static final int M_FAILED = 85;
    static final int M_RANK = 86;
    static final int M_FRIEND = 89;
    static final int M_SEND_KEYS = 91;
    static final int M_PAGE_KEYS = 92;
    static final int M_TO_RANKING = 93;

    /**
     * The right soft key goes back to the menu; clear deletes the last digit.
     */
    static final int KEY_BACK = -7;
    static final int KEY_CLEAR = -8;
    /**
     * Digits of a mobile number.
     */
    static final int NUMBER_LENGTH = 11;

    private static int typedKey;
    static boolean netStarted;

    /**
     * Reads store "userinfor": record 1 the user id, record 2 the kept mobile number.
     */
    static void loadUserInfo() {
        try {
            RecordStore store = RecordStore.openRecordStore("userinfor", true);
            if (store.getNumRecords() > 0) {
                NetworkTask.userIdBytes = store.getRecord(1);
                NetworkTask.userId = new String(NetworkTask.userIdBytes);
            }
            if (store.getNumRecords() > 1) {
                mobileNumber = new String(store.getRecord(2));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens online item n: 0 the ranking, 1 the downloaded pages, 2 the SMS to a friend, 3 more
     * games (the phone opens its address and the menu stays). menuLabels[0] takes the last score.
     * A ranking that asks for the number first fetches the user id (command 0) while it is typed.
     */
    static void openOnline(int n) {
        menuLabels[0] = messages[M_SCORE_TAG] + GameData.pendingScore;
        if (netStatus != 1) {
            netStatus = 0;
        }
        netStarted = false;
        takeKey();
        if (n == 0) {
            editMode = 0;
            inputText = "";
            mobileInputActive = mobileNumber == null;
            changeState(STATE_RANKING);
            if (!mobileInputActive) {
                startTask(3);
            } else if (NetworkTask.userIdBytes == null) {
                new NetworkTask(0).start();
            }
        } else if (n == 1) {
            loadRecords();
            pageIndex = 0;
            changeState(STATE_PAGES);
            if (pageTexts.length == 0) {
                startTask(5);
            }
        } else if (n == 2) {
            friendNumber = "";
            changeState(STATE_SMS);
        } else {
            new GameSiteLinkThread(GameMidlet.gameScreen).start();
        }
    }

    /**
     * Starts network command cmd unless one is still running; netStatus is 1 until it ends.
     */
    static void startTask(int cmd) {
        if (netStatus != 1) {
            netStatus = 1;
            netStarted = true;
            new NetworkTask(cmd).start();
        }
    }

    /**
     * The key code typed since the last call, or 0.
     */
    private static int takeKey() {
        synchronized (random) {
            int key = typedKey;
            typedKey = 0;
            return key;
        }
    }

    /**
     * text with a typed digit added (up to NUMBER_LENGTH), or its last digit deleted on clear.
     */
    static String typeDigits(String text, int key) {
        if (key >= KEY_NUM0 && key <= KEY_NUM9 && text.length() < NUMBER_LENGTH) {
            return text + (char) key;
        }
        if (key == KEY_CLEAR && text.length() > 0) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * One tick of the ranking, pages or SMS screen. Keys are taken only while no task runs; the
     * right soft key goes back to the menu.
     */
    static void tickOnline(Graphics g) {
        boolean idle = netStatus != 1;
        int key = takeKey();
        if (!idle && key != KEY_BACK) {
            key = 0;
        }
        boolean fire = idle && keyLatched(512);
        g.setColor(0x003366);
        g.fillRect(0, 0, 240, ScreenSize.SCREEN_HEIGHT);
        g.setColor(0xFFFF00);
        String keys = messages[M_SEND_KEYS];
        if (screenState == STATE_RANKING) {
            g.drawString(messages[M_RANKING] + "  " + menuLabels[0], 120, 10, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            if (mobileInputActive) {
                inputText = typeDigits(inputText, key);
                g.drawString(messages[M_MOBILE], 120, 80, Graphics.TOP | Graphics.HCENTER);
                g.drawString(inputText + "_", 120, 110, Graphics.TOP | Graphics.HCENTER);
            } else if (editMode == 1 && idle) {
                for (int i = 0; i < 10; i++) {
                    String label = rankingRows[i];
                    g.drawString((i + 1) + ".  " + label.substring(0, 4) + "   " + label.substring(4), 60, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(messages[M_RANK] + playerRank, 120, 245, Graphics.TOP | Graphics.HCENTER);
            }
            if (fire && (!mobileInputActive || inputText.length() == NUMBER_LENGTH)) {
                startTask(mobileInputActive ? 4 : 3);
            }
        } else if (screenState == STATE_PAGES) {
            g.drawString(messages[M_PAGES], 120, 10, Graphics.TOP | Graphics.HCENTER);
            int pages = pageTexts.length;
            if (idle && pages > 0) {
                if (pageIndex >= pages) {
                    pageIndex = 0;
                }
                if (keyLatched(4)) {
                    pageIndex = (pageIndex + pages - 1) % pages;
                } else if (keyLatched(8)) {
                    pageIndex = (pageIndex + 1) % pages;
                } else if (fire) {
                    new PlatformRequestThread().start();
                }
                g.drawString((pageIndex + 1) + "/" + pages, 230, 10, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(pageImages[pageIndex], 120, 40, Graphics.TOP | Graphics.HCENTER);
                centerText = true;
                drawTextBlock(pageTexts[pageIndex], 0, 120, 50 + pageImages[pageIndex].getHeight(), 2, 0, 220, true, 0, 0, false);
                centerText = false;
            }
            if (key == KEY_NUM0) {
                startTask(5);
            }
            keys = messages[M_PAGE_KEYS];
        } else {
            g.drawString(messages[M_SMS], 120, 10, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            friendNumber = typeDigits(friendNumber, key);
            g.drawString(messages[M_FRIEND], 120, 80, Graphics.TOP | Graphics.HCENTER);
            g.drawString(friendNumber + "_", 120, 110, Graphics.TOP | Graphics.HCENTER);
            if (fire && friendNumber.length() == NUMBER_LENGTH) {
                startTask(6);
            }
        }
        g.setColor(0xFFFF00);
        String status = netStatus == 1 ? messages[M_CONNECTING] : netStatus == 3 ? messages[M_FAILED] : netStarted ? messages[M_DONE] : "";
        g.drawString(status, 120, 270, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x88AACC);
        g.drawString(keys, 120, 298, Graphics.TOP | Graphics.HCENTER);
        if (key == KEY_BACK) {
            changeState(STATE_MENU);
        }
    }
}
