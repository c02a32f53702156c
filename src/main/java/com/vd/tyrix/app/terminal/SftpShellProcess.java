package com.vd.tyrix.app.terminal;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A remote shell on an SFTP connection, seen as a terminal process: its output, its input, its
 * window size and its end are those of the shell channel.
 */
final class SftpShellProcess extends PtyProcess {
    private final ChannelShell channel;
    private final InputStream output;
    private final OutputStream input;
    private WinSize winSize = new WinSize(80, 24);

    /**
     * Connects the channel and has the shell change to the folder first.
     */
    SftpShellProcess(ChannelShell channel, String directory) throws IOException {
        this.channel = channel;
        // The screen is plain text, as for local shells.
        channel.setPtyType("dumb");
        output = channel.getInputStream();
        input = channel.getOutputStream();
        try {
            channel.connect();
        } catch (JSchException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        input.write(("cd '" + directory.replace("'", "'\\''") + "'\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    @Override
    public void setWinSize(WinSize size) {
        winSize = size;
        channel.setPtySize(size.getColumns(), size.getRows(), 0, 0);
    }

    @Override
    public WinSize getWinSize() {
        return winSize;
    }

    @Override
    public OutputStream getOutputStream() {
        return input;
    }

    @Override
    public InputStream getInputStream() {
        return output;
    }

    @Override
    public InputStream getErrorStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public int waitFor() throws InterruptedException {
        while (!channel.isClosed()) {
            Thread.sleep(100);
        }
        return channel.getExitStatus();
    }

    @Override
    public int exitValue() {
        if (!channel.isClosed()) {
            throw new IllegalThreadStateException();
        }
        return channel.getExitStatus();
    }

    @Override
    public boolean isAlive() {
        return !channel.isClosed();
    }

    @Override
    public void destroy() {
        channel.disconnect();
    }
}
