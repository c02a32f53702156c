package com.vd.tyrix.ui.focus;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.JDialog;

/**
 * Focus handling shared by the application's dialogs.
 */
public final class FocusSupport {
    private FocusSupport() {
    }

    /**
     * Gives the supplied component the focus when the dialog opens; a null component is skipped.
     */
    public static void installDialogFocus(JDialog dialog, Supplier<? extends Component> initialFocus) {
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                Component component = initialFocus.get();
                if (component != null) {
                    component.requestFocusInWindow();
                }
            }
        });
    }
}
