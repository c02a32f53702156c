/*
 * Static helpers that build and finish the program's dialogs: a padded content panel,
 * right-aligned button rows, width-capped labels, an Escape binding, owner lookup and sizing to
 * the screen. Callers put content together with contentPanel and buttonRow, then pack and position
 * the window, and call fitToScreen last so the clamp sees its final bounds. GAP is the only state,
 * and it is a constant.
 */
package com.vd.tyrix.app.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The shared layout pieces of the program's dialogs.
 */
public final class DialogUi {
    /**
     * Pixel spacing between the content panel's regions and around its edge; the left and right
     * edges get 2 more.
     */
    private static final int GAP = 10;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DialogUi() {
    }

    /**
     * A label no wider than maxWidthPx; longer text is cut with "..." and shown whole as a tooltip.
     */
    public static JLabel cappedWidthLabel(String text, int maxWidthPx) {
        JLabel label = new JLabel();
        setCappedWidthLabelText(label, text, maxWidthPx);
        return label;
    }

    /**
     * Resetting the preferred size to null first makes getPreferredSize measure the new text, not
     * the cap from an earlier call. The natural height is kept and the width is clamped: a text
     * 900 pixels wide with a cap of 760 becomes 760 and is cut by the label, while a 300 pixel
     * text keeps 300.
     */
    public static void setCappedWidthLabelText(JLabel label, String text, int maxWidthPx) {
        label.setText(text);
        label.setToolTipText(text);
        label.setPreferredSize(null);
        Dimension size = label.getPreferredSize();
        label.setPreferredSize(new Dimension(Math.min(size.width, maxWidthPx), size.height));
    }

    /**
     * A padded panel with an optional header on top, the center and a footer at the bottom.
     */
    public static JPanel contentPanel(Component header, Component center, Component footer) {
        JPanel panel = new JPanel(new BorderLayout(GAP, GAP));
        // Pads 10 pixels at the top and bottom and 12 at the sides.
        panel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP + 2, GAP, GAP + 2));
        if (header != null) {
            panel.add(header, BorderLayout.NORTH);
        }
        panel.add(center, BorderLayout.CENTER);
        if (footer != null) {
            panel.add(footer, BorderLayout.SOUTH);
        }
        return panel;
    }

    /**
     * In the center of a BorderLayout the bar stretches to the panel's full width.
     */
    public static JComponent progressBarPanel(JProgressBar progressBar) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Buttons aligned to the right, in the given order.
     */
    public static JPanel buttonRow(JButton... buttons) {
        // Buttons sit 6 pixels apart with no vertical gap.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        for (JButton button : buttons) {
            row.add(button);
        }
        return row;
    }

    public static void applyDialogChrome(JDialog dialog) {
        dialog.setResizable(true);
        // A look and feel that reads this root pane property hides the icon in the title bar.
        dialog.getRootPane().putClientProperty("JRootPane.titleBarShowIcon", false);
    }

    /**
     * Shrinks and moves the window so that it lies wholly on its screen.
     */
    public static void fitToScreen(Window window) {
        GraphicsConfiguration configuration = window.getGraphicsConfiguration();
        // Without a graphics configuration there is no screen to measure, so the window is left as
        // it is.
        if (configuration == null) {
            return;
        }
        Rectangle screen = configuration.getBounds();
        // The insets remove areas the system reserves on the screen, such as a task bar, from the
        // usable rectangle.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        Rectangle usable = new Rectangle(screen.x + insets.left, screen.y + insets.top,
                screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom);
        Rectangle bounds = window.getBounds();
        // Shrinking comes first so the clamps below always have room. With usable x from 0 to 1920
        // and a window 800 wide at x 1500, x becomes max(0, min(1500, 1120)) = 1120, so the right
        // edge lands on 1920.
        bounds.width = Math.min(bounds.width, usable.width);
        bounds.height = Math.min(bounds.height, usable.height);
        bounds.x = Math.max(usable.x, Math.min(bounds.x, usable.x + usable.width - bounds.width));
        bounds.y = Math.max(usable.y, Math.min(bounds.y, usable.y + usable.height - bounds.height));
        window.setBounds(bounds);
    }

    public static void registerCloseOnEscape(JDialog dialog, Runnable onEscape) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has the
        // focus.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
        dialog.getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                onEscape.run();
            }
        });
    }

    /**
     * The window that holds the component, or the component itself when it is one.
     */
    public static Window resolveOwner(Component component) {
        // A null component gives null, since the cast lets null through.
        if (component == null || component instanceof Window) {
            return (Window) component;
        }
        // getWindowAncestor gives null for a component that is not inside a window.
        return SwingUtilities.getWindowAncestor(component);
    }
}
