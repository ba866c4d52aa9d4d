/*
 * Runs one network command per thread, chosen in the constructor. Command 0 fetches and stores a
 * client id. Command 4 posts a mobile number and then the score, and command 3 posts the score and
 * parses the returned ranking. Command 5 downloads a list of text and PNG entries into the "flack"
 * record store, and command 6 sends an SMS carrying a download link. Outcomes return through
 * statics: resultCode (-1 pending, 0 success, 1 failure) and GameCanvas.netStatus (2 on success, 3
 * on failure, reset to 0 after commands 3, 5 and 6 succeed). Because command and resultCode are
 * static, a new task overwrites the state read by any task still running. firstRequest makes the
 * first exchange of a process go out twice, either as a pre-opened connection or as a repeated
 * fetch.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class NetworkTask extends Thread
{
  public static String userId = "";
  public static byte[] userIdBytes = null;
  /**
   * Cleared after the first priming exchange; each network helper checks it before its real
   * request.
   */
  private static boolean firstRequest = true;
  private static boolean fallbackEnabled = false;

  /**
   * Raw download held only during syncFlackData and nulled once decoded.
   */
  private byte[] pageData;
  private String flackText;

  static int command;
  private static int resultCode;
  /**
   * Every new task puts resultCode back to -1 (pending).
   */
  public NetworkTask(int cmd) {
    command = cmd;
    resultCode = -1;
  }

  public final void run() {
    switch (command) {
    case 0: //读取client ID, 如果已有userId, 则什么都不做
      loadUserId();
      break;

    case 4: //提交手机号
      if (GameCanvas.inputText != null) {
        RecordStore userStore = null;
        HttpConnection httpConn = null;

        try {
          userStore = RecordStore.openRecordStore("userinfor", true);
          if (userIdBytes == null) {
            loadUserId();
          }
          // The first request of the process opens and closes a connection before the real post.
          if (firstRequest) {
            httpConn = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/changemobile.jsp", Connector.READ_WRITE, true);
            httpConn.setRequestProperty("X-Online-Host", "203.0.113.10");
            httpConn.close();
            firstRequest = false;
          }
          httpConn = (HttpConnection) Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/changemobile.jsp", Connector.READ_WRITE, true);
          httpConn.setRequestProperty("X-Online-Host", "203.0.113.10");

          String form = "id=" + userId + "&" + "mobile=" + GameCanvas.inputText;
          httpConn.setRequestMethod("POST");
          httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
          // Content-Length is the byte count of the form in the platform default encoding, which
          // matches the bytes written below.
          httpConn.setRequestProperty("Content-Length",Integer.toString(form.getBytes().length));
          DataOutputStream os = httpConn.openDataOutputStream();
          os.write(form.getBytes());
          os.close();
          // Reading the response code is what sends the request.
          httpConn.getResponseCode();

          // loadUserId appends the client id as the first record; with fewer than two records the
          // number is appended, so it becomes record 2 only when the id record already exists.
          if (userStore.getNumRecords() >= 2) {
            userStore.setRecord(2, GameCanvas.inputText.getBytes(), 0, GameCanvas.inputText.getBytes().length);
          } else {
            userStore.addRecord(GameCanvas.inputText.getBytes(), 0, GameCanvas.inputText.getBytes().length);
          }

          System.out.println("mobile = " + GameCanvas.inputText);
        }
        catch (Exception e) {
          e.printStackTrace();
          // This failure does not stop the score post below.
          resultCode = 1;
          GameCanvas.netStatus = 3;
        } finally {
          try {
            if (userStore != null) userStore.closeRecordStore();
            if (httpConn != null) httpConn.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // submitScore overwrites resultCode, so the mobile number is adopted and input closed only
      // when the score post succeeds, even after a failed mobile post.
      submitScore();
      if (resultCode == 0) {
        if (GameCanvas.inputText != null) {
          GameCanvas.mobileNumber = GameCanvas.inputText;
        }
        System.out.println(GameCanvas.mobileNumber);
        GameCanvas.mobileInputActive = false;
      }
      break;

    case 3: //提交得分
      submitScore();
      // submitScore has set netStatus to 2, and success resets it to 0 here.
      if (resultCode == 0) {
        GameCanvas.netStatus = 0;
      }
      break;

    case 5: //获取需要显示的内容
      syncFlackData();
      if (resultCode == 0) {
        GameCanvas.netStatus = 0;
      }
      break;

    case 6: //发送短信
      // The download link comes from downloadUrl. When it is empty, it is fetched first through
      // syncFlackData.
      if ((GameCanvas.downloadUrl == null) || (GameCanvas.downloadUrl.trim().equals("")))
      {
        syncFlackData();
      }
      // Under command 6 a successful syncFlackData leaves resultCode at -1, as does an existing
      // downloadUrl, so only a failed fetch (1) skips sending.
      if (resultCode != 1) {
        String recipient = GameCanvas.friendNumber;
        String sMessage = "我这两天发现了一个超酷超好玩的手机游戏--《爱可爱--极品大鱼吃小鱼II》，一起来玩玩看吧！手机下载地址：" + GameCanvas.downloadUrl;
        boolean success = true;
        MessageConnection conn = null;
        try {
          conn = (MessageConnection)Connector.open("sms://" + recipient);
          TextMessage tMessage = (TextMessage)conn.newMessage("text");
          tMessage.setAddress("sms://" + recipient);
          tMessage.setPayloadText(sMessage);
          conn.send(tMessage);
        } catch (Throwable t) {
          t.printStackTrace();
          success = false;
        }

        // A failure while closing also counts as a failed send.
        if (conn != null) {
          try {
            conn.close();
          } catch (Exception e) {
            e.printStackTrace();
            success = false;
          }
        }
        if (success) {
          resultCode = 0;
          GameCanvas.netStatus = 2;
          System.out.println("sendSMS OK");
        }
        else {
          resultCode = 1;
          GameCanvas.netStatus = 3;
        }
      }

      if (resultCode == 0) {
        GameCanvas.netStatus = 0;
      }
      break;
    case 1:
    case 2:
    }
  }

  /**
   * Fetches a client id only when the "userinfor" store is empty and appends it as its first
   * record; when the store already holds records nothing is read or changed, so userId keeps its
   * current value.
   */
  private static void loadUserId() {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("userinfor", true);
      if (recordStore.getNumRecords() == 0)
      {
        userIdBytes = httpGet("http://10.0.0.172:80/wap/ranking/feedingfrenzy/getid.jsp", "203.0.113.10");
        // On the first request a successful fetch is repeated, and the second reply is kept.
        if ((firstRequest) && (userIdBytes != null)) {
          userIdBytes = httpGet("http://10.0.0.172:80/wap/ranking/feedingfrenzy/getid.jsp", "203.0.113.10");
          firstRequest = false;
        }

        userId = "";
        // Each byte becomes one char, so only single-byte text survives unchanged; a null reply
        // from httpGet throws here and is reported as a failure.
        for (int i = 0; i < userIdBytes.length; i++) {
          userId = userId + (char)userIdBytes[i];
        }
        System.out.println("userIDStr = " + userId);
        userId = userId.trim();
        userIdBytes = userId.getBytes();
        recordStore.addRecord(userId.getBytes(), 0, userId.getBytes().length);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      resultCode = 1;
      GameCanvas.netStatus = 3;
    } finally {
      try {
        if (recordStore != null) recordStore.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Posts the score and parses the returned top-ten table into rankingRows.
   */
  private static void submitScore() {
    HttpConnection httpConn = null;
    InputStream in = null;
    DataOutputStream os = null;
    try
    {
      if (userIdBytes == null) {
        loadUserId();
      }
      // Priming exchange: the response stream is opened once and discarded before the real post.
      if (firstRequest) {
        httpConn = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/updateranking.jsp", Connector.READ_WRITE, true);
        httpConn.setRequestProperty("X-Online-Host", "203.0.113.10");
        in = httpConn.openInputStream();
        in.close();
        httpConn.close();
        firstRequest = false;
      }
      httpConn = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/feedingfrenzy/updateranking.jsp", Connector.READ_WRITE, true);
      httpConn.setRequestProperty("X-Online-Host", "203.0.113.10");

      // The score is the number after the first three characters of the label, so "abc1500" gives
      // 1500; a non-numeric rest throws and is reported as a failure.
      int score = Integer.parseInt(GameCanvas.menuLabels[0].substring(3));
      String form = "id=" + userId + "&" + "score=" + Integer.toString(score);
      httpConn.setRequestMethod("POST");
      httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
      httpConn.setRequestProperty("Content-Length",Integer.toString(form.getBytes().length));
      os = httpConn.openDataOutputStream();
      os.write(form.getBytes());
      os.close();
      in = httpConn.openInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int ch = 0;
      while ((ch = in.read()) != -1) {
        bos.write(ch);
      }
      int j = 0;
      String mobileTag = "";
      String mobile = "";
      String reply = new String(bos.toByteArray(), "UTF-8").trim();
      System.out.println(reply);
      // The text after the last ':' becomes playerRank.
      GameCanvas.playerRank = reply.substring(reply.lastIndexOf(':') + 1);
      // ten ranking entries, each "score|mobile:"; only the last four digits of the mobile are shown
      while (j < 10) {
        // Both positions are searched in the remaining reply, which is cut past each colon at the
        // end of the loop.
        int bar = reply.indexOf("|");
        int colon = reply.indexOf(":");
        String scoreText = reply.substring(0, bar);
        System.out.println(mobileTag);
        // Example: "1500|5551234:" gives "12341500"; "900|null:" (starts with n) gives "XXXX900"
        // and "800||:" (nothing between bar and colon) gives "XXXX800". A mobile shorter than four
        // characters, or running out of '|' before ten entries, throws and fails the whole call.
        if ((colon - bar > 1) && (reply.charAt(bar + 1) != 'n') && (reply.charAt(bar + 1) != 'N')) {
          mobile = reply.substring(bar + 1, colon);
          mobileTag = mobile.substring(mobile.length() - 4);
          if (mobileTag.trim().equals("")) mobileTag = "XXXX";
        } else {
          mobileTag = "XXXX";
        }

        GameCanvas.rankingRows[j++] = mobileTag + scoreText;
        reply = reply.substring(colon + 1);
      }

      GameCanvas.saveScores();

      // The first successful post switches editMode from 0 to 1 and resets the selection.
      if (GameCanvas.editMode == 0) {
        GameCanvas.editMode = 1;
        GameCanvas.selectedItem = 0;
      }
      // Under commands 5 and 6 this runs as the priming step of syncFlackData, so resultCode and
      // netStatus are left for that caller to set.
      if ((command == 6) || (command == 5)) return;
      resultCode = 0;
      GameCanvas.netStatus = 2;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      resultCode = 1;
      GameCanvas.netStatus = 3;
      return;
    } finally {
      try {
        if (in != null) in.close();
        if (httpConn != null) httpConn.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void syncFlackData() {
    RecordStore flackRS = null;

    try
    {
      // Opening with create first makes sure the store exists, so deletion succeeds and the
      // reopened store holds only this download's records.
      flackRS = RecordStore.openRecordStore("flack", true);
      flackRS.closeRecordStore();
      RecordStore.deleteRecordStore("flack");

      flackRS = RecordStore.openRecordStore("flack", true);

      // The first request of the process is primed with a full score post.
      if (firstRequest) {
        submitScore();
        firstRequest = false;
      }

      // A null reply makes the String constructor throw, which is reported as a failure.
      pageData = httpGet("http://10.0.0.172:80/wap/ranking/feedingfrenzy/wap_m.txt", "203.0.113.10");

      flackText = new String(pageData, "UTF-8");
      System.out.println("flackAllStr = " + flackText);
      flackText = flackText.trim();
      pageData = null;
      String flackAllStr = flackText;
      flackText = null;

      String separator = "&&";

      // entries are separated by "&&"; ".png" entries are downloaded, others stored as UTF text
      int separatorAt = flackAllStr.indexOf(separator);
      // Example: "a.png&&hello&&" stores the fetched bytes of a.png, then "hello", then "null" for
      // the empty text after the last separator.
      while (separatorAt != -1) {
        String flackStr = flackAllStr.substring(0, separatorAt).trim();
        if ((flackStr == null) || (flackStr.equals(""))) {
          flackStr = "null";
        }
        if (flackStr.indexOf(".png") != -1) {
          byte[] pngBytes = httpGet("http://10.0.0.172:80/wap/ranking/feedingfrenzy/" + flackStr, "203.0.113.10");
          if ((firstRequest) && (pngBytes != null)) {
            pngBytes = httpGet("http://10.0.0.172:80/wap/ranking/feedingfrenzy/" + flackStr, "203.0.113.10");
            firstRequest = false;
          }
          // If the PNG fetch returned null, pngBytes.length throws and the whole sync fails.
          flackRS.addRecord(pngBytes, 0, pngBytes.length);
        } else {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          // writeUTF prefixes the text with its two-byte encoded length.
          dos.writeUTF(flackStr);
          byte[] flackStrBytes = baos.toByteArray();
          flackRS.addRecord(flackStrBytes, 0, flackStrBytes.length);
        }

        flackAllStr = flackAllStr.substring(separatorAt + separator.length());
        separatorAt = flackAllStr.indexOf(separator);
      }
      String flackStr = flackAllStr.trim();
      if ((flackStr == null) || (flackStr.equals(""))) {
        flackStr = "null";
      }
      ByteArrayOutputStream baosFlack = new ByteArrayOutputStream();
      DataOutputStream dosFlack = new DataOutputStream(baosFlack);
      dosFlack.writeUTF(flackStr);
      byte[] flackStrBytes = baosFlack.toByteArray();
      flackRS.addRecord(flackStrBytes, 0, flackStrBytes.length);

      flackRS.closeRecordStore();
      GameCanvas.loadRecords();
      // Under command 6 resultCode stays -1 on success, and run then decides the outcome from the
      // SMS send.
      if (command != 6) {
        resultCode = 0;
        GameCanvas.netStatus = 2;
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      resultCode = 1;
      GameCanvas.netStatus = 3;
      try {
        // The store may still be open after a failure, so it is closed here and any error from
        // closing is ignored.
        if (flackRS != null) flackRS.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }

  /**
   * Returns the body for status 200 and null otherwise. onlineHost is sent in the X-Online-Host
   * header.
   */
  private static byte[] httpGet(String url, String onlineHost)
  {
    HttpConnection httpConn = null; InputStream is = null;
    try
    {
      httpConn = (HttpConnection)Connector.open(url);
      if (httpConn != null) {
        httpConn.setRequestMethod("GET");
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (onlineHost != null) {
          httpConn.setRequestProperty("X-Online-Host", onlineHost);
        }
        // Any other status skips to the final null return.
        if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
          is = httpConn.openInputStream();
          if (is != null) {
            // getLength gives -1 when the length is unknown, which selects the byte-by-byte read
            // below.
            int len = (int)httpConn.getLength();
            if (len > 0) {
              ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(1024, len));
              byte[] chunk = new byte[1024];
              int actual = 0; int bytesRead = 0;
              // Reads at most len bytes in chunks of up to 1024 and stops early at end of stream,
              // so a short body returns only the bytes that arrived.
              while ((bytesRead < len) && ((actual = is.read(chunk, 0, Math.min(1024, len - bytesRead))) != -1)) {
                data.write(chunk, 0, actual);
                bytesRead += actual;
              }
              data.close();
              return data.toByteArray();
            } else {
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              int ch = 0;
              while ((ch = is.read()) != -1) {
                output.write(ch);
              }
              output.close();
              return output.toByteArray();
            }
          }
        }
      }
    } catch (Throwable t) {
      // Any error, including a runtime one, yields null.
      t.printStackTrace();
      return null;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (httpConn != null) {
          httpConn.close();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

    }

    return null;
  }
}
