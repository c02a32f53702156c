/*
 * Keeps the open documents as DocumentTab objects in tabs, shows the current one's scroll pane in
 * the center and mirrors the list into a TyrixTabStrip, whose callbacks lead back to select, close
 * and openFromChooser. Every change of the current tab goes through select, which swaps the
 * center, rebuilds the strip, runs the state listener and moves the focus. Typing feeds each tab's
 * UndoManager through a listener added in open, while replace operations gather their edits in a
 * CompoundEdit through editAsOne. Files are loaded and saved through EntryTextEditorService, and
 * dialogs go through AppDialogService; status texts go to statusSink and each tab's savedCallback
 * runs after a successful save.
 */
package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.view.TyrixTabStrip;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * The editor workspace: a tab strip of open documents above the current document's text area.
 * Each document keeps its own undo history and is marked "*" in its tab while it has unsaved
 * changes. The state listener runs whenever what the can* methods answer may have changed.
 */
final class TextEditorWorkspaceView extends JPanel {
    /**
     * Owner component for every dialog and message this view opens.
     */
    private final Component parent;
    private final AppDialogService dialogService;
    private final EntryTextEditorService editorService;
    /**
     * Receives status line texts: a query not found, a replace count and a saved file.
     */
    private final Consumer<String> statusSink;
    private final TyrixTabStrip tabStrip = new TyrixTabStrip();
    /**
     * Same order as the strip's tabs, so the strip's indexes are positions in this list.
     */
    private final List<DocumentTab> tabs = new ArrayList<>();
    /**
     * Null when no document is shown; otherwise always an element of tabs.
     */
    private DocumentTab current;
    /**
     * Starts as a no-op so the view can run it without checking for null.
     */
    private Runnable stateChangeListener = () -> {
    };
    private EditorSettings editorSettings = EditorSettings.defaults();
    private EditorColorSettings editorColors = EditorColorSettings.defaults();
    /**
     * The find or replace dialog opened last; it is disposed before another one opens.
     */
    private JDialog searchDialog;
    /**
     * Fills the find field when there is no single-line selection to offer.
     */
    private String lastQuery = "";
    private final TyrixTabStrip.Callbacks stripCallbacks = new TyrixTabStrip.Callbacks() {
        @Override
        public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
            // Strip indexes match positions in tabs because rebuildStrip passes the tabs in list
            // order.
            select(tabs.get(tabIndex));
        }

        @Override
        public void onCloseTab(int tabIndex) {
            // Goes through close so an unsaved tab still asks before closing.
            close(List.of(tabs.get(tabIndex)));
        }

        @Override
        public void onOpenNewTab() {
            openFromChooser();
        }

        @Override
        public void onCloseCurrentTab() {
            closeCurrentTab();
        }

        @Override
        public boolean canCloseCurrentTab() {
            return TextEditorWorkspaceView.this.canCloseCurrentTab();
        }

