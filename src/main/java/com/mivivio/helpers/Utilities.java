package com.mivivio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;

import com.mivivio.R;
import com.mivivio.models.UserData;
import com.mivivio.xml.XmlParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlpull.v1.sax2.Driver;

/**
 * Static class for app-wide methods and application of various Android resources
 */
public final class Utilities {

	public static final String TAG = Utilities.class.getSimpleName();
    public static final String ENCODE_CHARSET = "UTF-8";
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss", AppConstants.getLocale());
    public static final String DATE_TOKEN_FORMAT = "yyyy-MM-dd";

    /**
     * getDeviceId handles a device id equal to this value like a missing one.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/**
	 * private constructor for static classes
	 */
	private Utilities() {}

	/**
	 * checks for the device's internet connectivity via WiFi or cellular service
	 *
	 * @param context implementing context
	 * @return true if device connected to internet, false otherwise
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Also true while a connection is still being set up, so a request can still fail right
		// after this returns true.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


    /**
     * returns transit agency's api host string from resources
     *
     * @param context implementing class
     * @return transit agency's api host
     */
	public static String getApiHost(Context context) {
        
		return context.getResources().getString(R.string.api_host);
	}

    /**
     * creates and returns the complete url string for the api host
     * 
     * @param context implementing class
     * @return string of complete url to api host
     */
    public static String getApiUrl(Context context) {
       return "https://" + getApiHost(context) + context.getString(R.string.slash);
    }

    /**
     * returns transit agency's api host string for secure (SSL) web communications
     * from resources
     *
     * @param context implementing class
     * @return transit agency's secure api host
     */
    public static String getSecureHost(Context context) {
        return context.getResources().getString(R.string.secure_host);
    }
    public static String getTicketsUrl(Context context) {
        return "https://" + context.getResources().getString(R.string.ticket_purchase)+"/";
    }

    /**
     * creates and returns the complete secure (SSL) url string for the api host
     * 
     * @param context implementing class
     * @return string of complete url to api host
     */
    public static String getSecureUrl(Context context) {
        return "https://" + getSecureHost(context) + context.getString(R.string.slash);
    }

    /**
     * returns transit agency's web socket host string from resources
     *
     * @param context implementing class
     * @return transit agency's web socket host
     */
	public static String getWsHost(Context context) {
		return context.getResources().getString(R.string.ws_host);
	}

    /**
     * returns transit agency's id string from resources
     *
     * @param context implementing class
     * @return transit agency's id string
     */
	public static String getTransitId(Context context) {
		
		return context.getResources().getString(R.string.transit_id);
	}

    /**
     * creates and returns Map<string, string> with the headers for outbound api
     * communications: basic authorization and the transit id
     *
     * @param context implementing class
     * @return headers with appropriate credentials
     */
    public static Map<String, String> getHeaders(Context context) {

        String basicAuth = context.getResources().getString(R.string.api_username) + ":"
                + context.getResources().getString(R.string.api_password);

        // NO_WRAP keeps the encoder from appending a line break, which would end up inside the
        // header value. Example: "user:pass" becomes "Basic dXNlcjpwYXNz".
        String encoded = "Basic " + new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", encoded);


        headers.put("transitid", context.getString(R.string.transit_id));


        return headers;
    }

