/**
 * Thread that asks the MIDlet to open a fixed web page, ignoring any exception.
 */
final class GameSiteLinkThread extends Thread{
    GameSiteLinkThread(GameCanvas gameCanvas) {
    }

    public final void run() {
        try {
            GameMidlet.instance.platformRequest("http://games.example/wap/moregame/games.jsp");
        }
        catch (Exception e) {
        }
    }
}