        @Override
        public Component focusRestoreTarget() {
            return current == null ? null : current.area;
        }
    };

    TextEditorWorkspaceView(Component parent, AppDialogService dialogService, EntryTextEditorService editorService,
                            Consumer<String> statusSink) {
        super(new BorderLayout());
        this.parent = parent;
        this.dialogService = dialogService;
        this.editorService = editorService;
        this.statusSink = statusSink;
        tabStrip.setForceHeaderVisible(true);
        add(tabStrip.header(), BorderLayout.NORTH);
        // Each name here is an action map key; applyShortcutSettings binds keys to these same
        // names.
        Map.<String, Runnable>of("save", this::saveCurrentDocument, "save_as", this::saveCurrentDocumentAs,
                "find", this::showFindDialog, "replace", this::showReplaceDialog,
                "go_to_line", this::showGoToLineDialog, "undo", this::undo, "redo", this::redo,
                "close_tab", this::closeCurrentTab).forEach((name, action) ->
                getActionMap().put(name, new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        action.run();
                    }
                }));
        // Builds the empty strip so the header is in place before any document opens.
        rebuildStrip();
    }

    /**
     * Opens the document in a new tab and makes it current; a file that is already open only
     * becomes current again.
     */
    void open(EntryEditorDocument document, Runnable savedCallback) {
        for (DocumentTab tab : tabs) {
            // Documents are matched by path, so a draft without a folder never matches and always
            // gets its own tab.
            if (document.path() != null && document.path().equals(tab.document.path())) {
                select(tab);
                return;
            }
        }
        // A null callback becomes a no-op so write can run it without checking.
        DocumentTab tab = new DocumentTab(document, savedCallback == null ? () -> {
        } : savedCallback);
        // The text is set before the undo listener is added, so loading it is not undoable and
        // does not mark the tab modified.
        tab.area.setText(document.text());
        tab.area.setCaretPosition(0);
        tab.area.getDocument().addUndoableEditListener(event -> {
            // Inside editAsOne the edits go to the group, and editAsOne marks the tab once at the
            // end.
            if (tab.group != null) {
                tab.group.addEdit(event.getEdit());
            } else {
                tab.undo.addEdit(event.getEdit());
                markModified(tab);
            }
        });
        // Caret moves change the selection, so the copy and cut answers may change with them.
        tab.area.addCaretListener(event -> stateChangeListener.run());
        style(tab);
        tabs.add(tab);
        select(tab);
    }

    boolean hasOpenDocuments() {
        return !tabs.isEmpty();
    }

    boolean hasCurrentDocument() {
        return current != null;
    }

    /**
     * True for a document with unsaved changes and for a draft that was never saved.
     */
    boolean canSaveCurrentDocument() {
        return current != null && (current.modified || current.document.draft());
    }

    /**
     * Saves to the document's file; a draft without a folder asks where, as "Save as" does.
     */
    void saveCurrentDocument() {
        // A draft in a folder already has a path and is written there directly.
        if (current != null && current.document.path() == null) {
            saveCurrentDocumentAs();
        } else if (current != null) {
            write(current, current.document.path());
        }
    }

    boolean canSaveCurrentDocumentAs() {
        return current != null;
    }

    /**
     * Asks for the target; replacing another existing file needs the user's consent.
     */
    void saveCurrentDocumentAs() {
        if (current == null) {
            return;
        }
        EntryEditorDocument document = current.document;
        // A draft without a path offers just its file name, which the chooser shows in its default
        // folder.
        Path target = dialogService.chooseSaveFile(parent, I18n.tr("dialog.editor_save_as_title"),
                document.path() == null ? Path.of(document.fileName()) : document.path());
        // && binds tighter than ||: the method stops when the user cancels, or when the target
        // exists, is not the document's own file and the user declines. Saving over the document's
        // own file asks nothing.
        if (target == null || Files.exists(target) && !target.equals(document.path())
                && !dialogService.confirm(parent, I18n.tr("dialog.editor_replace_existing", target.getFileName()),
                I18n.tr("dialog.editor_save_as_title"))) {
            return;
        }
        write(current, target);
    }

    Optional<PrintTarget> currentPrintTarget() {
        if (current == null) {
            return Optional.empty();
        }
        JTextArea area = current.area;
        // The text area's print method serves as the print target.
        return Optional.of(area::print);
    }

    boolean canCopySelection() {
        // True only for a non-empty selection.
        return current != null && current.area.getSelectionStart() != current.area.getSelectionEnd();
    }

    void copySelection() {
        if (canCopySelection()) {
            current.area.copy();
        }
    }

    boolean canCutSelection() {
        // Cut follows the same rule as copy: a document with a non-empty selection.
        return canCopySelection();
    }

    void cutSelection() {
        if (canCutSelection()) {
            current.area.cut();
        }
    }

    /**
     * The clipboard is not asked: pasting an empty clipboard changes nothing.
     */
    boolean canPasteClipboard() {
        return current != null;
    }

    void pasteClipboard() {
        if (current != null) {
            current.area.paste();
        }
    }

    boolean canUndo() {
        return current != null && current.undo.canUndo();
    }

    void undo() {
        if (canUndo()) {
            // Any undo or redo marks the tab modified, even one that brings the text back to its
            // saved state.
            current.undo.undo();
            markModified(current);
        }
    }

    boolean canRedo() {
        return current != null && current.undo.canRedo();
    }

    void redo() {
        if (canRedo()) {
            current.undo.redo();
            markModified(current);
        }
    }

    void showFindDialog() {
        showSearchDialog(false);
    }

    void showReplaceDialog() {
        showSearchDialog(true);
    }

    /**
     * Asks for a line number and moves the caret to its start; a number outside the document or
     * a text that is no number is refused with a message.
     */
    void showGoToLineDialog() {
        if (current == null) {
            return;
        }
        JTextArea area = current.area;
        String answer = dialogService.prompt(parent, I18n.tr("dialog.editor_go_to_line_prompt", area.getLineCount()),
                I18n.tr("dialog.editor_go_to_line_title"), JOptionPane.PLAIN_MESSAGE);
        if (answer == null) {
            return;
        }
        try {
            // Users count lines from 1 and JTextArea from 0, so "12" goes to line index 11; 0, a
            // negative number or one past the line count raises BadLocationException and falls
            // into the message below.
            area.setCaretPosition(area.getLineStartOffset(Integer.parseInt(answer.strip()) - 1));
        } catch (NumberFormatException | BadLocationException ex) {
            dialogService.showMessage(parent, I18n.tr("error.editor_bad_line", answer, area.getLineCount()),
                    I18n.tr("dialog.editor_go_to_line_title"), JOptionPane.WARNING_MESSAGE);
        }
        // The focus returns to the text after a jump and after a refused answer alike.
        area.requestFocusInWindow();
    }

    boolean canCloseCurrentTab() {
        return current != null;
    }

    void closeCurrentTab() {
        if (current != null) {
            close(List.of(current));
        }
    }

    boolean canCloseOtherTabs() {
        return tabs.size() > 1;
    }

    void closeOtherTabs() {
        // toList makes a separate list, so close can remove from tabs while it walks this one.
        close(tabs.stream().filter(tab -> tab != current).toList());
    }

    boolean canCloseAllTabs() {
        return !tabs.isEmpty();
    }

    void closeAllTabs() {
        // Copied for the same reason: close removes from tabs while it iterates.
        close(List.copyOf(tabs));
    }

    void requestEditorFocus() {
        if (current != null) {
            current.area.requestFocusInWindow();
        }
    }

    void applyEditorSettings(EditorSettings settings) {
        // Null brings back the defaults; every open tab is restyled, not only the current one.
        editorSettings = settings == null ? EditorSettings.defaults() : settings;
        tabs.forEach(this::style);
    }

    void applyEditorColors(EditorColorSettings colors) {
        editorColors = colors == null ? EditorColorSettings.defaults() : colors;
        tabs.forEach(this::style);
    }

    void applyTabStripColors(TabStripColors colors) {
        tabStrip.setColors(colors);
        rebuildStrip();
    }

    /**
     * Binds the named actions to the given keys while the focus is in the workspace; null or an
     * empty map leaves them to the menus.
     */
    void applyShortcutSettings(ShortcutSettings settings) {
        InputMap keys = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Old bindings are cleared first, so a shortcut dropped from the settings stops working.
        keys.clear();
        if (settings != null && settings.editorKeys() != null) {
            settings.editorKeys().forEach((name, key) -> keys.put(key, name));
        }
    }

    void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener == null ? () -> {
        } : listener;
    }

    /**
     * Selects the next match after the selection, or failing that the first one from the start;
     * with none the status line says so and false is returned.
     */
    boolean findNext(String query, boolean matchCase) {
        // The query is remembered even when it is empty or no document is open.
        lastQuery = query;
        if (current == null || query.isEmpty()) {
            return false;
        }
        JTextArea area = current.area;
        // Starting at the selection's end steps past the current match: in "abab" with "ab" and
        // selection 0 to 2 the search finds 2; the next call, from 4, finds nothing and wraps to
        // 0.
        int index = indexOf(area.getText(), query, area.getSelectionEnd(), matchCase);
        if (index < 0) {
            index = indexOf(area.getText(), query, 0, matchCase);
        }
        if (index < 0) {
            statusSink.accept(I18n.tr("status.editor_not_found", query));
            return false;
        }
        area.select(index, index + query.length());
        // Keeps the selection painted while the focus stays in the find dialog.
        area.getCaret().setSelectionVisible(true);
        return true;
    }

    /**
     * Replaces the selection when it is a match, then selects the next match.
     */
    void replaceNext(String query, String replacement, boolean matchCase) {
        if (current == null || query.isEmpty()) {
            return;
        }
        JTextArea area = current.area;
        String selected = area.getSelectedText();
        // A selection is replaced only when it equals the query, ignoring case unless matchCase is
        // set; any other selection just moves to the next match.
        if (selected != null && selected.length() == query.length()
                && selected.regionMatches(!matchCase, 0, query, 0, query.length())) {
            // Grouped so one undo brings the replaced text back.
            editAsOne(current, () -> area.replaceSelection(replacement));
        }
        findNext(query, matchCase);
    }

    /**
     * Replaces every match as one undoable edit and returns how many there were.
     */
    int replaceAll(String query, String replacement, boolean matchCase) {
        if (current == null || query.isEmpty()) {
            return 0;
        }
        JTextArea area = current.area;
        String text = area.getText();
        List<Integer> matches = new ArrayList<>();
        // Each search starts after the previous match, so matches never overlap: "aa" in "aaa" is
        // found once, at 0.
        for (int index = indexOf(text, query, 0, matchCase); index >= 0;
             index = indexOf(text, query, index + query.length(), matchCase)) {
            matches.add(index);
        }
        if (!matches.isEmpty()) {
            editAsOne(current, () -> {
                // Replacing from the last match back keeps the earlier offsets valid when the
                // replacement has another length.
                for (int position = matches.size() - 1; position >= 0; position--) {
                    area.replaceRange(replacement, matches.get(position), matches.get(position) + query.length());
                }
            });
        }
        // The count is reported even when it is zero.
        statusSink.accept(I18n.tr("status.editor_replaced", matches.size()));
        return matches.size();
    }

    /**
     * The first match at or after from, or -1.
     */
    private static int indexOf(String text, String query, int from, boolean matchCase) {
        // A negative start is treated as 0, and the loop ends once the query no longer fits in the
        // rest of the text; an empty query would match at the start, which is why the callers
        // refuse one.
        for (int index = Math.max(0, from); index + query.length() <= text.length(); index++) {
            if (text.regionMatches(!matchCase, index, query, 0, query.length())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * While group is set, the undo listener in open sends edits into it. The finally block ends
     * the group, adds it to the undo manager and clears it even if the change throws, so later
     * typing goes to the undo manager directly again.
     */
    private void editAsOne(DocumentTab tab, Runnable change) {
        tab.group = new CompoundEdit();
        try {
            change.run();
        } finally {
            tab.group.end();
            tab.undo.addEdit(tab.group);
            tab.group = null;
        }
        markModified(tab);
    }

    /**
     * One dialog at a time, not modal, so the text stays reachable; it acts on the document that
     * is current when a button is pressed.
     */
    private void showSearchDialog(boolean replace) {
        if (current == null) {
            return;
        }
        if (searchDialog != null) {
            searchDialog.dispose();
        }
        String selected = current.area.getSelectedText();
        // A selection is offered only when it fits on one line; otherwise the last query is.
        JTextField findField = new JTextField(selected == null || selected.contains("\n") ? lastQuery : selected, 24);
        JTextField replaceField = new JTextField(24);
        JCheckBox matchCase = new JCheckBox(I18n.tr("dialog.editor_match_case"));
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.add(new JLabel(I18n.tr("dialog.editor_find_label")));
        fields.add(findField);
        if (replace) {
            fields.add(new JLabel(I18n.tr("dialog.editor_replace_label")));
            fields.add(replaceField);
        }
        fields.add(matchCase);
        // The owner is the window that holds this workspace.
        JDialog dialog = new JDialog(DialogUi.resolveOwner(this),
                I18n.tr(replace ? "dialog.editor_replace_title" : "dialog.editor_find_title"));
        JButton next = new JButton(I18n.tr("dialog.editor_find_next"));
        next.addActionListener(event -> findNext(findField.getText(), matchCase.isSelected()));
        JButton replaceOne = new JButton(I18n.tr("dialog.editor_replace"));
        replaceOne.addActionListener(event -> replaceNext(findField.getText(), replaceField.getText(),
                matchCase.isSelected()));
        JButton replaceEvery = new JButton(I18n.tr("dialog.editor_replace_all"));
        replaceEvery.addActionListener(event -> replaceAll(findField.getText(), replaceField.getText(),
                matchCase.isSelected()));
        JButton closeButton = new JButton(I18n.tr("dialog.editor_close"));
        closeButton.addActionListener(event -> dialog.dispose());
        dialog.setContentPane(DialogUi.contentPanel(null, fields, replace
                ? DialogUi.buttonRow(next, replaceOne, replaceEvery, closeButton)
                : DialogUi.buttonRow(next, closeButton)));
        // Enter in the dialog runs Find next.
        dialog.getRootPane().setDefaultButton(next);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        FocusSupport.installDialogFocus(dialog, () -> findField);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // The dialog is not modal, so setVisible returns at once and the buttons act later on
        // whatever is current.
        searchDialog = dialog;
        dialog.setVisible(true);
    }

    /**
     * The strip's "+" opens another file in a new tab.
     */
    private void openFromChooser() {
        // The chooser starts in the current file's folder; a draft without a path or no current
        // tab leaves it at its default.
        Path folder = current == null || current.document.path() == null ? null : current.document.path().getParent();
        Path path = dialogService.chooseOpenFile(parent, I18n.tr("menu.editor_open"), folder, null);
        if (path == null) {
            return;
        }
        try {
            open(editorService.load(path), () -> {
            });
        } catch (IOException ex) {
            dialogService.showMessage(parent, ex.getMessage(), I18n.tr("dialog.editor_open_error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void write(DocumentTab tab, Path target) {
        try {
            // The saved document replaces the tab's own, so after Save as the tab carries the new
            // path and name and is no longer a draft.
            tab.document = editorService.save(tab.document, tab.area.getText(), target);
        } catch (IOException ex) {
            dialogService.showMessage(parent, I18n.tr("error.editor_save_failed", target.getFileName(), ex.getMessage()),
                    I18n.tr("dialog.editor_save_error"), JOptionPane.ERROR_MESSAGE);
            // On failure the tab stays modified and the saved callback does not run.
            return;
        }
        // Cleared before the strip is rebuilt so the " *" disappears from the tab.
        tab.modified = false;
        rebuildStrip();
        stateChangeListener.run();
        statusSink.accept(I18n.tr("status.editor_saved", target));
        tab.savedCallback.run();
    }

    /**
     * Closes the tabs in order. A tab with unsaved changes closes only when the user agrees to
     * lose them; a refusal keeps it and the tabs after it open.
     */
    private void close(List<DocumentTab> closing) {
        for (DocumentTab tab : closing) {
            if (tab.modified && !dialogService.confirm(parent,
                    I18n.tr("dialog.editor_discard_prompt", tab.document.fileName()),
                    I18n.tr("dialog.editor_discard_title"))) {
                break;
            }
            // When the current tab closes, the tab that moves into its index takes over, or the
            // new last one: with A, B, C and B current, closing B makes C current; closing C then
            // gives min(2, 1) = 1, so B.
            int index = tabs.indexOf(tab);
            tabs.remove(index);
            if (tab == current) {
                current = tabs.isEmpty() ? null : tabs.get(Math.min(index, tabs.size() - 1));
            }
        }
        // Runs even after a refusal, so the center, the strip and the listener show the tabs that
        // remain.
        select(current);
    }

    private void select(DocumentTab tab) {
        // BorderLayout holds one component per region, so the shown scroll pane is removed before
        // the new one is added.
        Component shown = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER);
        if (shown != null) {
            remove(shown);
        }
        current = tab;
        if (tab != null) {
            add(tab.scroll, BorderLayout.CENTER);
        }
        rebuildStrip();
        revalidate();
        repaint();
        stateChangeListener.run();
        requestEditorFocus();
    }

    private void markModified(DocumentTab tab) {
        // The strip is rebuilt only on the first change, but the listener runs every time because
        // undo and redo answers change with each edit.
        if (!tab.modified) {
            tab.modified = true;
            rebuildStrip();
        }
        stateChangeListener.run();
    }

    private void rebuildStrip() {
        // The first text is the name, plus " *" while unsaved; the second is the full path, or the
        // name for a draft without a folder. indexOf gives -1 when nothing is current.
        tabStrip.rebuild(tabs.stream().map(tab -> new TyrixTabStrip.Tab(
                tab.document.fileName() + (tab.modified ? " *" : ""),
                tab.document.path() == null ? tab.document.fileName() : tab.document.path().toString())).toList(),
                tabs.indexOf(current), true, stripCallbacks);
    }

    private void style(DocumentTab tab) {
        JTextArea area = tab.area;
        // The font size, tab size and wrapping come from the editor settings, the colors from the
        // color settings.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, editorSettings.fontSize()));
        area.setTabSize(editorSettings.tabSize());
        area.setLineWrap(editorSettings.lineWrap());
        area.setBackground(editorColors.background());
        area.setForeground(editorColors.foreground());
        area.setCaretColor(editorColors.caret());
        area.setSelectionColor(editorColors.selection());
        // Selected text keeps the normal foreground color on the selection background.
        area.setSelectedTextColor(editorColors.foreground());
    }

    /**
     * One open document. group collects the edits of a replace so they undo as one.
     */
    private static final class DocumentTab {
        /**
         * Each tab owns its own text area, scroll pane and undo history; document is replaced on
         * each save, and group is non-null only inside editAsOne.
         */
        private final JTextArea area = new JTextArea();
        private final JScrollPane scroll = new JScrollPane(area);
        private final UndoManager undo = new UndoManager();
        private final Runnable savedCallback;
        private EntryEditorDocument document;
        private boolean modified;
        private CompoundEdit group;

        private DocumentTab(EntryEditorDocument document, Runnable savedCallback) {
            this.document = document;
            this.savedCallback = savedCallback;
        }
    }
}
