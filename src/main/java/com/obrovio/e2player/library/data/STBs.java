/*
 * Loads the XML files in the app's profiles asset folder into one list of STB objects when
 * constructed. The constructor lists the folder, getXml reads each file into text, and parseXML
 * appends the profiles it finds and then sorts the whole list by name, ignoring case. After
 * construction the list is only read, either through getList or through a lookup by device name.
 */
package com.obrovio.e2player.library.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class STBs {
    private Context mContext;
    private List<STB> mSTBs;

    public STBs(Context context) {
        mContext = context;
        mSTBs = new ArrayList<>();
        try {
            Resources res = mContext.getResources();
            String[] files = res.getAssets().list("profiles");
            // If listing the folder throws, the IOException is swallowed and the list stays empty.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    parseXML(getXml("profiles/" + files[i]));
                }
            }
        } catch (IOException ignored) {}
    }

    private String getXml(String filename) {
        String xml = "";
        try {
            InputStream asset = mContext.getAssets().open(filename);
            // The asset is read with one call into a buffer sized by available(), then decoded
            // with the platform's default charset. On IOException the text stays empty.
            int size = asset.available();
            byte[] buffer = new byte[size];
            asset.read(buffer);
            asset.close();
            xml = new String(buffer);
        } catch (IOException ignored) {}
        return xml;
    }

    private void parseXML(String xml) {
        XmlPullParser xmlParser = Xml.newPullParser();
        try {
            xmlParser.setInput(new StringReader(xml));
            xmlParser.nextTag();
            STB stb = null;
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlParser.getName();
                // Each profile start tag adds the previous STB to the list and opens a new one.
                // Name or flag tags that come before the first profile tag are ignored, because
                // stb is still null.
                if (name.equals("profile")) {
                    if (stb != null) {
                        mSTBs.add(stb);
                    }
                    stb = new STB();
                } else if (name.equals("name")) {
                    if (stb != null) {
                        stb.setName(xmlParser.nextText().trim());
                    }
                } else if (name.equals("devicename")) {
                    if (stb != null) {
                        stb.setDeviceName(xmlParser.nextText().trim());
                    }
                } else if (name.equals("multituner")) {
                    if (stb != null) {
                        // Only the exact text True, matched case-sensitively, sets the flag; any
                        // other value gives false.
                        stb.setMultiTuner(xmlParser.nextText().trim().equals("True"));
                    }
                } else if (name.equals("transcoder")) {
                    if (stb != null) {
                        stb.setTranscoder(xmlParser.nextText().trim().equals("True"));
                    }
                } else if (name.equals("transcodertype")) {
                    if (stb != null) {
                        stb.setTranscoderType(Integer.parseInt(xmlParser.nextText().trim()));
                    }
                }
            }

            // Adds the last profile, since no later profile tag will add it. If parsing throws,
            // this step is skipped and the open profile is lost, while profiles added earlier stay
            // in the list.
            if (stb != null) {
                mSTBs.add(stb);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The list is sorted after each file, so it is in name order once the last file has been
        // parsed.
        Collections.sort(mSTBs);
    }

    public List<STB> getList() {
        return mSTBs;
    }

    public STB getByDeviceName(String deviceName) {
        for (STB stb : mSTBs) {
            // Returns the first exact, case-sensitive match in name order, or null when nothing
            // matches.
            if (stb.getDeviceName() != null && stb.getDeviceName().equals(deviceName)) {
                return stb;
            }
        }
        return null;
    }
}
