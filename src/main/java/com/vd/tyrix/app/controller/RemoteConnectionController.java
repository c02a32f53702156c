/*
 * Handles two menu commands that each show a small OK/Cancel form through showForm. For SFTP, the
 * form fields are turned into a connection spec on the Swing thread. The connection then runs in a
 * SwingWorker, and done navigates the panel that was active when the command started. For transfer
 * limits, the stored bytes-per-second values are shown in KB/s. Accepted values go through
 * TransferBandwidthSettings.sanitize, and the results are both written to the preferences and
 * passed to the limiter.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationFailureClassifier;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.remote.SftpConnectionSpec;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * File > Connect SFTP... opens the host's home folder in the active panel; File > Transfer speed
 * limits... saves the limits for remote transfers and hands them to the program's limiter.
 */
public final class RemoteConnectionController {
    private final JFrame frame;
    private final Supplier<FilePanel> activePanel;
    private final AppDialogService dialogService;
    private final TransferBandwidthLimiter bandwidthLimiter;
    private final Consumer<String> statusSink;
    /**
     * Bound once when the controller is created; connect passes it the spec, the panel id, two
     * nulls and the provider's homeLocation.
     */
    private final ConnectionVerifier<SftpConnectionSpec> sftpVerifier = EntryProviders.sftp()::connect;

    public RemoteConnectionController(JFrame frame, Supplier<FilePanel> activePanel, AppDialogService dialogService,
            TransferBandwidthLimiter bandwidthLimiter, Consumer<String> statusSink) {
        this.frame = frame;
        this.activePanel = activePanel;
        this.dialogService = dialogService;
        this.bandwidthLimiter = bandwidthLimiter;
        this.statusSink = statusSink;
    }

    /**
     * Asks for host, port, user and password and connects in the background. A refused password
     * or an unreachable host is shown in a message and the panel stays where it was.
     */
    public void connectSftp() {
        JTextField host = new JTextField(20);
        // The port field starts at 22, the standard SSH port.
        JTextField port = new JTextField("22");
        // The user field starts with the name of the account running the program.
        JTextField user = new JTextField(System.getProperty("user.name"));
        JPasswordField password = new JPasswordField();
        String title = I18n.tr("dialog.sftp_title");
        if (!showForm(title, new String[] {"dialog.sftp_host", "dialog.sftp_port", "dialog.sftp_user",
                "dialog.sftp_password"}, host, port, user, password)) {
            return;
        }
        int portNumber;
        try {
            // Surrounding spaces are allowed, but text such as "22a" shows the port error and
            // nothing connects.
            portNumber = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException ex) {
            dialogService.showMessage(frame, I18n.tr("error.sftp_port", port.getText()), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        SftpConnectionSpec spec = new SftpConnectionSpec(host.getText().trim(), portNumber, user.getText().trim(),
                new String(password.getPassword()));
        // The panel is taken here, before the worker starts, so the result goes to the panel that
        // was active when the user asked, even if another panel is active by the time the
        // connection completes.
        FilePanel panel = activePanel.get();
        statusSink.accept(I18n.tr("status.sftp_connecting", spec.authority()));
        new SwingWorker<PanelLocation, Void>() {
            @Override
            protected PanelLocation doInBackground() throws IOException {
                return connect(spec, panel.panelId());
            }

            @Override
            protected void done() {
                try {
                    // done runs on the Swing thread, so the navigation happens there; get rethrows
                    // a failure from doInBackground as ExecutionException.
                    panel.navigateToLocation(get());
                } catch (ExecutionException ex) {
                    // Replaces the "connecting" status with a blank before the error is shown.
                    statusSink.accept(" ");
                    dialogService.showMessage(frame, I18n.tr("error.sftp_connect", spec.authority(),
                            OperationFailureClassifier.toUserFacingException(ex.getCause()).getMessage()), title,
                            JOptionPane.ERROR_MESSAGE);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get cleared by throwing.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Connects and gives the remote home folder.
     */
    PanelLocation connect(SftpConnectionSpec spec, String panelId) throws IOException {
        return sftpVerifier.connect(spec, panelId, null, null, EntryProviders.sftp()::homeLocation);
    }

    /**
     * Shows the limits in KB/s (0 is unlimited), then saves them in bytes per second under the
     * keys the main window reads at start.
     */
    public void editTransferLimits() {
        Preferences settings = Preferences.userRoot().node("com/vd/tyrix/settings");
        // Stored values are bytes per second, and integer division shows whole KB/s: 1572864 shows
        // as 1536, and 1500 shows as 1.
        JTextField download = new JTextField(String.valueOf(settings.getLong("transfer.download", 0L) / 1024), 10);
        JTextField upload = new JTextField(String.valueOf(settings.getLong("transfer.upload", 0L) / 1024), 10);
        String title = I18n.tr("dialog.transfer_limits_title");
        if (!showForm(title, new String[] {"dialog.transfer_limits_download", "dialog.transfer_limits_upload"},
                download, upload)) {
            return;
        }
        TransferBandwidthSettings limits;
        try {
            // The entered KB/s are multiplied by 1024, so 200 becomes 204800 before sanitize.
            // Empty or decimal text makes Long.parseLong throw, which shows the error and leaves
            // the saved limits as they were.
            limits = new TransferBandwidthSettings(
                    TransferBandwidthSettings.sanitize(Long.parseLong(download.getText().trim()) * 1024),
                    TransferBandwidthSettings.sanitize(Long.parseLong(upload.getText().trim()) * 1024));
        } catch (NumberFormatException ex) {
            dialogService.showMessage(frame, I18n.tr("error.transfer_limits"), title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The saved values are the sanitized ones, the same values the limiter gets next.
        settings.putLong("transfer.download", limits.downloadBytesPerSecond());
        settings.putLong("transfer.upload", limits.uploadBytesPerSecond());
        bandwidthLimiter.updateLimits(limits);
        // The status line shows the sanitized values back in KB/s.
        statusSink.accept(I18n.tr("status.transfer_limits", limits.downloadBytesPerSecond() / 1024,
                limits.uploadBytesPerSecond() / 1024));
    }

    /**
     * Shows the fields under their labels with the first one focused; true when OK was chosen.
     */
    private boolean showForm(String title, String[] labelKeys, JTextField... fields) {
        // Zero rows with two columns lets the grid grow one row per field. labelKeys must have at
        // least as many entries as fields.
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        for (int index = 0; index < fields.length; index++) {
            form.add(new JLabel(I18n.tr(labelKeys[index])));
            form.add(fields[index]);
        }
        // Overriding selectInitialValue gives the first field the focus when the dialog opens.
        JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                fields[0].requestFocusInWindow();
            }
        };
        JDialog dialog = pane.createDialog(frame, title);
        // The dialog from createDialog is modal, so this blocks until the user closes it.
        dialog.setVisible(true);
        dialog.dispose();
        // Comparing from the Integer side also handles a null value. Cancel or closing the window
        // gives some value other than OK_OPTION, so only OK returns true.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
    }
}
