/*
 * Shows a modal list of favorite locations and returns the one the user picks, or null. show drops
 * null and invalid entries, preselects a clamped index, and marks the entry at currentIndex
 * through a two-line HTML renderer. The open button, a left double-click and Enter all run one
 * shared action that stores the selection in a holder and disposes the window. Cancel and Escape
 * clear the holder instead. Because the dialog is modal, setVisible blocks until it is disposed,
 * and the holder is read afterwards.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

final class FavoriteLocationChooserDialog {
    /**
     * Preferred size of the list's scroll pane; pack() sizes the dialog from it, and fitToScreen
     * runs afterwards.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(460, 320);

    private FavoriteLocationChooserDialog() {
    }

    /**
     * Returns null when the user cancels, presses Escape, closes the window, or the filtered list
     * is empty.
     */
    static FavoriteLocation show(
            Component parent,
            String title,
            List<FavoriteLocation> favorites,
            int selectedIndex,
            int currentIndex) {
        // A null list becomes empty; null and invalid entries are removed, so selectedIndex and
        // the renderer's index refer to positions in this filtered list.
        List<FavoriteLocation> effectiveFavorites = favorites == null
                ? List.of()
                : favorites.stream()
                        .filter(favorite -> favorite != null && favorite.valid())
                        .toList();

        JList<FavoriteLocation> list = new JList<>(effectiveFavorites.toArray(FavoriteLocation[]::new));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new FavoriteRenderer(currentIndex));
        if (!effectiveFavorites.isEmpty()) {
            // Clamps into the list, for example with 3 entries an index of 7 becomes min(2, 7) = 2
            // and an index of -1 becomes max(0, -1) = 0.
            int clampedIndex = Math.max(0, Math.min(effectiveFavorites.size() - 1, selectedIndex));
            list.setSelectedIndex(clampedIndex);
            list.ensureIndexIsVisible(clampedIndex);
        }

        JButton openButton = new JButton(I18n.tr("button.open"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        JLabel statusLabel = new JLabel(" ");

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.add(statusLabel, BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(openButton, cancelButton), BorderLayout.EAST);

        // A holder object is needed because the lambdas below cannot assign to a local variable;
        // its field is read after setVisible returns.
        ResultHolder resultHolder = new ResultHolder();
        // Does nothing when no row is selected; otherwise it records the choice and disposes the
        // window, which ends the modal wait in show.
        Runnable openSelected = () -> {
            FavoriteLocation selected = list.getSelectedValue();
            if (selected == null) {
                return;
            }
            resultHolder.favorite = selected;
            Window window = SwingUtilities.getWindowAncestor(list);
            if (window != null) {
                window.dispose();
            }
        };

        openButton.addActionListener(e -> openSelected.run());
        cancelButton.addActionListener(e -> {
            resultHolder.favorite = null;
            Window window = SwingUtilities.getWindowAncestor(cancelButton);
            if (window != null) {
                window.dispose();
            }
        });

        // Open is enabled only while a row is selected; the explicit call below sets the initial
        // state, because the listener only fires on later changes.
        list.addListSelectionListener(event -> openButton.setEnabled(list.getSelectedValue() != null));
        openButton.setEnabled(list.getSelectedValue() != null);

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left-button double-click opens; single clicks just change the selection.
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    openSelected.run();
                }
            }
        });

        // Enter is bound in the list's focused input map, so it opens the selection whenever the
        // list has focus.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedFavorite");
        list.getActionMap().put("openSelectedFavorite", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelected.run();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        // DOCUMENT_MODAL makes setVisible block until the dialog is disposed; closing it with the
        // window button leaves the holder at its initial null.
        JDialog dialog = new JDialog(resolveOwner(parent), title, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, () -> {
            resultHolder.favorite = null;
            dialog.dispose();
        });
        // The list is supplied as the component that gets focus in the dialog.
        FocusSupport.installDialogFocus(dialog, () -> list);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return resultHolder.favorite;
    }

    /**
     * Returns the provider label, with the localized current marker appended after a bullet for
     * the current entry; a null favorite gives an empty string.
     */
    static String secondaryText(FavoriteLocation favorite, boolean current) {
        if (favorite == null) {
            return "";
        }
        String providerLabel = providerLabel(favorite.providerId());
        if (!current) {
            return providerLabel;
        }
        return providerLabel + " • " + I18n.tr("dialog.favorite_current_marker");
    }

    /**
     * Returns the first index whose provider id and trimmed persistence key both match the
     * location, or -1 when the inputs are null or empty or nothing matches.
     */
    static int currentIndex(List<FavoriteLocation> favorites, PanelLocation currentLocation) {
        if (favorites == null || favorites.isEmpty() || currentLocation == null) {
            return -1;
        }
        String currentKey = persistenceKey(currentLocation);
        for (int index = 0; index < favorites.size(); index++) {
            FavoriteLocation favorite = favorites.get(index);
            if (favorite != null && favorite.sameLocation(currentLocation.providerId(), currentKey)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Null keys and runtime failures from the provider both become an empty string; other keys are
     * trimmed before comparison.
     */
    private static String persistenceKey(PanelLocation location) {
        if (location == null) {
            return "";
        }
        try {
            String key = location.provider().persistenceKey(location);
            return key == null ? "" : key.trim();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * Known provider ids map to translated labels; an unknown non-blank id is shown as is, and a
     * null or blank id gives an empty string.
     */
    private static String providerLabel(String providerId) {
        return switch (providerId == null ? "" : providerId) {
            case "local" -> I18n.tr("log.provider.local");
            case "zip" -> I18n.tr("log.provider.zip");
            case "tar" -> I18n.tr("log.provider.tar");
            case "compressed" -> I18n.tr("log.provider.compressed");
            case "ftp" -> I18n.tr("log.provider.ftp");
            case "sftp" -> I18n.tr("log.provider.sftp");
            case "smb" -> I18n.tr("log.provider.smb");
            case "webdav" -> I18n.tr("log.provider.webdav");
            case "s3" -> I18n.tr("log.provider.s3");
            case "trash" -> I18n.tr("log.provider.trash");
            case "ar" -> I18n.tr("log.provider.ar");
            case "xar" -> I18n.tr("log.provider.xar");
            default -> providerId == null || providerId.isBlank() ? "" : providerId;
        };
    }

    private static Window resolveOwner(Component parent) {
        return DialogUi.resolveOwner(parent);
    }

    private static final class ResultHolder {
        private FavoriteLocation favorite;
    }

    /**
     * Renders each favorite as its display path with the secondary text on a smaller second line.
     */
    private static final class FavoriteRenderer extends DefaultListCellRenderer {
        private final int currentIndex;

        private FavoriteRenderer(int currentIndex) {
            this.currentIndex = currentIndex;
        }

        @Override
        public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The renderer component is reused for every cell, so the tooltip is cleared each time
            // before the text is set.
            setToolTipText(null);
            if (value instanceof FavoriteLocation favorite) {
                setText("<html>" + escapeHtml(favorite.displayPath()) + "<br>"
                        + "<span style='font-size:small;'>"
                        + escapeHtml(secondaryText(favorite, index == currentIndex))
                        + "</span></html>");
                setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            }
            return this;
        }
    }

    /**
     * The ampersand is replaced first so the entities added next are not escaped again; for
     * example a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

}
