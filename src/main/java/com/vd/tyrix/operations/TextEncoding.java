/*
 * Defines the selectable text encodings: nine built-ins with label keys, plus one entry for each
 * other charset the JVM reports. The built-ins include an automatic choice with no charset and a
 * UTF-8 variant that writes a byte order mark. Static fields initialize in declaration order: the
 * lookup maps first, then the built-ins through register(), then discovery of the extras, then the
 * source and target lists. fromCharset() maps a charset back to its plain entry, and equality
 * rests on the name alone.
 */
package com.vd.tyrix.operations;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registry-backed text encoding value: built-in encodings plus every other
 * charset available in the running JVM.
 */
public final class TextEncoding {
    /**
     * These maps must be declared above the constants, since register() writes to them while the
     * constants are being initialized.
     */
    private static final Map<String, TextEncoding> ENCODINGS_BY_ID = new LinkedHashMap<>();
    /**
     * Keyed by charset name and read by fromCharset(); it holds only entries that have a charset
     * and no BOM.
     */
    private static final Map<String, TextEncoding> ENCODINGS_BY_CHARSET = new LinkedHashMap<>();

    public static final TextEncoding AUTO = register(new TextEncoding("AUTO",
            "dialog.text_conversion_encoding_auto", null, new byte[0]));
    public static final TextEncoding UTF_8 = register(new TextEncoding(StandardCharsets.UTF_8.name(),
            "dialog.text_conversion_encoding_utf8", StandardCharsets.UTF_8, new byte[0]));
    /**
     * Same charset as UTF_8 but with a BOM, so register() leaves it out of the charset map.
     */
    public static final TextEncoding UTF_8_BOM = register(new TextEncoding("UTF-8-BOM",
            "dialog.text_conversion_encoding_utf8_bom", StandardCharsets.UTF_8,
            new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}));
    public static final TextEncoding UTF_16_LE = register(new TextEncoding(StandardCharsets.UTF_16LE.name(),
            "dialog.text_conversion_encoding_utf16le", StandardCharsets.UTF_16LE, new byte[0]));
    public static final TextEncoding UTF_16_BE = register(new TextEncoding(StandardCharsets.UTF_16BE.name(),
            "dialog.text_conversion_encoding_utf16be", StandardCharsets.UTF_16BE, new byte[0]));
    public static final TextEncoding WINDOWS_1250 = register(new TextEncoding("windows-1250",
            "dialog.text_conversion_encoding_windows_1250", Charset.forName("windows-1250"), new byte[0]));
    public static final TextEncoding WINDOWS_1252 = register(new TextEncoding("windows-1252",
            "dialog.text_conversion_encoding_windows_1252", Charset.forName("windows-1252"), new byte[0]));
    public static final TextEncoding ISO_8859_2 = register(new TextEncoding("ISO-8859-2",
            "dialog.text_conversion_encoding_iso_8859_2", Charset.forName("ISO-8859-2"), new byte[0]));
    public static final TextEncoding ISO_8859_1 = register(new TextEncoding(StandardCharsets.ISO_8859_1.name(),
            "dialog.text_conversion_encoding_iso_8859_1", StandardCharsets.ISO_8859_1, new byte[0]));

    /**
     * Must follow the built-ins so their charsets are already in the charset map and are not
     * discovered twice.
     */
    private static final List<TextEncoding> EXTRA_ENCODINGS = discoverExtraEncodings();
    private static final TextEncoding[] SOURCE_VALUES = buildSourceValues();
    private static final TextEncoding[] TARGET_VALUES = buildTargetValues();

    private final String name;
    private final String labelKey;
    private final Charset charset;
    private final byte[] bom;

    private TextEncoding(String name, String labelKey, Charset charset, byte[] bom) {
        this.name = Objects.requireNonNull(name, "name");
        this.labelKey = labelKey == null ? "" : labelKey;
        this.charset = charset;
        // The BOM array is copied in here and bom() copies it out, so callers cannot change an
        // instance's marker bytes.
        this.bom = bom == null ? new byte[0] : bom.clone();
    }

    private static TextEncoding register(TextEncoding encoding) {
        ENCODINGS_BY_ID.put(encoding.name, encoding);
        if (!encoding.auto() && !encoding.emitsBom()) {
            // putIfAbsent keeps the first entry for a charset, so fromCharset(UTF-8) returns UTF_8
            // rather than any later entry.
            ENCODINGS_BY_CHARSET.putIfAbsent(encoding.charset.name(), encoding);
        }
        return encoding;
    }

    private static List<TextEncoding> discoverExtraEncodings() {
        List<TextEncoding> extra = new java.util.ArrayList<>();
        for (Charset charset : Charset.availableCharsets().values()) {
            // Skips each charset a built-in already covers, for example UTF-8 and windows-1252;
            // every remaining JVM charset becomes an entry with no label key.
            if (ENCODINGS_BY_CHARSET.containsKey(charset.name())) {
                continue;
            }
            TextEncoding encoding = new TextEncoding(charset.name(), "", charset, new byte[0]);
            ENCODINGS_BY_ID.put(encoding.name, encoding);
            ENCODINGS_BY_CHARSET.put(charset.name(), encoding);
            extra.add(encoding);
        }
        return List.copyOf(extra);
    }

    private static TextEncoding[] buildSourceValues() {
        java.util.ArrayList<TextEncoding> values = new java.util.ArrayList<>();
        // AUTO is offered only as a source; the target list starts at UTF_8.
        values.add(AUTO);
        values.add(UTF_8);
        values.add(UTF_8_BOM);
        values.add(UTF_16_LE);
        values.add(UTF_16_BE);
        values.add(WINDOWS_1250);
        values.add(WINDOWS_1252);
        values.add(ISO_8859_2);
        values.add(ISO_8859_1);
        values.addAll(EXTRA_ENCODINGS);
        return values.toArray(TextEncoding[]::new);
    }

    private static TextEncoding[] buildTargetValues() {
        java.util.ArrayList<TextEncoding> values = new java.util.ArrayList<>();
        values.add(UTF_8);
        values.add(UTF_8_BOM);
        values.add(UTF_16_LE);
        values.add(UTF_16_BE);
        values.add(WINDOWS_1250);
        values.add(WINDOWS_1252);
        values.add(ISO_8859_2);
        values.add(ISO_8859_1);
        // Decode-only charsets such as ISO-2022-CN cannot be written, so they are no target.
        EXTRA_ENCODINGS.stream().filter(encoding -> encoding.charset.canEncode()).forEach(values::add);
        return values.toArray(TextEncoding[]::new);
    }

    public String name() {
        return name;
    }

    public String labelKey() {
        return labelKey;
    }

    public boolean hasLabelKey() {
        return !labelKey.isBlank();
    }

    /**
     * AUTO shows its name "AUTO", the BOM variant a fixed English label, and the rest the
     * charset's own display name.
     */
    public String displayName() {
        if (auto()) {
            return name;
        }
        if (emitsBom() && StandardCharsets.UTF_8.equals(charset)) {
            return "UTF-8 with BOM";
        }
        return charset.displayName();
    }

    public boolean auto() {
        return charset == null;
    }

    public Charset charset() {
        if (charset == null) {
            // Callers must check auto() first; AUTO is the only instance here whose charset is
            // null.
            throw new IllegalStateException("Automatic encoding has no fixed charset.");
        }
        return charset;
    }

    public byte[] bom() {
        return bom.clone();
    }

    public boolean emitsBom() {
        return bom.length > 0;
    }

    public static TextEncoding[] sourceValues() {
        // Returns a copy so callers cannot reorder or replace entries in the shared array.
        return Arrays.copyOf(SOURCE_VALUES, SOURCE_VALUES.length);
    }

    public static TextEncoding[] targetValues() {
        return Arrays.copyOf(TARGET_VALUES, TARGET_VALUES.length);
    }

    public static TextEncoding fromCharset(Charset charset) {
        if (charset == null) {
            return null;
        }
        // Returns null for a null charset or for one the JVM did not list when the class loaded.
        return ENCODINGS_BY_CHARSET.get(charset.name());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextEncoding encoding)) {
            return false;
        }
        // Compares names only, and hashCode() uses the same name, so the two stay consistent.
        return name.equals(encoding.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
