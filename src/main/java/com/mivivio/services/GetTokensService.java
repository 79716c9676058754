/*
 * Runs as an IntentService to download dated security token images, encrypt them, and store them
 * by date in the tokens database. The caller's extras choose whether to fetch every date not yet
 * stored or only today's token, and can carry a Messenger for the reply. The service first reads a
 * map of dates to image links from the API and collects the links it needs; it then downloads each
 * image, re-encodes it as PNG, encrypts it with a key taken from the date, and inserts it. Success
 * is reported through arg1 of a Message.
 */
package com.mivivio.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivivio.R;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTokensService extends IntentService {
    private static final String TAG = GetTokensService.class.getSimpleName();
	
	/**
	 * Extra keys under which callers pass the reply Messenger and the today-only flag.
	 */
	public static final String KEY_MESSENGER = "messenger";
	public static final String KEY_GET_TOKEN_OF_DAY = "getTokenOfDay";
	private static final String URI = "security-tokens";
	
	/**
	 * For PNG this quality value has no effect, because PNG compression is lossless.
	 */
	private static final int COMPRESSION_QUALITY = 100;

	public GetTokensService() {
		super("GetTokensService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean getTokenOfDay = false; 
		Messenger messenger = null;
		Bundle bundle = intent.getExtras();
		// With no extras, every missing date is fetched and no reply is sent.
		if (bundle != null) {
			getTokenOfDay = bundle.getBoolean(KEY_GET_TOKEN_OF_DAY);
			messenger = (Messenger) bundle.get(KEY_MESSENGER);
		}

		boolean success = false;
		if (Utilities.isOnline(this)) {
			Map<String, String> imageMap = new HashMap<String, String>();
			String serverResult = "";
			try {
				MyHttpClient httpClient = new MyHttpClient();
				// If this call throws, serverResult keeps its starting empty string, and the
				// isResponseOk check below decides what follows.
				serverResult = httpClient.processHttp(MyHttpClient.METHOD_GET, Utilities.getApiHost(this), URI, Utilities.getHeaders(this), null);
			} catch (Exception e) {
				MyLog.e(TAG, "onHandleIntent() Exception: " + e);
			}
			if (BaseService.isResponseOk(serverResult)) {
				try {
					JSONObject respObj = new JSONObject(serverResult);
					if (respObj.has("result")) {
						JSONObject result = respObj.getJSONObject("result");
						TokensDbAdapter database = new TokensDbAdapter(this);
						database.open();
						// Each key of "result" is a date string, and its value is the link to that
						// date's token image.
						Iterator<?> keys = result.keys();
						while (keys.hasNext()) {
							String date = String.valueOf(keys.next());
							String link = result.getString(date);
							if (!getTokenOfDay) {
								// In full mode, every date not already in the database is queued.
								if (!database.hasDate(date)) {
									imageMap.put(date, link);
								}
							} else {
								String tokenDate = Utilities.getTokenDate(Calendar.getInstance());
								// In today-only mode, only the key matching today's token date is
								// queued, and only when it is not stored yet; the loop stops as
								// soon as it is found.
								if (date.equalsIgnoreCase(tokenDate) && !database.hasDate(date)) {
									MyLog.e(TAG, "downloading today's token...");
									imageMap.put(date, link);
									break;
								}
							}
						}
						database.close();
						// success means the date list was read; it does not depend on whether any
						// download below works.
						success = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Iterator<Map.Entry<String, String>> i = imageMap.entrySet().iterator();
			while (i.hasNext()) { 
				Map.Entry<String, String> pair = i.next();
				
				String date = pair.getKey(); 
				String link = pair.getValue(); 
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = null;
				try {
					response = httpclient.execute(new HttpGet(link));
				} catch (ClientProtocolException e) {
					MyLog.i(TAG, "ClientProtocolException: " + e);
				} catch (IOException e) {
					MyLog.i(TAG, "IOException: " + e);
				} catch (Exception e) {
					MyLog.i(TAG, "Exception: " + e);
				}
				if (response != null) {
					try {
						// The date key is split on the dash resource string, and its first three
						// parts go unchanged to Calendar.set as year, month and day. A key with
						// fewer parts or a part that is not a number throws, and that token is
						// skipped.
						String[] dateArray = date.split(getResources().getString(R.string.dash));
						Calendar calendar = Calendar.getInstance();
						calendar.set(Integer.valueOf(dateArray[0]), Integer.valueOf(dateArray[1]), Integer.valueOf(dateArray[2]));
						// decodeStream returns null for data it cannot decode, and the call on
						// null below then throws and is caught, so that token is skipped.
						Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, baos);
						byte[] img = baos.toByteArray();
						// The encryption key is the day of year from that Calendar, as decimal
						// text in UTF-8, and it is paired with the PNG bytes.
						String encryptedString = CryptoUtils.encryptBytesToBase64(this, String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)).getBytes("UTF-8"), img);
						if (!Utilities.isNullOrEmpty(encryptedString)) {
							MyLog.i(TAG, "downloaded: " + date);
							// The database is opened and closed again for each token that is
							// stored.
							TokensDbAdapter database = new TokensDbAdapter(this);
							database.open();
							database.insertToken(date, encryptedString);
							database.close();
						}
					} catch (Exception e) {
						MyLog.i(TAG, "onPostExecute Exception: " + e);
					}
				}
			}
		}
		if (messenger != null) {
			// A reply is sent even when the device is offline; in that case success is still false
			// and arg1 is RESULT_FIRST_USER.
			Message msg = Message.obtain();
			if (success) {
				msg.arg1 = Activity.RESULT_OK;
			} else {
				msg.arg1 = Activity.RESULT_FIRST_USER;
			}
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
}
