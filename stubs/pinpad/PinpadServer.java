// Stand-in for the pinpad, a device that can't be had here: a TCP server on 127.0.0.1 at the port
// given as its argument. It answers each message (its lines up to the one holding "999-999") by
// sending those lines back, and sends each line typed on its standard input to the connected app
// as the pinpad's own answer.
// Start: java stubs/pinpad/PinpadServer.java 9100
package pinpad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PinpadServer {

    private static volatile PrintWriter client;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Thread console = new Thread(() -> {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = input.readLine()) != null; ) {
                    PrintWriter out = client;
                    if (out != null) {
                        out.print(line + "\r\n");
                        out.flush();
                    }
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        });
        console.setDaemon(true);
        console.start();

        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Pinpad em 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("Conectado");
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    client = new PrintWriter(socket.getOutputStream());
                    StringBuilder message = new StringBuilder();
                    for (String line; (line = in.readLine()) != null; ) {
                        message.append(line).append("\r\n");
                        if (line.contains("999-999")) {
                            System.out.print("Recebido:\n" + message);
                            client.print(message);
                            client.flush();
                            message.setLength(0);
                        }
                    }
                    client = null;
                    System.out.println("Desconectado");
                }
            }
        }
    }
}
