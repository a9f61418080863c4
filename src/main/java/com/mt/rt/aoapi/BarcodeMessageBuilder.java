/*
 * Converts the "barcodes" array of the JSON input into an XML request string. The result is a
 * Message root holding a Request header and an Update ItemTransaction, with one Barcode element
 * per array entry. Callers share the INSTANCE singleton, but each build call creates its own
 * serializer and StringWriter, so no state carries over between calls. Any JSON or serializer
 * failure leaves build unwrapped through rethrow.
 */
package com.mt.rt.aoapi;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class BarcodeMessageBuilder implements MessageBuilder {

    public static final BarcodeMessageBuilder INSTANCE = new BarcodeMessageBuilder();

    @Override
    public String build(JSONObject json) {
        ScaleLog.logInfo("Barcode", "json_2_comone");
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Message");

            serializer.startTag("", "ARTSCommonHeader");
            {
                serializer.attribute("", "MessageType", "Request");
            }
            serializer.endTag("", "ARTSCommonHeader");

            serializer.startTag("", "ItemTransaction");
            {
                serializer.attribute("", "ActionCode", "Update");

                // A missing "barcodes" key throws JSONException, while an empty array yields an
                // ItemTransaction with no Barcode children.
                JSONArray barcodes = json.getJSONArray("barcodes");
                for (int i = 0; i < barcodes.length(); i++) {
                    JSONObject barcode = barcodes.getJSONObject(i);
                    serializer.startTag("", "Barcode");
                    {
                        // Attributes must be written before any child tag or text, so Symbology
                        // comes straight after startTag. The type, id and definition fields are
                        // required, and a missing one aborts the whole message.
                        serializer.attribute("", "Symbology", barcode.getString("type"));

                        serializer.startTag("", "ID");
                        serializer.text(barcode.getString("id"));
                        serializer.endTag("", "ID");

                        // With null as the fallback, the Description element is left out only when
                        // the key is absent.
                        String description = barcode.optString("description", null);
                        if (description != null) {
                            serializer.startTag("", "Description");
                            serializer.text(description);
                            serializer.endTag("", "Description");
                        }

                        serializer.startTag("", "Definition");
                        serializer.text(barcode.getString("definition"));
                        serializer.endTag("", "Definition");
                    }
                    serializer.endTag("", "Barcode");
                }
            }
            serializer.endTag("", "ItemTransaction");

            serializer.endTag("", "Message");
            serializer.endDocument();

        } catch (Throwable t) {
            // The RuntimeException return type of rethrow lets the compiler treat this branch as
            // ending, while the original throwable is thrown as is.
            throw rethrow(t);
        }
        return writer.toString();
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
