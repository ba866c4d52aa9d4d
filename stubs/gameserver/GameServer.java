// Stand-in for the game server, which is not part of the project: a plain HTTP server on
// 127.0.0.1 that the game reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so the requests arrive with absolute URIs; only the last path segment
// is read. It answers as NetworkTask reads the answers:
//   getid.jsp: a new id.
//   changemobile.jsp (POST id, mobile): keeps the number for the id.
//   updateranking.jsp (POST id, score; or a bodiless GET): keeps the best score per id and
//     answers ten "score|mobile:" entries, best first, padded with "0|null:", then the id's rank.
//   any other name (wap_m.txt and the .png files it lists): the file of that name in the folder
//     stubs/gameserver under the working folder (the project folder), or 404.
// The state is kept in memory. Run: java -cp target/classes gameserver.GameServer PORT
package gameserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class GameServer implements Runnable {

    private final ServerSocket server;
    private Thread thread;
    private final Map<String, Integer> scores = new HashMap<String, Integer>();
    private final Map<String, String> mobiles = new HashMap<String, String>();
    private int lastId = 1000;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        new GameServer(Integer.parseInt(args[0])).run();
    }

    /**
     * Starts a server on port in a background thread, for tests.
     */
    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer(port);
        s.thread = new Thread(s);
        s.thread.setDaemon(true);
        s.thread.start();
        return s;
    }

    /**
     * Stops a server started by start; the port is free once its thread has ended.
     */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    /**
     * Accepts connections until stopped, one thread each: a client may open a connection and
     * never send on it.
     */
    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                Thread t = new Thread() {
                    public void run() {
                        serve(socket);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String request = readLine(in);
            if (request == null) {
                return;
            }
            int length = 0;
            for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            String path = request.split(" ")[1];
            byte[] answer = answer(path.substring(path.lastIndexOf('/') + 1), new String(body, "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String head = answer == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                    : "HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\n";
            out.write((head + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            if (answer != null) {
                out.write(answer);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * The answer to a request for name with the form body, or null for 404.
     */
    public synchronized byte[] answer(String name, String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String id = form.get("id");
        if (name.equals("getid.jsp")) {
            return Integer.toString(++lastId).getBytes("UTF-8");
        }
        if (name.equals("changemobile.jsp")) {
            mobiles.put(id, form.get("mobile"));
            return "ok".getBytes("UTF-8");
        }
        if (name.equals("updateranking.jsp")) {
            if (form.get("score") != null) {
                int score = Integer.parseInt(form.get("score"));
                if (!scores.containsKey(id) || scores.get(id) < score) {
                    scores.put(id, score);
                }
            }
            return ranking(id).getBytes("UTF-8");
        }
        File file = new File("stubs/gameserver", name);
        if (name.length() == 0 || !file.isFile()) {
            return null;
        }
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /**
     * Ten "score|mobile:" entries, best first, then the rank of id.
     */
    private String ranking(String id) {
        String[] ids = scores.keySet().toArray(new String[0]);
        java.util.Arrays.sort(ids, (a, b) -> scores.get(b) - scores.get(a));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            text.append(i < ids.length ? scores.get(ids[i]) + "|" + mobiles.get(ids[i]) + ":" : "0|null:");
        }
        int own = scores.containsKey(id) ? scores.get(id) : 0;
        int rank = 1;
        for (String other : ids) {
            if (scores.get(other) > own) {
                rank++;
            }
        }
        return text.append(rank).toString();
    }
}
