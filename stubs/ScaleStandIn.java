/*
 * A plain stand-in for a scale's network side, not a scale: it takes one XML command per
 * connection and answers as a scale would, so that AOScale can be tried without a device.
 *
 *   java stubs/ScaleStandIn.java PORT [PORT...]
 *
 * Listens on 127.0.0.1 on each port. For each connection it reads until it holds </Message> (or
 * the sender closes), prints what arrived, answers in one write with the accepted reply when the
 * message is well-formed XML with root element Message, else with the rejected reply carrying
 * code 1001, then closes the connection. Runs until stopped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class ScaleStandIn {
    static final String ACCEPTED = "<Message><ARTSCommonHeader MessageType=\"Response\"/></Message>";
    static final String REJECTED = "<Message><ARTSCommonHeader MessageType=\"Response\">"
            + "<Response ResponseCode=\"Rejected\"><BusinessError><Code>1001</Code></BusinessError>"
            + "</Response></ARTSCommonHeader></Message>";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java stubs/ScaleStandIn.java PORT [PORT...]");
            System.exit(2);
        }
        for (String arg : args) {
            int port = Integer.parseInt(arg);
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            System.out.println("scale stand-in listening on 127.0.0.1:" + port);
            new Thread(() -> serve(server, port)).start();
        }
    }

    private static void serve(ServerSocket server, int port) {
        while (true) {
            try (Socket socket = server.accept()) {
                byte[] message = readMessage(socket.getInputStream());
                System.out.println("port " + port + ": " + message.length + " bytes\n"
                        + new String(message, StandardCharsets.UTF_8));
                boolean accepted = isMessageXml(message);
                socket.getOutputStream().write((accepted ? ACCEPTED : REJECTED).getBytes(StandardCharsets.UTF_8));
                System.out.println("port " + port + ": answered " + (accepted ? "accepted" : "rejected 1001"));
            } catch (Exception e) {
                System.out.println("port " + port + ": " + e);
            }
        }
    }

    private static byte[] readMessage(InputStream in) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (!data.toString(StandardCharsets.UTF_8).contains("</Message>") && (n = in.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    private static boolean isMessageXml(byte[] message) {
        try {
            return "Message".equals(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(message)).getDocumentElement().getTagName());
        } catch (Exception e) {
            return false;
        }
    }
}
