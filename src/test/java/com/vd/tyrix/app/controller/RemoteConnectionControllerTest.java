package com.vd.tyrix.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.app.terminal.TerminalWorkspaceController;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationFailureClassifier;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.remote.SftpConnectionSpec;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.SftpAuthenticationException;
import com.vd.tyrix.vfs.SftpConnectionTimeoutException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against an SFTP server on this machine's loopback address with the user "tester" and the
 * password "secret". The tests work in a folder under the test's temporary folder.
 */
class RemoteConnectionControllerTest {
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private static SshServer server;
    /**
     * The folder "host" under the real path of the temporary root; host-side files are created
     * here.
     */
    private static Path home;

    @TempDir
    static Path root;

    /**
     * Built anew for each test, since JUnit makes a new test instance per test method by default.
     */
    private final RemoteConnectionController controller = new RemoteConnectionController(null, null, null, null, null);

    @BeforeAll
    static void startServer() throws IOException {
        // toRealPath resolves symbolic links in the temporary path, so home matches what the
        // remote shell's pwd prints; the terminal test compares that output with the folder as
        // text.
        home = Files.createDirectories(root.toRealPath().resolve("host"));
        server = SshServer.setUpDefaultServer();
        server.setHost(HOST);
        // Port 0 lets the operating system pick a free port; getPort() returns the chosen one once
        // the server has started, and connect and prefix read it there.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the pair tester and secret, so the failure test's "wrong" password is
        // refused here.
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // The host's paths are this machine's, so that the remote shell finds the same folders.
        server.setFileSystemFactory(new VirtualFileSystemFactory(Path.of("/")));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The shell (run through /bin/sh -c) carries out the first line it reads, the terminal's change
        // of folder, and prints where it is.
        server.setShellFactory(new ProcessShellFactory("read line; eval \"$line\"; pwd", "sh"));
        server.start();
    }

    @AfterAll
    static void stopServer() throws IOException {
        // Passing true stops the server at once instead of waiting for open sessions to close.
        server.stop(true);
    }

    private PanelLocation connect(String password) throws IOException {
        // Uses the server's actual port and the user tester; only the password differs between
        // calls.
        return controller.connect(new SftpConnectionSpec(HOST, server.getPort(), "tester", password), "panel");
    }

    /**
     * The folder on the host, opened from its saved key as a tab at the next start would be.
     */
    private static PanelLocation remote(Path folder) {
        return new PanelPersistenceService().resolveStoredLocation(prefix() + folder);
    }

    private static String prefix() {
        return "sftp://tester@" + HOST + ":" + server.getPort();
    }

    @Test
    void connectListCopyBothWaysAndDelete() throws IOException {
        // The connection is expected to open at "/", the root of the server's file system.
        assertEquals(prefix() + "/", connect("secret").displayPath());
        Files.createDirectories(home.resolve("inbox"));
        Files.writeString(home.resolve("remote.txt"), "from the host");
        PanelLocation remote = remote(home);
        // Names are sorted before the comparison, so the order of the listing does not matter.
        assertEquals(List.of("inbox", "remote.txt"), names(EntryProviders.sftp().list(remote, true)));

        Path local = Files.createDirectories(root.resolve("local"));
        Files.writeString(local.resolve("local.txt"), "from this machine");
        VirtualFileOperations operations = new VirtualFileOperations(progress -> { }, new TransferBandwidthLimiter());
        // The navigation target of the listed inbox entry is its remote location, so copying into
        // it writes to home/inbox.
        PanelLocation inbox = item(EntryProviders.sftp().list(remote, true), "inbox").navigationTarget();
        // Uploads every entry listed in local, which holds only local.txt at this point.
        OperationResult upload = operations.copy(EntryProviders.local().list(
                EntryProviders.local().locationForPath(local), true), inbox, null);
        assertFalse(upload.hasIssues());
        assertEquals("from this machine", Files.readString(home.resolve("inbox/local.txt")));
        List<FileItem> remoteFile = List.of(item(EntryProviders.sftp().list(remote, true), "remote.txt"));
        assertFalse(operations.copy(remoteFile, EntryProviders.local().locationForPath(local), null).hasIssues());
        assertEquals("from the host", Files.readString(local.resolve("remote.txt")));

        // A fresh listing taken after both copies; inbox now holds the uploaded local.txt, and
        // after the delete the top listing must be empty.
        List<FileItem> listed = EntryProviders.sftp().list(remote, true);
        assertFalse(operations.delete(List.of(item(listed, "remote.txt"), item(listed, "inbox")), false).hasIssues());
        assertEquals(List.of(), names(EntryProviders.sftp().list(remote, true)));
    }

