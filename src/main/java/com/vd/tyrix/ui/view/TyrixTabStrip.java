/*
 * Draws one Swing row of tab buttons, rebuilt in full on each rebuild call from the tab list and
 * the active index, and reports clicks through Callbacks. Every click, middle-button release and
 * button action goes through the settable action runner, which by default runs it at once.
 * Selecting, closing by button or adding a tab then hands keyboard focus back to the callbacks'
 * target. Colors and the forced-visibility flag are kept between calls: colors apply at the next
 * rebuild, while the flag applies at once.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TabStripColors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A row of tab buttons with a close button each and a "+" button. The header shows when there is
 * more than one tab, or always when forced.
 */
public final class TyrixTabStrip {
    /**
     * Left-aligned, with 2 pixels between buttons and 1 above and below.
     */
    private final JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
    private Consumer<Runnable> uiActionRunner = Runnable::run;
    private Runnable visibilityChangeListener = () -> { };
    private boolean forceHeaderVisible;
    private TabStripColors colors;

    public JPanel header() {
        return header;
    }

    public void setUiActionRunner(Consumer<Runnable> uiActionRunner) {
        // Null restores the default of running the action directly on the calling thread.
        this.uiActionRunner = uiActionRunner == null ? Runnable::run : uiActionRunner;
    }

    public void setVisibilityChangeListener(Runnable visibilityChangeListener) {
        this.visibilityChangeListener = visibilityChangeListener == null ? () -> { } : visibilityChangeListener;
    }

    public void setForceHeaderVisible(boolean forceHeaderVisible) {
        this.forceHeaderVisible = forceHeaderVisible;
        // The header holds a tab button per tab, a close button per tab only when there are two or
        // more, and "+". One tab gives 2 components and two tabs give 5, so more than 2 means
        // several tabs; before the first rebuild the count is 0.
        updateVisibility(header.getComponentCount() > 2);
    }

    public void setColors(TabStripColors colors) {
        // Only stored; the buttons pick up the colors at the next rebuild.
        this.colors = colors;
    }

    /**
     * Every call removes all buttons and creates new ones, so listeners from earlier calls go away
     * with their buttons. With null colors the default look is kept.
     */
    public void rebuild(List<Tab> tabs, int activeIndex, boolean hostActive, Callbacks callbacks) {
        header.removeAll();
        if (colors != null) {
            header.setBackground(colors.background());
        }
        for (int index = 0; index < tabs.size(); index++) {
            // The listeners below need an effectively final copy of the loop index.
            int tabIndex = index;
            Tab tab = tabs.get(index);
            JToggleButton button = new JToggleButton(tab.title(), index == activeIndex);
            button.setToolTipText(tab.location());
            button.setFocusable(false);
            // Bold marks the active tab only while its host is active; the toggle state alone
            // marks it otherwise.
            if (index == activeIndex && hostActive) {
                button.setFont(button.getFont().deriveFont(Font.BOLD));
            }
            if (colors != null) {
                button.setForeground(colors.foreground());
                button.setBackground(index == activeIndex ? colors.selectedBackground() : colors.background());
            }
            // Buttons are not focusable, so a click leaves focus where it was, and restoreFocus
            // then moves it to the target the callbacks name.
            button.addActionListener(event -> run(() -> {
                callbacks.onSelectTab(tabIndex, true, true);
                restoreFocus(callbacks);
            }));
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent event) {
                    // Checked on release, and unlike the close button it does not restore focus
                    // afterwards.
                    if (SwingUtilities.isMiddleMouseButton(event)) {
                        run(() -> callbacks.onCloseTab(tabIndex));
                    }
                }
            });
            header.add(button);
            // With a single tab no close button is made, so the strip never offers to close the
            // last tab.
            if (tabs.size() > 1) {
                JButton close = smallButton("\u00d7", I18n.tr("tab.close"));
                close.addActionListener(event -> run(() -> {
                    callbacks.onCloseTab(tabIndex);
                    restoreFocus(callbacks);
                }));
                header.add(close);
            }
        }
        JButton add = smallButton("+", I18n.tr("tab.new"));
        add.addActionListener(event -> run(() -> {
            callbacks.onOpenNewTab();
            restoreFocus(callbacks);
        }));
        header.add(add);
        updateVisibility(tabs.size() > 1);
        header.revalidate();
        header.repaint();
    }

    private void updateVisibility(boolean severalTabs) {
        // Forcing keeps the header up even for a single tab.
        boolean visible = forceHeaderVisible || severalTabs;
        // The listener runs only on a real change, so layout work is not repeated on every
        // rebuild.
        if (header.isVisible() != visible) {
            header.setVisible(visible);
            visibilityChangeListener.run();
        }
    }

    private void run(Runnable action) {
        uiActionRunner.accept(action);
    }

    private static void restoreFocus(Callbacks callbacks) {
        // A null target leaves focus unchanged.
        Component target = callbacks.focusRestoreTarget();
        if (target != null) {
            target.requestFocusInWindow();
        }
    }

    private static JButton smallButton(String text, String tooltip) {
        JButton button = new JButton(text);
        button.setToolTipText(tooltip);
        button.setFocusable(false);
        // An empty border of 2 pixels above and below and 5 at the sides keeps the glyph buttons
        // small.
        button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        return button;
    }

    /**
     * title is the button label and location its tooltip.
     */
    public record Tab(String title, String location) {
    }

    public interface Callbacks {
        /**
         * The strip always passes true for both flags when a tab button is clicked.
         */
        void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus);

        void onCloseTab(int tabIndex);

        void onOpenNewTab();

        void onCloseCurrentTab();

        boolean canCloseCurrentTab();

        Component focusRestoreTarget();
    }
}
