package com.vd.tyrix.app.viewer;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.txviewer.ViewerCloseGuard;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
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
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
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
 * closes (Escape or the window's close button).
 */
public final class ViewerWindow extends JDialog {
    private static final Dimension DEFAULT_CONTENT_SIZE = new Dimension(900, 640);
    private static final Preferences PREFERENCES = Preferences.userRoot().node("com/vd/tyrix/viewer");

    private final JPanel content = new JPanel(new BorderLayout());
    private volatile ViewerSource source;
    private JComponent component;
    private boolean closed;

    private ViewerWindow(Window owner, String title) {
        super(owner, title, ModalityType.MODELESS);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeViewer");
        getRootPane().getActionMap().put("closeViewer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                requestClose();
            }
        });
        content.setPreferredSize(DEFAULT_CONTENT_SIZE);
        setContentPane(content);
    }

    /**
     * Opens a viewer window for the item, with only the hex renderer when hex is true, or the image
     * editor when imageEdit is true (anything but an image then fails). The mutation callback runs
     * after a viewer changed a file. A null item (an empty folder) opens nothing.
     */
    public static void open(Window owner, FileItem item, boolean hex, boolean imageEdit, Runnable mutationCallback) {
        if (item == null) {
            return;
        }
        ViewerMessages messages = messages();
        ViewerWindow window = new ViewerWindow(owner, item.fileName());
        window.show(new JLabel(messages.text("txviewer.loading"), SwingConstants.CENTER));
        window.pack();
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
        new SwingWorker<JComponent, Void>() {
            private ViewerRenderer renderer;

            @Override
            protected JComponent doInBackground() throws Exception {
                window.source = new EntryViewerSourceFactory().create(item);
                ViewerProbe probe = new ViewerProbeService().probe(window.source);
                renderer = (hex ? ViewerRegistries.hexOnly() : ViewerRegistries.defaults()).select(probe).renderer();
                if (imageEdit && !renderer.id().equals("image")) {
                    throw new IOException(messages.text("txviewer.image.edit_unsupported_format"));
                }
                return renderer.createComponent(new ViewerContext(window.source, probe, loadSettings(), messages,
                        ViewerWindow::saveSettings, window::promptForPassword, null, null, imageEdit, mutationCallback));
            }

            @Override
            protected void done() {
                try {
                    window.loaded(renderer, get());
                } catch (ExecutionException e) {
                    window.failed(messages.text("txviewer.failed") + "\n"
                            + Objects.requireNonNullElse(e.getCause().getMessage(), e.getCause().toString()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Texts come from the application's bundle first and from the library's defaults for keys the
     * bundle lacks.
     */
    static ViewerMessages messages() {
        ViewerMessages defaults = ViewerMessages.defaults();
        return (key, args) -> {
            String text = I18n.tr(key, args);
            return text.equals(key) ? defaults.text(key, args) : text;
        };
    }

    /** The defaults with the settings that viewers change themselves read back from the preferences. */
    static ViewerSettings loadSettings() {
        ViewerSettings defaults = ViewerSettings.defaults();
        return defaults.withShowImageMetadata(PREFERENCES.getBoolean("showImageMetadata", defaults.showImageMetadata()))
                .withAudioVolume(PREFERENCES.getInt("audioVolume", defaults.audioVolume()))
                .withAudioAutoNext(PREFERENCES.getBoolean("audioAutoNext", defaults.audioAutoNext()))
                .withAudioWrapToFirst(PREFERENCES.getBoolean("audioWrapToFirst", defaults.audioWrapToFirst()))
                .withAudioSpectrumEnabled(PREFERENCES.getBoolean("audioSpectrumEnabled",
                        defaults.audioSpectrumEnabled()));
    }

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
        component = loaded;
        if (closed) {
            closeResources();
            return;
        }
        show(loaded);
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
    }

    private void failed(String message) {
        if (closed) {
            closeResources();
            return;
        }
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        show(new JScrollPane(text));
    }

    private void requestClose() {
        if (component instanceof ViewerCloseGuard guard && !guard.confirmViewerClose()) {
            return;
        }
        closed = true;
        dispose();
        closeResources();
    }

    private void closeResources() {
        try (ViewerSource ignored = source) {
            if (component instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            DiagnosticsLog.warn("viewer.close_failed", Map.of("name", getTitle()), e);
        }
    }

    /** Asks on the event thread, whichever thread the renderer calls from; null when cancelled. */
    private char[] promptForPassword(String displayName, String retryMessage, ViewerMessages messages) {
        JPasswordField[] field = new JPasswordField[1];
        int[] choice = {JOptionPane.CLOSED_OPTION};
        Runnable ask = () -> {
            field[0] = new JPasswordField(20);
            String ok = messages.text("option_pane.ok");
            Object[] body = {messages.text("txviewer.pdf.password_message", displayName),
                    retryMessage == null ? "" : retryMessage, messages.text("txviewer.pdf.password_label"), field[0]};
            choice[0] = JOptionPane.showOptionDialog(this, body, messages.text("txviewer.pdf.password_title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[] {ok, messages.text("option_pane.cancel")}, ok);
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            return null;
        }
        return choice[0] == 0 ? field[0].getPassword() : null;
    }
}
