/*
 * Routes terminal requests. Plain paths go to a local launcher. SFTP panel locations open through
 * the terminal workspace controller. Any other location falls back to the default openAt of the
 * TerminalLauncher interface. The public constructor binds the workspace controller's own
 * openAt(Path) as the local launcher, so both routes reach the same controller.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.controller.FileEntryActionsController.TerminalLauncher;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

public final class ApplicationTerminalLauncher implements TerminalLauncher {
    private final TerminalLauncher localLauncher;
    private final TerminalWorkspaceController terminalWorkspaceController;

    public ApplicationTerminalLauncher(TerminalWorkspaceController terminalWorkspaceController) {
        this(Objects.requireNonNull(terminalWorkspaceController, "terminalWorkspaceController")::openAt,
                terminalWorkspaceController);
    }

    ApplicationTerminalLauncher(TerminalLauncher localLauncher,
                                TerminalWorkspaceController terminalWorkspaceController) {
        // A null local launcher is replaced with TerminalLauncher.UNSUPPORTED rather than
        // rejected, while the workspace controller is required.
        this.localLauncher = localLauncher == null ? TerminalLauncher.UNSUPPORTED : localLauncher;
        this.terminalWorkspaceController = Objects.requireNonNull(terminalWorkspaceController, "terminalWorkspaceController");
    }

    @Override
    public void openAt(Path directory) throws IOException {
        localLauncher.openAt(directory);
    }

    @Override
    public void openAt(PanelLocation location) throws IOException {
        // The match is on provider id against the SFTP provider, and a null location skips
        // straight to the default method.
        if (location != null && EntryProviders.sftp().id().equals(location.providerId())) {
            terminalWorkspaceController.openFromSftp(location);
            return;
        }
        TerminalLauncher.super.openAt(location);
    }
}
