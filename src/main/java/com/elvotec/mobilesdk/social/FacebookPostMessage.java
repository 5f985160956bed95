/*
 * Turns collections of posts, each with its comments and likes, into XML and back, using the XML
 * sent under INTENT. compose writes a recon root with one post element per post, and parse reads
 * that shape back into Post objects. Tag names match regardless of case, and an absent id, title
 * or sender reads as an empty string through MessageUtils. Parse and I/O errors are logged
 * together with the input and rethrown as RuntimeException.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FacebookPostMessage{
	static final String TAG = FacebookPostMessage.class.getSimpleName();

	public final static String INTENT = "com.elvotec.social.facebook.tohud.likes_and_comments";
	private final static String TAG_POST = "post";
	private final static String TAG_COMMENT = "comment";
	private final static String TAG_LIKE = "like";
	private final static String ATTR_TITLE = "title";
	private final static String ATTR_ID = "id";
	private final static String ATTR_SENDER = "sender";
	private final static String ATTR_IS_LIKE = "is_like";

	/**
	 * The lists are wrapped in unmodifiable views, which still show later changes made through the
	 * caller's own references.
	 */
	public static class Post{
		public Post(String id, String title, List<Comment> comments,
				Set<Like> likes) {
			super();
			this.id = id;
			this.title = title;
			this.comments = Collections.unmodifiableList(comments);
			this.likes = Collections.unmodifiableSet(likes);
		}
		final public String id;
		final public String title;
		final public List<Comment> comments;
		final public Set<Like> likes;
	}
	public static class Comment{
		public Comment(String sender, String message) {
			super();
			this.sender = sender;
			this.message = message;
		}
		final public String sender;
		final public String message;
	}
	/**
	 * A like from one sender, or a non-like when isLike is false.
	 */
	public static class Like{
		public Like(String sender) {
			this(sender, true);
		}
		public Like(String sender, boolean isLike) {
			super();
			this.sender = sender;
			this.isLike = isLike;
		}
		final public String sender;
		final public boolean isLike;

		/**
		 * Equal only when both sender and isLike match, so a set keeps one entry per sender per
		 * flag. For example, ("a", true) added twice collapses to one entry, but ("a", true) and
		 * ("a", false) both stay.
		 */
		@Override
		public boolean equals(Object other) {
			return (other!=null && other.getClass()==getClass()) && (this==other ||
					(sender.equals(((Like)other).sender) && isLike==((Like)other).isLike));
		}

		@Override
		public int hashCode() {
			// Hashing on sender alone agrees with equals, because equal likes always have the same
			// sender.
			return sender.hashCode();
		}
	}

	/**
	 * Walks the pull-parser events once. A post's collections are started at its start tag and the
	 * post is added at its end tag, so posts come back in document order.
	 */
	public static Collection<Post> parse(String xml){
		try {
			Collection<Post> posts = new ArrayList<Post>();
			List<Comment> comments = null;
			Set<Like> likes = null;
			String postId = null;
			String postTitle = null;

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
						if(name.equalsIgnoreCase(TAG_POST)) {
							// Each post gets new collections, so comments and likes never carry
							// over into the next post.
							comments = new ArrayList<Comment>();
							likes = new HashSet<Like>();
							postId    = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_ID);
							postTitle = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_TITLE);
						}
						else if(name.equalsIgnoreCase(TAG_COMMENT)) {
							sender  = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_SENDER);
							// Moves to the event after the comment's start tag to read its text.
							// For an empty element that event is the end tag, whose null text
							// becomes "", and the loop's own next() then moves past it.
							p.next();
							text = p.getText();
							if(text == null) text = "";
							comments.add(new Comment(sender, text));
						}
						else if(name.equalsIgnoreCase(TAG_LIKE)) {
							sender  = MessageUtils.getAttributeValue(p, RECON_NS, ATTR_SENDER);
							// Read directly rather than through MessageUtils, so a missing is_like
							// gives null, which Boolean.valueOf turns into false.
							boolean isLike = Boolean.valueOf(p.getAttributeValue(RECON_NS, ATTR_IS_LIKE));
							likes.add(new Like(sender, isLike));
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						String name = p.getName();
						if(name.equalsIgnoreCase(TAG_POST)) {
							posts.add(new Post(postId, postTitle, comments, likes));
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
			return posts;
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
	 * Writes the shape that parse reads: inside each post, comments come before likes, and is_like
	 * is written as "true" or "false".
	 */
	public static String compose(Collection<Post> posts){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			final String RECON_NS = "";
			serializer.startTag(RECON_NS, "recon");
			serializer.attribute(RECON_NS, "intent", INTENT);
				for(Post p : posts){
					serializer.startTag(RECON_NS, TAG_POST);
					serializer.attribute(RECON_NS, ATTR_ID, p.id);
					serializer.attribute(RECON_NS, ATTR_TITLE, p.title);
						for(Comment c : p.comments){
							serializer.startTag(RECON_NS, TAG_COMMENT);
							serializer.attribute(RECON_NS, ATTR_SENDER, c.sender);
							// Comment text is written as element content, which the serializer
							// escapes.
							serializer.text(c.message);
							serializer.endTag(RECON_NS, TAG_COMMENT);
						}
						for(Like l : p.likes){
							serializer.startTag(RECON_NS, TAG_LIKE);
							serializer.attribute(RECON_NS, ATTR_SENDER, l.sender);
							serializer.attribute(RECON_NS, ATTR_IS_LIKE, String.valueOf(l.isLike));
							serializer.endTag(RECON_NS, TAG_LIKE);
						}
					serializer.endTag(RECON_NS, TAG_POST);
				}
			serializer.endTag(RECON_NS, "recon");
			// endDocument closes any open tags and flushes, so the writer holds the whole
			// document.
			serializer.endDocument();
			return writer.toString();
		} catch (IOException e) {
			Log.e(TAG, "Error serializing Facebook post object");
			throw new RuntimeException(e);
		}
	}
}
