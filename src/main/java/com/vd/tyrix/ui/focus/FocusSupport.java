/*
 * Makes a dialog give the keyboard focus to a supplied component when it opens, and again on
 * activation whenever nothing inside it holds the focus.
 */
package com.vd.tyrix.ui.focus;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.JDialog;

public final class FocusSupport {
    private FocusSupport() {
    }

    /**
     * Gives the keyboard focus to the component each time the dialog opens.
     */
    public static void installDialogFocus(JDialog dialog, Supplier<? extends Component> initialFocus) {
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                focus();
            }

            @Override
            public void windowActivated(WindowEvent event) {
                // Only when no component owns the focus, so coming back to the dialog leaves the
                // focus where the user put it.
                if (dialog.getFocusOwner() == null) {
                    focus();
                }
            }

            private void focus() {
                // The supplier is asked on each event; a null result changes nothing.
                Component target = initialFocus.get();
                if (target != null) {
                    target.requestFocusInWindow();
                }
            }
        });
    }
}
