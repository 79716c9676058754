/*
 * Sends one HTTP or HTTPS request and returns the response body as a UTF-8 string. processHttp
 * picks the URL form from the method code and opens the connection through the plain or TLS
 * helper. Each helper applies the headers and, for POST, writes the JSON body. processHttp then
 * reads either the normal or the error stream. Up to RETRY_TIMES attempts are made, stopping early
 * only on a 200 response with a readable stream, and the last body read is returned. The TLS
 * helper installs its socket factory as the process-wide default for HttpsURLConnection.
 */
package com.mivivio.services;

import android.util.Log;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.TLSSocketFactory;
import com.mivivio.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyHttpClient {
    
    public static final String ENCODING = "UTF-8"; //$NON-NLS-1$
    private static final String PROTOCOL = "http"; //$NON-NLS-1$
    private static final String PROTOCOL_SECURE = "https"; //$NON-NLS-1$
    private static final String GET = "GET"; //$NON-NLS-1$
    private static final String POST = "POST";
    private static final String APP_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Only sets how many bytes each read can take. The whole body is still collected, however long
     * it is.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = 1024; /** read buffer size in bytes */
    private static final String TAG = MyHttpClient.class.getSimpleName();
    /**
     * Used only as the connect timeout. No read timeout is set.
     */
    private static final int TIMEOUT = 3000; // MILLISECONDS
    /**
     * Counts total attempts, not retries after the first: there are at most three requests.
     */
    private static final int RETRY_TIMES = 3;
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    /**
     * METHOD_SIMPLE takes URI as a complete URL and ignores HOST. METHOD_SIMPLE_JSON builds a
     * plain-http URL from HOST and URI. Any other code builds an https URL.
     */
    public static final int METHOD_SIMPLE = 2;
    public static final int METHOD_SIMPLE_JSON = 3;
    
    /**
     * constructor
     */
    public MyHttpClient() {
        
    }

    /**
     * Returns the body of the last attempt that produced a stream, whether it succeeded or not. It
     * returns null if no attempt got a stream. Only METHOD_POST writes json; every other method
     * code is sent as GET.
     */
    public String processHttp(final int METHOD, final String HOST, final String URI, final Map<String, String> headers, final String json) {
        String result = null;

        HttpURLConnection httpURLConnection = null;
        // Never set to true here, so the close step below never touches the output writer.
        boolean sendData = false;
        OutputStreamWriter out = null;
        InputStream in = null;
        DataInputStream stream = null;
        
        int retryCount = 0;
        while (retryCount < RETRY_TIMES) {
            // Create a URL for the desired page
            URL url = null;
            try {
                if (METHOD == METHOD_SIMPLE) {
                    url = new URL(URI);
                } else if (METHOD == METHOD_SIMPLE_JSON) {
                    url = new URL(PROTOCOL, HOST, URI);
                } else {
                    url = new URL(PROTOCOL_SECURE, HOST, URI);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
    
            int responseCode = 0;
            // The URL's protocol decides the helper, so a METHOD_SIMPLE URI that starts with https
            // still goes through the TLS path.
            if (!url.getProtocol().equals(PROTOCOL_SECURE)) {
                
                httpURLConnection = handleInsecureConnection(METHOD, json, url, headers, out);

            } else { // secure connection

            	httpURLConnection = handleSecureConnection(METHOD, json, url, headers, out);
            }

            try {
                responseCode = httpURLConnection.getResponseCode();
                // Any code other than 200 reads the error stream instead. That stream can be null,
                // and then this attempt produces no result.
                if (responseCode == 200) {
                    in = httpURLConnection.getInputStream();
                } else {
                    in = httpURLConnection.getErrorStream();
                }
            } catch (IOException ioe) {
                Log.e("HttpURLConnection", "IOException for url: " + url);
                ioe.printStackTrace();
            }
            // Read the contents of the input stream into the result string
            if (in != null) {
                stream = new DataInputStream(in);
                byte[] data = new byte[DEFAULT_BUFFER_SIZE_BYTES];
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                int count = -1;
                try {
                    // Reads in chunks of up to 1024 bytes until end of stream. For example, a
                    // 2500-byte body arrives in at least three reads, such as 1024, 1024 and 452.
                    while ((count = stream.read(data)) != -1) {
                        raw.write(data, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                result = new String(raw.toByteArray(), Charset.forName(ENCODING));
                // A non-200 body is still stored in result, but the loop goes on and the next
                // attempt's body replaces it.
                if (responseCode == 200) {
                    break;
                }
            }
            retryCount++;
        }
        
        try {
            // Close our streams
            if (sendData) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Only the connection from the final attempt is disconnected here.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        return result;

    }

    /**
     * @param METHOD
     * @param json
     * @param url
     * @param headers
     * @param out
     * @return
     */
    private HttpURLConnection handleInsecureConnection(final int METHOD, final String json, URL url, final Map<String, String> headers,
            OutputStreamWriter out) {
        HttpURLConnection httpURLConnection = null;
        try {
            // Open a connection to that page
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(TIMEOUT);
            httpURLConnection.setDoInput(true);
            
            // Headers are added before the POST setup. A Content-Type from the map is therefore
            // replaced by application/json on POST requests.
            if (headers != null) {
                for (Iterator<Entry<String, String>> iterator = headers.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String,String> pair = iterator.next();
                    httpURLConnection.addRequestProperty(pair.getKey(), pair.getValue());
                }
            }
            if (METHOD == METHOD_POST) {
                httpURLConnection.setRequestMethod(POST);
                httpURLConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
                httpURLConnection.setDoOutput(true);
                // Getting the output stream starts the connection. The body is written and flushed
                // here, and the response is read later in processHttp.
                out = new OutputStreamWriter(httpURLConnection.getOutputStream(), ENCODING);
                if (!Utilities.isNullOrEmpty(json)) {
                    out.write(json);
                }
                out.flush();
                
            } else {// GET
                httpURLConnection.setRequestMethod(GET);
            }

        } catch (SocketTimeoutException e) {
            String exception = e.toString();
            if (!Utilities.isNullOrEmpty(exception)) {
                MyLog.e(TAG, exception);
            }
        } 
            catch (IOException e) {
            e.printStackTrace();
        }
        return httpURLConnection;
    }

	private HttpURLConnection handleSecureConnection(final int METHOD, final String json,
			URL url, final Map<String, String> headers,
			OutputStreamWriter out) {
		// Open a connection to that page
		HttpsURLConnection httpsURLConnection = null;
		try {

			// Tell the URLConnection to use a TLSSocketFactory(TLS1.2)
			TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();

			try {
				// Asks for a TLSv1.2 context with the default key managers, trust managers and
				// random source. If this fails, the factory is still installed without the
				// context.
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				MyLog.e("ssl context", sslContext.getProtocol().toString());
				tlsSocketFactory.setContext(sslContext);
			} catch (final NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
			} catch (final NullPointerException npe) {
				npe.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Installs the factory for every HttpsURLConnection opened afterwards in the process,
			// not just this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(tlsSocketFactory);

			// Secure Connection
			httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setConnectTimeout(TIMEOUT);
			httpsURLConnection.setDoInput(true);
			if (headers != null) {
				for (Iterator<Entry<String, String>> iterator = headers
						.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, String> pair = iterator.next();
					httpsURLConnection.addRequestProperty(pair.getKey(),
							pair.getValue());
				}
			}
			if (METHOD == METHOD_POST) {
				httpsURLConnection.setRequestMethod(POST);
				httpsURLConnection.setRequestProperty(CONTENT_TYPE, APP_JSON);
				httpsURLConnection.setDoOutput(true);
				Log.e("CHECKPOINT 1", "METHOD_POST");
				out = new OutputStreamWriter(
						httpsURLConnection.getOutputStream(), ENCODING);
				Log.e("CHECKPOINT 2", "OutputStreamWriter check");
				if (!Utilities.isNullOrEmpty(json)) {
					out.write(json);
				}
				out.flush();

			} else {// GET
				httpsURLConnection.setRequestMethod(GET);
			}

		} catch (SocketTimeoutException e) {

			String exception = e.toString();
			if (!Utilities.isNullOrEmpty(exception)) {
				MyLog.e(TAG, exception);
			}
		}
		catch (IOException e) {
			Log.e("CHECKPOINT 3", "IOException");
			e.printStackTrace();
		}

		return httpsURLConnection;
	}


}
