/*
 * Builds and reads the status message the phone sends the HUD after a share attempt. It is a recon
 * root carrying an intent attribute, wrapping one status element whose success attribute holds the
 * boolean and whose text holds the message. compose and parse are the two directions of this
 * format, and both log and rethrow I/O or parser errors as RuntimeException.
 */
package com.elvotec.mobilesdk.social;

import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SocialStatsAckMessage {
	private static final String ATTR_SUCCESS = "success";
	public static final String INTENT = "com.elvotec.social.tohud.share_status";
	private static final String TAG_STATUS = "status";

	static final String TAG = SocialStatsAckMessage.class.getSimpleName();
	
	public static String compose(boolean isSuccess, String message) {
		
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			s.setOutput(writer);
			
			s.startTag("", "recon");
			s.attribute("", "intent", INTENT);
			
			s.startTag("", TAG_STATUS);			
			s.attribute("", ATTR_SUCCESS, String.valueOf(isSuccess));
			// For example, compose(false, HUD_SYNC_FAIL_ERROR) yields a status element with
			// success="false" and the text "Facebook post failed".
			s.text(message);
			s.endTag("", TAG_STATUS);
			
			s.endTag("", "recon");
			s.endDocument();
			
			return writer.toString();
		}
		catch(IOException e) {
			Log.e(TAG, "Error serializing social stat ack message: "+e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	public static Pair<Boolean,String> parse(String xml) {
		
		// Both stay null in the returned pair if no status element appears.
		Boolean isSuccess = null;
		String message = null;

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            String tag = xpp.getName();
		            if (tag.equalsIgnoreCase(TAG_STATUS)) {					
						// Boolean.valueOf yields true only for "true", ignoring case; any other
						// value gives false.
						isSuccess = Boolean.valueOf(MessageUtils.getAttributeValue(xpp, ATTR_SUCCESS));
						// Advances to the text event; for an empty status element this is the end
						// tag, whose getText is null.
						xpp.next();
						message = xpp.getText();
		            }
		        }
		        eventType = xpp.next();
		    }
		} catch (IOException e) {
			Log.e(TAG, "Error parsing social stats ack message XML: "+xml);
			throw new RuntimeException(e);
		} catch (XmlPullParserException e) {			
			Log.e(TAG, "Error parsing social stats ack message XML: "+xml);
			throw new RuntimeException(e);
		}

		return new Pair<Boolean, String>(isSuccess, message);
	}
}
