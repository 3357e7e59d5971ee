/*
 * Turns a picture of a remote control into a working remote. Touches on the image are mapped into
 * a fixed coordinate space 1200 units wide and matched against a list of rectangular
 * VirtualButtons. The first hit sends its command code through ConnectionManager and vibrates the
 * device. The button list is filled after the touch listener is set, which works because touches
 * only arrive once the view is shown. mIsValid carries state between the events of one gesture: a
 * press arms it, a cancel disarms it, and only a release while armed is matched.
 */
package com.obrovio.e2player.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrovio.e2player.library.data.ConnectionManager;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class RemoteFragment extends Fragment {

    View mView;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_CANCEL. Other actions such as ACTION_MOVE leave it
     * unchanged, so a drag that ends over a different button still triggers that button.
     */
    boolean mIsValid = false;

    List<VirtualButton> mButtons;


    /**
     * A rectangle in the 1200-wide image space, bound to one ConnectionManager command code.
     */
    public class VirtualButton {
        int mX, mY, mWidth, mHeight, mCmd;

        public VirtualButton(int x, int y, int width, int height, int cmd) {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            mCmd = cmd;
        }

        /**
         * Edges are inclusive, so a button of width 226 at x 48 covers x 48 through 274, which is
         * 227 columns.
         */
        public boolean HitCoordinates(int x, int y) {
            return ((x >= mX) && (x <= mX + mWidth) && (y >= mY) && (y <= mY + mHeight));
        }

        /**
         * Sends the command through the ConnectionManager singleton, passing null as the second
         * argument.
         */
        public void Run() {
            Log.d("TEST", "Run cmd " + mCmd);
            ConnectionManager.getInstance().remote(mCmd, null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.remote_view, container, false);

        final ImageView imageView = (ImageView) mView.findViewById(R.id.imageView);
        imageView.setClickable(true);
        // Map touches on the remote image (1200 units wide) to the virtual buttons
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    mIsValid = true;
                else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    mIsValid = false;
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mIsValid) {
                        // One scale factor taken from the width is applied to both axes, so the y
                        // values in the button table are in the same width-based units. For
                        // example, an image 600 pixels wide gives a factor of 0.5. A touch at
                        // (226, 795) then maps to (452, 1590), which is inside the OK rectangle.
                        float factor = (float)imageView.getWidth() / 1200;
                        int x = (int) (event.getX() / factor);
                        int y = (int) (event.getY() / factor);
                        // Buttons are tested in list order and the loop stops at the first hit, so
                        // where rectangles overlap the earlier entry wins. A release outside every
                        // button sends nothing.
                        for (VirtualButton but : mButtons) {
                            if (but.HitCoordinates(x, y)) {
                                but.Run();
                                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);
                                break;
                            }
                        }
                        Log.d("TEST", String.valueOf(imageView.getWidth()));
                        Log.d("TEST", String.valueOf(event.getX()) + " " + String.valueOf(event.getY()));
                    }
                }

                // Consuming ACTION_DOWN is what makes Android deliver the later events of the
                // gesture, including UP and CANCEL, to this listener.
                return true; // indicate event was handled
            }
        });


        // Each entry is x, y, width, height in the 1200-wide image space, listed from the top of
        // the picture downwards: power, digit pad, channel and colour keys, volume, function keys,
        // side keys, arrows and OK.
        mButtons = new ArrayList<VirtualButton>();
        mButtons.add(new VirtualButton(336, 78,  226, 169, ConnectionManager.CMD_POWER));
        mButtons.add(new VirtualButton(48, 267,  226, 169, ConnectionManager.CMD_1));
        mButtons.add(new VirtualButton(336, 267,  226, 169, ConnectionManager.CMD_2));
        mButtons.add(new VirtualButton(629, 267, 226, 169, ConnectionManager.CMD_3));
        mButtons.add(new VirtualButton(48, 468,  226, 169, ConnectionManager.CMD_4));
        mButtons.add(new VirtualButton(336, 468,  226, 169, ConnectionManager.CMD_5));
        mButtons.add(new VirtualButton(629, 468, 226, 169, ConnectionManager.CMD_6));
        mButtons.add(new VirtualButton(48, 662,  226, 169, ConnectionManager.CMD_7));
        mButtons.add(new VirtualButton(336, 662,  226, 169, ConnectionManager.CMD_8));
        mButtons.add(new VirtualButton(629, 662, 226, 169, ConnectionManager.CMD_9));
        mButtons.add(new VirtualButton(48, 850,  226, 169, ConnectionManager.CMD_MINOR));
        mButtons.add(new VirtualButton(336, 850,  226, 169, ConnectionManager.CMD_0));
        mButtons.add(new VirtualButton(629, 850, 226, 169, ConnectionManager.CMD_MAJOR));

        mButtons.add(new VirtualButton(904, 468, 226, 169, ConnectionManager.CMD_CH_UP));
        mButtons.add(new VirtualButton(904, 850, 226, 169, ConnectionManager.CMD_CH_DOWN));

        mButtons.add(new VirtualButton(48, 1078,  226, 166, ConnectionManager.CMD_RED));
        mButtons.add(new VirtualButton(336, 1078,  226, 169, ConnectionManager.CMD_GREEN));
        mButtons.add(new VirtualButton(629, 1078, 226, 169, ConnectionManager.CMD_YELLOW));
        mButtons.add(new VirtualButton(904, 1078, 226, 169, ConnectionManager.CMD_BLUE));

        mButtons.add(new VirtualButton(904, 1325, 226, 169, ConnectionManager.CMD_VOLUME_UP));
        mButtons.add(new VirtualButton(904, 1649, 226, 169, ConnectionManager.CMD_VOLUME_DOWN));

        mButtons.add(new VirtualButton(63, 1925,  181, 169, ConnectionManager.CMD_FAV));
        mButtons.add(new VirtualButton(351, 1925,  181, 169, ConnectionManager.CMD_EXIT));
        mButtons.add(new VirtualButton(662, 1925, 181, 169, ConnectionManager.CMD_EPG));
        mButtons.add(new VirtualButton(925, 1925, 181, 169, ConnectionManager.CMD_MUTE));
        mButtons.add(new VirtualButton(63, 2133,  181, 169, ConnectionManager.CMD_HISTORY));
        mButtons.add(new VirtualButton(351, 2133,  181, 169, ConnectionManager.CMD_STOP));
        mButtons.add(new VirtualButton(662, 2133, 181, 169, ConnectionManager.CMD_PLAY));
        mButtons.add(new VirtualButton(925, 2133, 181, 169, ConnectionManager.CMD_REC));
        mButtons.add(new VirtualButton(63, 2343,  181, 169, ConnectionManager.CMD_TEXT));
        mButtons.add(new VirtualButton(351, 2343,  181, 169, ConnectionManager.CMD_REW));
        mButtons.add(new VirtualButton(662, 2343, 181, 169, ConnectionManager.CMD_PAUSE));
        mButtons.add(new VirtualButton(925, 2343, 181, 169, ConnectionManager.CMD_FFW));
        mButtons.add(new VirtualButton(63, 2560,  181, 169, ConnectionManager.CMD_TV));
        mButtons.add(new VirtualButton(351, 2560,  181, 169, ConnectionManager.CMD_ASPECT));
        mButtons.add(new VirtualButton(662, 2560, 181, 169, ConnectionManager.CMD_TIMER));
        mButtons.add(new VirtualButton(925, 2560, 181, 169, ConnectionManager.CMD_PIP));

        mButtons.add(new VirtualButton(45, 1322,  125, 225, ConnectionManager.CMD_INFO));
        mButtons.add(new VirtualButton(727, 1322,  125, 225, ConnectionManager.CMD_MENU));
        mButtons.add(new VirtualButton(45, 1625,  125, 225, ConnectionManager.CMD_AUDIO));
        mButtons.add(new VirtualButton(727, 1625,  125, 225, ConnectionManager.CMD_VIDEO));

        mButtons.add(new VirtualButton(205, 1521,  122, 122, ConnectionManager.CMD_LEFT));
        mButtons.add(new VirtualButton(570, 1521,  122, 122, ConnectionManager.CMD_RIGHT));
        mButtons.add(new VirtualButton(390, 1337,  122, 122, ConnectionManager.CMD_UP));
        mButtons.add(new VirtualButton(390, 1710,  122, 122, ConnectionManager.CMD_DOWN));


        // The OK rectangle (x 383 to 525, y 1520 to 1662) touches none of the four arrow
        // rectangles, so list order never decides between them.
        mButtons.add(new VirtualButton(383, 1520,  142, 142, ConnectionManager.CMD_OK));

        return mView;
    }

}
