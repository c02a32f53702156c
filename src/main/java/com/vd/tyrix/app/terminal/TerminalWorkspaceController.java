package com.vd.tyrix.app.terminal;

import com.pty4j.PtyProcessBuilder;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The terminal workspace: tabs of terminals, each running the shell in a folder. The window shows
 * it through the presenter and goes back to its panels through the closer when the last tab
 * closes.
 */
public final class TerminalWorkspaceController {
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<String> shellCommand;
    /**
     * Both default to no-ops, so they can always be run without a null check.
     */
    private Runnable workspacePresenter = () -> { };
    private Runnable workspaceCloser = () -> { };

    /**
     * Runs the user's shell: SHELL, or COMSPEC on Windows, else /bin/sh.
     */
    public TerminalWorkspaceController() {
        this(List.of(Objects.requireNonNullElse(
                System.getenv(File.separatorChar == '\\' ? "COMSPEC" : "SHELL"), "/bin/sh")));
    }

    public TerminalWorkspaceController(List<String> shellCommand) {
        this.shellCommand = List.copyOf(shellCommand);
        // The keys go to the terminal even after a click on a tab, not to the hidden panels' menus.
        tabs.setFocusable(false);
        tabs.putClientProperty("JTabbedPane.tabClosable", true);
        tabs.putClientProperty("JTabbedPane.tabCloseCallback",
                (BiConsumer<JTabbedPane, Integer>) (pane, index) -> ((TerminalView) tabs.getComponentAt(index)).close());
        tabs.addChangeListener(event -> {
            if (tabs.getSelectedComponent() instanceof TerminalView view) {
                view.focusTerminal();
            }
        });
    }

    public JComponent component() {
        return tabs;
    }

    public void setWorkspacePresenter(Runnable presenter) {
        workspacePresenter = presenter == null ? () -> { } : presenter;
    }

    public void setWorkspaceCloser(Runnable closer) {
        workspaceCloser = closer == null ? () -> { } : closer;
    }

    /**
     * Starts the shell in the folder in a new tab and shows the workspace. The tab closes when the
     * shell ends; closing the tab ends the shell.
     */
    public void openAt(Path directory) throws IOException {
        Map<String, String> environment = new HashMap<>(System.getenv());
        // The screen is plain text, so programs are told not to move the cursor or paint colours.
        environment.put("TERM", "dumb");
        TerminalView view = new TerminalView(new PtyProcessBuilder(shellCommand.toArray(String[]::new))
                .setDirectory(directory.toString())
                .setEnvironment(environment)
                .start(), this::closed);
        Path name = directory.getFileName();
        addTerminal(view, name == null ? directory.toString() : name.toString(), directory.toString());
    }

    /**
     * Starts a remote shell over the SFTP location's connection in a new tab, in the location's
     * folder, and shows the workspace. Without an open connection it throws and opens nothing.
     */
    public void openFromSftp(PanelLocation location) throws IOException {
        String directory = EntryProviders.sftp().remotePath(location.asEntry());
        TerminalView view = new TerminalView(new SftpShellProcess(EntryProviders.sftp().shellChannel(location),
                directory), this::closed);
        addTerminal(view, "/".equals(directory) ? directory : directory.substring(directory.lastIndexOf('/') + 1),
                location.displayPath());
    }

    private void addTerminal(TerminalView view, String title, String tip) {
        tabs.addTab(title, null, view, tip);
        tabs.setSelectedComponent(view);
        showWorkspace();
    }

    /**
     * Shows the workspace when it has a terminal; with none it does nothing.
     */
    public void showWorkspace() {
        if (tabs.getSelectedComponent() instanceof TerminalView view) {
            workspacePresenter.run();
            view.focusTerminal();
        }
    }

    private void closed(TerminalView view) {
        tabs.remove(view);
        if (tabs.getTabCount() == 0) {
            workspaceCloser.run();
        }
    }
}
