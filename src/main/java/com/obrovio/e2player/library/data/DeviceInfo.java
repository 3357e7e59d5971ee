/*
 * Holds what is known about one receiver. Version and name strings come from its device-info XML
 * reply. The address, credentials and validation flag are set by callers directly. parseXML only
 * overwrites fields whose tags appear in the reply, so it can run on an object whose connection
 * fields are already filled.
 */
package com.obrovio.e2player.library.data;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceInfo {

    /**
     * Only parseXML sets the fields from here to mDeviceName, trimmed of surrounding whitespace.
     * Each stays null until a reply containing its tag is parsed.
     */
    private String mOeVersion;
    private String mEnigmaVersion;
    private String mDistroVersion;
    private String mImageVersion;
    private String mDriverDate;
    private String mWebIfVersion;
    private String mFpVersion;
    private String mDeviceName;
    /**
     * parseXML never touches this field or the ones below; callers manage them entirely.
     */
    private String mIpAddress;
    private boolean mValidated;
    private boolean mWithAuthentication;
    private String mUsername;
    private String mPassword;

    public DeviceInfo() {
    }

    public String getOeVersion() {
        return mOeVersion;
    }

    public String getEnigmaVersion() {
        return mEnigmaVersion;
    }

    public String getDistroVersion() {
        return mDistroVersion;
    }

    public String getImageVersion() {
        return mImageVersion;
    }

    public String getDriverDate() {
        return mDriverDate;
    }

    public String getWebIfVersion() {
        return mWebIfVersion;
    }

    public String getFpVersion() {
        return mFpVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String mIpAddress) {
        this.mIpAddress = mIpAddress;
    }

    public boolean getValidated() {
        return mValidated;
    }

    public void setValidated(boolean mValidated) {
        this.mValidated = mValidated;
    }

    public boolean getWithAuthentication() {
        return mWithAuthentication;
    }

    public void setWithAuthentication(boolean mWithAuthentication) {
        this.mWithAuthentication = mWithAuthentication;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * Reads every start tag after the root and stores the trimmed element text by tag name,
     * passing over tags it does not list. A tag missing from a later reply leaves the earlier
     * value in place, so parsing again does not clear stale data. Example: an e2devicename element
     * with text "  box " sets the device name to "box".
     */
    public void parseXML(String data) {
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
                if (name.equals("e2oeversion")) {
                    // nextText throws if the element contains child tags. The catch below then
                    // ends parsing, and later fields keep their earlier values.
                    mOeVersion = parser.nextText().trim();
                } else if (name.equals("e2enigmaversion")) {
                    mEnigmaVersion = parser.nextText().trim();
                } else if (name.equals("e2distroversion")) {
                    mDistroVersion = parser.nextText().trim();
                } else if (name.equals("e2imageversion")) {
                    mImageVersion = parser.nextText().trim();
                } else if (name.equals("e2driverdate")) {
                    mDriverDate = parser.nextText().trim();
                } else if (name.equals("e2webifversion")) {
                    mWebIfVersion = parser.nextText().trim();
                } else if (name.equals("e2fpversion")) {
                    mFpVersion = parser.nextText().trim();
                } else if (name.equals("e2devicename")) {
                    mDeviceName = parser.nextText().trim();
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
