/*
 * Opens one entry in a modeless dialog and swaps its content as loading proceeds. open takes the
 * panel's cursor item, and load shows a placeholder while a SwingWorker builds the source, probe
 * and renderer component off the event thread. done then hands the result to loaded or the error
 * to failed on the event thread. The source, component and closed fields are shared between the
 * worker, auto-next and closing: requestClose sets closed, so a load that finishes late releases
 * what it built instead of showing it. Viewer settings go through one preferences node that
 * loadSettings reads and saveSettings writes.
 */
package com.vd.tyrix.app.viewer;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerCloseGuard;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerProbeService;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A window that shows one entry through the viewer library: it builds the source, probe and
 * context off the event thread, shows the selected renderer's component and releases both when it
 * closes (Escape or the window's close button). A player moves the panel on to the next playable
 * entry (auto-next), and a player sent to the background leaves a button in the main window's
 * status bar that brings the window back.
 */
public final class ViewerWindow extends JDialog {
    /**
     * loaded falls back to this size unless the renderer or the component asks for another.
     */
    private static final Dimension DEFAULT_CONTENT_SIZE = new Dimension(900, 640);
    /**
     * loadSettings and saveSettings must use the same keys under this node.
     */
    private static final Preferences PREFERENCES = Preferences.userRoot().node("com/vd/tyrix/viewer");
    /** The renderers that play their entries, which auto-next moves between. */
    private static final Set<String> PLAYERS = Set.of("audio", "midi", "tracker-module");

    /**
     * Holds exactly one child at a time, which show replaces.
     */
    private final JPanel content = new JPanel(new BorderLayout());
    private final FilePanel panel;
    private final JPanel backgroundHost;
    private final boolean imageEdit;
    private final Runnable mutationCallback;
    /**
     * A single button, added to backgroundHost when the player goes to the background and removed
     * again when clicked.
     */
    private final JButton restoreButton = new JButton();
    /**
     * The same instance goes into every context this window builds, including those built after
     * auto-next.
     */
    private final ViewerBackgroundControl backgroundControl = new ViewerBackgroundControl() {
        @Override
        public boolean available() {
            return true;
        }

        @Override
        public void sendToBackground() {
            // The window is hidden, not disposed, so the source and component stay open and
            // playback can go on; only requestClose releases them.
            setVisible(false);
            backgroundHost.add(restoreButton);
            backgroundHost.revalidate();
            backgroundHost.repaint();
        }

        @Override
        public void updatePlaybackActive(boolean playbackActive) {
            // Deferred to the event thread because the renderer may report from another thread;
            // the message format gets 1 or 0 for the playback state.
            SwingUtilities.invokeLater(() -> restoreButton.setText(
                    I18n.tr("status.viewer_in_background", getTitle(), playbackActive ? 1 : 0)));
        }
    };
    /**
     * Volatile because the worker thread writes it in doInBackground and the event thread reads
     * and clears it in closeResources.
     */
    private volatile ViewerSource source;
    /**
     * The entry now shown; advanceToNext searches onward from it.
     */
    private FileItem item;
    /**
     * Null until a load finishes; requestClose checks it for a close guard and closeResources
     * closes it when it is AutoCloseable.
     */
    private JComponent component;
    /**
     * Set by requestClose; loaded and failed check it so a load that ends after the window closed
     * releases its resources instead of showing them.
     */
    private boolean closed;

    private ViewerWindow(Window owner, FilePanel panel, boolean imageEdit, Runnable mutationCallback,
                         JPanel backgroundHost) {
        // Modeless, so the main window stays usable while the viewer is open.
        super(owner, "", ModalityType.MODELESS);
        this.panel = panel;
        this.imageEdit = imageEdit;
        this.mutationCallback = mutationCallback;
        this.backgroundHost = backgroundHost;
        restoreButton.setFocusable(false);
        // Undoes sendToBackground: takes the button out of the host and shows the window again.
        restoreButton.addActionListener(event -> {
            backgroundHost.remove(restoreButton);
            backgroundHost.revalidate();
            backgroundHost.repaint();
            setVisible(true);
            toFront();
        });
        // The close button goes through requestClose, so a close guard can keep the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });
        // Bound for the whole focused window, so Escape closes whichever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeViewer");
        getRootPane().getActionMap().put("closeViewer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                requestClose();
            }
        });
        // Set before the first pack so the window with the loading label already has the default
        // size.
        content.setPreferredSize(DEFAULT_CONTENT_SIZE);
        setContentPane(content);
    }

    /**
     * Opens a viewer window for the entry under the panel's cursor, with only the hex renderer when
     * hex is true, or the image editor when imageEdit is true (anything but an image then fails).
     * The mutation callback runs after a viewer changed a file. An empty folder opens nothing. A
     * player sent to the background puts its restore button into backgroundHost.
     */
    public static void open(Window owner, FilePanel panel, boolean hex, boolean imageEdit, Runnable mutationCallback,
                            JPanel backgroundHost) {
        FileItem item = panel.itemAtCursor();
        // No item under the cursor, as in an empty folder: no window is created.
        if (item == null) {
            return;
        }
        ViewerWindow window = new ViewerWindow(owner, panel, imageEdit, mutationCallback, backgroundHost);
        // load runs before pack so the placeholder label is already in the content when the window
        // is sized.
        window.load(item, hex);
        window.pack();
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
    }

    private void load(FileItem shown, boolean hex) {
        item = shown;
        ViewerMessages messages = messages();
        setTitle(shown.fileName());
        show(new JLabel(messages.text("txviewer.loading"), SwingConstants.CENTER));
        new SwingWorker<JComponent, Void>() {
            // Set by the worker and read in done after get(), which returns only once
            // doInBackground has finished.
            private ViewerRenderer renderer;

            @Override
            protected JComponent doInBackground() throws Exception {
                // Stored in the field before probing, so if probing or component creation throws,
                // closeResources still closes it when the window closes.
                source = new EntryViewerSourceFactory().create(shown);
                ViewerProbe probe = new ViewerProbeService().probe(source);
                renderer = (hex ? ViewerRegistries.hexOnly() : ViewerRegistries.defaults()).select(probe).renderer();
                // The IOException reaches done as the cause of an ExecutionException, and failed
                // shows its message.
                if (imageEdit && !renderer.id().equals("image")) {
                    throw new IOException(messages.text("txviewer.image.edit_unsupported_format"));
                }
                // The context gives the renderer its callbacks: saving settings, asking for a
                // password, auto-next and the background control.
                return renderer.createComponent(new ViewerContext(source, probe, loadSettings(), messages,
                        ViewerWindow::saveSettings, ViewerWindow.this::promptForPassword,
                        ViewerWindow.this::advanceToNext, backgroundControl, imageEdit, mutationCallback));
            }

            @Override
            protected void done() {
                try {
                    loaded(renderer, get());
                } catch (ExecutionException e) {
                    // A cause without a message falls back to its toString, so a bare
                    // NullPointerException still shows its class name.
                    failed(messages.text("txviewer.failed") + "\n"
                            + Objects.requireNonNullElse(e.getCause().getMessage(), e.getCause().toString()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Moves the panel's cursor to the next entry after this one that a player shows, and shows it
     * here in place of the one that ended; false when there is none.
     */
    private boolean advanceToNext(boolean wrapToFirst) {
        // The panel moves its cursor; wrapToFirst lets the search go on from the first entry once
        // the last is passed.
        FileItem next = panel.moveCursorToNext(item, ViewerWindow::playable, wrapToFirst);
        if (next == null) {
            return false;
        }
        // The old source and component are released before load replaces the source field; closed
        // stays false, so the next load is shown.
        closeResources();
        // The next entry always goes through the default registry, never hex-only.
        load(next, false);
        return true;
    }

    /** Whether the viewer shows the entry with one of its players. */
    static boolean playable(FileItem item) {
        // Folders are ruled out before any source is opened.
        if (item.directory()) {
            return false;
        }
        // Each candidate is opened and probed in full, then closed by the try-with-resources.
        try (ViewerSource candidate = new EntryViewerSourceFactory().create(item)) {
            ViewerProbe probe = new ViewerProbeService().probe(candidate);
            return PLAYERS.contains(ViewerRegistries.defaults().select(probe).renderer().id());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Texts come from the application's bundle first and from the library's defaults for keys the
     * bundle lacks.
     */
    static ViewerMessages messages() {
        ViewerMessages defaults = ViewerMessages.defaults();
        return (key, args) -> {
            String text = I18n.tr(key, args);
            // I18n.tr returns the key itself when the bundle lacks it, so a result equal to the
            // key falls back to the library's text.
            return text.equals(key) ? defaults.text(key, args) : text;
        };
    }

    /** The defaults with the settings that viewers change themselves read back from the preferences. */
    static ViewerSettings loadSettings() {
        // Each key that was never saved falls back to the library's default value.
        ViewerSettings defaults = ViewerSettings.defaults();
        return defaults.withShowImageMetadata(PREFERENCES.getBoolean("showImageMetadata", defaults.showImageMetadata()))
                .withAudioVolume(PREFERENCES.getInt("audioVolume", defaults.audioVolume()))
                .withAudioAutoNext(PREFERENCES.getBoolean("audioAutoNext", defaults.audioAutoNext()))
                .withAudioWrapToFirst(PREFERENCES.getBoolean("audioWrapToFirst", defaults.audioWrapToFirst()))
                .withAudioSpectrumEnabled(PREFERENCES.getBoolean("audioSpectrumEnabled",
                        defaults.audioSpectrumEnabled()));
    }

    /**
     * Passed to each context as its settings callback; writes the same five keys loadSettings
     * reads.
     */
    static void saveSettings(ViewerSettings settings) {
        PREFERENCES.putBoolean("showImageMetadata", settings.showImageMetadata());
        PREFERENCES.putInt("audioVolume", settings.audioVolume());
        PREFERENCES.putBoolean("audioAutoNext", settings.audioAutoNext());
        PREFERENCES.putBoolean("audioWrapToFirst", settings.audioWrapToFirst());
        PREFERENCES.putBoolean("audioSpectrumEnabled", settings.audioSpectrumEnabled());
    }

    private void show(JComponent shown) {
        content.removeAll();
        content.add(shown, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    /** Sizes the window to the content when the renderer or the component asks for it. */
    private void loaded(ViewerRenderer renderer, JComponent loaded) {
        // Stored before the closed check so closeResources can close it.
        component = loaded;
        if (closed) {
            closeResources();
            return;
        }
        show(loaded);
        // The renderer is checked first and the component second, so when both state a size the
        // component's wins; each gets the component's own preferred size.
        Dimension size = DEFAULT_CONTENT_SIZE;
        for (Object part : new Object[] {renderer, loaded}) {
            if (part instanceof ViewerContentSizePreference preference) {
                size = preference.preferredViewerContentSize(loaded.getPreferredSize());
            }
        }
        content.setPreferredSize(size);
        pack();
        setLocationRelativeTo(getOwner());
        (loaded instanceof ViewerFocusTarget target ? target.preferredFocusTarget() : loaded).requestFocusInWindow();
        // Bound on the root pane for the whole window; a later load binds the same names again,
        // replacing these actions.
        if (loaded instanceof ViewerPlaybackControl control) {
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "togglePlayback", control::togglePlayback);
            bindKey(KeyStroke.getKeyStroke('+'), "increaseVolume", control::increaseVolume);
            bindKey(KeyStroke.getKeyStroke('-'), "decreaseVolume", control::decreaseVolume);
        }
    }

    private void bindKey(KeyStroke keyStroke, String name, Runnable action) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
        getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    private void failed(String message) {
        if (closed) {
            closeResources();
            return;
        }
        // The error is shown read-only, word-wrapped in a scroll pane, in place of the loading
        // label.
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        show(new JScrollPane(text));
    }

    private void requestClose() {
        // A guard that declines leaves the window open and nothing released.
        if (component instanceof ViewerCloseGuard guard && !guard.confirmViewerClose()) {
            return;
        }
        // Set before dispose, so a worker still running releases its result in loaded or failed.
        closed = true;
        dispose();
        closeResources();
    }

    private void closeResources() {
        // The source closes after the component, even if closing the component throws; a null
        // source is skipped, and any failure is logged rather than thrown.
        try (ViewerSource ignored = source) {
            if (component instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            DiagnosticsLog.warn("viewer.close_failed", Map.of("name", getTitle()), e);
        }
        // Cleared so a later call closes nothing twice.
        source = null;
        component = null;
    }

    /** Asks on the event thread, whichever thread the renderer calls from; null when cancelled. */
    private char[] promptForPassword(String displayName, String retryMessage, ViewerMessages messages) {
        // One-element arrays let the lambda hand its results back to this method.
        JPasswordField[] field = new JPasswordField[1];
        // Starts as the cancel result, so a dialog that never returns a choice gives null.
        int[] choice = {JOptionPane.CLOSED_OPTION};
        Runnable ask = () -> {
            field[0] = new JPasswordField(20);
            String ok = messages.text("option_pane.ok");
            Object[] body = {messages.text("txviewer.pdf.password_message", displayName),
                    retryMessage == null ? "" : retryMessage, messages.text("txviewer.pdf.password_label"), field[0]};
            // The button array puts OK at index 0; closing the dialog returns CLOSED_OPTION.
            choice[0] = JOptionPane.showOptionDialog(this, body, messages.text("txviewer.pdf.password_title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[] {ok, messages.text("option_pane.cancel")}, ok);
        };
        try {
            // invokeAndWait cannot be called from the event thread, so there the dialog runs
            // directly.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                // Blocks the renderer's thread until the user answers.
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            return null;
        }
        // Only the OK button, index 0, returns the password.
        return choice[0] == 0 ? field[0].getPassword() : null;
    }
}
