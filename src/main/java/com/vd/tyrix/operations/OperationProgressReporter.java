/*
 * Sends progress events that carry no counts. One is a phase message sent before totals exist; the
 * other is a wrapper around a children lister that announces each folder before listing it.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;

final class OperationProgressReporter {
    private OperationProgressReporter() {
    }

    /**
     * Reports a step before counting starts, such as "Preparing copy...".
     */
    static void phase(OperationProgressListener listener, OperationType type, String message) {
        listener.onProgress(new OperationProgress(type, null, null, 0, 0, 0L, 0L, message));
    }

    /**
     * Reports each folder as the lister reads it.
     */
    static OperationChildrenLister withDirectoryListingProgress(OperationType type, OperationProgressListener listener,
                                                                OperationChildrenLister lister) {
        // The event goes out before the wrapped lister runs, so a slow or failing listing still
        // shows which folder was being read.
        return parent -> {
            String label = OperationEntryLabels.labelPath(parent);
            listener.onProgress(new OperationProgress(type, label, null, 0, 0, 0L, 0L,
                    I18n.tr("status.scanning_item", parent.fileName())));
            return lister.childrenOf(parent);
        };
    }
}
