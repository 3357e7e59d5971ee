package com.obrovio.e2player.library.wizard.model;

/**
 * Callbacks for changes in the wizard model.
 */
public interface ModelCallbacks {
    /**
     * Receives the page whose stored data changed.
     */
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
