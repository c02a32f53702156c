package com.vd.tyrix.settings.model;

import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Keys for the editor's actions by action name: save, save_as, find, replace, go_to_line, undo,
 * redo and close_tab. An action without a key is reached through the menus only.
 */
public record ShortcutSettings(Map<String, KeyStroke> editorKeys) {
}
