/*
 * Wraps a TyrixTabStrip for the panel host, turning tab sessions into tab descriptors and
 * forwarding the strip's user actions to the host. Each rebuild maps sessions in list order, so
 * the strip's tab index i always refers to sessions.get(i), and the indexes passed back through
 * the callbacks can be used against that same list. The remaining methods pass configuration
 * straight through to the strip.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.settings.model.TabStripColors;

import java.awt.Component;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;

final class PanelHostTabStrip {
    private final TyrixTabStrip tabStrip = new TyrixTabStrip();

    JPanel header() {
        return tabStrip.header();
    }

    void setUiActionRunner(Consumer<Runnable> uiActionRunner) {
        tabStrip.setUiActionRunner(uiActionRunner);
    }

    void setVisibilityChangeListener(Runnable visibilityChangeListener) {
        tabStrip.setVisibilityChangeListener(visibilityChangeListener);
    }

    void setForceHeaderVisible(boolean forceHeaderVisible) {
        tabStrip.setForceHeaderVisible(forceHeaderVisible);
    }

    void setColors(TabStripColors colors) {
        tabStrip.setColors(colors);
    }

    /**
     * A new adapter is created on each rebuild and closes over the given callbacks. Each tab
     * carries the session title and its persisted location string.
     */
    void rebuild(
            List<PanelTabSession> sessions,
            int activeTabIndex,
            boolean hostActive,
            Callbacks callbacks
    ) {
        List<TyrixTabStrip.Tab> tabs = sessions.stream()
                .map(session -> new TyrixTabStrip.Tab(
                        session.title(),
                        session.persistedLocation()
                ))
                .toList();
        tabStrip.rebuild(tabs, activeTabIndex, hostActive, new TyrixTabStrip.Callbacks() {
            @Override
            public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
                callbacks.onSelectTab(tabIndex, requestActivation, requestFocus);
            }

            @Override
            public void onCloseTab(int tabIndex) {
                callbacks.onCloseTab(tabIndex);
            }

            // The strip's new-tab request is routed to duplicating the active tab rather than
            // opening a blank one.
            @Override
            public void onOpenNewTab() {
                callbacks.onOpenDuplicateActiveTab();
            }

            @Override
            public void onCloseCurrentTab() {
                callbacks.onCloseCurrentTab();
            }

            @Override
            public boolean canCloseCurrentTab() {
                return callbacks.canCloseCurrentTab();
            }

            @Override
            public Component focusRestoreTarget() {
                return callbacks.focusRestoreTarget();
            }
        });
    }

    /**
     * Tab indexes in these methods are positions in the session list passed to the latest rebuild.
     */
    interface Callbacks {
        void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus);

        void onCloseTab(int tabIndex);

        void onOpenDuplicateActiveTab();

        void onCloseCurrentTab();

        boolean canCloseCurrentTab();

        Component focusRestoreTarget();
    }
}