    @Test
    void aWrongPasswordAndAClosedPortGiveTheirMessages() throws IOException {
        // A wrong password must surface as SftpAuthenticationException, which the classifier turns
        // into the message users see.
        IOException refused = assertThrows(SftpAuthenticationException.class, () -> connect("wrong"));
        assertEquals("The credentials were refused.",
                OperationFailureClassifier.toUserFacingException(refused).getMessage());

        // Binds a free loopback port and closes the socket again, so nothing listens on closedPort
        // when the connect below runs, unless another process takes the port in between.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection is expected as SftpConnectionTimeoutException, which the classifier
        // reports as a failed connection.
        IOException unreachable = assertThrows(SftpConnectionTimeoutException.class, () -> controller.connect(
                new SftpConnectionSpec(HOST, closedPort, "tester", "secret"), "panel"));
        assertEquals("The connection failed.",
                OperationFailureClassifier.toUserFacingException(unreachable).getMessage());
    }

    @Test
    void anUploadTakesAsLongAsItsLimitImplies() throws IOException {
        connect("secret");
        PanelLocation remote = remote(home);
        Path local = Files.createDirectories(root.resolve("upload"));
        Files.write(local.resolve("big.bin"), new byte[128 * 1024]);
        TransferBandwidthLimiter limiter = new TransferBandwidthLimiter();
        // The test expects the second value to cap uploads at 64 KiB per second; the first value
        // is 0.
        limiter.updateLimits(new TransferBandwidthSettings(0, 64 * 1024));
        long started = System.nanoTime();
        new VirtualFileOperations(progress -> { }, limiter).copy(EntryProviders.local().list(
                EntryProviders.local().locationForPath(local), true), remote, null);
        double seconds = (System.nanoTime() - started) / 1e9;
        // The whole 128 KiB must arrive, so a slow run cannot pass by stopping short.
        assertEquals(128 * 1024, Files.size(home.resolve("big.bin")));
        // At 64 KiB per second, 128 KiB takes 2 seconds; the ratio must reach 0.8, so 1.5 s fails
        // (0.75) and 1.7 s passes (0.85). There is no upper bound.
        assertTrue(seconds / (128.0 / 64.0) >= 0.8, "took " + seconds + " s");
    }

    @Test
    void terminalHereOnAnSftpFolderOpensARemoteShellInIt() throws Exception {
        Path folder = Files.createDirectories(home.resolve("work"));
        connect("secret");
        PanelLocation remote = remote(folder);
        TerminalWorkspaceController workspace = new TerminalWorkspaceController();
        JTextArea[] screen = new JTextArea[1];
        // Opening the terminal and reading its Swing components happen on the event thread;
        // invokeAndWait returns only once screen[0] is set.
        SwingUtilities.invokeAndWait(() -> {
            new FileEntryActionsController(new ApplicationTerminalLauncher(workspace), null).openTerminalHere(remote);
            // The workspace component is expected to be a tabbed pane whose first tab is a scroll
            // pane around the terminal's text area.
            screen[0] = (JTextArea) ((JScrollPane) ((JTabbedPane) workspace.component()).getComponentAt(0))
                    .getViewport().getView();
        });
        String[] text = {""};
        // Reads the text area on the event thread every 50 ms for up to 10 seconds, until the
        // output holds the folder path followed by a newline, as pwd prints it. The assertion
        // below fails with the output shown if it never appears.
        for (long end = System.currentTimeMillis() + 10_000; !text[0].contains(folder + "\n")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            SwingUtilities.invokeAndWait(() -> text[0] = screen[0].getText());
        }
        assertTrue(text[0].contains(folder + "\n"), text[0]);
    }

    private static FileItem item(List<FileItem> items, String name) {
        // Matches the exact name; orElseThrow fails the test with NoSuchElementException when the
        // listing lacks it.
        return items.stream().filter(item -> name.equals(item.name())).findFirst().orElseThrow();
    }

    private static List<String> names(List<FileItem> items) {
        return items.stream().map(FileItem::name).sorted().toList();
    }
}
