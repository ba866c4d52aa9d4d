final class PlatformRequestThread extends Thread {
  /**
   * Opens the footer text of the current pageIndex as a platform request, off the UI thread.
   */
  public final void run() {
    try {
      GameMidlet.instance.platformRequest(GameCanvas.pageUrls[GameCanvas.pageIndex]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
