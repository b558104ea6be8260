/*
 * Holds only a listener interface for per-thread draft changes.
 */
package com.zenletor.mmsfolder.util;

public class DraftCache {

    public interface OnDraftChangedListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }
}
