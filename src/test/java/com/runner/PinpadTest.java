/*
 * Tests PinpadUtils against a fake pinpad on a loopback TCP port that echoes every message back.
 * Messages are CRLF-separated lines closed by a line containing "999-999". sendMessage returns the
 * reply with its lines joined by "|". awaitingResponse returns "NO_RESULT" at once and later calls
 * the success or error rule. connection returns "1" or "0", and a failed or closed connection must
 * not stop a later one from working.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class PinpadTest extends AppHarness {

    private ServerSocket pinpad;
    /**
     * The field is volatile because the server thread sets it on each accept while the test thread
     * writes through it.
     */
    private volatile OutputStream client;

    /** Plays the pinpad: each message, up to its "999-999" line, is answered with its own lines. */
    private int startPinpad() throws Exception {
        // Port 0 lets the system pick a free port, which is returned to the test.
        pinpad = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                // Connections are accepted one after another, so a reconnect reaches the same fake
                // and replaces client.
                while (true) {
                    Socket socket = pinpad.accept();
                    client = socket.getOutputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    StringBuilder message = new StringBuilder();
                    for (String line; (line = in.readLine()) != null; ) {
                        message.append(line).append("\r\n");
                        // The whole message, terminating line included, is written back once its
                        // last line arrives.
                        if (line.contains("999-999")) {
                            client.write(message.toString().getBytes());
                            message.setLength(0);
                        }
                    }
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return pinpad.getLocalPort();
    }

    @After
    public void stopPinpad() throws Exception {
        // Closing the server makes the blocked accept throw, which ends the echo thread.
        pinpad.close();
    }

    @Test
    public void exchangesLinesAwaitsTheAnswerAndReconnects() throws Exception {
        int port = startPinpad();
        String connection = "[\"127.0.0.1\",\"" + port + "\"]";
        assertEquals("1", exec("PinpadUtils", "connection", connection));
        assertEquals("000-000 = CRT|999-999 = 0", exec("PinpadUtils", "sendMessage", "[\"000-000 = CRT\\r\\n999-999 = 0\"]"));

        // This is an unsolicited message from the pinpad. Its leading blank line is not part of
        // the text passed to "pago".
        client.write("\r\n000-000 = PAG\r\n003-000 = 100\r\n999-999 = 0\r\n".getBytes());
        assertEquals("NO_RESULT", exec("PinpadUtils", "awaitingResponse", "[\"pago\",\"falhou\"]"));
        assertTrue(page().get(0).contains("\"funName\":\"pago\",\"funArgs\":[\"000-000 = PAG|003-000 = 100|999-999 = 0\"]"));

        assertEquals("1", exec("PinpadUtils", "disConnect", "[]"));
        exec("PinpadUtils", "awaitingResponse", "[\"pago\",\"falhou\"]");
        // After disConnect, waiting fails with the socket's own message.
        assertTrue(page().get(0).contains("\"funName\":\"falhou\",\"funArgs\":[\"Socket closed\"]"));
        assertEquals("1", exec("PinpadUtils", "connection", connection));
        assertEquals("Action 'x' not found!", exec("PinpadUtils", "x", "[]"));

        exec("PinpadUtils", "disConnect", "[]");
        int silent;
        // A port freed right away has no listener, so connecting to it gives "0".
        try (ServerSocket closed = new ServerSocket(0)) {
            silent = closed.getLocalPort();
        }
        assertEquals("0", exec("PinpadUtils", "connection", "[\"127.0.0.1\",\"" + silent + "\"]"));
        assertEquals("1", exec("PinpadUtils", "connection", connection));
    }

    @Test
    public void aPinpadThatHangsUpFailsTheHandshakeAndTheAwaitedAnswer() throws Exception {
        try (ServerSocket hangsUp = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    // A peer that accepts and closes at once makes connection return "0".
                    hangsUp.accept().close();
                } catch (Exception closed) {
                }
            }).start();
            assertEquals("0", exec("PinpadUtils", "connection", "[\"127.0.0.1\",\"" + hangsUp.getLocalPort() + "\"]"));
        }
        exec("PinpadUtils", "disConnect", "[]");

        assertEquals("1", exec("PinpadUtils", "connection", "[\"127.0.0.1\",\"" + startPinpad() + "\"]"));
        client.close();
        // The page's calls come on the WebView's own thread.
        Thread awaiting = new Thread(() -> app.bridge.exec("PinpadUtils", "awaitingResponse", "[\"pago\",\"falhou\"]"));
        awaiting.setDaemon(true);
        awaiting.start();
        // The join time bounds the wait: awaitingResponse must give up on the closed peer instead
        // of blocking.
        awaiting.join(5000);
        assertFalse(awaiting.isAlive());
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"falhou\""));
    }
}
