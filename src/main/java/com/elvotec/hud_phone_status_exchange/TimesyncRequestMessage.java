package com.elvotec.hud_phone_status_exchange;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * A request with no payload. The XML is only the root carrying INTENT, and the receiver compares
 * that constant with the broadcast action.
 */
public class TimesyncRequestMessage {

    private static final String TAG = TimesyncRequestMessage.class.getSimpleName();

    public static final String INTENT = "com.elvotec.hud_phone_status_exchange.tophone.tz_request";

    public TimesyncRequestMessage(){
        super();
    }

    /** Constructor - accepts an xml encoding the essential state data for this class. */
    public TimesyncRequestMessage(String xml){
        super();
        // The input is ignored, so any string, even malformed XML, yields the same empty request.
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

            serializer.endTag("", "recon"); // end root
            serializer.endDocument();

            return writer.toString();
        } catch (IOException e) {
            Log.e(TAG,"Error serializing Facebook post object");
            throw new RuntimeException(e);
        }
    }


    /** The request carries no data, so there is nothing to read. */
    private void deserialize(String xml) {}
}
