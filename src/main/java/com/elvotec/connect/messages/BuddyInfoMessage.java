package com.elvotec.connect.messages;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * HUD message with the positions of online friends:
 * <recon intent="RECON_FRIENDS_LOCATION_UPDATE"><buddy id=".." name=".." lat=".." lng=".." time=".."/>...</recon>
 * (time in ms). Only compose is written: the phone sends this message and never reads it.
 */
public class BuddyInfoMessage {

	private static final String TAG = BuddyInfoMessage.class.getSimpleName();

	public static final String INTENT = "RECON_FRIENDS_LOCATION_UPDATE";

	private static final String TAG_BUDDY = "buddy";

	public static class BuddyInfo {
		private final int id;
		private final String name;
		private final double lat;
		private final double lng;
		private final long time;

		public BuddyInfo(int id, String name, double lat, double lng, long time) {
			this.id = id;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.time = time;
		}
	}

	public String compose(List<BuddyInfo> buddies) {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			s.setOutput(writer);
			s.startTag("", "recon");
			s.attribute("", "intent", INTENT);
			for (BuddyInfo b : buddies) {
				s.startTag("", TAG_BUDDY);
				s.attribute("", "id", String.valueOf(b.id));
				s.attribute("", "name", b.name);
				s.attribute("", "lat", String.valueOf(b.lat));
				s.attribute("", "lng", String.valueOf(b.lng));
				s.attribute("", "time", String.valueOf(b.time));
				s.endTag("", TAG_BUDDY);
			}
			s.endTag("", "recon");
			s.endDocument();
			return writer.toString();
		} catch (IOException e) {
			Log.e(TAG, "Error serializing buddy info message");
			throw new RuntimeException(e);
		}
	}
}
