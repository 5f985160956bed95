/*
 * Builds the phone's trips request and reads the HUD's trips reply, both as recon XML, with no
 * state shared between the two. composeRequest serializes one empty recon element carrying
 * REQUEST_INTENT; parse pulls through a reply and maps each trip element's id attribute to its
 * text. Serializer and parser failures are logged and rethrown as RuntimeException.
 */
package com.elvotec.mobilesdk.tripviewer;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The trip exchange with the HUD, XML with a "recon" root like the other HUD messages. The phone
 * asks with an empty request under REQUEST_INTENT; the HUD answers under INTENT with one
 * trip element per trip file it holds, its id in the id attribute and the file's text (the trip
 * as JSON, in the shape the web API lists) as the element's text.
 */
public class TripSyncMessage {
    public static final String REQUEST_INTENT = "com.elvotec.tripviewer.tohud.trips_request";
    public static final String INTENT = "com.elvotec.tripviewer.tophone.trips";
    private static final String TAG_TRIP = "trip";
    private static final String ATTR_ID = "id";

    static final String TAG = TripSyncMessage.class.getSimpleName();

    public static String composeRequest() {
        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);
            // No startDocument call, so no XML declaration comes before the recon element.
            s.startTag("", "recon");
            s.attribute("", "intent", REQUEST_INTENT);
            s.endTag("", "recon");
            s.endDocument();
            return writer.toString();
        } catch (IOException e) {
            Log.e(TAG, "Error serializing trips request: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * The HUD's trips in document order, id to trip data. An empty trip element gives "".
     */
    public static Map<String, String> parse(String xml) {
        // Insertion order keeps document order; a repeated id replaces the earlier text but keeps
        // its first position.
        Map<String, String> trips = new LinkedHashMap<String, String>();
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                // Trip elements count at any depth and in any letter case; the root's intent is
                // not checked.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(TAG_TRIP)) {
                    // nextText leaves the parser on the trip's end tag, which the loop's next()
                    // then steps past; a child element inside a trip makes it throw.
                    trips.put(xpp.getAttributeValue("", ATTR_ID), xpp.nextText());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error parsing trips message XML: " + xml);
            throw new RuntimeException(e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing trips message XML: " + xml);
            throw new RuntimeException(e);
        }
        return trips;
    }
}
