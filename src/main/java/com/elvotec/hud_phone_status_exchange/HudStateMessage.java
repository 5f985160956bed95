/*
 * Carries up to three HUD readings, battery percent, location post interval and GPS status, and
 * converts them to and from a small XML document; any of the three may be null. One constructor
 * takes raw values and turns the GPS integer into an enum by ordinal, and the other parses XML
 * through deserialize. serialize writes a recon root carrying the INTENT attribute and one child
 * element per non-null field. deserialize reads those children back, so a round trip keeps null
 * fields null.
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
 * Data container for exchanging status messages between the HUD device
 * and the associated phone.
 *
 */
public class HudStateMessage {

	private static final String TAG = HudStateMessage.class.getSimpleName();

	public static final String INTENT = "com.elvotec.hud_phone_status_exchange.HUD_STATUS_CHANGE";

	// XML tags
	private static final String TAG_BATTERY = "battery";
	private static final String TAG_LOCATION_POST = "location_post";
	private static final String TAG_GPS = "gps";

	private static final String ATTR_LEVEL = "level";
	private static final String ATTR_STATUS = "status";
	private static final String ATTR_INTERVAL = "interval";


	/**
	 * The order is part of the wire format: GPS status travels as its ordinal, so reordering or
	 * inserting constants changes what existing numbers mean.
	 */
	public enum GPS_STATUS {OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE};

	private Integer batteryPercent = null;
	private Integer locationInterval = null;
	private GPS_STATUS gpsStatus = null;

	public HudStateMessage(Integer batteryPercent, Integer locationPostInterval, Integer gpsStatus){
		super();
		this.batteryPercent = batteryPercent;
		this.locationInterval = locationPostInterval;
		// The integer must be a valid ordinal, 0 to 2; any other value throws
		// ArrayIndexOutOfBoundsException.
		this.gpsStatus = (gpsStatus != null)
				? GPS_STATUS.values()[gpsStatus] : null;
	}

	/** Constructor - accepts an xml encoding the essential state data for this class. */
	public HudStateMessage(String xml){
		super();
		deserialize(xml);
	}


	/** Construct xml from the object's data. */
	public String serialize() {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			// For example, a battery of 80 alone yields a recon root with the intent attribute and
			// a single battery element whose level attribute is "80".
			serializer.startTag("", "recon"); // Start root
			serializer.attribute("", "intent", INTENT);

			if (batteryPercent != null){
				serializer.startTag("", TAG_BATTERY);
				serializer.attribute("", ATTR_LEVEL, String.valueOf(batteryPercent));
				serializer.endTag("", TAG_BATTERY);
			}

			if (locationInterval != null){
				serializer.startTag("", TAG_LOCATION_POST);
				serializer.attribute("", ATTR_INTERVAL, String.valueOf(locationInterval));
				serializer.endTag("", TAG_LOCATION_POST);
			}

			if (gpsStatus != null){
				serializer.startTag("", TAG_GPS);
				serializer.attribute("", ATTR_STATUS, String.valueOf(gpsStatus.ordinal()));
				serializer.endTag("", TAG_GPS);
			}

			serializer.endTag("", "recon"); // end root
			// endDocument closes open tags and flushes output, so the writer holds the complete
			// document only after this call.
			serializer.endDocument();

			return writer.toString();
		} catch (IOException e) {
			Log.e(TAG,"Error serializing Facebook post object");
			throw new RuntimeException(e);
		}
	}


	/** Populate internal data from xml. */
	private void deserialize(String xml) {

		try {
			// Run through the xml, look for interesting nodes, grab the values,
			// store
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Check for a start tag
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					// Tag names match case-insensitively, and the root or any unknown tag is
					// skipped. A matched tag without its attribute makes Integer.valueOf throw a
					// NumberFormatException that the catches below do not handle.
					if (name.equalsIgnoreCase(TAG_BATTERY)) {
						// Grab battery level
						batteryPercent = Integer.valueOf(xpp.getAttributeValue("", ATTR_LEVEL));
					} else if (name.equalsIgnoreCase(TAG_LOCATION_POST)) {
						// Grab location post interval
						locationInterval = Integer.valueOf(xpp.getAttributeValue("", ATTR_INTERVAL));
					} else if (name.equalsIgnoreCase(TAG_GPS)) {
						// Grab GPS status
						int status = Integer.valueOf(xpp.getAttributeValue("", ATTR_STATUS));
						// The same ordinal rule as the constructor applies: a status outside the
						// enum's range throws.
						gpsStatus = GPS_STATUS.values()[status];
					}
				}
				// Continue through the doc
				eventType = xpp.next();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error parsing HudStateMessage XML: " + xml);
			throw new RuntimeException(e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error parsing HudStateMessage XML: " + xml);
			throw new RuntimeException(e);
		}
	}


	public Integer getBatteryPercent() { return batteryPercent; }

	public Integer getLocationInterval() { return locationInterval; }

	public GPS_STATUS getGpsStatus() { return gpsStatus; }
}