    /**
     * @param context implementing class
     * @return IP address of device used for communications with App server
     */
    public static String getIpAddress(Context context){
        SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
        // Once a value is cached under "ipAddress", it is returned without rescanning interfaces,
        // even if the network has changed.
        String returnIP = sp.getString("ipAddress", "");

        if (isNullOrEmpty(returnIP)) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();

                        String sAddr = inetAddress.getHostAddress();

                        // Is it a valid IPv4 address?
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        // The loop does not stop at a match. The last non-loopback IPv4 address
                        // found wins, and each match is written to preferences.
                        if (!inetAddress.isLoopbackAddress() && isIPv4) {
                            returnIP = URLEncoder.encode(inetAddress.getHostAddress(), ENCODE_CHARSET);
                    sp.edit().putString("ipAddress", returnIP).commit();
                  }
              }
            }
          }
          catch (SocketException e) {
            MyLog.e(TAG, e.toString());
          }
          catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }

        // Empty when no matching address was found. Nothing is cached in that case, so the next
        // call scans again.
        return returnIP;
    }


    /**
   * @param context the current context
   * @return unique id of device used for communications with App server
   */
    public static String getDeviceId(Context context){
    SharedPreferences sp = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
    String deviceId = sp.getString("deviceId", "");
    if (isNullOrEmpty(deviceId)) {
      // Fallback order: cached value, then ANDROID_ID, then the telephony device id, then a random
      // UUID.
      deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (isNullOrEmpty(deviceId) || deviceId.equals(BROKEN_ANDROID_ID)) {
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
          deviceId = telephonyMgr.getDeviceId();
        }
      }
      if (isNullOrEmpty(deviceId)) {
        deviceId = UUID.randomUUID().toString();
      }
      // Persisted so later calls return the same id, whichever source produced it.
      sp.edit().putString("deviceId", deviceId).commit();
    }
    return deviceId;
  }


  public static Calendar getBeginningOfDay(Calendar originDate){
      // New calendar in the default time zone. The day boundary is computed in that zone, not in
      // the zone of originDate.
      Calendar beginningOfDay = Calendar.getInstance();
      beginningOfDay.setTime(originDate.getTime());

      // AM_PM and HOUR are set alongside HOUR_OF_DAY so the result is midnight whichever hour
      // field the Calendar resolves from. Example: 15:42:10.500 becomes 00:00:00.000 on the same
      // day.
      beginningOfDay.set(Calendar.AM_PM, Calendar.AM);
      beginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
      beginningOfDay.set(Calendar.HOUR, 0);
      beginningOfDay.set(Calendar.MINUTE, 0);
      beginningOfDay.set(Calendar.SECOND, 0);
      beginningOfDay.set(Calendar.MILLISECOND, 0);

      return beginningOfDay;
  }

    /**
   * @param context the current context
   * @return the device's session id
   */
  public static String getSessionId(Context context){
    String sessionId = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE)
            .getString("sessionId", "");
    // Empty string when no session id has been stored; this class never writes the key.
    return sessionId;
  }

  /**
   * parses XML data sent from server
   *
   * @param xml - string of xml data from server
   * @param parser - created XmlParser to handle xml data
   */
  public static void parseXml(String xml, XmlParser parser) {
    // Any exception, including one from malformed XML, is caught here. Callers learn of a failure
    // only through the parser's errored flag.
    try {
      XMLReader xmlReader = XMLReaderFactory.createXMLReader(Driver.class.getName());
      parser.setReader(xmlReader);
      xmlReader.setContentHandler(parser);
      xmlReader.parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      MyLog.e(TAG, e.getMessage());
      parser.setErrored(true);
    }
  }

    /**
     * @param string string to check
     * @return true if null or blank
     */
    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().length() == 0;
    }

    /**
     * @param s string to split
     * @return array of string sections split on ',' delimeter
     */
    public static String[] StringToList(String s){
        if(!Utilities.isNullOrEmpty(s)){
            s = s.replaceAll("\\s",""); //prevent tabs, spaces, etc. from passing through parser
            // Drops the first and last characters, such as surrounding brackets. Example: " [a,
            // b]" becomes "a,b" and then {"a", "b"}. A bare "[]" yields one empty string, not an
            // empty array.
            s = s.substring(1, s.replaceAll("\\s", "").length()-1);
            return s.split(",");
        }
        else{
            return new String[0]; 
        }
    }

    /**
     * @param dp raw dip dimension to convert to px
     * @param context implementing context
     * @return px dimension corresponding to given dip dimension
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        // The float result is truncated. For example, 5dp at density 1.5 gives 7px, not 8.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        return px;
    }

    /**
     * Returns display's width and height, uses reflection to handle deprecation pre Android 3.2
     * @param display  Display to get size of
     * @return display's width and height
     */
	@SuppressWarnings("deprecation")
  public static Point getSize(Display display) {
		boolean sizeFound = false;
		Point outSize = new Point();
		
		try  {
			Class<?> displayClass = Display.class;
			Class<?>[] paramTypes = new Class<?>[1];
		    paramTypes[0] = Point.class;
			Method getSizeMethod = displayClass.getMethod("getSize", paramTypes);
			
			Object[] getSizeArgs = new Object[1];
			getSizeArgs[0] = outSize;
			getSizeMethod.invoke(display, getSizeArgs);
			sizeFound = true;
		} catch (NoSuchMethodException e) {
			// the getSize method is not available
		    MyLog.d(TAG, "getSize not available - NoSuchMethodException");
		} catch (InvocationTargetException e) {
	        MyLog.e(TAG, "getSize not available - InvocationTargetException");
		} catch (IllegalArgumentException e) {
	        MyLog.e(TAG, "getSize not available - IllegalArgumentException");
		} catch (IllegalAccessException e) {
	        MyLog.e(TAG, "getSize not available - IllegalAccessException");
		}
		
		// Any reflection failure falls back to the deprecated width and height getters.
		if (!sizeFound) {
		    MyLog.i(TAG, "Used deprecated methods as getSize not available");
		    outSize = new Point(display.getWidth(), display.getHeight());
		}
		
		return outSize;
	}

    /**
     * @param userData UserData object returned from login
     * @param context implementing context
     * @return welcome string with the user's first name, last name or e-mail name, if available;
     * plain welcome string otherwise
     */
    public static String welcomeStringForUserData(UserData userData, Context context) {

        String welcomeString;

        // Try to get first name.  If none, try last.  If none, try email.
        String userData_str = userData.getFirstName();
        // TextUtils.isEmpty does not trim, so a whitespace-only name is still used. userData must
        // not be null.
        if (!TextUtils.isEmpty(userData_str)) {
            welcomeString = context.getResources().getString(R.string.welcome_comma) + userData_str;
        }
        else {
            userData_str = userData.getLastName();
            if (!TextUtils.isEmpty(userData_str)) {
                welcomeString = context.getResources().getString(R.string.welcome_comma) + userData_str;
            }
            else {
                userData_str = userData.getEmail();
                if (!TextUtils.isEmpty(userData_str)) {
                    if (userData_str.contains("@")) {
                        // Only the part before the first '@' is shown, e.g. "abc@host" gives
                        // "abc".
                        userData_str = userData_str.substring(0, userData_str.indexOf("@"));
                    }
                    welcomeString = context.getResources().getString(R.string.welcome_comma) + userData_str;

                }
                else {
                    welcomeString = context.getResources().getString(R.string.welcome);
                }
            }
        }

        return welcomeString;
    }

    public static String getTokenDate(Calendar calendar) {
        // A new formatter is built per call, so no formatter state is shared between calls.
        DateFormat df = new SimpleDateFormat(DATE_TOKEN_FORMAT, AppConstants.getLocale());
        String stringDate = df.format(calendar.getTime());
        return stringDate;
    }
}
