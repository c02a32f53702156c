/*
 * Claims every directory source at priority 100 and builds a read-only panel of three stacked
 * labels. Each label is a localized message filled from the context's source: its name, its path
 * and its stored metadata.
 */
package com.vd.txviewer.directory;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Shows a folder's name, path and the item count the source took when it was built. */
public final class DirectoryInfoRenderer implements ViewerRenderer {
    @Override
    public String id() {
        return "directory";
    }

    @Override
    public String displayName() {
        return "Folder";
    }

    @Override
    public int priority() {
        return 100;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Only the source kind is tested, so a directory is claimed whatever its extension or
        // sample bytes.
        return probe.sourceKind() == ViewerSourceKind.DIRECTORY;
    }

    /** No I/O: the item count comes from the source's "itemCount" metadata. */
    @Override
    public JComponent createComponent(ViewerContext context) {
        ViewerMessages messages = context.messages();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The 12-pixel empty border on every side keeps the labels off the panel's edges.
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(messages.text("txviewer.directory.name", context.source().displayName())));
        panel.add(new JLabel(messages.text("txviewer.directory.path", context.source().displayPath())));
        // A source without "itemCount" metadata shows "?" rather than a blank or a failure.
        panel.add(new JLabel(messages.text("txviewer.directory.item_count",
                context.source().metadata().getOrDefault("itemCount", "?"))));
        return panel;
    }
}
