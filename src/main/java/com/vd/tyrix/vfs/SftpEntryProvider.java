package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Placeholder until SFTP connections come (issue 16): it has only its id, so callers can tell SFTP
 * locations apart; it lists and opens nothing.
 */
public final class SftpEntryProvider implements EntryProvider {
    public static final String ID = "sftp";

    SftpEntryProvider() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean includeHidden) throws IOException {
        throw new IOException(I18n.tr("error.sftp_not_connected"));
    }

    @Override
    public List<FileItem> listChildren(EntryRef directory, boolean includeHidden) throws IOException {
        throw new IOException(I18n.tr("error.sftp_not_connected"));
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        return null;
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        return null;
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        throw new IOException(I18n.tr("error.sftp_not_connected"));
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        return null;
    }

    @Override
    public PanelLocation locationForPersistenceKey(String key) {
        return null;
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        return entry.path();
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        throw new IOException(I18n.tr("error.sftp_not_connected"));
    }
}
