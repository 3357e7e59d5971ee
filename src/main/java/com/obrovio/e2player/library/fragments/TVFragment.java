/*
 * Builds the TV screen by placing a services list and, when the layout has a slot for it, a video
 * player as child fragments. In portrait it sets the video container's height to 16:9 of the
 * screen width.
 */
package com.obrovio.e2player.library.fragments;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.eltalor.gbplayer2.R;

public class TVFragment extends Fragment {

    private View mView;
    private ServicesFragment mServicesFragment = null;
    private VideoFragment mVideoFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tv_view, container, false);

        mServicesFragment = (ServicesFragment)getChildFragmentManager()
                .findFragmentByTag("tv_services");

        mVideoFragment = (VideoFragment)getChildFragmentManager()
                .findFragmentByTag("tv_video");

        // Child fragments found by tag (the tab was attached before) are reused, not added again.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (mServicesFragment == null) {
            mServicesFragment = new ServicesFragment();
            ft.add(R.id.service_fragment_container, mServicesFragment, "tv_services");
        }

        // The video child is added only when the current layout has its container.
        if (mVideoFragment == null && mView.findViewById(R.id.video_fragment_container) != null) {
            mVideoFragment = new VideoFragment();
            ft.add(R.id.video_fragment_container, mVideoFragment,"tv_video");
        }
        // The commit is scheduled rather than run at once, so the children's views attach after
        // this method returns.
        ft.commit();

        //Resizing portrait video
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            LinearLayout layout = (LinearLayout)mView.findViewById(R.id.video_fragment_container);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // The division runs before the multiplication and truncates first, so a width of 1080
            // gives 1080/16 = 67, times 9 = 603 pixels rather than 607.
            params.height = (width / 16) * 9;
            layout.setLayoutParams(params);
        }

        return mView;
    }

}
