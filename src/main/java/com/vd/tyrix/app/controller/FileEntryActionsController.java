package com.vd.tyrix.app.controller;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Actions on the active panel's folder that hand off to other parts of the program, such as
 * opening a terminal there.
 */
public final class FileEntryActionsController {
    /**
     * Opens a terminal at a folder.
     */
    @FunctionalInterface
    public interface TerminalLauncher {
        /**
         * Opens nothing and always throws, for a program without terminals.
         */
        TerminalLauncher UNSUPPORTED = directory -> {
            throw new IOException(I18n.tr("error.terminal_unsupported"));
        };

        void openAt(Path directory) throws IOException;

        /**
         * Opens the terminal at the location's local folder. A null location, or one that is not
         * a local folder (inside an archive, say), throws and opens nothing.
         */
        default void openAt(PanelLocation location) throws IOException {
            Path directory = location == null ? null : location.localPath();
            if (directory == null) {
                throw new IOException(I18n.tr("error.terminal_not_local",
                        location == null ? "" : location.displayPath()));
            }
            openAt(directory);
        }
    }

    private final TerminalLauncher terminalLauncher;
    private final Consumer<String> statusSink;

    public FileEntryActionsController(TerminalLauncher terminalLauncher, Consumer<String> statusSink) {
        this.terminalLauncher = terminalLauncher == null ? TerminalLauncher.UNSUPPORTED : terminalLauncher;
        this.statusSink = statusSink == null ? message -> { } : statusSink;
    }

    /**
     * Opens a terminal at the location; when that fails, the reason goes to the status bar.
     */
    public void openTerminalHere(PanelLocation location) {
        try {
            terminalLauncher.openAt(location);
        } catch (IOException ex) {
            statusSink.accept(ex.getMessage());
        }
    }
}
