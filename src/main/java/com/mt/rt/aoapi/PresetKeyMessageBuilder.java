/*
 * Builds an XML Update message that describes one preset key page and the keys placed on it. The
 * input is a JSON object with an optional "page" size and a required "keys" array. The page is
 * always written with ID 1, and every key points back to it through PageID 1. Height and width
 * fall back to 7 and 10 when the page object or its fields are missing. Failures propagate
 * unwrapped through rethrow.
 */
package com.mt.rt.aoapi;

import android.util.Xml;

import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class PresetKeyMessageBuilder implements MessageBuilder {

    public static final PresetKeyMessageBuilder INSTANCE = new PresetKeyMessageBuilder();

    @Override
    public String build(JSONObject json) {
        ScaleLog.logInfo("PresetKey", "json_2_comone");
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

            serializer.startTag("", "PresetDefinition");
            {

                serializer.attribute("", "ActionCode", "Update");

                JSONObject pageJson = json.optJSONObject("page");

                // These defaults are kept when page or its h or w field is absent or not a number;
                // for example, page {"w": 12} gives height 7 and width 12.
                int pageH = 7, pageW = 10;

                if (pageJson != null) {
                    pageH = pageJson.optInt("h", pageH);
                }
                if (pageJson != null) {
                    pageW = pageJson.optInt("w", pageW);
                }

                serializer.startTag("", "PresetPage");
                {
                    serializer.startTag("", "ID");
                    {
                        serializer.text("1");
                    }
                    serializer.endTag("", "ID");


                    serializer.startTag("", "Height");
                    {
                        serializer.text(String.valueOf(pageH));
                    }
                    serializer.endTag("", "Height");

                    serializer.startTag("", "Width");
                    {
                        serializer.text(String.valueOf(pageW));
                    }
                    serializer.endTag("", "Width");
                }
                serializer.endTag("", "PresetPage");

                // A missing keys array throws, while an empty one yields a message with just the
                // page.
                JSONArray keys = json.getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject key = keys.getJSONObject(i);
                    // Each key requires type, dest and location, and a missing one aborts the
                    // whole message.
                    String keyType = key.getString("type");
                    String keyDest = key.getString("dest");
                    JSONArray pos = key.getJSONArray("location");
                    // Location joins three array entries with commas, reading the first two as
                    // strings and the third as an int; for example, [2, 3, 1] gives "2,3,1". Fewer
                    // than three entries, or a third entry that is not an integer, throws.
                    String location = pos.getString(0) + "," + pos.getString(1) + "," + pos.getInt(2);

                    // Child order within each PresetKey is fixed: PageID, Type, Location,
                    // Destination.
                    serializer.startTag("", "PresetKey");
                    {

                        serializer.startTag("", "PageID");
                        {
                            serializer.text("1");
                        }
                        serializer.endTag("", "PageID");

                        serializer.startTag("", "Type");
                        {
                            serializer.text(keyType);
                        }
                        serializer.endTag("", "Type");

                        serializer.startTag("", "Location");
                        {
                            serializer.text(location);
                        }
                        serializer.endTag("", "Location");

                        serializer.startTag("", "Destination");
                        {
                            serializer.text(keyDest);
                        }
                        serializer.endTag("", "Destination");

                    }
                    serializer.endTag("", "PresetKey");
                }
            }
            serializer.endTag("", "PresetDefinition");

            serializer.endTag("", "Message");
            serializer.endDocument();
            return writer.toString();

        } catch (Throwable t) {
            // The RuntimeException return type of rethrow lets the compiler treat the method as
            // ending here, while the caught throwable is rethrown as the same object.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
