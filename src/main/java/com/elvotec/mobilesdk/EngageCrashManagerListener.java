/*
 * Adds metadata to HockeyApp crash reports and uploads them without asking the user. The
 * description starts with the fatal flag followed by the last 100 logcat lines. The user ID comes
 * from a static field that other code fills in ahead of time. The contact field carries the
 * device's public IP address, fetched by a blocking web request that runs on a background task
 * while the calling thread polls for the result.
 */
package com.elvotec.mobilesdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.os.SystemClock;

import net.hockeyapp.android.CrashManagerListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Overrides the default crash reporter to allow us to add custom metadata to crashes.
 *
 */
public class EngageCrashManagerListener extends CrashManagerListener {

    // Pertinent data is stored in this static variable when it is available so that it can be
    // captured when this crash reporter activates.
    public static String userId = null;
    
    /**
     * Set once in the constructor and only shown in the header line of the description.
     */
    private boolean fatal = false;
    
    public EngageCrashManagerListener(boolean isFatal) {
        super();
        fatal = isFatal;
    }
    
    // Overridden to autoupload crash
    @Override
    public boolean shouldAutoUploadCrashes(){
        return true;
    }

	public String getDescription() {
	    // Append the last 100 lines of the log
	    StringBuilder builder = new StringBuilder("--- FATAL CRASH: " + fatal + "\n");
	    try {
	        // With "-t 100", logcat prints the last 100 lines and exits, so the read loop ends at
	        // end of stream. Only the process's standard output is read.
	        Process process = Runtime.getRuntime().exec("logcat -t 100 -v time");
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        while((line = bufferedReader.readLine()) != null) {
	            builder.append(line + "\n");
	        }
	        bufferedReader.close();
	    }
	    catch (IOException e) {
	        // A failure to read the log still returns a description, with this note appended after
	        // whatever lines were already collected.
	        builder.append("Logcat unavailable: " + e.getMessage());
	    }
	    return builder.toString();
    }

    public String getUserID(){
        return userId != null ? userId : "User ID Unavailable";
    }

    // Probably dangerous to do a web request in this method but we need *something*
	public String getContact(){
	    return getIpAddress();
    }
	
	// Blocking web request get IP
	// Volatile, so the waiting thread sees the background thread's write.
	private static volatile String ipAddress = null;
	private static String getIpAddress() {
        // The field is reset so that the wait loop below waits for this call's answer rather than
        // returning an earlier one. All callers share this single static field.
        ipAddress = null;
	    new ConcurrentAsyncTask<Void, Void, Void>() {
	        
	        @Override
            protected Void doInBackground(Void... params) {
	            HttpClient httpClient = new DefaultHttpClient();
	            try {
	                HttpGet get = new HttpGet("http://ip2country.sourceforge.net/ip2c.php?format=JSON");
	                HttpResponse httpResponse = httpClient.execute(get);
	                JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
	                // Any failure, whether network, non-JSON body or missing "ip" key, is stored
	                // as an "Unavailable" string. The field therefore always becomes non-null and
	                // the wait loop always ends once this code runs.
	                ipAddress = jsonObject.getString("ip");
	            } catch (Exception e) {
	                ipAddress = "Unavailable: " + e.getMessage();
	            }
	            
	            return null;
	        }
        }.concurrentExecute();
	    
	    // Polls every 10 ms with no timeout, so the caller is blocked until the background request
	    // writes a value.
	    while (ipAddress == null) {
	        SystemClock.sleep(10);
	    }
	    return ipAddress;
	}
}
