/*
 * Exercises AOScale.write against ScalePeer servers on loopback ports. Each test opens peers
 * through peer(), writes to their ports and waits in awaitAllEnd for EVT_COMM_WAITE_ALL_END. It
 * then checks the XML each peer received, the event codes and getWriteErrorCode. Peers answer with
 * ACCEPTED, REJECTED, an unframed reply or nothing, so one write can hit several failure codes
 * side by side. tearDown cleans up the shared scale and closes every registered peer.
 */
package com.mt.rt.aoapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AOScaleTest {
    /**
     * Lenient org.json syntax with unquoted keys and single quotes; item 101 carries a label and
     * price 3.5, item 102 an integer price and et2, so the two items exercise different optional
     * fields.
     */
    private static final String PLU_JSON = "{data:[{plu:'101', descriptions:['Apple'], labels:['7'],"
            + " priceA:{type:'UnitPrice', uom:'KGM', value:3.5}},"
            + " {plu:'102', descriptions:['Pear'], priceA:{type:'UnitPrice', uom:'KGM', value:2}, et2:'Spain'}]}";

    /**
     * A blocking queue, so awaitAllEnd can wait with a timeout for codes added by the listener or
     * by the Handler in handlerGetsEventsAsMessages.
     */
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private final AOScale scale = new AOScale((event, info) -> events.add(event));
    private final List<ScalePeer> peers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        scale.cleanup();
        for (ScalePeer peer : peers) {
            peer.close();
        }
    }

    private ScalePeer peer(String reply) throws Exception {
        ScalePeer peer = new ScalePeer(reply);
        peers.add(peer);
        return peer;
    }

    private static List<Pair<String, Integer>> targets(int... ports) {
        List<Pair<String, Integer>> list = new ArrayList<>();
        for (int port : ports) {
            list.add(new Pair<>("127.0.0.1", port));
        }
        return list;
    }

    /**
     * Suits only writes that end with EVT_COMM_WAITE_ALL_END;
     * badJsonOrTooLongPayloadSendsNothing's writes do not, so that test polls events itself.
     */
    private List<Integer> writeAndWait(DataType type, String json, int... ports) throws Exception {
        scale.write(targets(ports), type, new JSONObject(json));
        return awaitAllEnd();
    }

    /** Collects events, idling the main looper for those that come through a Handler. */
    private List<Integer> awaitAllEnd() throws Exception {
        List<Integer> seen = new ArrayList<>();
        // Polls 100 ms at a time for up to 15 s, so the silent-peer cases need AOScale's own
        // receive timeout to fire within this window.
        long deadline = System.currentTimeMillis() + 15000;
        while (!seen.contains(AOScale.EVT_COMM_WAITE_ALL_END) && System.currentTimeMillis() < deadline) {
            // idle() runs any Handler messages queued on Robolectric's main looper, which is how
            // handlerGetsEventsAsMessages sees its events; the lambda listener adds to the queue
            // directly.
            shadowOf(Looper.getMainLooper()).idle();
            Integer event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null) {
                seen.add(event);
            }
        }
        assertTrue("no EVT_COMM_WAITE_ALL_END in " + seen, seen.contains(AOScale.EVT_COMM_WAITE_ALL_END));
        return seen;
    }

    /**
     * Each call takes the next connection's bytes in arrival order, so a second call reads the
     * peer's second write; null means nothing arrived within 5 s.
     */
    private static String text(ScalePeer peer) throws Exception {
        byte[] data = peer.received.poll(5, TimeUnit.SECONDS);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * getDeclaredField searches only the object's own class, so the name must be declared there,
     * not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void pluItemsReachTwoScalesAtOnce() throws Exception {
        ScalePeer first = peer(ScalePeer.ACCEPTED);
        ScalePeer second = peer(ScalePeer.ACCEPTED);

        List<Integer> seen = writeAndWait(DataType.PLU_ITEM, PLU_JSON, first.port(), second.port());

        for (ScalePeer peer : Arrays.asList(first, second)) {
            String xml = text(peer);
            assertTrue(xml, xml.contains("<ItemTransaction ActionCode=\"Update\"><Item><PLU>101</PLU>"));
            assertTrue(xml, xml.contains("<Description Type=\"ItemName\">Apple</Description>"));
            assertTrue(xml, xml.contains("UnitOfMeasureCode=\"KGM\""));
            assertTrue(xml, xml.contains(">3.5</ItemPrice>"));
            assertTrue(xml, xml.contains("<LabelFormatID Index=\"0\">7</LabelFormatID>"));
            // Only item 102 has et2; the count below checks that exactly one ExtraText block
            // appears, so item 101 gets none.
            assertTrue(xml, xml.contains("<Type>ExtraText</Type><Text>|Spain||||||</Text>"));
            // split yields one more piece than there are matches, provided the XML does not end
            // with the marker, hence the minus one.
            assertEquals(xml, 1, xml.split("<Type>ExtraText").length - 1);
            assertFalse(xml, xml.contains("ItemGroupID") || xml.contains("Barcode"));
        }
        // One BEGIN, SENDDATA_SECCESS and END per scale, but a single EVT_COMM_WAITE_ALL_END for
        // the whole write.
        assertEquals(2, Collections.frequency(seen, AOScale.EVT_COMM_TRANSMITION_BEGIN));
        assertEquals(2, Collections.frequency(seen, AOScale.EVT_COMM_SENDDATA_SECCESS));
        assertEquals(2, Collections.frequency(seen, AOScale.EVT_COMM_TRANSMITION_END));
        assertEquals(1, Collections.frequency(seen, AOScale.EVT_COMM_WAITE_ALL_END));
        // One code per target in target order, with 0 meaning that scale succeeded.
        assertEquals(Arrays.asList(0, 0), scale.getWriteErrorCode());
    }

    @Test
    public void barcodesAreSent() throws Exception {
        ScalePeer peer = peer(ScalePeer.ACCEPTED);

        writeAndWait(DataType.BARCODE,
                "{barcodes:[{type:'EAN13', id:'2', definition:'20PPPPPVVVVVC'}]}", peer.port());

        String xml = text(peer);
        assertTrue(xml, xml.contains("<Barcode Symbology=\"EAN13\"><ID>2</ID>"));
        assertTrue(xml, xml.contains("<Definition>20PPPPPVVVVVC</Definition>"));
        assertEquals(Arrays.asList(0), scale.getWriteErrorCode());
    }

    @Test
    public void presetKeysTakeTheGivenPageOrSevenByTen() throws Exception {
        ScalePeer peer = peer(ScalePeer.ACCEPTED);

        // Location mixes strings with the number 3, and the test expects them joined as 1,2,3;
        // PageID 1 is expected although the key gives none.
        writeAndWait(DataType.PRESET_KEY, "{page:{h:5, w:8},"
                + " keys:[{type:'PLU', dest:'101', location:['1', '2', 3]}]}", peer.port());
        String xml = text(peer);
        assertTrue(xml, xml.contains("<Height>5</Height><Width>8</Width>"));
        assertTrue(xml, xml.contains("<PresetKey><PageID>1</PageID><Type>PLU</Type>"
                + "<Location>1,2,3</Location><Destination>101</Destination></PresetKey>"));

        // No page is given, so the 7-by-10 default is expected; this second write goes to the same
        // peer, whose next connection text reads.
        writeAndWait(DataType.PRESET_KEY, "{keys:[]}", peer.port());
        assertTrue(text(peer).contains("<Height>7</Height><Width>10</Width>"));
    }

    @Test
    public void labelFileArrivesAsTheFileHoldsIt() throws Exception {
        ScalePeer peer = peer(ScalePeer.ACCEPTED);
        File label = File.createTempFile("label", ".xml");
        // CRLF and LF line ends, an escaped entity and 600 two-byte UTF-8 characters (1200 bytes)
        // check that the file is sent byte for byte; it must contain </Message> for ScalePeer to
        // stop reading.
        byte[] content = ("<Message>\r\n<LabelFormat ID=\"7\">A &amp; B " + "\u00e9".repeat(600) + "</LabelFormat>\n</Message>")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(label.toPath(), content);

        writeAndWait(DataType.LABEL_FILE,
                new JSONObject().put("labels", new JSONObject().put("path", label.getPath())).toString(),
                peer.port());

        assertArrayEquals(content, peer.received.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0), scale.getWriteErrorCode());
    }

    @Test
    public void handlerGetsEventsAsMessages() throws Exception {
        ScalePeer peer = peer(ScalePeer.ACCEPTED);
        List<Object> infos = new ArrayList<>();
        // Given a Handler instead of a listener, AOScale is expected to deliver the event code as
        // what and the source as obj.
        AOScale handlerScale = new AOScale(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                infos.add(message.obj);
                events.add(message.what);
            }
        });

        handlerScale.write(targets(peer.port()), DataType.PLU_ITEM, new JSONObject(PLU_JSON));
        List<Integer> seen = awaitAllEnd();
        handlerScale.cleanup();

        // The exact order for one scale holds here because every handleMessage runs on the thread
        // that idles the looper, in queue order.
        assertEquals(Arrays.asList(AOScale.EVT_COMM_TRANSMITION_BEGIN, AOScale.EVT_COMM_SENDDATA_SECCESS,
                AOScale.EVT_COMM_TRANSMITION_END, AOScale.EVT_COMM_WAITE_ALL_END), seen);
        assertEquals("127.0.0.1", infos.get(0));
        assertTrue(text(peer).contains("<PLU>101</PLU>"));
    }

    @Test
    public void eachScaleReportsItsOwnFailure() throws Exception {
        ScalePeer rejecting = peer(ScalePeer.REJECTED);
        ScalePeer silent = peer(null);
        ScalePeer unframed = peer("<Reply>done</Reply>");
        int closedPort;
        // Binding port 0 and closing at once yields a port with no listener, so a connection to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        List<Integer> seen = writeAndWait(DataType.PLU_ITEM, PLU_JSON,
                rejecting.port(), closedPort, silent.port(), unframed.port());

        assertEquals(Arrays.asList(AOScale.E_XML_ERR_PARSING_MSG_HEADER, AOScale.EVT_SOCKET_CONNECT_EXCEPTION,
                AOScale.EVT_COMM_RECVDATA_TIMEOUT, AOScale.EVT_COMM_RECVDATA_UNCOMPLETE), scale.getWriteErrorCode());
        assertTrue(seen.contains(AOScale.EVT_COMM_SCALE_REPORT_ERROR));
        // connections is expected to hold one entry per target in order, so index 1 is the refused
        // target, whose selector must be closed.
        Object refused = ((List<?>) field(scale, "connections")).get(1);
        assertFalse("selector left open", ((Selector) field(refused, "selector")).isOpen());
        assertFalse(seen.contains(AOScale.EVT_COMM_SENDDATA_SECCESS));
    }

    @Test
    public void badJsonOrTooLongPayloadSendsNothing() throws Exception {
        ScalePeer peer = peer(ScalePeer.ACCEPTED);
        File label = File.createTempFile("label", ".xml");
        // A file of 145001 zero bytes, which the LABEL_FILE write below is expected to refuse
        // before sending.
        Files.write(label.toPath(), new byte[145001]);

        // An item with only plu is expected to fail with EVT_PARSE_JSON_EXCEPTION; the lambda
        // listener needs no looper idling, so the queue is polled directly.
        scale.write(targets(peer.port()), DataType.PLU_ITEM, new JSONObject("{data:[{plu:'101'}]}"));
        assertEquals(AOScale.EVT_PARSE_JSON_EXCEPTION, (int) events.poll(1, TimeUnit.SECONDS));
        scale.write(targets(peer.port()), DataType.LABEL_FILE,
                new JSONObject().put("labels", new JSONObject().put("path", label.getPath())));
        assertEquals(AOScale.EVT_COMM_WAITE_DATA_TOOLONG, (int) events.poll(1, TimeUnit.SECONDS));

        // Neither refused write may leave the scale busy, send any bytes, or raise a further
        // event.
        assertFalse(scale.isWriteBusy());
        assertNull(peer.received.poll(1, TimeUnit.SECONDS));
        assertNull(events.poll());
    }

    @Test
    public void writeWhileBusyIsIgnoredUntilCleanup() throws Exception {
        ScalePeer silent = peer(null);
        ScalePeer ignored = peer(ScalePeer.ACCEPTED);
        ScalePeer next = peer(ScalePeer.ACCEPTED);

        // The silent peer never answers, so this write stays pending and the next write arrives
        // while the scale is busy.
        scale.write(targets(silent.port()), DataType.PLU_ITEM, new JSONObject(PLU_JSON));
        assertTrue(scale.isWriteBusy());
        scale.write(targets(ignored.port()), DataType.PLU_ITEM, new JSONObject(PLU_JSON));
        // cleanup is expected to end the pending write, so the following write can run.
        scale.cleanup();
        writeAndWait(DataType.PLU_ITEM, PLU_JSON, next.port());

        assertNull(ignored.received.poll(100, TimeUnit.MILLISECONDS));
        assertTrue(text(next).contains("<PLU>101</PLU>"));
        assertEquals(Arrays.asList(0), scale.getWriteErrorCode());
    }
}
