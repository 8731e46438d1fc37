package com.pelvivik.pdfconverter.pdf.editor.chipsinput.util;

/**
 * The keys of a chip's map as JavaScript reads it.
 */
public enum ChipKeys {
    KEY_ID("id"), KEY_NAME("name"), KEY_EMAIL("email"), KEY_AVATAR_URI("avatarUri");

    private final String key;

    ChipKeys(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
