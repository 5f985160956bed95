/*
 * Carries a phone-to-HUD time sync reply, made of a UTC time and a UTC offset, as one XML element.
 * An instance is built either from the two values or from an XML string, which the constructor
 * parses at once. serialize writes a single "recon" element holding the intent, utc and utc_offset
 * attributes, and deserialize reads the two numbers back from any "recon" start tag. Neither field
 * has a setter, so both change only during construction.
 */
package com.elvotec.hud_phone_status_exchange;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * A class representing a timesync response from the phone to the HUD. This object is
 * serialized/deserialized as XML.
 *
 */
public class TimesyncResponseMessage {

    private long utcTime;
    private int utcOffset;

    private static final String TAG = TimesyncResponseMessage.class.getSimpleName();

    private static final String ATTR_UTC_TIME = "utc";
    private static final String ATTR_UTC_OFFSET = "utc_offset";

    // Android intent string that this should be sent via
    public static final String INTENT = "com.elvotec.hud_phone_status_exchange.tohud.tz_response";

    /**
     * Constructor.
     */
    public TimesyncResponseMessage(long utcTime, int utcOffset) {
        this.utcTime = utcTime;
        this.utcOffset = utcOffset;
    }

    /**
     * Constructor.
     *
     * @param serializedXml Deserialize a TimesyncResponseMessage from XML string.
     */
    public TimesyncResponseMessage(String serializedXml) {
        // Parsing happens inside the constructor. If the XML has no "recon" element, both fields
        // keep their default of 0, and if the XML is malformed the constructor throws a
        // RuntimeException.
        deserialize(serializedXml);
    }

    /**
     * Serialize this object as an XML string.
     * @return An XML string representing this object.
     */
    public String serialize() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The element name must stay "recon", because deserialize finds the values by looking
            // for that tag, ignoring case.
            serializer.startTag("", "recon");
            // The intent attribute is written but never read back by deserialize.
            serializer.attribute("", "intent", INTENT);
            serializer.attribute("", ATTR_UTC_TIME, String.valueOf(utcTime));
            serializer.attribute("", ATTR_UTC_OFFSET, String.valueOf(utcOffset));
            serializer.endTag("", "recon");
            // endDocument closes any open tags and flushes the serializer, so the StringWriter
            // holds the complete XML before toString is called.
            serializer.endDocument();

            return writer.toString();
        } catch (IOException e) {
            Log.e(TAG, "Error serializing Timesync object");
            throw new RuntimeException(e);
        }
    }

    /**
     * Deserialize this class from an XML string.
     * @param xml The XML string
     */
    private void deserialize(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Every matching start tag overwrites the fields, so if the XML holds several
                // "recon" elements, the last one wins.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("recon")) {
                    // If the attribute is absent, getAttributeValue returns null and Long.valueOf
                    // throws NumberFormatException. Neither catch block below handles that
                    // exception, so it reaches the caller unwrapped.
                    utcTime = Long.valueOf(parser.getAttributeValue("", ATTR_UTC_TIME));
                    utcOffset = Integer.valueOf(parser.getAttributeValue("", ATTR_UTC_OFFSET));
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            // Both parse failures log the raw input and rethrow unchecked, so a caller
            // constructing from XML sees a RuntimeException instead of a half-filled object.
            Log.e(TAG, "Error parsing Timesync XML: " + xml);
            throw new RuntimeException(e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing Timesync XML: " + xml);
            throw new RuntimeException(e);
        }
    }


    public long getUtcTime() {
        return utcTime;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

}
