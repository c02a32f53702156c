package com.vd.tyrix.app.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Layout and window helpers shared by the application's dialogs.
 */
public final class DialogUi {
    private static final int GAP = 10;

    private DialogUi() {
    }

    /**
     * The buttons in one right-aligned row, in the given order.
     */
    public static JPanel buttonRow(JButton... buttons) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        for (JButton button : buttons) {
            row.add(button);
        }
        return row;
    }

    /**
     * A padded panel with the header on top (skipped when null), the center, and the footer below.
     */
    public static JPanel contentPanel(Component header, Component center, Component footer) {
        JPanel panel = new JPanel(new BorderLayout(0, GAP));
        panel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        if (header != null) {
            panel.add(header, BorderLayout.NORTH);
        }
        panel.add(center, BorderLayout.CENTER);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Gives the dialog its owner's window icons.
     */
    public static void applyDialogChrome(JDialog dialog) {
        if (dialog.getOwner() != null) {
            dialog.setIconImages(dialog.getOwner().getIconImages());
        }
    }

    /**
     * Escape anywhere in the dialog runs onEscape.
     */
    public static void registerCloseOnEscape(JDialog dialog, Runnable onEscape) {
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "closeOnEscape");
        dialog.getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                onEscape.run();
            }
        });
    }

    /**
     * Shrinks the window to its screen's usable area and moves it fully onto it.
     */
    public static void fitToScreen(Window window) {
        GraphicsConfiguration configuration = window.getGraphicsConfiguration();
        Rectangle area = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        area.setBounds(area.x + insets.left, area.y + insets.top,
                area.width - insets.left - insets.right, area.height - insets.top - insets.bottom);
        int width = Math.min(window.getWidth(), area.width);
        int height = Math.min(window.getHeight(), area.height);
        int x = Math.max(area.x, Math.min(window.getX(), area.x + area.width - width));
        int y = Math.max(area.y, Math.min(window.getY(), area.y + area.height - height));
        window.setBounds(x, y, width, height);
    }

    /**
     * The window that holds the component, the component itself when it is a window, or null.
     */
    public static Window resolveOwner(Component parent) {
        return parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
    }
}
