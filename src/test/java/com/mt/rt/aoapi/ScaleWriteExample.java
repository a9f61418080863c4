/*
 * Runs one real write from system properties: scales is a comma-separated list of host:port, type
 * is a DataType constant name, and json is a file whose UTF-8 text is the payload. The listener
 * prints every event with its source and signals the end on EVT_COMM_WAITE_ALL_END,
 * EVT_PARSE_JSON_EXCEPTION or EVT_COMM_WAITE_DATA_TOOLONG. The test then prints the error codes
 * and cleans up. A missing property makes the test fail with an exception.
 */
package com.mt.rt.aoapi;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sends one command to scales as a caller would, with Robolectric as the Android host:
 * mvn -q test -Dtest=ScaleWriteExample -Dscales=127.0.0.1:3001,127.0.0.1:3002 -Dtype=PLU_ITEM -Djson=plu.json
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleWriteExample {
    @Test
    public void write() throws Exception {
        List<Pair<String, Integer>> scales = new ArrayList<>();
        for (String scale : System.getProperty("scales").split(",")) {
            int colon = scale.lastIndexOf(':');
            scales.add(new Pair<>(scale.substring(0, colon), Integer.parseInt(scale.substring(colon + 1))));
        }
        DataType type = DataType.valueOf(System.getProperty("type"));
        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("json"))), StandardCharsets.UTF_8));

        BlockingQueue<Integer> ends = new LinkedBlockingQueue<>();
        AOScale aoScale = new AOScale((event, yourInfo) -> {
            System.out.println("event " + event + " (" + yourInfo + ")");
            if (event == AOScale.EVT_COMM_WAITE_ALL_END || event == AOScale.EVT_PARSE_JSON_EXCEPTION
                    || event == AOScale.EVT_COMM_WAITE_DATA_TOOLONG) {
                ends.add(event);
            }
        });
        aoScale.write(scales, type, json);
        // Waits at most 60 s; on timeout it still prints the codes and cleans up.
        ends.poll(60, TimeUnit.SECONDS);
        System.out.println("getWriteErrorCode(): " + aoScale.getWriteErrorCode());
        aoScale.cleanup();
    }
}
