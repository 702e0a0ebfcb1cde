// Plumbing shared by the stand-in servers in stubs/: the app's line protocol (one request line, one
// reply line, then the connection closes), HTTP replies, and the '|'-separated data files.

package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LineServer {

    public interface Handler {
        String answer(String request) throws IOException;
    }

    // listens on the port until the returned socket is closed; each request line is kept in received
    public static ServerSocket listen(int port, Handler handler, List<String> received) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket soc = serverSocket.accept();
                    new Thread(() -> serve(soc, handler, received)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in " + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket;
    }

    private static void serve(Socket soc, Handler handler, List<String> received) {
        try (Socket s = soc) {
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String request = br.readLine();
            if (request == null) {
                return;
            }
            received.add(request);
            String reply;
            try {
                reply = handler.answer(request);
            } catch (RuntimeException e) {
                // a request with missing or malformed fields
                reply = "error";
            }
            PrintWriter pw = new PrintWriter(s.getOutputStream());
            pw.println(reply);
            pw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }
}
