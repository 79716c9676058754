/*
 * Shows a zoomable map image taken from one of three sources picked from the fragment arguments: a
 * bundled drawable, a URL downloaded into a temp file on external storage, or a file saved there
 * earlier. Each source has an AsyncTask that decodes into the shared bitmap field off the UI
 * thread. Its onPostExecute then shows the image or the no-map text and closes the progress dialog
 * opened in onCreateView. A download with no saved copy enables a menu item that renames the temp
 * file to the map's name. onDestroy recycles the bitmap and deletes any leftover temp file.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.TouchImageView;
import com.mivivio.helpers.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MapImageFragment extends TaggedFragment {
	public static final String TAG = MapImageFragment.class.getSimpleName();
	
	/**
	 * Upper zoom limit handed to the TouchImageView in onCreateView.
	 */
	private static final float MAX_ZOOM = 8;
	
	private static final String MAPS_DIRECTORY = "/maps";
	/**
	 * A download is streamed into this file first; it then replaces the saved map, is kept by
	 * downloadMap, or is deleted in onDestroy.
	 */
	private static final String TEMP_FILENAME = "temp.png";
	private static final String MD5 = "MD5";
	private static final int MD5_BUFFER_SIZE = 1024;
	
	private static final int BUFFER_SIZE = 2048;
	/**
	 * BitmapFactory decodes at half width and half height with this sample size, so a 4000x3000
	 * map becomes 2000x1500, a quarter of the pixels.
	 */
	private static final int BITMAP_SAMPLE_SIZE = 2;
	
	private static final int THREE_FOURTHS_MB = 0;
	
	/**
	 * Built in onCreate, before any task starts; every read, write and rename in this class
	 * happens under this folder.
	 */
	private String sdCardDirectoryMaps;
	
	/**
	 * Replaced in onCreateView by the text after the last slash string in mapUrl, and used as the
	 * saved copy's name.
	 */
	private String filename = "map.jpg";
	private boolean paused;
	
	private TouchImageView mapImage;
	private TextView t_noMap;
	
	/**
	 * Written by whichever task runs, read by onPostExecute and onResume, and recycled in
	 * onDestroy.
	 */
	private Bitmap bitmap;
	
	private MenuItem downloadIcon;
	/**
	 * Set by GetMapImageTask only when no saved copy exists; invalidateOptionsMenu makes
	 * onCreateOptionsMenu apply it.
	 */
	private boolean showDownloadIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Folder is the external storage path, then the slash string, the app name, then
		// MAPS_DIRECTORY.
		sdCardDirectoryMaps = Environment.getExternalStorageDirectory().getPath() + 
				getResources().getString(R.string.slash) + 
				getResources().getString(R.string.app_name) + 
				MAPS_DIRECTORY;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.fragment_map_image, null);
	    ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_maps);
		
		mapImage = (TouchImageView)rootView.findViewById(R.id.map_image);
		mapImage.setMaxZoom(MAX_ZOOM);
		t_noMap = (TextView)rootView.findViewById(R.id.no_map);
		t_noMap.setVisibility(View.GONE);
		
		// Defaults let missing arguments fall through the source choice below.
		boolean isLocal = false;
		String mapUrl = "";
		String mapFilename = "";
		
		Bundle args = MapImageFragment.this.getArguments();
		if (args != null) {
			if (args.containsKey("isLocal")) {
				isLocal = args.getBoolean("isLocal");
			}
			
			if (args.containsKey("mapUrl")) {
				mapUrl = args.getString("mapUrl");
			}
			
			if (args.containsKey("mapFilename")) {
				mapFilename = args.getString("mapFilename");
			}
		}
		
		((BaseActivity)getActivity()).showProgressDialog();
		
		// isLocal wins over mapUrl, which wins over mapFilename; with none set, no task starts.
		if (isLocal) {
			new GetLocalImageTask(R.drawable.main_map).execute();
		} else if (!Utilities.isNullOrEmpty(mapUrl)) {
			filename = mapUrl.substring(mapUrl.lastIndexOf(getResources().getString(R.string.slash)) + 1, mapUrl.length());
			new GetMapImageTask(mapUrl).execute();
		} else if (!Utilities.isNullOrEmpty(mapFilename)){
			new GetOfflineImageTask(mapFilename).execute();
		}
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_image, menu);
		
		downloadIcon = menu.findItem(R.id.menu_download);
		
		// The menu is rebuilt after each invalidateOptionsMenu call, so the icon follows the flag.
		downloadIcon.setVisible(showDownloadIcon);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        // Only the positive button saves the map; the dialog has no other button.
        if(item.getItemId() == R.id.menu_download){
        	new AlertDialog.Builder(getActivity())
        	.setTitle(getResources().getString(R.string.map_download_title))
        	.setMessage(getResources().getString(R.string.map_download_msg))
        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { 
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		downloadMap();
		    		dialog.dismiss();
		    	}
        	}).show();
        	
        	result = true;
        } else {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	public void onResume() {
		super.onResume();
		
		paused = false;
		// A bitmap decoded while paused was not shown by onPostExecute, which showed the no-map
		// text instead; it is shown here and the text hidden.
		if (bitmap != null) {
			mapImage.setImageBitmap(bitmap);
			t_noMap.setVisibility(View.GONE);
		}
	}
	
	public void onPause() {
		super.onPause();
		//Checked by the tasks before they touch the views
		paused = true;
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		if (bitmap != null) {
			// Frees the pixel memory; the bitmap must not be drawn after this.
			bitmap.recycle();
		} 
		// A download the user never saved is removed here; after downloadMap or a replace, the
		// temp file no longer exists.
		File file = new File(sdCardDirectoryMaps, TEMP_FILENAME);
		if (file.exists()) {
			file.delete();
		}
	}

	//Keeps the downloaded temp file under the map's own name
	public void downloadMap() {
		File file = new File(sdCardDirectoryMaps, TEMP_FILENAME);
		// After GetMapImageTask replaced the saved copy, no temp file remains and only the icon is
		// hidden.
		if (file.exists() && !Utilities.isNullOrEmpty(filename)) {
			file.renameTo(new File(sdCardDirectoryMaps, filename));
		}
		
		showDownloadIcon = false;
		MapImageFragment.this.getActivity().invalidateOptionsMenu();
	}

	/**
	 * Hashes the file in 1024-byte chunks and returns null on any failure; Arrays.equals treats
	 * two nulls as equal, so two failed hashes count as the same content.
	 */
	private byte[] getMd5(File file) {
		byte[] digest = null;
		try {
	        InputStream is = new FileInputStream(file);
	        byte[] buffer = new byte[MD5_BUFFER_SIZE];
	        MessageDigest complete = MessageDigest.getInstance(MD5);
	        int numRead = 0;
	        // read returns -1 at end of stream, which ends the loop; zero-byte reads add nothing.
	        while (numRead != -1) {
	          numRead = is.read(buffer);
	          if (numRead > 0)
	            complete.update(buffer, 0, numRead);
	        }
	        is.close();
	        digest = complete.digest();
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return digest;
	}
	
	/**
	 * Decodes a bundled drawable into the shared bitmap on a background thread.
	 */
	public class GetLocalImageTask extends AsyncTask<Void, Void, Void> {
		private int resourceId;
		
		public GetLocalImageTask(int resourceId) {
			this.resourceId = resourceId;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[BUFFER_SIZE];
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			// While paused the no-map text is shown even for a decoded bitmap; onResume later
			// shows the image and hides the text.
			if (!paused && bitmap != null) {
				mapImage.setImageBitmap(bitmap);
			} else {
				t_noMap.setVisibility(View.VISIBLE);
			}
			
			// The fragment may be detached by now, leaving no activity to close the dialog.
			if (getActivity() != null) {
				((BaseActivity)getActivity()).dismissProgressDialog();
			}
	    }
	}
	
	/**
	 * Downloads the map into the temp file, keeps it in step with any saved copy, and decodes the
	 * result.
	 */
	public class GetMapImageTask extends AsyncTask<Void, Void, Void> {
		private HttpResponse response;
		private String url;
		
		public GetMapImageTask(String url) {
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			
			try {                
				// Any failure is only logged; response stays null and the copy step below is
				// skipped.
				response = client.execute(new HttpGet(url));
			} catch (ClientProtocolException e) {
				MyLog.i(TAG, "ClientProtocolException: " + e);
			} catch (IOException e) {
				MyLog.i(TAG, "IOException: " + e);
			} catch (Exception e) {
				MyLog.i(TAG, "Exception: " + e);
			}
	       
			InputStream input = null;
			boolean completed = false;
	        try {
	        	File file = new File(sdCardDirectoryMaps);
	        	file.mkdirs();
	        	
	        	// Copies only for a 200 response when the maps folder exists as a directory.
	        	if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && file.exists() && file.isDirectory()) {
	        		input = response.getEntity().getContent();
		    	    OutputStream output = new FileOutputStream(new File(sdCardDirectoryMaps, TEMP_FILENAME));
	
	    	        try {
		                byte[] buffer = new byte[BUFFER_SIZE];
		                int bytesRead;
		                long total = 0;
		                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
		                    output.write(buffer, 0, bytesRead);
		                    total += bytesRead;
		                }
		                long length = response.getEntity().getContentLength();
		                // With an unknown length (-1) any copy counts as complete; with length
		                // 5000 and 4096 bytes read it does not, and nothing is decoded.
		                completed = length < 0 || total == length;
	    	        } finally {
	    	        	output.close();
	    	        }
	        		
	        	}
	        } catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
		        if (input != null) {
		            try {
		            	input.close();
		            } catch (IOException e) {
		            	e.printStackTrace();
		            }
		        }
		        client.getConnectionManager().shutdown();
	        }
	        
			File temp = new File(sdCardDirectoryMaps, TEMP_FILENAME);
			
			// When not completed, bitmap keeps its earlier value, null on a first load, and
			// onPostExecute shows the no-map text.
			if (completed && temp.exists()) {
				File file = new File(sdCardDirectoryMaps, filename);
				if (file.exists()) {
					long tempSize = temp.length();
					long fileSize = file.length();
					
					//Replace the saved map only when the download differs from it
					if (tempSize != fileSize) {
						temp.renameTo(file);
						
						file = new File(sdCardDirectoryMaps, filename);
					} else {
						byte[] tempDigest = getMd5(temp);
						byte[] fileDigest = getMd5(file);
						
						boolean digestsDiffer = !Arrays.equals(tempDigest, fileDigest);
						
						// With equal digests the temp file stays and is deleted in onDestroy,
						// since the saved copy already holds that content.
						if (digestsDiffer) {
							temp.renameTo(file);
							file = new File(sdCardDirectoryMaps, filename);
						}
					}
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inTempStorage = new byte[BUFFER_SIZE];

				// Any non-empty file is decoded with the sample size.
				if (file.length() > 0) {
						options.inSampleSize = BITMAP_SAMPLE_SIZE;
				}
				
					// Decodes the saved path, which now holds the newest content.
					bitmap = BitmapFactory.decodeFile(sdCardDirectoryMaps + getResources().getString(R.string.slash) + filename, options);
				
				} else {
				// No saved copy yet: the temp file is decoded and stays temp until the user
				// chooses download.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[BUFFER_SIZE];

				long tempSize = temp.length();
				if (tempSize > 0) {
					options.inSampleSize = BITMAP_SAMPLE_SIZE;
				}
				
					bitmap = BitmapFactory.decodeFile(sdCardDirectoryMaps + getResources().getString(R.string.slash) + TEMP_FILENAME, options);
				}
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			if (!paused && bitmap != null) {
				mapImage.setImageBitmap(bitmap);
				
				// Offers the download only when no saved copy exists; with a saved copy the flag
				// keeps its value.
				if (!Utilities.isNullOrEmpty(filename)) {
					File file = new File(sdCardDirectoryMaps, filename);
					if (!file.exists()) {
						showDownloadIcon = true;
					}
				} else {
					showDownloadIcon = false;
				}
				MapImageFragment.this.getActivity().invalidateOptionsMenu();
			} else {
				t_noMap.setVisibility(View.VISIBLE);
			}
			
			if (getActivity() != null) {
				((BaseActivity)getActivity()).dismissProgressDialog();
			}
	    }
	}
	
	/**
	 * Decodes a map saved earlier; a missing file leaves bitmap as it was, null on a first load,
	 * so the no-map text shows.
	 */
	public class GetOfflineImageTask extends AsyncTask<Void, Void, Void> {
		private String offlineFilename;
		
		public GetOfflineImageTask(String offlineFilename) {
			this.offlineFilename = offlineFilename;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[BUFFER_SIZE];
			
			File file = new File(sdCardDirectoryMaps, offlineFilename);
			if (file.exists()) {
				long fileSize = file.length();
				// As in GetMapImageTask, any non-empty file is decoded at half size.
				if (fileSize > 0) {
					options.inSampleSize = BITMAP_SAMPLE_SIZE;
				}
				bitmap = BitmapFactory.decodeFile(sdCardDirectoryMaps + getResources().getString(R.string.slash) + offlineFilename, options);
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			if (!paused && bitmap != null) {	
					mapImage.setImageBitmap(bitmap);
			} else {
				t_noMap.setVisibility(View.VISIBLE);
			}
			
			if (getActivity() != null) {
				((BaseActivity)getActivity()).dismissProgressDialog();
			}
	    }
	}

}
