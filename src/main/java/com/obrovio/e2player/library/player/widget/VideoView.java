package com.obrovio.e2player.library.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The picture of the VideoSession. Lends the session its surface while the surface exists and
 * sizes itself by the session's aspect mode: auto keeps the video's own shape, 16:9 and 4:3 force
 * theirs, all fitting inside the area; crop keeps the video's shape and covers the area.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        VideoSession session = VideoSession.getInstance();
        int mode = session.getAllAspectRatio()[session.getCurrentAspectRatio()];
        float ratio = 0;
        if (mode == 4) {
            ratio = 16f / 9;
        } else if (mode == 5) {
            ratio = 4f / 3;
        } else if (session.getVideoHeight() > 0) {
            ratio = (float) session.getVideoWidth() / session.getVideoHeight();
        }
        // Until the video size is known the picture fills the area.
        if (ratio > 0 && width > 0 && height > 0) {
            boolean wider = ratio > (float) width / height;
            if (wider != (mode == 1)) {
                height = Math.round(width / ratio);
            } else {
                width = Math.round(height * ratio);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VideoSession.getInstance().attach(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VideoSession.getInstance().detach(this);
    }
}
