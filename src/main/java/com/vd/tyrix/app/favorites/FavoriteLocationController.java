package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.app.favorites.FavoriteLocationService.FavoriteChange;
import com.vd.tyrix.app.favorites.FavoriteLocationService.FavoriteChangeStatus;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

/**
 * The Favorites menu's actions on the active panel's location. Each change is reported in the
 * status bar.
 */
public final class FavoriteLocationController {
    private final Component parent;
    private final Supplier<FilePanel> activePanel;
    private final Consumer<String> statusSink;
    private final FavoriteLocationService service;

    public FavoriteLocationController(Component parent, Supplier<FilePanel> activePanel, Consumer<String> statusSink,
            PanelPersistenceService panelPersistenceService) {
        this.parent = parent;
        this.activePanel = activePanel;
        this.statusSink = statusSink;
        this.service = new FavoriteLocationService(panelPersistenceService);
    }

    public void addCurrent() {
        report(service.add(currentLocation()));
    }

    public void removeCurrent() {
        report(service.remove(currentLocation()));
    }

    /**
     * Swaps the current location's favorite with its neighbour offset places away; NOT_FOUND
     * when the location is not a favorite.
     */
    public void moveCurrent(int offset) {
        List<FavoriteLocation> favorites = service.favorites();
        int index = FavoriteLocationChooserDialog.currentIndex(favorites, currentLocation());
        report(index < 0 ? new FavoriteChange(FavoriteChangeStatus.NOT_FOUND, null)
                : service.move(favorites.get(index), offset));
    }

    /**
     * Shows the valid favorites with the current location marked and selected, and opens the
     * choice in the active panel. A choice that no longer resolves only shows a message.
     */
    public void goTo() {
        List<FavoriteLocation> favorites = service.favorites().stream().filter(FavoriteLocation::valid).toList();
        int currentIndex = FavoriteLocationChooserDialog.currentIndex(favorites, currentLocation());
        String title = I18n.tr("dialog.favorites_title");
        FavoriteLocation chosen = FavoriteLocationChooserDialog.show(parent, title, favorites, currentIndex,
                currentIndex);
        if (chosen == null) {
            return;
        }
        PanelLocation location = service.resolve(chosen);
        if (location == null) {
            JOptionPane.showMessageDialog(parent, I18n.tr("dialog.favorite_missing", chosen.displayPath()), title,
                    JOptionPane.WARNING_MESSAGE);
        } else {
            activePanel.get().navigateToLocation(location);
        }
    }

    private PanelLocation currentLocation() {
        return activePanel.get().getCurrentLocation();
    }

    private void report(FavoriteChange change) {
        PanelLocation location = currentLocation();
        statusSink.accept(I18n.tr("status.favorite_" + change.status().name().toLowerCase(Locale.ROOT),
                location == null ? "" : location.displayPath()));
    }
}
