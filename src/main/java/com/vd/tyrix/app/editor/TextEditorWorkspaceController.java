/*
 * Connects menu and command actions to a tabbed text editor view that is only built when first
 * needed. Query methods answer false or empty, and action methods do nothing, while that view does
 * not exist yet. open, focus, settings, shortcuts and component() build it through view(). Colors
 * and the state listener are kept in fields so a view built later still gets them. Loading a file
 * and creating a draft run on a SwingWorker, then open the result on the event thread and set the
 * status back to ready.
 */
package com.vd.tyrix.app.editor;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class TextEditorWorkspaceController {
    private final Component parent;
    private final AppDialogService dialogService;
    /**
     * Receives localized status texts; a null sink given to the constructor becomes a no-op, so
     * calls never need a null check.
     */
    private final Consumer<String> statusSink;
    /**
     * Used as the saved callback only for drafts made by createNewFile; files opened from the
     * chooser get an empty callback instead.
     */
    private final Runnable postSaveRefreshAction;
    private final EntryTextEditorService editorService = new EntryTextEditorService();
    /**
     * Stays null until view() first runs, which is why every delegating method below tests it
     * before use.
     */
    private TextEditorWorkspaceView editorView;
    /**
     * Run each time the workspace is shown; the no-op default lets showing work before a presenter
     * has been set.
     */
    private Runnable workspacePresenter = () -> {
    };
    private Runnable stateChangeListener = () -> {
    };
    /**
     * Cached so colors applied before the view exists are not lost: view() pushes both color
     * fields into a newly built view.
     */
    private EditorColorSettings editorColorSettings = EditorColorSettings.defaults();
    private TabStripColors tabStripColors = TabStripColors.darkDefaults();

    /**
     * Same as the four-argument constructor, with nothing to run after a save.
     */
    public TextEditorWorkspaceController(Component parent, AppDialogService dialogService, Consumer<String> statusSink) {
        this(parent, dialogService, statusSink, () -> {
        });
    }

    public TextEditorWorkspaceController(
            Component parent,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Runnable postSaveRefreshAction) {
        this.parent = parent;
        // A null dialog service is replaced by a new default instance rather than failing later on
        // a dialog call.
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        this.postSaveRefreshAction = postSaveRefreshAction == null ? () -> {
        } : postSaveRefreshAction;
    }

    /**
     * A null document is ignored. Otherwise the view is built if needed, the document is opened in
     * it, and the workspace is then shown and focused.
     */
    public void open(EntryEditorDocument document, Runnable savedCallback) {
        if (document == null) {
            return;
        }
        view().open(document, savedCallback);
        showEditorWorkspaceInternal();
    }

    public void showEditorWorkspace() {
        showEditorWorkspaceInternal();
    }

    public void openFromFileChooser() {
        Path path = dialogService.chooseOpenFile(parent, I18n.tr("menu.editor_open"), null, null);
        // A null path means the user cancelled the chooser, so nothing is loaded.
        if (path == null) {
            return;
        }
        openPath(path);
    }

    public void createNewFile() {
        String fileName = dialogService.prompt(
                parent,
                I18n.tr("dialog.new_file_prompt"),
                I18n.tr("dialog.new_file_title"),
                JOptionPane.PLAIN_MESSAGE);
        // A cancelled or blank name stops here; any other name is passed on as typed, without
        // trimming.
        if (fileName == null || fileName.isBlank()) {
            return;
        }
        createNewFile(fileName);
    }

    /**
     * Asking for the component builds the view if it does not exist yet.
     */
    public JComponent component() {
        return view();
    }

    /**
     * This and the other query methods return false rather than build the view, so menus can be
     * updated before any editor is opened.
     */
    public boolean hasOpenDocuments() {
        return editorView != null && editorView.hasOpenDocuments();
    }

    public boolean canSaveCurrentDocument() {
        return editorView != null && editorView.canSaveCurrentDocument();
    }

    public void saveCurrentDocument() {
        if (editorView != null) {
            editorView.saveCurrentDocument();
        }
    }

    public boolean canSaveCurrentDocumentAs() {
        return editorView != null && editorView.canSaveCurrentDocumentAs();
    }

    public void saveCurrentDocumentAs() {
        if (editorView != null) {
            editorView.saveCurrentDocumentAs();
        }
    }

    public boolean hasCurrentDocument() {
        return editorView != null && editorView.hasCurrentDocument();
    }

    public Optional<PrintTarget> currentPrintTarget() {
        return editorView == null ? Optional.empty() : editorView.currentPrintTarget();
    }

    // === Editor actions ====================================================

    public boolean canCopySelection() {
        return editorView != null && editorView.canCopySelection();
    }

    public void copySelection() {
        if (editorView != null) {
            editorView.copySelection();
        }
    }

    public boolean canCutSelection() {
        return editorView != null && editorView.canCutSelection();
    }

    public void cutSelection() {
        if (editorView != null) {
            editorView.cutSelection();
        }
    }

    public boolean canPasteClipboard() {
        return editorView != null && editorView.canPasteClipboard();
    }

    public void pasteClipboard() {
        if (editorView != null) {
            editorView.pasteClipboard();
        }
    }

    public boolean canUndo() {
        return editorView != null && editorView.canUndo();
    }

    public void undo() {
        if (editorView != null) {
            editorView.undo();
        }
    }

    public boolean canRedo() {
        return editorView != null && editorView.canRedo();
    }

    public void redo() {
        if (editorView != null) {
            editorView.redo();
        }
    }

    public void showFindDialog() {
        if (editorView != null) {
            editorView.showFindDialog();
        }
    }

    public void showReplaceDialog() {
        if (editorView != null) {
            editorView.showReplaceDialog();
        }
    }

    public void showGoToLineDialog() {
        if (editorView != null) {
            editorView.showGoToLineDialog();
        }
    }

    public boolean canCloseCurrentTab() {
        return editorView != null && editorView.canCloseCurrentTab();
    }

    public void closeCurrentTab() {
        if (editorView != null) {
            editorView.closeCurrentTab();
        }
    }

    public boolean canCloseOtherTabs() {
        return editorView != null && editorView.canCloseOtherTabs();
    }

    public void closeOtherTabs() {
        if (editorView != null) {
            editorView.closeOtherTabs();
        }
    }

    public boolean canCloseAllTabs() {
        return editorView != null && editorView.canCloseAllTabs();
    }

    public void closeAllTabs() {
        if (editorView != null) {
            editorView.closeAllTabs();
        }
    }

    /**
     * Unlike the query methods, this and the settings and shortcut methods go through view() and
     * so build the view on first use.
     */
    public void requestFocusInEditor() {
        view().requestEditorFocus();
    }

    /**
     * Editor settings are not cached here; they reach only the view, which this call builds if
     * needed.
     */
    public void applyEditorSettings(EditorSettings settings) {
        view().applyEditorSettings(settings);
    }

    public void applyEditorColors(EditorColorSettings colorSettings) {
        // A null argument resets to the default colors, and the value is kept for a view built
        // later.
        editorColorSettings = colorSettings == null ? EditorColorSettings.defaults() : colorSettings;
        if (editorView != null) {
            editorView.applyEditorColors(editorColorSettings);
        }
    }

    public void applyTabStripColors(TabStripColors colors) {
        // A null argument falls back to the dark tab strip defaults; the value is kept so view()
        // can apply it on creation.
        tabStripColors = colors == null ? TabStripColors.darkDefaults() : colors;
        if (editorView != null) {
            editorView.applyTabStripColors(tabStripColors);
        }
    }

    public void applyShortcutSettings(ShortcutSettings settings) {
        view().applyShortcutSettings(settings);
    }

    public void setWorkspacePresenter(Runnable presenter) {
        // A null presenter becomes a no-op, so showEditorWorkspaceInternal can always run it.
        workspacePresenter = presenter == null ? () -> {
        } : presenter;
    }

    public void setWindowStateChangeListener(Runnable listener) {
        // The listener is stored even when no view exists yet, because view() installs the stored
        // listener on each new view.
        stateChangeListener = listener == null ? () -> {
        } : listener;
        if (editorView != null) {
            editorView.setStateChangeListener(stateChangeListener);
        }
    }

    private void showEditorWorkspaceInternal() {
        // Called for its side effect: it ensures editorView is non-null before requestEditorFocus
        // dereferences it below, after the presenter has run.
        view();
        workspacePresenter.run();
        editorView.requestEditorFocus();
    }

    /**
     * editorService.load runs off the event thread in doInBackground; done() runs on the event
     * thread, where opening the document touches Swing components.
     */
    private void openPath(Path path) {
        statusSink.accept(I18n.tr("status.editor_loading"));
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                return editorService.load(path);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from load wrapped in ExecutionException, which the
                    // last catch unpacks.
                    EntryEditorDocument document = get();
                    open(document, () -> {
                    });
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (CancellationException ignored) {
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    // The cause's message is shown when there is one; with no cause or a null
                    // message the localized generic error is used. Every branch ends with the
                    // status set back to ready.
                    Throwable failure = ex.getCause();
                    String message = failure != null && failure.getMessage() != null
                            ? failure.getMessage()
                            : I18n.tr("error.editor_open_failed");
                    dialogService.showMessage(parent, message, I18n.tr("dialog.editor_open_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Same worker pattern as openPath, but it creates a draft and opens it with
     * postSaveRefreshAction as the saved callback.
     */
    private void createNewFile(String fileName) {
        statusSink.accept(I18n.tr("status.editor_creating_draft"));
        new SwingWorker<EntryEditorDocument, Void>() {
            @Override
            protected EntryEditorDocument doInBackground() throws IOException {
                return editorService.createDraft(fileName);
            }

            @Override
            protected void done() {
                try {
                    EntryEditorDocument document = get();
                    open(document, postSaveRefreshAction);
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (CancellationException ignored) {
                    statusSink.accept(I18n.tr("status.ready"));
                } catch (ExecutionException ex) {
                    Throwable failure = ex.getCause();
                    String message = failure != null && failure.getMessage() != null
                            ? failure.getMessage()
                            : I18n.tr("error.editor_create_failed");
                    dialogService.showMessage(parent, message, I18n.tr("dialog.new_file_error"),
                            JOptionPane.ERROR_MESSAGE);
                    statusSink.accept(I18n.tr("status.ready"));
                }
            }
        }.execute();
    }

    /**
     * Builds the view once and reuses it. The stored listener, tab strip colors and editor colors
     * are applied in that order right after construction, and the status is reset to ready on that
     * first build only.
     */
    private TextEditorWorkspaceView view() {
        if (editorView == null) {
            editorView = new TextEditorWorkspaceView(parent, dialogService, editorService, statusSink);
            editorView.setStateChangeListener(stateChangeListener);
            editorView.applyTabStripColors(tabStripColors);
            editorView.applyEditorColors(editorColorSettings);
            statusSink.accept(I18n.tr("status.ready"));
        }
        return editorView;
    }
}
