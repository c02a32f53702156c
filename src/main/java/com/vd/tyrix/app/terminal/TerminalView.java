package com.vd.tyrix.app.terminal;

import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * One terminal tab: shows what the shell prints and sends it what the user types. It keeps a
 * plain text screen: CR, LF, backspace, erase-line and cursor left/right are followed; other
 * escape sequences (colours, titles, modes) are dropped.
 */
final class TerminalView extends JScrollPane {
    private final JTextArea area = new JTextArea();
    private final PtyProcess process;
    private final StringBuilder line = new StringBuilder();
    private final StringBuilder escape = new StringBuilder();
    private int lineStart;
    private int column;

    TerminalView(PtyProcess process, Consumer<TerminalView> onExit) {
        this.process = process;
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setFocusTraversalKeysEnabled(false);
        area.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                String arrow = switch (event.getKeyCode()) {
                    case KeyEvent.VK_UP -> "\u001b[A";
                    case KeyEvent.VK_DOWN -> "\u001b[B";
                    case KeyEvent.VK_RIGHT -> "\u001b[C";
                    case KeyEvent.VK_LEFT -> "\u001b[D";
                    default -> null;
                };
                if (arrow != null) {
                    send(arrow);
                }
                // Keys belong to the shell, not to the window's keys and menus, but for Ctrl+Shift
                // ones: they switch between the panels and the workspaces.
                if (!event.isControlDown() || !event.isShiftDown()) {
                    event.consume();
                }
            }

            @Override
            public void keyTyped(KeyEvent event) {
                char typed = event.getKeyChar();
                if (typed != KeyEvent.CHAR_UNDEFINED) {
                    send(typed == '\n' ? "\r" : typed == '\b' ? "\u007f" : String.valueOf(typed));
                }
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                resizeTerminal();
            }
        });
        setViewportView(area);
        Thread reader = new Thread(() -> readOutput(onExit), "terminal-output");
        reader.setDaemon(true);
        reader.start();
    }

    void focusTerminal() {
        area.requestFocusInWindow();
    }

    /**
     * Ends the shell; the output reader then sees the end and runs the exit action. Closing the
     * input closes the pty, which hangs the shell up as a terminal does: an interactive shell
     * ignores destroy()'s SIGTERM.
     */
    void close() {
        try {
            process.getOutputStream().close();
        } catch (IOException ex) {
            // Already closed: the shell has been hung up.
        }
        process.destroy();
    }

    private void readOutput(Consumer<TerminalView> onExit) {
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
                String chunk = new String(buffer, 0, count);
                SwingUtilities.invokeLater(() -> show(chunk));
            }
        } catch (IOException ex) {
            // A closed terminal ends its stream with an error on some systems: that is its end too.
        }
        SwingUtilities.invokeLater(() -> onExit.accept(this));
    }

    private void send(String text) {
        try {
            OutputStream input = process.getOutputStream();
            input.write(text.getBytes(StandardCharsets.UTF_8));
            input.flush();
        } catch (IOException ex) {
            // The shell has ended; the tab closes when its output ends.
        }
    }

    /**
     * Applies a piece of output to the screen. An escape sequence may be split across pieces.
     */
    private void show(String chunk) {
        for (int index = 0; index < chunk.length(); index++) {
            char next = chunk.charAt(index);
            if (escape.length() > 0) {
                escape.append(next);
                escapeStep(next);
            } else if (next == '\u001b') {
                escape.append(next);
            } else if (next == '\r') {
                column = 0;
            } else if (next == '\n') {
                area.replaceRange(line + "\n", lineStart, area.getDocument().getLength());
                lineStart = area.getDocument().getLength();
                line.setLength(0);
                column = 0;
            } else if (next == '\b') {
                column = Math.max(0, column - 1);
            } else if (next >= ' ' || next == '\t') {
                put(next);
            }
        }
        area.replaceRange(line.toString(), lineStart, area.getDocument().getLength());
        area.setCaretPosition(lineStart + Math.min(column, line.length()));
    }

    /**
     * Ends the escape sequence when its last character has come: CSI (ESC [) ends with a letter,
     * OSC (ESC ]) with BEL or ESC \, any other with the character after ESC.
     */
    private void escapeStep(char next) {
        char kind = escape.length() > 1 ? escape.charAt(1) : 0;
        boolean done = kind == '[' ? escape.length() > 2 && next >= '@' && next <= '~'
                : kind == ']' ? next == '\u0007' || next == '\\' && escape.charAt(escape.length() - 2) == '\u001b'
                : escape.length() > 1;
        if (!done) {
            return;
        }
        if (kind == '[') {
            String parameter = escape.substring(2, escape.length() - 1);
            int count = parameter.matches("\\d+") ? Integer.parseInt(parameter) : 1;
            switch (next) {
                case 'K' -> line.setLength(Math.min(column, line.length()));
                case 'C' -> column += count;
                case 'D' -> column = Math.max(0, column - count);
                default -> { }
            }
        }
        escape.setLength(0);
    }

    private void put(char next) {
        while (line.length() < column) {
            line.append(' ');
        }
        if (column < line.length()) {
            line.setCharAt(column, next);
        } else {
            line.append(next);
        }
        column++;
    }

    private void resizeTerminal() {
        FontMetrics metrics = area.getFontMetrics(area.getFont());
        int columns = Math.max(20, getViewport().getWidth() / metrics.charWidth('m'));
        int rows = Math.max(5, getViewport().getHeight() / metrics.getHeight());
        process.setWinSize(new WinSize(columns, rows));
    }
}
