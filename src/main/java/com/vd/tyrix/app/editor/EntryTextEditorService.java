package com.vd.tyrix.app.editor;

import com.vd.txtext.TextCharsetDetector;
import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Loads text files for the editor in the charset found by TextCharsetDetector, saves them back in
 * the same charset and line separator, and makes named drafts for new files.
 */
public final class EntryTextEditorService {
    /**
     * Reads the whole file. A byte order mark is kept out of the text and noted in the document, so
     * saving writes it back before the text. A folder, an unreadable file or one that is not text
     * throws.
     */
    public EntryEditorDocument load(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        Charset charset = TextCharsetDetector.detect(bytes, dot < 0 ? null : name.substring(dot + 1));
        if (charset == null) {
            throw new IOException(I18n.tr("error.editor_not_text", name));
        }
        String text;
        try {
            text = charset.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            // The detector reads samples, so a multi-byte sequence cut off at the very end passes
            // it as UTF-8; in a whole file that means single-byte text.
            charset = Charset.forName("windows-1252");
            text = new String(bytes, charset);
        }
        boolean bom = text.startsWith("\uFEFF");
        String separator = text.contains("\r\n") ? "\r\n" : "\n";
        return new EntryEditorDocument(path, name, charset, bom, separator,
                text.substring(bom ? 1 : 0).replace("\r\n", "\n"), false);
    }

    /**
     * A draft without a folder; "Save as" chooses where it goes.
     */
    public EntryEditorDocument createDraft(String fileName) throws IOException {
        return createDraft(null, fileName);
    }

    /**
     * An empty UTF-8 draft named fileName (trimmed) in folder, or without a folder when folder is
     * null; nothing is written until it is saved. A blank name, ".", "..", a name with a path
     * separator or one the file system refuses throws, and so does the name of a file that is
     * already in the folder.
     */
    public EntryEditorDocument createDraft(Path folder, String fileName) throws IOException {
        String name = fileName == null ? "" : fileName.strip();
        if (name.isEmpty()) {
            throw new IOException(I18n.tr("error.editor_name_empty"));
        }
        Path path;
        try {
            path = folder == null ? Path.of(name) : folder.resolve(name);
        } catch (InvalidPathException ex) {
            throw new IOException(I18n.tr("error.editor_name_invalid", name), ex);
        }
        if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new IOException(I18n.tr("error.editor_name_invalid", name));
        }
        if (folder != null && Files.exists(path)) {
            throw new IOException(I18n.tr("error.editor_name_exists", name));
        }
        return new EntryEditorDocument(folder == null ? null : path, name, StandardCharsets.UTF_8, false,
                System.lineSeparator(), "", true);
    }

    /**
     * Writes text to target in the document's charset and line separator, after its byte order mark
     * if it has one, and returns the saved document, no longer a draft. Text that the charset cannot
     * hold throws and writes nothing.
     */
    public EntryEditorDocument save(EntryEditorDocument document, String text, Path target) throws IOException {
        ByteBuffer encoded;
        try {
            encoded = document.charset().newEncoder()
                    .encode(CharBuffer.wrap((document.bom() ? "\uFEFF" : "")
                            + text.replace("\n", document.lineSeparator())));
        } catch (CharacterCodingException ex) {
            throw new IOException(I18n.tr("error.editor_unmappable", document.charset().name()), ex);
        }
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        Files.write(target, bytes);
        return new EntryEditorDocument(target, target.getFileName().toString(), document.charset(), document.bom(),
                document.lineSeparator(), text, false);
    }
}
