package com.obrovio.e2player.library.wizard.ui;

import com.obrovio.e2player.library.wizard.model.Page;

/**
 * Callbacks interface that pages can use to communicate with their containing activity.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the page stored under key; callers cast it to their page type.
     */
    Page onGetPage(String key);
}
