/*
 * Turns the "data" array of PLU items into one XML Update message. For each entry it writes an
 * Item element with the PLU, name, price and department, plus any tare, group, categories, label
 * formats, barcode and date offsets. When extra texts exist, a sibling Description element follows
 * that Item. writeDateOffset is the shared writer for the three date kinds. Missing required item
 * fields are rethrown with the item's index appended, and every failure leaves build unwrapped
 * through rethrow.
 */
package com.mt.rt.aoapi;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class PluItemMessageBuilder implements MessageBuilder {
    public static final PluItemMessageBuilder INSTANCE = new PluItemMessageBuilder();

    /**
     * Writes one DateOffset element whose Type is chosen by the caller. The unit, printable and
     * value fields are required, so a missing one throws JSONException out of the whole message.
     * Printable is written as "true" or "false".
     */
    private static void writeDateOffset(XmlSerializer serializer, JSONObject dateOffset, String type) throws IOException, JSONException {
        serializer.startTag("", "DateOffset");
        {
            // attribute returns the serializer, which allows the chained calls, and all attributes
            // come before the text because none can be added after content.
            serializer.attribute("", "Type", type)
                    .attribute("", "UnitOfOffset", dateOffset.getString("unit"))
                    .attribute("", "IsPrintEnabled", String.valueOf(dateOffset.getBoolean("printable")));
            serializer.text(dateOffset.getString("value"));
        }
        serializer.endTag("", "DateOffset");
    }

    @Override
    public String build(JSONObject json) {
        try {
            ScaleLog.logInfo("PLUET", "json_2_comone");
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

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

                // A missing "data" key throws, while an empty array produces an ItemTransaction
                // with no items.
                JSONArray items = json.getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // The PLU is read before any tag is opened because it is reused in the PLU
                    // element, as the ID of the ExtraText description and in the trailing
                    // extra-text block.
                    String pluCode = null;
                    try {
                        pluCode = item.getString("plu");
                    } catch (JSONException e) {
                        // Wrapping in Exception appends the item's position, for example "index =
                        // 3" for the fourth entry. The catch at the end of build passes this
                        // exception on unchanged.
                        throw new Exception(e.getMessage() + ", index = " + i, e);
                    }

                    // Defaults to "0" when the key is absent, and the same value is repeated in
                    // the extra-text block.
                    String departmentId = item.optString("department", "0");

                    serializer.startTag("", "Item");
                    {
                        serializer.startTag("", "PLU");
                        serializer.text(pluCode);
                        serializer.endTag("", "PLU");

                        serializer.startTag("", "Descriptions");
                        {
                            serializer.attribute("", "Action", "Create");

                            serializer.startTag("", "Description");
                            {
                                serializer.attribute("", "Type", "ItemName");
                                try {
                                    // Only the first entry of descriptions becomes the item name.
                                    // A missing or empty array throws, and the error is reported
                                    // with the item index.
                                    serializer.text(item.getJSONArray("descriptions").getString(0));
                                } catch (JSONException e) {
                                    throw new Exception(e.getMessage() + ", index = " + i, e);
                                }
                            }
                            serializer.endTag("", "Description");

                            serializer.startTag("", "Description");
                            {
                                // This second Description carries attributes only, with the PLU as
                                // its ID and no text.
                                serializer.attribute("", "Type", "ExtraText");
                                serializer.attribute("", "ID", pluCode);
                            }
                            serializer.endTag("", "Description");
                        }
                        serializer.endTag("", "Descriptions");

                        try {
                            // priceA is required, and so are its type and uom, while override and
                            // discount default to false. One catch covers the whole price block,
                            // so any missing price field reports the item index.
                            JSONObject priceA = item.getJSONObject("priceA");
                            serializer.startTag("", "ItemPrices");
                            {
                                serializer.attribute("", "Action", "Update");

                                serializer.startTag("", "ItemPrice");
                                {
                                    serializer.attribute("", "ValueTypeCode", priceA.getString("type"))
                                            .attribute("", "Index", "0")
                                            .attribute("", "UnitOfMeasureCode", priceA.getString("uom"))
                                            .attribute("", "PriceOverrideFlag", String.valueOf(priceA.optBoolean("override", false)))
                                            .attribute("", "DiscountFlag", String.valueOf(priceA.optBoolean("discount", false)));
                                    // get returns the raw JSON value, so the text is that value's
                                    // toString; for example, a number 1.5 is written as "1.5" and
                                    // a string is written as is.
                                    serializer.text(priceA.get("value").toString());
                                }
                                serializer.endTag("", "ItemPrice");
                            }
                            serializer.endTag("", "ItemPrices");
                        } catch (JSONException e) {
                            throw new Exception(e.getMessage() + ", index = " + i, e);
                        }

                        // Tare is optional, but once present its uom and value become required.
                        JSONObject tare = item.optJSONObject("tare");
                        if (tare != null) {
                            serializer.startTag("", "Tares");
                            {
                                serializer.attribute("", "Action", "Create");

                                serializer.startTag("", "TareWeight");
                                {
                                    serializer.attribute("", "UnitOfMeasureCode", tare.getString("uom"));
                                    serializer.text(tare.get("value").toString());
                                }
                                serializer.endTag("", "TareWeight");
                            }
                            serializer.endTag("", "Tares");
                        }


                        serializer.startTag("", "DepartmentID");
                        serializer.text(departmentId);
                        serializer.endTag("", "DepartmentID");

                        // The optional elements from here on are written only when their key
                        // exists, always in this fixed order.
                        String itemGroup = item.optString("group", null);
                        if (itemGroup != null) {
                            serializer.startTag("", "ItemGroupID");
                            serializer.text(itemGroup);
                            serializer.endTag("", "ItemGroupID");
                        }

                        JSONArray categories = item.optJSONArray("categories");
                        if (categories != null) {
                            serializer.startTag("", "CategoryIDs");
                            {
                                serializer.attribute("", "Action", "Create");

                                for (int j = 0; j < categories.length(); j++) {
                                    serializer.startTag("", "CategoryID");
                                    serializer.text(categories.getString(j));
                                    serializer.endTag("", "CategoryID");
                                }
                            }
                            serializer.endTag("", "CategoryIDs");
                        }

                        JSONArray labels = item.optJSONArray("labels");
                        if (labels != null) {
                            serializer.startTag("", "LabelFormats");
                            {
                                serializer.attribute("", "Action", "Create");

                                for (int j = 0; j < labels.length(); j++) {
                                    serializer.startTag("", "LabelFormatID");
                                    // Index records each label's position in the array; for
                                    // example, the second label gets Index 1.
                                    serializer.attribute("", "Index", String.valueOf(j));
                                    serializer.text(labels.getString(j));
                                    serializer.endTag("", "LabelFormatID");
                                }
                            }
                            serializer.endTag("", "LabelFormats");
                        }

                        String barcode = item.optString("barcode", null);
                        if (barcode != null) {
                            serializer.startTag("", "Barcodes");
                            {
                                serializer.attribute("", "Action", "Create");
                                serializer.startTag("", "BarcodeID");
                                serializer.text(barcode);
                                serializer.endTag("", "BarcodeID");
                            }
                            serializer.endTag("", "Barcodes");
                        }

                        JSONObject packed = item.optJSONObject("packed");
                        JSONObject sellBy = item.optJSONObject("sellBy");
                        JSONObject bestBefore = item.optJSONObject("bestBefore");
                        // The Dates wrapper is written only if at least one offset exists, and the
                        // offsets always appear in the order packed, sell-by, best-before.
                        if (packed != null || sellBy != null || bestBefore != null ) {
                            serializer.startTag("", "Dates");
                            {
                                serializer.attribute("", "Action", "Create");
                                if (packed != null) {
                                    writeDateOffset(serializer, packed, "PackedDate");
                                }
                                if (sellBy != null) {
                                    writeDateOffset(serializer, sellBy, "SellBy");
                                }
                                if (bestBefore != null) {
                                    writeDateOffset(serializer, bestBefore, "BestBefore");
                                }
                            }
                            serializer.endTag("", "Dates");
                        }

                    }
                    serializer.endTag("", "Item");

                    // The extra-text block is written after Item closes, so it sits as a sibling
                    // inside ItemTransaction rather than as a child of Item.
                    boolean hasExtraTxt = false;
                    // Absent slots stay empty but keep their separator, so the joined text always
                    // holds seven pipes; for example, only et2 = "A" gives "|A||||||".
                    String extraText = "";

                    // Extra texts et1..et8 joined with '|'
                    for (int ii = 1; ii <= 8; ii++) {
                        String et = item.optString("et" + ii, null);
                        if (et != null) {
                            hasExtraTxt = true;
                            extraText = extraText + et;
                        }
                        if (ii < 8) {
                            extraText = extraText + "|";
                        }
                    }

                    // hasExtraTxt is needed because extraText is never empty after the loop, since
                    // it always contains the separators.
                    if (hasExtraTxt) {
                        serializer.startTag("", "Description");
                        {
                            serializer.startTag("", "ID");
                            serializer.text(pluCode);
                            serializer.endTag("", "ID");

                            serializer.startTag("", "DepartmentID");
                            serializer.text(departmentId);
                            serializer.endTag("", "DepartmentID");

                            serializer.startTag("", "Type");
                            serializer.text("ExtraText");
                            serializer.endTag("", "Type");

                            serializer.startTag("", "Text");
                            serializer.text(extraText);
                            serializer.endTag("", "Text");
                        }
                        serializer.endTag("", "Description");
                    }
                }
            }
            serializer.endTag("", "ItemTransaction");

            serializer.endTag("", "Message");
            serializer.endDocument();
            return writer.toString();

        } catch (Throwable t) {
            // This also catches the index-annotated Exceptions thrown above and passes them on as
            // the same object.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
