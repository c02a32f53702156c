package com.vd.tyrix.app.editor;

import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * A text file as the editor holds it: the file it is saved to, its name, the charset, byte order
 * mark (bom) and line separator it is saved with, and its text with "\n" line ends. path is null
 * for a draft without a folder, which is saved through "Save as"; draft stays true until the first
 * save.
 */
public record EntryEditorDocument(Path path, String fileName, Charset charset, boolean bom, String lineSeparator,
                                  String text, boolean draft) {
}
