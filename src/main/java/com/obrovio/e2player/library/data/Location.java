/*
 * Represents one recording directory on the receiver and its movie list. readMovies passes this
 * object to ConnectionManager to request the directory listing. parseXML turns the listing XML
 * into Movie objects, swaps them in as one new list and dispatches MOVIES_CHANGED. The movie list
 * is null until the first parse completes.
 */
package com.obrovio.e2player.library.data;

import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Location extends EventDispatcher {

    public Location() {
    }

    private String mLocation;
    /**
     * Null until parseXML has finished once, so getMovies can return null.
     */
    private List<Movie> mMovies;

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public List<Movie> getMovies() {
        return mMovies;
    }

    /**
     * Any non-null path counts as valid, the empty string included.
     */
    public boolean isValid() {
        if (mLocation != null) {
            return true;
        } else {
            return false;
        }
    }

    public void readMovies() {
        readMoviesInternal();
    }

    private void readMoviesInternal() {
        ConnectionManager.getInstance().getMovies(this);
    }

    public void parseXML(String data) {
        List<Movie> movies = new ArrayList<Movie>();
        Movie movie = null;
        XmlPullParser parser = Xml.newPullParser();
        String name;
        try {
            parser.setInput(new StringReader(data));
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                name = parser.getName();
                // A movie is committed when the next e2movie opens or after the loop, and only if
                // its isValid passes. Fields seen before the first e2movie are dropped.
                if (name.equals("e2movie")) {
                    if (movie != null && movie.isValid()) {
                        movies.add(movie);
                    }
                    movie = new Movie();
                } else if (name.equals("e2servicereference")) {
                    if (movie != null) {
                        movie.setServiceReference(parser.nextText());
                    }
                } else if (name.equals("e2servicename")) {
                    if (movie != null) {
                        movie.setServiceName(parser.nextText());
                    }
                } else if (name.equals("e2title")) {
                    if (movie != null) {
                        movie.setTitle(parser.nextText());
                    }
                } else if (name.equals("e2descriptionextended")) {
                    if (movie != null) {
                        movie.setDescription(parser.nextText());
                    }
                } else if (name.equals("e2time")) {
                    if (movie != null) {
                        // Non-numeric text throws NumberFormatException, which neither catch below
                        // handles. The exception leaves parseXML, so the list is not replaced and
                        // no event is sent.
                        movie.setTime(Double.parseDouble(parser.nextText()));
                    }
                } else if (name.equals("e2length")) {
                    if (movie != null) {
                        movie.setLength(parser.nextText());
                    }
                } else if (name.equals("e2filename")) {
                    if (movie != null) {
                        movie.setFileName(parser.nextText());
                    }
                } else if (name.equals("e2filesize")) {
                    if (movie != null) {
                        // An empty or malformed size aborts the whole parse in the same way as
                        // e2time, before the list is replaced.
                        movie.setFileSize(Long.parseLong(parser.nextText()));
                    }
                }
            }
            if (movie != null && movie.isValid()) {
                movies.add(movie);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is replaced rather than changed, so a list returned earlier by getMovies keeps
        // its contents.
        synchronized (this) {
            mMovies = movies;

            dispatchEvent(new Location.ChangeEvent(ChangeEvent.MOVIES_CHANGED));
        }
    }

    public static class ChangeEvent extends SimpleEvent {
        public static final String MOVIES_CHANGED = "moviesChanged";

        public ChangeEvent(String inType) {
            super(inType);
        }
    }
}
