/*
 * Carries the phone's battery percent, connectivity state and available social networks, and
 * converts them to and from XML under a recon root tagged with INTENT; any of the three may be
 * null. Enums travel by short wire names, not constant names, and each enum's fromCName maps a
 * wire name back. serialize emits one element per non-null field, with social networks nested as
 * platform children. deserialize rebuilds the same fields and keeps the difference between a null
 * network list and an empty one.
 */
package com.elvotec.hud_phone_status_exchange;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Data container for exchanging status messages between the HUD device
 * and the associated phone.
 *
 */
public class PhoneStateMessage {

	private static final String TAG = PhoneStateMessage.class.getSimpleName();

	public static final String INTENT = "com.elvotec.hud_phone_status_exchange.PHONE_STATUS_CHANGE";

	// XML tags
	private static final String TAG_BATTERY = "battery";
	private static final String TAG_FACEBOOK = "facebook";
	private static final String TAG_CONNECTIVITY = "connectivity";
	private static final String TAG_SOCIAL_SHARING = "social_sharing";
	private static final String TAG_PLATFORM = "platform";

	private static final String ATTR_LEVEL = "level";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_AVAILABLE = "available";

	/**
	 * Each constant pairs with a wire name written to the type attribute; for example, MOBILE
	 * travels as "gsm".
	 */
	public enum CONNECTIVITY_STATE {
		NONE ("none"),
		MOBILE ("gsm"),
		WIFI ("wifi"),
		OTHER ("other");

		/**
		 * Holds the wire name; Enum.name() still returns the constant name.
		 */
		private final String name;

		private CONNECTIVITY_STATE(String name){
			this.name = name;
		}

		private String getCName(){
			return this.name;
		}

		/**
		 * Tries wire names first and then falls back to valueOf on constant names, so both "gsm"
		 * and "MOBILE" give MOBILE. A name that matches neither throws IllegalArgumentException,
		 * and null throws NullPointerException from valueOf.
		 */
		private static CONNECTIVITY_STATE fromCName(String name){
			for (CONNECTIVITY_STATE state : CONNECTIVITY_STATE.values()){
				if (state.getCName().equals(name)){
					return state;
				}
			}
			return CONNECTIVITY_STATE.valueOf(name);
		}
	}

	public static enum SOCIAL_NETWORK {
		FACEBOOK ("facebook");

		private final String name;

		private SOCIAL_NETWORK(String name){
			this.name = name;
		}

		public String getCName(){
			return this.name;
		}

		/**
		 * Uses the same lookup as CONNECTIVITY_STATE.fromCName: wire name first, then constant
		 * name.
		 */
		private static SOCIAL_NETWORK fromCName(String name){
			for (SOCIAL_NETWORK state : SOCIAL_NETWORK.values()){
				if (state.getCName().equals(name)){
					return state;
				}
			}
			return SOCIAL_NETWORK.valueOf(name);
		}
	}


	private Integer batteryPercent = null;
	private CONNECTIVITY_STATE connectivityState = null;
	private Collection<SOCIAL_NETWORK> socialNetworks = null;

	public PhoneStateMessage(Integer batteryPercent, CONNECTIVITY_STATE connectivity,
							 Collection<SOCIAL_NETWORK> socialNetworks){

		super();

		this.batteryPercent = batteryPercent;
		this.connectivityState = connectivity;
		// Copies the caller's collection, so later changes to it do not alter this message.
		this.socialNetworks = (socialNetworks != null)
				? new ArrayList<SOCIAL_NETWORK>(socialNetworks) : null;
	}

	/** Constructor - accepts an xml encoding the essential state data for this class. */
	public PhoneStateMessage(String xml){
		super();
		deserialize(xml);
	}


	/** Construct xml from the object's data. */
	public String serialize() {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag("", "recon"); // Start root
			serializer.attribute("", "intent", INTENT);

			if (batteryPercent != null){
				serializer.startTag("", TAG_BATTERY);
				serializer.attribute("", ATTR_LEVEL, String.valueOf(batteryPercent));
				serializer.endTag("", TAG_BATTERY);
			}

			if (connectivityState != null){
				serializer.startTag("", TAG_CONNECTIVITY);
				serializer.attribute("", ATTR_TYPE, connectivityState.getCName());
				serializer.endTag("", TAG_CONNECTIVITY);
			}

			// A null list writes no element. An empty list writes social_sharing with available
			// set to "false" and no platform children. For example, [FACEBOOK] gives available
			// "true" and one platform named "facebook".
			if (socialNetworks != null){
				serializer.startTag("", TAG_SOCIAL_SHARING);
				serializer.attribute("", ATTR_AVAILABLE, String.valueOf(!socialNetworks.isEmpty()));
				for (SOCIAL_NETWORK network : socialNetworks){
					serializer.startTag("", TAG_PLATFORM);
					serializer.attribute("", ATTR_NAME, network.getCName());
					serializer.endTag("", TAG_PLATFORM);
				}
				serializer.endTag("", TAG_SOCIAL_SHARING);
			}

			serializer.endTag("", "recon"); // end root
			serializer.endDocument();

			return writer.toString();
		} catch (IOException e) {
			Log.e(TAG,"Error serializing PhoneStateMessage object");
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

			// Stays null unless a social_sharing tag appears, which keeps a missing element
			// distinct from an empty list.
			Collection<SOCIAL_NETWORK> sharing = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Check for a start tag
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					// Names match case-insensitively, and unknown tags, the root included, are
					// skipped. A battery tag without a level attribute fails in Integer.valueOf.
					if (name.equalsIgnoreCase(TAG_BATTERY)) {
						// Grab battery state
						batteryPercent = Integer.valueOf(xpp.getAttributeValue("", ATTR_LEVEL));
					} else if (name.equalsIgnoreCase(TAG_CONNECTIVITY)) {
						// Grab connectivity state
						connectivityState = CONNECTIVITY_STATE.fromCName(xpp.getAttributeValue("", ATTR_TYPE));

					} else if (name.equalsIgnoreCase(TAG_SOCIAL_SHARING)) {
						// A repeated social_sharing tag starts a fresh list and drops platforms
						// read before it. The available attribute is not read, because the list
						// itself shows it.
						sharing = new ArrayList<SOCIAL_NETWORK>();
					} else if (name.equalsIgnoreCase(TAG_PLATFORM)) {
						// Platform tags must follow a social_sharing tag; before one, sharing is
						// still null and add throws NullPointerException.
						sharing.add(SOCIAL_NETWORK.fromCName(xpp.getAttributeValue("", ATTR_NAME)));
					}
				}
				// Continue through the doc
				eventType = xpp.next();
			}
			// Assigned only after the whole document is read, so the field never holds a
			// half-built list if parsing throws.
			this.socialNetworks = sharing;

		} catch (IOException e) {
			Log.e(TAG, "Error parsing PhoneStateMessage XML: " + xml);
			throw new RuntimeException(e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error parsing PhoneStateMessage XML: " + xml);
			throw new RuntimeException(e);
		}
	}


	public Integer getBatteryPercent() {
		return batteryPercent;
	}

	public CONNECTIVITY_STATE getConnectivityState() {
		return connectivityState;
	}

	public Collection<SOCIAL_NETWORK> getSocialNetworks() {
		return socialNetworks;
	}
}
