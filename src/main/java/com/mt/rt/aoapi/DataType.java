/*
 * Each constant holds one shared builder instance in a package-private field, so the builder is
 * chosen by the type passed to AOScale.write.
 */
package com.mt.rt.aoapi;

/**
 * The kinds of command that AOScale.write sends, each with the builder that makes its XML.
 */
public enum DataType {
    PLU_ITEM(PluItemMessageBuilder.INSTANCE),
    BARCODE(BarcodeMessageBuilder.INSTANCE),
    PRESET_KEY(PresetKeyMessageBuilder.INSTANCE),
    LABEL_FILE(LabelFileReader.INSTANCE);

    final MessageBuilder builder;

    DataType(MessageBuilder builder) {
        this.builder = builder;
    }
}
