/*
 * Keeps a list model of job contexts, each shown by its toString, and builds a reusable dialog
 * around it whose Open, Cancel and Remove buttons act on the selected job. Contexts call back
 * changed, remove and repaint as their jobs progress. Every model change goes through
 * onEventThread, so calls from worker threads are queued onto the Swing event thread, while calls
 * already on it take effect at once.
 */
package com.vd.tyrix.app.activity;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Starts jobs and owns the activity list: every job from its start until it is removed, running,
 * in the background, completed or failed, with Open, Cancel and Remove.
 */
public final class ActivityJobManager {
    private final Consumer<String> statusSink;
    private final DefaultListModel<ActivityJobContext> jobs = new DefaultListModel<>();
    private final JList<ActivityJobContext> list = new JList<>(jobs);
    private final JButton openButton = new JButton(I18n.tr("dialog.activity_open"));
    private final JButton cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
    private final JButton removeButton = new JButton(I18n.tr("dialog.activity_remove"));
    private JDialog window;

    public ActivityJobManager() {
        this(null);
    }

    /**
     * The status sink hears when a job goes to the background and how it ends; null ignores it.
     */
    public ActivityJobManager(Consumer<String> statusSink) {
        // Replacing null with a no-op consumer lets changed call the sink without checking.
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Button states depend on the selection, so every selection change recomputes them.
        list.addListSelectionListener(event -> updateButtons());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    withSelected(ActivityJobContext::open);
                }
            }
        });
        openButton.addActionListener(event -> withSelected(ActivityJobContext::open));
        cancelButton.addActionListener(event -> withSelected(ActivityJobContext::cancel));
        removeButton.addActionListener(event -> withSelected(ActivityJobContext::remove));
        updateButtons();
    }

    /**
     * Lists the job and calls its starter with a fresh context on the event thread.
     */
    public void submit(ActivityJobDefinition definition) {
        onEventThread(() -> {
            ActivityJobContext context = new ActivityJobContext(this, definition.title());
            // The context is listed before its starter runs, so the starter's first report finds
            // it in the model, and a job that fails at once still shows up.
            jobs.addElement(context);
            definition.starter().accept(context);
        });
    }

    /**
     * Shows the activity list in a window beside the parent, with the newest job selected when
     * none is.
     */
    public void showActivityList(Component parent) {
        // Built on first use only. Close and Escape just hide it, so later calls show the same
        // window with the same list.
        if (window == null) {
            window = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.activity_title"));
            JButton closeButton = new JButton(I18n.tr("dialog.activity_close"));
            closeButton.addActionListener(event -> window.setVisible(false));
            JScrollPane scroll = new JScrollPane(list);
            scroll.setPreferredSize(new Dimension(520, 240));
            window.setContentPane(DialogUi.contentPanel(null, scroll,
                    DialogUi.buttonRow(openButton, cancelButton, removeButton, closeButton)));
            DialogUi.registerCloseOnEscape(window, () -> window.setVisible(false));
            FocusSupport.installDialogFocus(window, () -> list);
            DialogUi.applyDialogChrome(window);
            window.pack();
            window.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(window);
        }
        if (list.isSelectionEmpty() && !jobs.isEmpty()) {
            list.setSelectedIndex(jobs.size() - 1);
        }
        window.setVisible(true);
        window.toFront();
    }

    void changed(ActivityJobContext job, String statusText) {
        onEventThread(() -> {
            // Setting the same element again makes the model fire a change for that row, so the
            // list redraws the job's new text. A job already removed is skipped, but the buttons
            // and status still update.
            int index = jobs.indexOf(job);
            if (index >= 0) {
                jobs.set(index, job);
            }
            updateButtons();
            if (statusText != null) {
                statusSink.accept(statusText);
            }
        });
    }

    void remove(ActivityJobContext job) {
        onEventThread(() -> {
            jobs.removeElement(job);
            updateButtons();
        });
    }

    /**
     * Called from setProgressText on any thread; it only requests a repaint, which re-reads each
     * row's text without a model event.
     */
    void repaint() {
        list.repaint();
    }

    private void withSelected(Consumer<ActivityJobContext> action) {
        ActivityJobContext job = list.getSelectedValue();
        if (job != null) {
            action.accept(job);
        }
    }

    private void updateButtons() {
        ActivityJobContext job = list.getSelectedValue();
        // Open needs a result or a restore action, Cancel needs a running job, and Remove needs a
        // finished one, so a running job cannot be dropped from the list.
        openButton.setEnabled(job != null && job.canOpen());
        cancelButton.setEnabled(job != null && job.running());
        removeButton.setEnabled(job != null && !job.running());
    }

    private static void onEventThread(Runnable action) {
        // On the event thread the action runs before the caller continues, so there submit's
        // starter has already run when submit returns.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }
}
