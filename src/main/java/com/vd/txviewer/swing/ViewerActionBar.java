package com.vd.txviewer.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/** Builds the toolbar rows shown above viewer content. */
public final class ViewerActionBar {
    private ViewerActionBar() {
    }

    /** A left-aligned row for buttons, fields and labels. */
    public static JPanel panel() {
        return new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
    }

    /** A short vertical line between groups of controls. */
    public static JComponent separator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new Dimension(2, 22));
        return separator;
    }

    /** A button that runs the action when pressed. */
    public static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(event -> action.run());
        return button;
    }
}
