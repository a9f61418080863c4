/*
 * Reads the file named by labels.path in the JSON input and returns its whole content decoded as
 * UTF-8, so this builder's message comes from disk rather than being generated. A missing key or
 * an unreadable file propagates unwrapped through rethrow.
 */
package com.mt.rt.aoapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.json.JSONObject;

public class LabelFileReader implements MessageBuilder {

    public static final LabelFileReader INSTANCE = new LabelFileReader();

    @Override
    public String build(JSONObject json) {
        ScaleLog.logInfo("Label", "json_2_comone");
        try {
            JSONObject labels = json.getJSONObject("labels");
            String filePath = labels.getString("path");
            // The try-with-resources block closes the stream even when reading fails.
            try (FileInputStream inputStream = new FileInputStream(filePath)) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 only at end of file, and each chunk is copied by its actual
                // length n, so a short final read adds no stale buffer bytes.
                while ((n = inputStream.read(buffer)) != -1) {
                    content.write(buffer, 0, n);
                }
                // Decoding once over all the collected bytes keeps multibyte UTF-8 characters
                // intact even when they were split across 1024-byte reads.
                return content.toString("UTF-8");
            }

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
