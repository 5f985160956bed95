/*
 * Reads attributes for the message parsers and returns an empty string instead of null when the
 * attribute is absent.
 */
package com.elvotec.mobilesdk.social;

import org.xmlpull.v1.XmlPullParser;

abstract class MessageUtils {

	/* package */static String getAttributeValue(XmlPullParser xmlParser, String namespace, String attribute) {
		String val = xmlParser.getAttributeValue(namespace, attribute);
		if(val == null) {
			val = "";
		}
		return val;
	}

	/* package */static String getAttributeValue(XmlPullParser xmlParser, String attribute) {
		// Uses the empty namespace, as the parsers in this package do.
		return getAttributeValue(xmlParser, "", attribute);
	}
}
