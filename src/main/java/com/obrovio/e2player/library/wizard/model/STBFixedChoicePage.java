package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.STBChoiceFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fixed choice page. Used by STBChoiceFragment to store choices.
 *
 */
public class STBFixedChoicePage extends Page {
    /**
     * Filled only by setChoices, which appends; the list is never cleared.
     */
    protected ArrayList<String> mChoices = new ArrayList<>();

    // Page context.
    protected Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public STBFixedChoicePage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        mContext = context;
    }

    /**
     * Instantiates a new STBChoiceFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return STBChoiceFragment.create(getKey());
    }

    public String getOptionAt(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getOptionCount() - 1.
        return mChoices.get(position);
    }

    public int getOptionCount() {
        return mChoices.size();
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Unlike the other pages, items here use the three-argument ReviewItem constructor. The
        // selected choice is shown under the "description" key.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_description),
                mData.getString("description"), "description"));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_enabled),
                mData.getString("transcoderenabled"), "transcoderenabled"));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_type),
                mData.getString("transcodertype"), "transcodertype"));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_zapbeforestream),
                mData.getString("zapbeforestream"), "zapbeforestream"));
    }

    /**
     * Returns true if the page is considered completed. A description must be set.
     */
    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString("description"));
    }

    /**
     * Set the choices.
     * @param choices Choice list
     * @return STBFixedChoicePage instance
     */
    public STBFixedChoicePage setChoices(String... choices) {
        // This appends rather than replaces, so calling setChoices twice keeps the earlier choices
        // and may duplicate them.
        mChoices.addAll(Arrays.asList(choices));
        return this;
    }

    /**
     * Set the choices.
     * @param choices Choice list
     * @return STBFixedChoicePage instance
     */
    public STBFixedChoicePage setChoices(List<String> choices) {
        mChoices.addAll(choices);
        return this;
    }

    /**
     * Set the selected choice.
     * @param value Selected value
     * @return STBFixedChoicePage instance
     */
    public STBFixedChoicePage setValue(String value) {
        // The selection is stored under "description", which is what isCompleted() checks, so a
        // non-empty value completes the page.
        mData.putString("description", value);
        return this;
    }
}
