/*
 * Periodically downloads a categorized IP list from the configured security server and keeps the
 * TOR exit node addresses in an in-memory bitmap on SecurityUtil. schedule starts a timer that
 * runs this task after 30 seconds and then every 30 minutes. Each run signs a request, fetches the
 * JSON, and rebuilds the bitmap only when the payload's hash differs from the previous one. The
 * static hash and timer are shared across runs, the bitmap is swapped by a single reference
 * assignment, and cancelTask stops the timer.
 */
package com.zoho.security.scheduler;

import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.agent.HttpCall;
import com.zoho.security.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class BlackListIPFetcher extends TimerTask {
	
	private static final Logger LOGGER = Logger.getLogger(BlackListIPFetcher.class.getName());
	private static final String APPSENSE_BLACKLIST_IP_FETCH_URI = "/appsense/tip/ipcategory";
	/**
	 * 30 minutes between runs; the delay below holds off the first run by 30 seconds.
	 */
	private static final long TIME_INTERVAL_IN_MILLIS = 1800000;
	private static final long DELAY_IN_MILLIS = 30000;
	private static final String TOR_EXIT_NODE = "TOR_EXIT_NODE";
	private static Timer timer;
	/**
	 * Hash of the last payload handed to storeIPInMemory; null until then, so the first successful
	 * fetch is always stored.
	 */
	private static String latestStreamHash = null;
	
	public static synchronized void schedule() {
		timer = new Timer("BlackListIPFetcher");
		timer.schedule(new BlackListIPFetcher(), DELAY_IN_MILLIS, TIME_INTERVAL_IN_MILLIS);
		LOGGER.log(Level.INFO, "Timer task 'BlackListIPFetcher' scheduled with delay (ms) : {0} & time interval (ms) : {1}", new Object[] {DELAY_IN_MILLIS,TIME_INTERVAL_IN_MILLIS});
	}
	
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		try {
			fetchBlacklistedIPsFromAppSense();
		}catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching tor IPs from appsense : {0}", ex.getMessage());
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while storing tor IPs in memory : {0}", ex.getMessage());
		}
		// Reports 0 until some run has published a bitmap.
		long sizeInBytes = SecurityUtil.torIPBitMap != null ? SecurityUtil.torIPBitMap.getLongSizeInBytes() : 0;
		LOGGER.log(Level.INFO, "Timer task 'BlackListIPFetcher' execution time (ms): {0}, Size (bytes): {1}", new Object[] {System.currentTimeMillis() - startTime,sizeInBytes});
	}

	private void fetchBlacklistedIPsFromAppSense() throws Exception{
		LOGGER.log(Level.INFO, "Timer task {0} started ",BlackListIPFetcher.class.getName());
		String iscSignature;
		try {
			iscSignature = SecurityUtil.sign();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while generating iscsignature to fetch tor IPs : {0}", ex.getMessage());
			// Without a signature the request can't be authorized, so the run ends here and the
			// current bitmap stays in use.
			return;
		}
		String blackListIPFetchURL = SecurityFilterProperties.getZohoSecurityServerHost()+APPSENSE_BLACKLIST_IP_FETCH_URI;
		HttpCall httpCall = new HttpCall(blackListIPFetchURL, "GET");
		httpCall.addHeader("Authorization", "SystemAuth "+iscSignature);
		httpCall.setConnectTimeout(10000);
		httpCall.setReadTimeout(10000);
		int statusCode = httpCall.getResponseCode();
		// Any other status, redirects included, is only logged and the previous bitmap stays in
		// use.
		if (statusCode == 200) {
			InputStream inStream = httpCall.getResponseStream();
			if (inStream == null) {
				LOGGER.log(Level.SEVERE, "Blacklisted tor IPs fetched from appsense is null");
				return;
			}
			// The body is buffered as bytes because it is read twice: once for the hash and once
			// for JSON parsing.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copy(inStream,baos);
            byte[] bytes = baos.toByteArray();
			// Skip the update when the payload is unchanged since the last fetch
			String incomingStreamHash = HashUtil.computeHash(new ByteArrayInputStream(bytes));
			if (latestStreamHash != null && latestStreamHash.equals(incomingStreamHash)) {
				LOGGER.log(Level.INFO, "Both the latest & incoming contents are same so ignoring content update");
			} else {
				latestStreamHash = incomingStreamHash;
				storeIPInMemory(new ByteArrayInputStream(bytes));
			}
		} else {
			LOGGER.log(Level.SEVERE, "Request to get the blacklisted tor IPs from appsense failed with status code : {0}", statusCode);
		}
	}

	private void storeIPInMemory(InputStream inStream) {
		// Expects a JSON object whose TOR_EXIT_NODE value is an array; if that key is absent
		// nothing changes, and a non-array value makes the cast throw, which run logs.
		JSONObject jsonObj = new JSONObject(new JSONTokener(inStream));
		if (jsonObj.has(TOR_EXIT_NODE)) {
			JSONArray torIPsArray = (JSONArray)jsonObj.get(TOR_EXIT_NODE);
			// Built in a fresh map so readers keep seeing the complete old set until the single
			// assignment below replaces it.
			Roaring64NavigableMap tempTorIPBitMap = new Roaring64NavigableMap();
			for(int i=0; i < torIPsArray.length(); i++)
			{
				String ipAddress = torIPsArray.get(i).toString();
				// Entries that aren't valid IPv4, such as IPv6 addresses, are skipped, since the
				// bitmap holds IPv4 addresses as longs.
				if(IPUtil.isValidIPv4(ipAddress)) {
					long address = IPUtil.IP_LONG(ipAddress);
					tempTorIPBitMap.add(address);
				}
			}
			// An empty result, for instance from an empty array, keeps the previous bitmap instead
			// of clearing it.
			if (!tempTorIPBitMap.isEmpty()) {
				SecurityUtil.torIPBitMap = tempTorIPBitMap;
			}
		}
	}

	/**
	 * Copies in 8 KB chunks and closes both streams even on error; closing a ByteArrayOutputStream
	 * has no effect, so toByteArray still works after this returns.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        try {
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Stops future runs and does nothing if schedule was never called; the timer field is left
     * set.
     */
    public static void cancelTask() {
    	if(timer != null) {
    		timer.cancel();
    		LOGGER.log(Level.INFO, "Timer task 'BlackListIPFetcher' cancelled");
    	}
    }
}
