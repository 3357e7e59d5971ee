/*
 * Custom view that draws a scrollable programme grid: a header of half-hour time labels, one row
 * per service with its events drawn as boxes sized by duration, and a picon column on the left.
 * onDraw picks the visible rows from the vertical offset and calls drawRow for each one. drawRow
 * lays out events from mStartTimestamp, fills gaps, requests EPG data once per service and row,
 * and paints the picon over the left column. Scrolls and flings change mOffsetX and mOffsetY
 * through moveContent, and taps map a point to an event held in static fields that every instance
 * shares. onDraw expects setBouquet to have been called, and invalidate uses the fragment passed
 * to setEPGFragment, so both must be set before the first redraw.
 */
package com.obrovio.e2player.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Event;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.fragments.EPGFragment;

import de.eltalor.gbplayer2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class EPGView extends View
{
    /**
     * Cast to Activity when an EPG request completes, so the view must be created with an Activity
     * context.
     */
    private Context mContext = null;
    private Paint mPaint = null;
    private Bitmap mClock;
    /**
     * This field and the size fields below hold pixel values read from dimension resources in
     * init.
     */
    private int mFontSize;
    private int mTextMargin;
    private int mPiconAreaWidth;
    private int mPiconAreaHeight;
    private int mPiconLeftMargin;
    private int mPiconTopMargin;
    private int mHeaderHeight;
    private int mRowHeight;
    /**
     * Horizontal scale: one 30-minute slot is 30 * mPixelPerMin pixels wide.
     */
    private int mPixelPerMin;
    /**
     * Unix time in seconds shown at the left edge of the time area (x = mPiconAreaWidth) when
     * mOffsetX is 0.
     */
    private long mStartTimestamp;
    private int mTextColor;
    private int mTextSelectedColor;
    private int mBackgroundColor;
    private int mBackgroundHeaderColor;
    private int mBackgroundEmptyColor;
    private int mBackgroundSelectedColor;
    private int mHeaderSeparatorColor;
    private int mGridColor;
    private int mEmptyTextColor;
    private Bouquet mBouquet = null;
    private List<Service> mServices = null;
    /**
     * Scroll distances in pixels; moveContent keeps both at zero or above, and onDraw negates
     * them.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private GestureDetector mGestureDetector = null;
    private EPGFragment mEPGFragment = null;
    private SimpleDateFormat mHourFormat = null;
    private SimpleDateFormat mDateFormat = null;
    private Timer mTimer = new Timer();

    /**
     * The selection is static, so it is shared by every EPGView and outlives any single instance;
     * -1 means nothing is selected.
     */
    private static long mSelectedTimestamp = -1;
    private static int mSelectedRow = -1;
    private static Bouquet mSelectedBouquet = null;
    private static Service mSelectedService = null;
    private static Event mSelectedEvent = null;
    /**
     * Only the presence of a key matters, so each service and row pair is requested once for the
     * life of this view.
     */
    private Hashtable<String, Integer> mEPGRequested = new Hashtable<>();

    /**
     * These getters return what the last tap selected; they return null once a tap lands on no
     * event.
     */
    public static Bouquet getSelectedBouquet() {
        return mSelectedBouquet;
    }

    public static Service getSelectedService() {
        return mSelectedService;
    }

    public static Event getSelectedEvent() {
        return mSelectedEvent;
    }

    /**
     * Every constructor stores the context and runs init.
     */
    public EPGView(Context context)
    {
        super(context);
        mContext = context;
        init();
    }


    public EPGView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EPGView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init()
    {
        mClock = BitmapFactory.decodeResource(getResources(), R.drawable.icon_clock);
        mFontSize = getResources().getDimensionPixelSize(R.dimen.e2player_grid_font_size);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.e2player_grid_header_height);
        mRowHeight = getResources().getDimensionPixelSize(R.dimen.e2player_grid_row_height);
        mPixelPerMin = getResources().getDimensionPixelSize(R.dimen.e2player_grid_dp_per_min);
        mTextMargin = getResources().getDimensionPixelSize(R.dimen.e2player_grid_text_margin);
        mPiconAreaWidth = getResources().getDimensionPixelSize(R.dimen.e2player_grid_picon_area_width);
        mPiconAreaHeight = getResources().getDimensionPixelSize(R.dimen.e2player_grid_picon_area_height);
        mPiconLeftMargin = getResources().getDimensionPixelSize(R.dimen.e2player_grid_picon_left_margin);
        mPiconTopMargin = getResources().getDimensionPixelSize(R.dimen.e2player_grid_picon_top_margin);
        mBackgroundColor = getResources().getColor(R.color.e2player_epg_background);
        mBackgroundHeaderColor = getResources().getColor(R.color.e2player_epg_header_background);
        mBackgroundEmptyColor = getResources().getColor(R.color.e2player_epg_empty_background);
        mBackgroundSelectedColor = getResources().getColor(R.color.e2player_epg_background_selected);
        mTextColor = getResources().getColor(R.color.e2player_epg_text);
        mTextSelectedColor = getResources().getColor(R.color.e2player_epg_text_selected);
        mHeaderSeparatorColor = getResources().getColor(R.color.e2player_epg_header_separator);
        mGridColor = getResources().getColor(R.color.e2player_epg_grid);
        mEmptyTextColor = getResources().getColor(R.color.e2player_epg_empty_text);

        // Init paint
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(mFontSize);
        // Centred alignment means each drawText call passes the horizontal centre of its box.
        mPaint.setTextAlign(Paint.Align.CENTER);

        Typeface tf = TypefaceUtils.load(mContext.getAssets(), "fonts/helveticaneue-webfont.ttf");
        mPaint.setTypeface(tf);
        // Init starting time
        // Round it to last 30min
        mStartTimestamp =  System.currentTimeMillis() / 1000;
        mStartTimestamp -= mStartTimestamp % (60 * 30);

        // Init formatters
        Calendar cal = Calendar.getInstance();
        TimeZone timezone = cal.getTimeZone();
        mHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mHourFormat.setTimeZone(timezone);
        mDateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        mDateFormat.setTimeZone(timezone);

        // Init touch handling
        mGestureDetector = new GestureDetector(mContext, new GestureListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the gesture detector handle the view panning
                mGestureDetector.onTouchEvent(event);
                // Returning true makes the view receive the rest of each gesture, so scroll and
                // fling callbacks fire.
                return true; // the listener has consumed the event
            }
        });
        // Refresh screen every 5 seconds
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                post(new Runnable()
                {
                    public void run()
                    {
                        invalidate();
                    }
                });
            }
        }, 5000, 5000);
    } // init

    public float getOffsetX()
    {
        return mOffsetX;
    }

    public float getOffsetY()
    {
        return mOffsetY;
    }

    public void setEPGFragment(EPGFragment epgFragment)
    {
        mEPGFragment = epgFragment;
    }

    /**
     * offsetX is the negated horizontal scroll and offsetY is the row's top in view pixels. Events
     * are walked in list order, and maxrec sums the widths already laid out, so each event is
     * placed right after the previous one.
     */
    private void drawRow(Canvas canvas, int offsetX, int offsetY, Service service, int row)
    {
        int maxWidth = getWidth() - mPiconAreaWidth;
        mPaint.setColor(mGridColor);
        canvas.drawLine(0, mRowHeight + offsetY, getWidth(), mRowHeight + offsetY, mPaint);
        // Only the first event that has not ended before mStartTimestamp can be preceded by an
        // empty gap block.
        boolean skipFirstEvent = true;

        if (service.getEvents() != null)
        {
            int maxrec = 0;
            for(Event currentEvent: service.getEvents())
            {
                int width, height, x, y;
                // Stops once the layout cursor has passed the right edge of the time area.
                if (offsetX + maxrec > maxWidth) break;
                // Events that ended before the grid start are skipped.
                if (currentEvent.getStart() + currentEvent.getDuration() >= mStartTimestamp)
                {
                    if (skipFirstEvent)
                    {
                        skipFirstEvent = false;
                        // Example: the first event starts 20 min after the grid start with 4 px
                        // per minute, so offsetX grows by 80 and an 80 px empty block is drawn;
                        // the shift stays in offsetX, so later events follow the gap.
                        if (mStartTimestamp < currentEvent.getStart())
                        {
                            int oldOffsetX = offsetX;
                            offsetX = (int) (offsetX + ((currentEvent.getStart() - mStartTimestamp)/(60) * mPixelPerMin));
                            x = mPiconAreaWidth + oldOffsetX + maxrec;
                            y = offsetY;
                            height = mRowHeight;
                            width = offsetX - oldOffsetX;
                            int y2 = y + height;
                            int x2 = x + width;
                            mPaint.setColor(mBackgroundEmptyColor);
                            canvas.drawRect(x, y + 1, x2, y2 - 2, mPaint);
                        }
                    }

                    x = mPiconAreaWidth + offsetX + maxrec;
                    y = offsetY;
                    height = mRowHeight;
                    // Duration is cut to whole minutes. Example: a 60 min event that began 10 min
                    // before the grid start, at 4 px per minute, gives 240 - 40 = 200 px.
                    width = (currentEvent.getDuration()/60) * mPixelPerMin;
                    if (currentEvent.getStart() < mStartTimestamp)
                    {
                        width -= (int) (((mStartTimestamp - currentEvent.getStart()) / 60) * mPixelPerMin);
                    }
                    // Added before the visibility check, so events scrolled off the left still
                    // push later events to the right.
                    maxrec += width;
                    // Skips drawing events lying wholly left of the view; parts under the picon
                    // column are painted over later.
                    if ((x + width) < 0) continue;
                    boolean hasSelectedEvent = false;
                    // Highlights only on the selected row within the bouquet that was selected,
                    // and only when the selected time lies strictly inside the event.
                    if (row == mSelectedRow && mSelectedBouquet.getReference().equals(mBouquet.getReference())) {
                        if (mSelectedTimestamp > currentEvent.getStart() && mSelectedTimestamp < currentEvent.getStart() + currentEvent.getDuration())
                        {
                            mPaint.setColor(mBackgroundSelectedColor);
                            canvas.drawRect(x, y, x+width, y+height, mPaint);
                            hasSelectedEvent = true;
                        }
                    }

                    String title = currentEvent.getTitle();

                    // Trims until title plus "..." fits, appends it, then trims again for boxes
                    // too narrow even for "..."; the result may be empty.
                    int maxTextSize = width - mTextMargin * 2;
                    if (mPaint.measureText(title) > maxTextSize)
                    {
                        while(mPaint.measureText(title + "...") > maxTextSize && title.length() > 0){
                            title = title.substring(0, title.length() - 1);
                        }
                        title += "...";
                        while(mPaint.measureText(title) > maxTextSize && title.length() > 0){
                            title = title.substring(0, title.length() - 1);
                        }
                    }

                    if (hasSelectedEvent)
                    {
                        mPaint.setColor(mTextSelectedColor);
                    }
                    else
                    {
                        mPaint.setColor(mTextColor);
                    }
                    // ascent() is negative, so subtracting a third of it lowers the baseline and
                    // roughly centres the text vertically.
                    canvas.drawText(title, x + width / 2, y + height / 2 - mPaint.ascent() / 3, mPaint);
                    mPaint.setColor(mGridColor);
                    // Right border of the event box.
                    canvas.drawLine(x + width, y, x + width, y + height, mPaint);
                }
            }

            // Draw the "no event" if nothing till end of row, where the events end on screen
            if (offsetX + maxrec < maxWidth)
            {
                // Turns maxrec into an x within the time area, clamped at 0 so the placeholder
                // never starts under the picon column.
                maxrec += offsetX;
                if (maxrec < 0)
                    maxrec = 0;
                mPaint.setColor(mBackgroundEmptyColor);
                int emptyX = mPiconAreaWidth + maxrec;
                int emptyY = offsetY + 1;
                int emptyWidth = getWidth() - emptyX;
                int emptyHeight = mPiconAreaHeight - 1;
                canvas.drawRect(emptyX, emptyY, emptyX + emptyWidth, emptyY + emptyHeight, mPaint);

                String title = "No guide available at the moment :(";

                int maxTextSize = emptyWidth - mTextMargin * 2;
                if (mPaint.measureText(title) > maxTextSize)
                {
                    while(mPaint.measureText(title + "...") > maxTextSize && title.length() > 0){
                        title = title.substring(0, title.length() - 1);
                    }
                    title += "...";
                    while(mPaint.measureText(title) > maxTextSize && title.length() > 0){
                        title = title.substring(0, title.length() - 1);
                    }
                }
                mPaint.setColor(mEmptyTextColor);
                canvas.drawText(title, emptyX + emptyWidth / 2, emptyY + emptyHeight / 2 - mPaint.ascent() / 3, mPaint);
            }
        }

        // The row number is part of the key, so the same service shown in two rows is requested
        // for each. The callback re-posts invalidate through runOnUiThread, whatever thread it
        // arrives on.
        String requestKey = service.getReference()+"_row_"+row;
        if (!mEPGRequested.containsKey(requestKey))
        {
            mEPGRequested.put(requestKey, 1);
            ConnectionManager.getInstance().getEPG(service, new Runnable() {
                @Override
                public void run() {
                    Activity act = (Activity) mContext;
                    act.runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {
                            invalidate();
                        }
                    });
                }
            });
        }

        // Draw picon
        // Erase existing picon
        mPaint.setColor(mBackgroundColor);
        canvas.drawRect(0, offsetY + 1, mPiconAreaWidth, mPiconAreaHeight + offsetY, mPaint);

        Drawable d = Picons.getPicon(mContext, service);
        if (d != null)
        {
            // Assumes the picon is a BitmapDrawable; it is rescaled to the default picon size on
            // every draw, without filtering.
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, mContext.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_width), mContext.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_height), false);
            canvas.drawBitmap(bitmapResized, mPiconLeftMargin, mPiconTopMargin + offsetY, mPaint);
        }
    }


    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas)
    {
        // Shares the view's lock with setBouquet and moveContent, so the services and offsets are
        // not swapped during a draw.
        synchronized (this)
        {
            // Example: mOffsetY 250 with 100 px rows gives firstRow 2 and modY 50, so the first
            // visible row starts 50 px above the header's bottom edge.
            int firstRow = Math.round(mOffsetY) / mRowHeight;
            int modY = Math.round(mOffsetY) - firstRow * mRowHeight;
            int offsetY = modY * -1;
            int offsetX = Math.round(mOffsetX) * (-1);
            // One extra row covers the partly scrolled top row and one the partial row at the
            // bottom.
            int rowCount = (getHeight() / mRowHeight) + 2; //+2 to manage header and out of range

            // A negative offset is drawn as the top of the list.
            if (firstRow < 0)
            {
                firstRow = 0;
                offsetY = 0;
            }

            offsetY += mHeaderHeight;

            // Erase previous screen
            mPaint.setColor(mBackgroundColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            mPaint.setStrokeWidth(1);

            // Draw rows
            for(int row = firstRow; row < firstRow + rowCount && row < mServices.size(); row++)
            {
                drawRow(canvas, offsetX, offsetY + (row - firstRow) * mRowHeight, mServices.get(row), row);
            }

            // Erase existing header
            mPaint.setColor(mBackgroundHeaderColor);
            canvas.drawRect(0, 0, getWidth(), mHeaderHeight, mPaint);
            mPaint.setStrokeWidth(2);
            int currentPos = (int)(mPiconAreaWidth - mOffsetX);
            long timestamp = mStartTimestamp;
            long firstTimestamp = 0;
            // Slots are stepped 30 min at a time from the scrolled start of the time area.
            while(currentPos < getWidth())
            {
                // Handle negative : don't display
                if (currentPos < -30 * mPixelPerMin)
                {
                    currentPos += 30 * mPixelPerMin;
                    timestamp += 60 * 30;
                    continue;
                }

                // Zero serves as the unset marker; the first slot drawn supplies the date for the
                // top-left label.
                if (firstTimestamp == 0)
                {
                    firstTimestamp = timestamp;
                }
                // Draw separator
                mPaint.setColor(mHeaderSeparatorColor);
                canvas.drawLine(currentPos, 0, currentPos, mHeaderHeight, mPaint);
                // Draw time
                mPaint.setColor(mTextColor);
                String text = mHourFormat.format(new Date(timestamp * 1000));
                // Each time label is centred in its 30-minute slot.
                canvas.drawText(text, currentPos + 30 * mPixelPerMin/2, mHeaderHeight / 2 - mPaint.ascent() / 3, mPaint);
                currentPos += 30 * mPixelPerMin;
                timestamp += 60 * 30;
            }

            // Ensure top left is not drawn twice
            mPaint.setStrokeWidth(1);
            mPaint.setColor(mBackgroundHeaderColor);
            // Repaints the top-left corner over slot lines and labels that fell into the picon
            // column.
            canvas.drawRect(0, 0, mPiconAreaWidth - 1, mHeaderHeight, mPaint);

            mPaint.setColor(mGridColor);
            canvas.drawLine(0, mHeaderHeight, getWidth(), mHeaderHeight, mPaint);

            // Draw date on top left
            mPaint.setColor(mTextColor);
            // If no slot was drawn, firstTimestamp is still 0 and the label shows the epoch date.
            String text = mDateFormat.format(new Date(firstTimestamp * 1000));
            canvas.drawText(text, mPiconAreaWidth / 2, mHeaderHeight / 2 - mPaint.ascent() / 3, mPaint);

            // Draw "current time" bar
            long timeOffset = (System.currentTimeMillis() / 1000 - mStartTimestamp);
            // Example: 47 min after the grid start at 4 px per minute gives picon width + 188,
            // then the scroll offset is applied; the bar is drawn only when it is not left of the
            // time area.
            int x = (int) (mPiconAreaWidth + (timeOffset/60) * mPixelPerMin);
            x += offsetX;
            if (x >= mPiconAreaWidth)
            {
                int clockWidth = mClock.getWidth();
                int clockHeight = mClock.getHeight();
                canvas.drawBitmap(mClock, x - clockWidth / 2, mHeaderHeight - clockHeight/2 - 1, mPaint);
                // Masking the alpha byte with 0x77 makes an opaque separator colour half
                // transparent for the bar.
                mPaint.setColor(mHeaderSeparatorColor & 0x77ffffff );
                canvas.drawLine(x, mHeaderHeight + clockWidth / 2 - 1, x, getHeight(), mPaint);
            }
        }
    }

    /**
     * A null bouquet is ignored and the previous one kept; scroll offsets and the requested-EPG
     * keys are not reset.
     */
    public void setBouquet(Bouquet bouquet)
    {
        synchronized (this)
        {
            if (bouquet == null) return;
            mBouquet = bouquet;

            // Remove sections from display
            mServices = mBouquet.getServicesWithoutSections();
            invalidate();
        }
    }

    /**
     * Takes distances in gesture-scroll sign (positive moves content left or up), then clamps the
     * offsets at 0.
     */
    private void moveContent(float distanceX, float distanceY)
    {
        synchronized (this)
        {
            mOffsetX += distanceX;
            mOffsetY += distanceY;
            if (mOffsetX < 0)
            {
                mOffsetX = 0;
            }
            if (mOffsetY < 0)
            {
                mOffsetY = 0;
            }
            // Example: 20 rows of 100 px, height 800 and header 50 cap mOffsetY at 2000 - 800 + 50
            // + 200 = 1450. With fewer rows than fit on screen the cap is negative, and onDraw's
            // firstRow guard then draws from the top.
            if (mServices != null && mServices.size() * mRowHeight - getHeight() + mHeaderHeight + mRowHeight * 2 < mOffsetY)
                mOffsetY = mServices.size() * mRowHeight - getHeight() + mHeaderHeight + mRowHeight * 2;

            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The view is gone for good (its fragment inflates a new one), so its refresh ends.
        mTimer.cancel();
    }

    /**
     * Every redraw request also refreshes the detail fragment's background, including those from
     * the timer and from EPG callbacks.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        mEPGFragment.refreshDetailFragmentBackground();
    }

    /**
     * Runs a fling by reposting itself each frame and turning Scroller positions into deltas for
     * moveContent.
     */
    private class Flinger implements Runnable
    {
        private int lastX = 0;
        private int lastY = 0;

        private final Scroller mScroller = new Scroller(mContext);

        void start(int velocityX, int velocityY)
        {
            // The scroller runs in mirrored coordinates (run() moves the content by last minus
            // current), so it starts at the negated offsets.
            int initialX = (int) -getOffsetX();
            int initialY = (int) -getOffsetY();
            int maxX = Integer.MAX_VALUE;
            int maxY = Integer.MAX_VALUE;

            // A fling may go anywhere from offset 0 upward, mirrored: from 0 downward.
            // moveContent applies the real limits.
            mScroller.fling(initialX, initialY, velocityX, velocityY, -maxX, 0, -maxY, 0);
            lastX = initialX;
            lastY = initialY;

            // Start polling...
            post(this);
        }

        public void run()
        {
            if (mScroller.isFinished())
                return;

            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            // Example: a rightward fling moves the scroller from -100 to -40, so the delta is -60
            // and the offset shrinks by 60, moving the content with the finger as onScroll does.
            int diffX = lastX - x;
            int diffY = lastY - y;

            if (diffX != 0 || diffY != 0)
            {
                moveContent(diffX, diffY);

                lastX = x;
                lastY = y;
            }

            // Reposts once per frame until computeScrollOffset reports the fling is over.
            if (more)
                post(this);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            // Only taps in the grid area are handled, not those in the header or picon column.
            if (event.getX() > mPiconAreaWidth && event.getY() > mHeaderHeight)
            {
                // Example: tap x 500, mOffsetX 100, picon width 200 gives offset 400; at 4 px per
                // minute that is 100 min, so timestamp = start + 6000 s.
                int offset = (int)(event.getX() + mOffsetX) - mPiconAreaWidth;
                long timestamp = mStartTimestamp + offset/mPixelPerMin * 60;
                int row = (int) ((event.getY() + mOffsetY - mHeaderHeight) / mRowHeight);

                // The selection is cleared first and set again only for a newly tapped event, so
                // tapping the selected event again clears it and hides the detail view.
                mSelectedRow = -1;
                mSelectedTimestamp = -1;
                // Taps below the last row return here, leaving the static service, the event and
                // the detail view as they were, with no redraw.
                if (row >= mServices.size()) return true;
                Service service = mServices.get(row);
                if (service != null && service.getEvents() != null)
                {
                    for(Event event2 : service.getEvents())
                    {
                        // The comparisons are strict, so a tap exactly on an event's start second
                        // matches no event.
                        if (timestamp > event2.getStart() && timestamp < event2.getStart() + event2.getDuration())
                        {
                            if (mSelectedService == null || !mSelectedService.getReference().equals(service.getReference()) ||
                                    mSelectedEvent == null || mSelectedEvent.getStart() != event2.getStart())
                            {
                                // Open detail fragment
                                mEPGFragment.getDetailFragment().updateEpg(mBouquet, service, event2);
                                mEPGFragment.showDetailFragment();
                                // Update selected timestamp
                                mSelectedService = service;
                                mSelectedEvent = event2;
                                mSelectedBouquet = mBouquet;
                                mSelectedRow = row;
                                mSelectedTimestamp = timestamp;
                            }
                            break;
                        }
                    }
                }

                // Remove previously selected row if no row found
                if (mSelectedRow == -1)
                {
                    mEPGFragment.hideDetailFragment();
                    mSelectedService = null;
                    mSelectedEvent = null;
                    mSelectedBouquet = null;
                }

                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // A drag that begins in the picon column scrolls only vertically.
            if (e1.getX() > mPiconAreaWidth)
            {
                moveContent(distanceX, distanceY);
            }
            else
            {
                moveContent(0, distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A new Flinger is created for each fling; returning false leaves the fling
            // unconsumed.
            final Flinger flinger = new Flinger();

            flinger.start((int) velocityX, (int) velocityY);
            return false;
        }
    }
}
