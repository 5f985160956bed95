/*
 * Converts, in both directions, between SocialStats and the XML the HUD sends to request a share.
 * Each all-time stat is a value plus a long time, written as an element with value and time
 * attributes under a recon root, and the sports activity is an element with type and time. compose
 * writes only the non-null fields. parse fills a fresh SocialStats from whichever elements appear
 * and leaves the rest null. SocialService reads incoming share broadcasts with parse.
 */
package com.elvotec.mobilesdk.social;

import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SocialStatsMessage {
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_TIME = "time";
	private static final String TAG_SPORTS_ACTIVITY = "sports-activity";
	private static final String TAG_ALL_TIME_AIR = "all-time-air";
	private static final String TAG_ALL_TIME_VERT = "all-time-vertical";
	private static final String TAG_ALL_TIME_MAX_SPEED = "all-time-max-speed";
	private static final String TAG_ALL_TIME_MAX_ALT = "all-time-max-altitude";
	private static final String TAG_ALL_TIME_DIST = "all-time-distance";
	private static final String ATTR_VALUE = "value";
	/**
	 * Action of the share broadcast that SocialService listens for; compose also writes it as the
	 * root's intent attribute.
	 */
	public static final String INTENT = "com.elvotec.social.share";

	static final String TAG = SocialStatsMessage.class.getSimpleName();

	/**
	 * Each field is null when the stat is absent; in each Pair, first is the value and second the
	 * time.
	 */
	public static class SocialStats {
		public Pair<Integer,Long> allTimeDistance;
		public Pair<Integer,Long> allTimeMaxAltitude;
		public Pair<Integer,Long> allTimeMaxSpeed;
		public Pair<Integer,Long> allTimeVertical;
		/**
		 * Air is the only float value; the other numeric stats are ints.
		 */
		public Pair<Float,Long> allTimeAir;
		public Pair<String,Long> sportsActivity;
		
		@Override
		public String toString() {
			// Only non-null fields add a line, so stats with every field null print as an empty
			// string.
			StringBuilder builder = new StringBuilder();
			if(allTimeDistance != null)
				builder.append(String.format("All time distance: %d at %d\n", allTimeDistance.first, allTimeDistance.second));
			if(allTimeMaxAltitude != null)
				builder.append(String.format("All time altitude: %d at %d\n", allTimeMaxAltitude.first, allTimeMaxAltitude.second));
			if(allTimeMaxSpeed != null)
				builder.append(String.format("All time max speed: %d at %d\n", allTimeMaxSpeed.first, allTimeMaxSpeed.second));
			if(allTimeVertical != null)
				builder.append(String.format("All time vertical: %d at %d\n", allTimeVertical.first, allTimeVertical.second));
			if(allTimeAir != null)
				builder.append(String.format("All time air: %f at %d\n", allTimeAir.first, allTimeAir.second));
			if(sportsActivity != null)
				builder.append(String.format("Sports Activity: %s at %d\n", sportsActivity.first, sportsActivity.second));
			return builder.toString();
		}
	}
	
	public static String compose(SocialStats stats) {
		
		// Tag and stat pairs let one loop write every value and time element. The fixed order
		// distance, altitude, speed, air, vertical is the element order in the output.
		// sportsActivity is written separately because it has a type attribute instead of a value.
		List<Pair<String,Pair<?,Long>>> statsList = new ArrayList<Pair<String,Pair<?,Long>>>();
		statsList.add(new Pair<String,Pair<?,Long>>(TAG_ALL_TIME_DIST, stats.allTimeDistance));
		statsList.add(new Pair<String,Pair<?,Long>>(TAG_ALL_TIME_MAX_ALT, stats.allTimeMaxAltitude));
		statsList.add(new Pair<String,Pair<?,Long>>(TAG_ALL_TIME_MAX_SPEED, stats.allTimeMaxSpeed));
		statsList.add(new Pair<String,Pair<?,Long>>(TAG_ALL_TIME_AIR, stats.allTimeAir));
		statsList.add(new Pair<String,Pair<?,Long>>(TAG_ALL_TIME_VERT, stats.allTimeVertical));
		
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();		
		try {
			s.setOutput(writer);			
			s.startTag("", "recon");
			s.attribute("", "intent", INTENT);
			
			for(Pair<String,Pair<?,Long>> stat : statsList) {
				if(stat.second != null) {
					s.startTag("", stat.first);
					// For example, allTimeDistance (1200, 42) becomes an all-time-distance element
					// with value="1200" and time="42".
					s.attribute("", ATTR_VALUE, String.valueOf(stat.second.first));
					s.attribute("", ATTR_TIME, String.valueOf(stat.second.second));
					s.endTag("", stat.first);
				}
			}
			if(stats.sportsActivity != null) {
				s.startTag("", TAG_SPORTS_ACTIVITY);
				s.attribute("", ATTR_TYPE, stats.sportsActivity.first);
				s.attribute("", ATTR_TIME, String.valueOf(stats.sportsActivity.second));
				s.endTag("", TAG_SPORTS_ACTIVITY);
			}
			s.endTag("", "recon");
			// endDocument finishes the output before the writer is read.
			s.endDocument();
			
			return writer.toString();
		}
		catch(IOException e) {
			Log.e(TAG, "Error serializing social stats object: "+stats.toString());
			throw new RuntimeException(e);
		}		
	}
	
	public static SocialStats parse(String message) {
		try {
			// A new object per call, so stats missing from the XML stay null.
			SocialStats ss = new SocialStats();
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(message));
			int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            String tag = xpp.getName();
		            // Tags match case-insensitively; the root and unknown tags are skipped, and a
		            // repeated element overwrites the earlier one.
		            if (tag.equalsIgnoreCase(TAG_ALL_TIME_DIST)) {
		            	// A value or time that isn't a decimal number makes parseInt or parseLong
		            	// throw NumberFormatException, which the catches below don't handle, so it
		            	// reaches the caller.
		            	ss.allTimeDistance = new Pair<Integer,Long>(Integer.parseInt(MessageUtils.getAttributeValue(xpp, ATTR_VALUE)),
		            						Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            else if (tag.equalsIgnoreCase(TAG_ALL_TIME_MAX_ALT)) {
		            	ss.allTimeMaxAltitude = new Pair<Integer,Long>(Integer.parseInt(MessageUtils.getAttributeValue(xpp, ATTR_VALUE)),
		    							Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            else if (tag.equalsIgnoreCase(TAG_ALL_TIME_MAX_SPEED)) {
		            	ss.allTimeMaxSpeed = new Pair<Integer,Long>(Integer.parseInt(MessageUtils.getAttributeValue(xpp, ATTR_VALUE)),
	    							Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            else if (tag.equalsIgnoreCase(TAG_ALL_TIME_VERT)) {
		            	ss.allTimeVertical = new Pair<Integer,Long>(Integer.parseInt(MessageUtils.getAttributeValue(xpp, ATTR_VALUE)),
	    							Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            else if (tag.equalsIgnoreCase(TAG_ALL_TIME_AIR)) {
		            	// parseFloat reads the decimal form that compose writes with
		            	// String.valueOf, such as "3.5".
		            	ss.allTimeAir = new Pair<Float,Long>(Float.parseFloat(MessageUtils.getAttributeValue(xpp, ATTR_VALUE)),
	    							Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            else if (tag.equalsIgnoreCase(TAG_SPORTS_ACTIVITY)) {
		            	// The type is kept as its string, with no parsing.
		            	ss.sportsActivity = new Pair<String,Long>(MessageUtils.getAttributeValue(xpp, ATTR_TYPE),
		            			Long.parseLong(MessageUtils.getAttributeValue(xpp, ATTR_TIME)));
		            }
		            
		        }		        
		        eventType = xpp.next();
		    }
		    // Returned even when no known element was found, with every field null.
		    return ss;
		} catch (IOException e) {
			Log.e(TAG, "Error parsing social stats object XML: "+message);
			// I/O and parser errors are logged with the raw XML and rethrown unchecked.
			throw new RuntimeException(e);
		} catch (XmlPullParserException e) {			
			Log.e(TAG, "Error parsing social stats object XML: "+message);
			throw new RuntimeException(e);
		}
	}
}
