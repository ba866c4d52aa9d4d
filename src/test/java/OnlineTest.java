/*
 * Drives the online screens opened by openOnline (ranking, downloaded pages, SMS to a friend, more
 * games) against a GameServer on the JVM's http.proxyPort. NetworkTask threads run beside the test
 * thread; the test polls netStatus, which reads 1 while a task runs, until the task ends. Each
 * test starts its own server and empties the userinfor and flack record stores and the statics
 * they fill. Platform requests, such as opening an address, are caught through MicroEmulator's
 * message listener.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import gameserver.GameServer;

/**
 * The online screens through NetworkTask against the game server's stand-in on the test proxy
 * port: ranking, downloaded pages, SMS to a friend and more games.
 */
public class OnlineTest {

    /**
     * Integer.getInteger returns null when http.proxyPort is not set, so intValue then fails and
     * the class cannot load.
     */
    private static final int PORT = Integer.getInteger("http.proxyPort").intValue();
    /**
     * Written by the listener that startGame registers, from MicroEmulator's thread, and read by
     * awaitRequest; tests set it to null before acting.
     */
    private static String requested;
    private GameServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requested = text;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Each store is opened with create true before it is deleted, so deleteRecordStore does
        // not throw when a store is missing.
        server = GameServer.start(PORT);
        String[] stores = {"userinfor", "flack"};
        for (int i = 0; i < stores.length; i++) {
            RecordStore.openRecordStore(stores[i], true).closeRecordStore();
            RecordStore.deleteRecordStore(stores[i]);
        }
        // The user id, number, download address and pages are cleared, so nothing carries over
        // from an earlier test.
        NetworkTask.userId = "";
        NetworkTask.userIdBytes = null;
        GameCanvas.mobileNumber = null;
        GameCanvas.downloadUrl = null;
        GameCanvas.pageTexts = new String[0];
    }

    /**
     * A task a test left running (the id fetched while the number is typed) ends before the next
     * test clears the stores it writes.
     */
    @After
    public void tearDown() throws Exception {
        // Each NetworkTask thread still alive gets up to 5 seconds to end before the server stops.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkTask) {
                thread.join(5000);
            }
        }
        server.stop();
    }

    /**
     * Unlike Emulator.tap, this sends a raw key code rather than a game action, then runs one
     * tick.
     */
    private static void key(int code) {
        GameMidlet.gameScreen.keyPressed(code);
        GameMidlet.gameScreen.keyReleased(code);
        GameCanvas.tick();
    }

    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Each character's value is sent as a key code, so '1' gives 49, which is
            // Canvas.KEY_NUM1.
            key(digits.charAt(i));
        }
    }

    /**
     * Waits for the running task to end, then runs one tick.
     */
    private static void await() throws InterruptedException {
        // Polls every 25 ms for up to 200 rounds, about 5 seconds, while a task runs.
        for (int i = 0; i < 200 && GameCanvas.netStatus == 1; i++) {
            Thread.sleep(25);
        }
        GameCanvas.tick();
    }

    private static String awaitRequest() throws InterruptedException {
        // Same 5 second bound; it returns null if no request came.
        for (int i = 0; i < 200 && requested == null; i++) {
            Thread.sleep(25);
        }
        return requested;
    }

    @Test
    public void firstRankingAsksTheNumberThenGoesStraightToTheListAndSaysWhenItFails() throws Exception {
        // The server is given another player's score and number to return with the ranking.
        server.answer("updateranking.jsp", "id=other&score=99999");
        server.answer("changemobile.jsp", "id=other&mobile=13911112222");
        GameData.pendingScore = 1234;
        GameCanvas.changeState(GameCanvas.STATE_GAME_OVER);
        Emulator.ticks(11);
        // Eleven ticks on the game over screen, then FIRE, reach the ranking. Its first label
        // shows the score, and number input is open while the id is fetched in the background.
        Emulator.tap(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_RANKING, GameCanvas.screenState);
        assertEquals("得分：1234", GameCanvas.menuLabels[0]);
        assertTrue(GameCanvas.mobileInputActive);
        for (int i = 0; i < 200 && NetworkTask.userIdBytes == null; i++) {
            Thread.sleep(25);
        }
        assertNotNull("the id is fetched while the number is typed", NetworkTask.userIdBytes);
        type("13812345678");
        // FIRE with eleven digits starts the upload (netStatus 1). It ends with status 2 and the
        // list shown (editMode 1), and keeps the number as record 2 of userinfor, after the id.
        Emulator.tap(Canvas.FIRE);
        assertEquals(1, GameCanvas.netStatus);
        await();
        assertEquals(2, GameCanvas.netStatus);
        assertEquals(1, GameCanvas.editMode);
        assertEquals("13812345678", GameCanvas.mobileNumber);
        assertFalse(GameCanvas.mobileInputActive);
        RecordStore store = RecordStore.openRecordStore("userinfor", false);
        assertEquals("the id, then the number", "13812345678", new String(store.getRecord(2)));
        store.closeRecordStore();
        // Each row is the last four digits of a number followed by the score. The other player's
        // 13911112222 and 99999 give "222299999", ahead of this player's "56781234" in rank 2.
        assertEquals("222299999", GameCanvas.rankingRows[0]);
        assertEquals("the number sent, cut to four digits", "56781234", GameCanvas.rankingRows[1]);
        assertEquals("XXXX0", GameCanvas.rankingRows[2]);
        assertEquals("2", GameCanvas.playerRank);

        key(GameCanvas.KEY_BACK);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
        GameData.pendingScore = 100000;
        // With a number kept, a second ranking skips input, ends with status 0, and puts 100000
        // first.
        GameCanvas.openOnline(0);
        assertFalse(GameCanvas.mobileInputActive);
        assertEquals(0, GameCanvas.editMode);
        await();
        assertEquals(0, GameCanvas.netStatus);
        assertEquals(1, GameCanvas.editMode);
        assertEquals("5678100000", GameCanvas.rankingRows[0]);
        assertEquals("1", GameCanvas.playerRank);

        server.stop();
        // With the server down the task ends with status 3 and the list stays closed. A new server
        // is started so tearDown has one to stop.
        GameCanvas.openOnline(0);
        await();
        assertEquals(3, GameCanvas.netStatus);
        assertEquals(0, GameCanvas.editMode);
        assertEquals(GameCanvas.STATE_RANKING, GameCanvas.screenState);
        server = GameServer.start(PORT);
    }

    @Test
    public void theNumberTakesElevenDigitsClearDeletesAndFireWaitsForAllOfThem() {
        GameCanvas.openOnline(0);
        // Twelve digits are typed but only eleven are kept. Two clears take two off the end, and
        // FIRE with nine digits starts no task.
        type("123456789012");
        assertEquals("12345678901", GameCanvas.inputText);
        key(GameCanvas.KEY_CLEAR);
        key(GameCanvas.KEY_CLEAR);
        assertEquals("123456789", GameCanvas.inputText);
        Emulator.tap(Canvas.FIRE);
        assertEquals(0, GameCanvas.netStatus);
        assertFalse(GameCanvas.netStarted);
    }

    @Test
    public void atStartTheKeptIdAndNumberAreReadAndTheRankingUsesThem() throws Exception {
        // Records 1 and 2 of userinfor hold the id and the number, which loadGame reads back into
        // NetworkTask and GameCanvas.
        RecordStore store = RecordStore.openRecordStore("userinfor", true);
        store.addRecord("2001".getBytes(), 0, 4);
        store.addRecord("13600001234".getBytes(), 0, 11);
        store.closeRecordStore();
        GameCanvas.loadGame();
        assertEquals("2001", NetworkTask.userId);
        assertEquals("2001", new String(NetworkTask.userIdBytes));
        assertEquals("13600001234", GameCanvas.mobileNumber);
        GameData.pendingScore = 50;
        GameCanvas.openOnline(0);
        await();
        assertEquals(1, GameCanvas.editMode);
        assertEquals("XXXX50", GameCanvas.rankingRows[0]);
        // The server's entry for id 2001 begins with the uploaded score, 50.
        assertTrue(new String(server.answer("updateranking.jsp", "id=2001"), "UTF-8").startsWith("50|null:"));
    }

    @Test
    public void contentPagesComeFromTheStandInAndFireOpensThePageAddress() throws Exception {
        // The pages screen downloads three pages with their texts, addresses and images; the first
        // image is 160 pixels wide.
        GameCanvas.openOnline(1);
        assertEquals(GameCanvas.STATE_PAGES, GameCanvas.screenState);
        await();
        assertEquals("http://www.example.com/download", GameCanvas.downloadUrl);
        assertEquals(3, GameCanvas.pageTexts.length);
        assertEquals("内容二：示例页面。", GameCanvas.pageTexts[1]);
        assertEquals("http://www.example.com/page3", GameCanvas.pageUrls[2]);
        assertEquals(160, GameCanvas.pageImages[0].getWidth());
        requested = null;
        // FIRE on page 0 asks the platform to open that page's address, and the emulator reports
        // the request to the listener.
        Emulator.tap(Canvas.FIRE);
        assertTrue(awaitRequest().endsWith(" http://www.example.com/page1"));
    }

    @Test
    public void pagesTurnRoundBothWaysAndKeptPagesShowWithoutTheServer() throws Exception {
        GameCanvas.openOnline(1);
        await();
        // After one download the server is stopped and the pages in memory are dropped. Reopening
        // shows the three kept pages without starting a task.
        server.stop();
        key(GameCanvas.KEY_BACK);
        GameCanvas.pageTexts = new String[0];
        GameCanvas.openOnline(1);
        assertFalse(GameCanvas.netStarted);
        assertEquals(3, GameCanvas.pageTexts.length);
        // Paging wraps both ways: LEFT from page 0 goes to 2, and RIGHT from 2 back to 0. KEY_NUM0
        // starts a sync that fails with status 3.
        Emulator.tap(Canvas.LEFT);
        assertEquals(2, GameCanvas.pageIndex);
        Emulator.tap(Canvas.RIGHT);
        assertEquals(0, GameCanvas.pageIndex);
        key(Canvas.KEY_NUM0);
        await();
        assertEquals(3, GameCanvas.netStatus);
        // the failed sync closed the store it opened, so it can be deleted
        RecordStore.deleteRecordStore("flack");
        server = GameServer.start(PORT);
    }

    @Test
    public void smsToAFriendSendsTheDownloadAddress() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        GameCanvas.openOnline(2);
        assertEquals(GameCanvas.STATE_SMS, GameCanvas.screenState);
        type("13900001111");
        // The emulator prints sent messages to System.out, so output is captured as UTF-8 around
        // FIRE and await, and restored in finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Emulator.tap(Canvas.FIRE);
            await();
        } finally {
            System.setOut(out);
        }
        assertEquals(0, GameCanvas.netStatus);
        String sms = printed.toString("UTF-8");
        assertTrue(sms, sms.contains("SMS to sms://13900001111: "));
        assertTrue(sms, sms.contains("http://www.example.com/download\n"));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenItsAddress() throws Exception {
        GameCanvas.changeState(GameCanvas.STATE_MENU);
        requested = null;
        // Opening the fourth item only asks the platform to open an address, and the screen stays
        // on the menu.
        GameCanvas.openOnline(3);
        assertTrue(awaitRequest().startsWith("MIDlet requests that the device handle the following URL: http"));
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.screenState);
    }
}
