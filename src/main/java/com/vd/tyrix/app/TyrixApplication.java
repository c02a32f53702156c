/*
 * Program entry: installs the FlatLaf light look and feel, then creates and shows the main window
 * on the Swing event thread.
 */
package com.vd.tyrix.app;

import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.SwingUtilities;

public final class TyrixApplication {
    private TyrixApplication() {
    }

    public static void main(String[] args) {
        FlatLightLaf.setup();
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
