/*
 * A plain holder for one receiver profile's name, device name and capability flags, filled in
 * through setters. Its natural order is by name, ignoring case, and that order is what sorting a
 * list of profiles uses.
 */
package com.obrovio.e2player.library.data;

public class STB implements Comparable<STB> {
    private String mName;
    private String mDeviceName;
    private boolean mMultiTuner;
    private boolean mTranscoder;
    /**
     * Starts at 1, so a profile that never sets a type keeps 1.
     */
    private int mTranscoderType = 1;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public boolean getMultiTuner() {
        return mMultiTuner;
    }

    public void setMultiTuner(boolean multiTuner) {
        this.mMultiTuner = multiTuner;
    }

    public boolean getTranscoder() {
        return mTranscoder;
    }

    public void setTranscoder(boolean transcoder) {
        this.mTranscoder = transcoder;
    }

    public int getTranscoderType() {
        return mTranscoderType;
    }

    public void setTranscoderType(int transcoderType) {
        this.mTranscoderType = transcoderType;
    }

    @Override
    public int compareTo(STB stb) {
        // A null name on either side makes the pair compare equal instead of throwing.
        if (mName == null || stb.getName() == null) {
            return 0;
        } else {
            return mName.compareToIgnoreCase(stb.getName());
        }
    }
}
