package com.obrovio.e2player.library.wizard.model;

import java.util.ArrayList;

/**
 * Node of the wizard page tree.
 */
public interface PageTreeNode {
    /**
     * Appends pages to dest instead of returning a new list.
     */
    void flattenCurrentPageSequence(ArrayList<Page> dest);
    Page findByKey(String key);
}
