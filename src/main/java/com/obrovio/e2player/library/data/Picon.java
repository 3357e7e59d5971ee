package com.obrovio.e2player.library.data;

/**
 * A picon folder: the name shown in the settings and its path.
 */
public class Picon {
    private String mName = null;
    private String mPath = null;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }
}
