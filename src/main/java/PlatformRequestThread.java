final class PlatformRequestThread extends Thread {
  /**
   * Opens the footer text of the current itemPage as a platform request, off the UI thread.
   */
  public final void run() {
    try {
      GameMidlet.instance.platformRequest(GameCanvas.footerTexts[GameCanvas.itemPage]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
