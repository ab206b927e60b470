// Stand-in for the ESP12F board of the ticket printer, so that the app can be tried on this
// machine; it is not a printer. A TCP server on 127.0.0.1 (port 1234 unless given) that answers
// each connection with "OK", as the board does, and prints every line it receives as it arrives.
// Run: java stubs/Board.java [port]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Board {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1234;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Board listening on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        System.out.println("Connected: " + client.getRemoteSocketAddress());
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
            client.getOutputStream().write("OK\r\n".getBytes());
            client.getOutputStream().flush();
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("Received: " + line);
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        System.out.println("Closed: " + client.getRemoteSocketAddress());
    }
}
