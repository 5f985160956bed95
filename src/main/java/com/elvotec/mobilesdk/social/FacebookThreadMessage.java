/*
 * Turns message threads, each with an id, participant names and ordered messages, into XML and
 * back, using the XML sent under INTENT. compose writes a recon root with one thread element per
 * thread, and parse rebuilds Thread objects from that shape. Tags match regardless of case, and
 * missing attributes read as empty strings. Parse and I/O errors are logged and rethrown as
 * RuntimeException.
 */
package com.elvotec.mobilesdk.social;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FacebookThreadMessage{
	static final String TAG = FacebookThreadMessage.class.getSimpleName();

	public final static String INTENT = "com.elvotec.social.facebook.tohud.thread";
	private final static String TAG_THREAD = "thread";
	private final static String TAG_PARTICIPANT = "participant";
	private final static String TAG_MESSAGE = "message";
	private final static String ATTR_ID = "id";
	private final static String ATTR_NAME = "name";
	private final static String ATTR_SENDER = "sender";

	public static class Message{
		public Message(String sender, String text) {
			super();
			this.sender = sender;
			this.text = text;
		}
		final public String sender;
		final public String text;
	}

	/**
	 * Exposes unmodifiable views of the given collections, keeping the order and duplicates of the
	 * lists that parse builds.
	 */
	public static class Thread{
		public Thread(String id, Collection<String> participants, List<Message> messages) {
			super();
			this.id = id;
			this.participants = Collections.unmodifiableCollection(participants);
			this.messages = Collections.unmodifiableList(messages);
		}
		final public String id;
		final public Collection<String> participants;
		final public List<Message> messages;
	}

	/**
	 * One pass over the pull-parser events. A thread start tag sets up new collections,
	 * participant and message tags fill them, and the thread end tag adds the finished thread, so
	 * threads come back in document order.
	 */
	public static Collection<Thread> parse(String xml){
		try {
			Collection<Thread> threads = new ArrayList<Thread>();
			Collection<String> participants = null;
			List<Message> messages = null;
			String threadId = null;

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			XmlPullParser p = xmlFactoryObject.newPullParser();
			p.setInput(new StringReader(xml));

			int eventType = p.getEventType();
			final String RECON_NS = "";
            String text;
            String sender;

			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){
					case XmlPullParser.START_TAG: {
						String name = p.getName();
						if(name.equalsIgnoreCase(TAG_THREAD)) {
							participants = new ArrayList<String>();
							messages = new ArrayList<Message>();
							threadId    = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_ID);
						}
						else if(name.equalsIgnoreCase(TAG_PARTICIPANT)) {
							String participant  = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_NAME);
							// Participants are kept in a list, so a repeated name is stored twice,
							// not merged.
							participants.add(participant);
						}
						else if(name.equalsIgnoreCase(TAG_MESSAGE)) {
							sender  = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_SENDER);
							// Moves to the event after the message's start tag. For an empty
							// message that event is the end tag, whose null text becomes "".
							p.next();
							text = p.getText();
							if(sender == null) sender = "";
							if(text == null) text = "";
							messages.add(new Message(sender, text));
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String name = p.getName();
						if(name.equalsIgnoreCase(TAG_THREAD)) {
							// The Thread wraps these collections; the next thread start tag
							// creates new ones, so threads already added are not changed.
							threads.add(new Thread(threadId, participants, messages));
						}
						break;
					}
					// Stuff that we're not interested in
					case XmlPullParser.TEXT:      // no break
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT: {
						break;
					}
				}
				eventType = p.next();
			}
			return threads;
		}
		catch (IOException e) {
			Log.e(TAG, "Error parsing Facebook post object XML: " + xml);
			throw new RuntimeException(e);
		}
		catch (XmlPullParserException e) {
			Log.e(TAG, "Error parsing Facebook post object XML: " + xml);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes participants before messages in each thread, the layout that parse reads, with
	 * message text as element content.
	 */
	public static String compose(Collection<Thread> threads){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			final String RECON_NS = "";
			serializer.startTag(RECON_NS, "recon");
			serializer.attribute(RECON_NS, "intent", INTENT);
				for(Thread t : threads){
					serializer.startTag(RECON_NS, TAG_THREAD);
					serializer.attribute(RECON_NS, ATTR_ID, t.id);
						for(String p : t.participants){
							serializer.startTag(RECON_NS, TAG_PARTICIPANT);
							serializer.attribute(RECON_NS, ATTR_NAME, p);
							serializer.endTag(RECON_NS, TAG_PARTICIPANT);
						}
						for(Message m : t.messages){
							serializer.startTag(RECON_NS, TAG_MESSAGE);
							serializer.attribute(RECON_NS, ATTR_SENDER, m.sender);
							serializer.text(m.text);
							serializer.endTag(RECON_NS, TAG_MESSAGE);
						}
					serializer.endTag(RECON_NS, TAG_THREAD);
				}
			serializer.endTag(RECON_NS, "recon");
			// Closes the document and flushes the writer before its contents are returned.
			serializer.endDocument();
			return writer.toString();
		} catch (IOException e) {
			Log.e(TAG, "Error serializing Facebook post object");
			throw new RuntimeException(e);
		}
	}
}
