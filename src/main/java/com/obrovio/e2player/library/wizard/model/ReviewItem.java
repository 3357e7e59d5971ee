package com.obrovio.e2player.library.wizard.model;

/**
 * One row of the wizard review: a label, the value shown and the data key it comes from.
 */
public class ReviewItem {
    private String mTitle;
    private String mDisplayValue;
    private String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }

    /**
     * The review lists items in page order, so the weight is not used.
     */
    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
        this(title, displayValue, pageKey);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }
}
