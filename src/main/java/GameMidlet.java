/*
 * Acts as the MIDlet entry point. The first startApp builds a GameCanvas and starts its thread;
 * later calls show the shared gameScreen, creating it and its sprites if it is absent.
 * showGameScreen looks up the display through the static instance, so setInstance or
 * registerInstance must have run first. destroyApp flags a pending save, stops the game, waits one
 * second and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    public static GameMidlet instance = null;

    public static GameCanvas gameScreen = null;

    public static int launchCount = 0;

    public void startApp() { 
        if (launchCount == 0) {
            new GameCanvas(this).startThread();
            launchCount++;
        }
        else {
            showGameScreen();
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
          GameCanvas.savePending = true;
          gameScreen.stopGame();
          gameScreen = null;
        }
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e){}
        notifyDestroyed();


    }

    public void setInstance() {
        GameMidlet.instance = this;
    }

    public void showGameScreen() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            gameScreen.initSprites();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public void registerInstance() {
        setInstance();
    }

    public void refreshScreen() {
        showGameScreen();
    }

}
