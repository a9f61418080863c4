/*
 * Each peer listens on a loopback port that the system picks and serves connections one after
 * another on a daemon thread. A write to several peers can therefore proceed in parallel across
 * peers, but only one connection at a time per peer. For each connection it queues what it read in
 * received, then sends the reply or, for a null reply, drains input until the sender closes.
 */
package com.mt.rt.aoapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands for a scale in the tests: keeps what arrives up to </Message>, then answers with the
 * given reply in one write, or never answers when the reply is null.
 */
class ScalePeer implements AutoCloseable {
    static final String ACCEPTED = "<Message><ARTSCommonHeader MessageType=\"Response\"/></Message>";
    static final String REJECTED = "<Message><ARTSCommonHeader MessageType=\"Response\">"
            + "<Response ResponseCode=\"Rejected\"><BusinessError><Code>1001</Code></BusinessError>"
            + "</Response></ARTSCommonHeader></Message>";

    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    ScalePeer(String reply) throws Exception {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    // The marker is checked before each read, so bytes after </Message> in the
                    // same chunk are kept, and a sender that closes early leaves whatever arrived,
                    // possibly nothing.
                    while (!data.toString(StandardCharsets.UTF_8).contains("</Message>")
                            && (n = in.read(buffer)) > 0) {
                        data.write(buffer, 0, n);
                    }
                    // One entry per connection, in accept order.
                    received.add(data.toByteArray());
                    if (reply != null) {
                        socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    } else {
                        while (in.read(buffer) > 0) {
                            // never answers; waits for the sender to close
                        }
                    }
                } catch (Exception e) {
                    // closed by the test
                }
            }
        });
        // As a daemon thread it never keeps the JVM alive; close makes accept throw, the catch
        // swallows it, and the loop ends because the server is closed.
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
