/*
 * Hosts the ticket pager with fixed orientation and full screen brightness, starts the ticket sync
 * service on each resume, and renders ticket barcodes. generateBarcode reloads a cached image from
 * a private per-transit directory when no AES encryption set exists or the ticket has not been
 * activated. Otherwise it lays ticket fields into a fixed-width record, pads and encrypts it, and
 * prefixes it with the transit id and key id. It then has native code render the pixels and writes
 * the image to the same cache file. The static padding helpers and the base-36 converter give
 * every field its exact width.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import com.mivivio.R;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.CryptoUtils;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.EncryptionSet;
import com.mivivio.models.Ticket;
import com.mivivio.models.UserData;
import com.mivivio.services.TicketSyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class TicketPagerActivity extends BaseActivity {
	static {
		// Loaded once when the class is initialised, before the native getBarcode method can be
		// called.
		System.loadLibrary("zint");
		System.loadLibrary("zintactivity-main");
	}

	/**
	 * Appended to the transit id to name the private directory where barcode images are cached.
	 */
	private static final String TICKET_FOLDER = "tickets";
	private static final String BARCODE_PREFIX = "CC356";
	private static final int ACCOUNT_ID_LENGTH = 6;
	private static final int KEY_ID_LENGTH = 5;

	/**
	 * Field widths in characters. fillString cuts longer values and pads shorter ones with '$',
	 * keeping every field at a fixed offset in the record.
	 */
	private static final int TRANSIT_ID_LENGTH = 6;
	private static final int TICKET_GROUP_ID_LENGTH = 10;
	private static final int MEMBER_ID_LENGTH = 2;
	private static final int DEVICE_ID_LENGTH = 8;
	private static final int FARE_CODE_LENGTH = 5;
	private static final int FARE_AMOUNT_LENGTH = 8;
	private static final int CURRENCY_ID_LENGTH = 2;
	private static final int SELLER_ID_LENGTH = 4;
	private static final int DEPARTURE_ID_LENGTH = 4;
	private static final int ARRIVAL_ID_LENGTH = 4;
	private static final int ZONE_ID_LENGTH = 4;
	private static final int SELLER_TYPE_LENGTH = 1;
	private static final int ACTIVATION_TYPE_LENGTH = 1;
	private static final int CURRENT_TRANSFER_COUNT_LENGTH = 2;
	private static final int CURRENT_ACTIVATION_COUNT_LENGTH = 2;
	private static final int PASSENGER_COUNT_LENGTH = 2;
	private static final int LANGUAGE_ID_LENGTH = 2;
	private static final int PURCHASE_TIMESTAMP_LENGTH = 10;
	private static final int ACTIVATION_TIMESTAMP_LENGTH = 10;
	private static final int GENERATION_TIMESTAMP_LENGTH = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setPageTitle(R.string.my_ticket);

		// Make screen brightness as highest
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = 1f;
		getWindow().setAttributes(layout);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		return new TicketPagerFragment();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the sync service receives a fresh start request each time the
		// screen returns.
		startService(new Intent(this, TicketSyncService.class));
	}

	/**
	 * Returns width, then height, then four ints per pixel. Only the first three of each group are
	 * read below.
	 */
	private native int[] getBarcode(String contents);

	protected Bitmap generateBarcode(Ticket ticket) {
		EncryptionSet currentEncryptionSet = null;
		// The database is closed in finally, so a failing lookup still releases it.
		EncryptionSetDbAdapter encryptionDb = new EncryptionSetDbAdapter(this);
		if(encryptionDb != null) {
			try {
				encryptionDb.open();
				currentEncryptionSet = encryptionDb.getCurrentEncryptionSet("AES");
			} finally {
				encryptionDb.close();
			}
		}

		// Placeholder returned when no cached image file exists.
		Bitmap barcode = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		// Either no key is available or the ticket has no activations. In both cases only a
		// previously saved image can be shown.
		if(currentEncryptionSet == null || ticket.getActivationCount() <= 0) {
			try {
				String path = ticket.getTransitId() + TICKET_FOLDER;
				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				File directory = cw.getDir(path, Context.MODE_PRIVATE);
				// Spaces are stripped from the ticket id to form the file name. The write branch
				// uses the same name, so reads find what was saved.
				File file = new File(directory, ticket.getId().replaceAll(" ", ""));

				if(file.exists()) {
					FileInputStream in = new FileInputStream(file);
					barcode = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		} else {
			Calendar generationTime = Calendar.getInstance();

			UserData userData = StoredData.getInstance(this).getUserData();
			String username = "";
			// Falls back to an empty account id, which fillString turns into six '$' characters.
			if(userData != null && !TextUtils.isEmpty(userData.getAccountId())) {
				username = userData.getAccountId();
			}

			StringBuilder barcodeData = new StringBuilder();
			barcodeData.append(TicketPagerActivity.fillString(ticket.getTransitId(), TRANSIT_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getTicketGroupId(), TICKET_GROUP_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getMemberId(), MEMBER_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getDeviceId(), DEVICE_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getFareCode(), FARE_CODE_LENGTH));
			// Formats the amount with two decimals in US locale, so 2.5 becomes "2.50" and then
			// "2.50$$$$" at width 8.
			barcodeData.append(TicketPagerActivity.fillString(String.format(Locale.US, "%.2f", ticket.getTicketAmount()), FARE_AMOUNT_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(0), SELLER_TYPE_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getSellerId(), SELLER_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(ticket.getDepartId()), DEPARTURE_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(ticket.getArriveId()), ARRIVAL_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(ticket.getSzType(), ZONE_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(getActivationTypeInt(ticket.getActivationType())), ACTIVATION_TYPE_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(String.valueOf(ticket.getPurchaseDateTime().getTimeInMillis() / 1000), PURCHASE_TIMESTAMP_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(String.valueOf(ticket.getActivationDateTime().getTimeInMillis() / 1000), ACTIVATION_TIMESTAMP_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(String.valueOf(generationTime.getTimeInMillis() / 1000), GENERATION_TIMESTAMP_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(username, ACCOUNT_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(1), LANGUAGE_ID_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(ticket.getActivationCount()), CURRENT_ACTIVATION_COUNT_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(0), CURRENT_TRANSFER_COUNT_LENGTH));
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(0), PASSENGER_COUNT_LENGTH));
			// The field widths add up to 103 characters:
			// 6+10+2+8+5+8+1+4+4+4+4+1+10+10+10+6+2+2+2+2+2.
			barcodeData.append(TicketPagerActivity.fillString(convertToBase36(0), 2));

			StringBuilder passcodeString = new StringBuilder();
			// Pads the 103-character record with 25 '#' to 128 characters, a whole number of
			// 16-byte AES blocks.
			passcodeString.append(TicketPagerActivity.padString(barcodeData.toString(), 128));

			String prefix = BARCODE_PREFIX;
			// The header reuses the transit id, filled to six characters.
			String orgID = String.valueOf(TicketPagerActivity.fillString(ticket.getTransitId(), ACCOUNT_ID_LENGTH));
			// The encryption set id in base 36, filled to five characters, so readers can tell
			// which key was used.
			String keyID = String.valueOf(TicketPagerActivity.fillString(convertToBase36(currentEncryptionSet.getId()), KEY_ID_LENGTH));
			// Key and IV are stored as Base64 and decoded first. The record bytes come from the
			// platform default charset.
			String encryptedData = CryptoUtils.encryptAES128BytesToBase64(this, Base64.decode(currentEncryptionSet.getPublicKey(), Base64.DEFAULT), Base64.decode(currentEncryptionSet.getInitializationVector(), Base64.DEFAULT), passcodeString.toString().getBytes());

			// Final payload layout: prefix, transit id, key id, then the Base64 ciphertext.
			encryptedData = prefix + orgID + keyID + encryptedData;
			int[] rgba = getBarcode(encryptedData);
			// Two header ints, then four per pixel. Example: an array of length 10 yields (10 - 2)
			// / 4 = 2 pixels.
			int size = (rgba.length - 2) / 4;
			int width = rgba[0];
			int height = rgba[1];

			int[] rgbValues = new int[size];
			for(int i = 0; i < size; i++) {
				// Pixel i uses entries 4i+2 to 4i+4 as red, green and blue. The fourth entry is
				// skipped and alpha is fixed at 255.
				rgbValues[i] = Color.argb(255, rgba[(4*i) + 2], rgba[(4*i) + 3], rgba[(4*i) + 4]);
			}

			barcode = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// The stride equals the width, so the native output must supply at least width times
			// height pixels.
			barcode.setPixels(rgbValues, 0, width, 0, 0, width, height);

			String path = ticket.getTransitId() + TICKET_FOLDER;
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			File directory = cw.getDir(path, Context.MODE_PRIVATE);
			File mypath = new File(directory, ticket.getId().replaceAll(" ", ""));

			// Caches the rendered image as PNG under the same name the read branch uses. This lets
			// the barcode show later without a key or an activation.
			try {
				FileOutputStream fos = new FileOutputStream(mypath);
				barcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return barcode;
	}

	/**
	 * Copies up to requiredLength characters and fills the rest with the given character. Example:
	 * ("AB", 4, '$') gives AB$$, and ("ABCDE", 3, '$') gives ABC. A null data value or a negative
	 * length throws.
	 */
	public static char[] padData(String data, int requiredLength, char character) {
		final char[] paddedData = new char[requiredLength];

		char[] dataChars = data.toCharArray();
		int dataLength = dataChars.length;

		for(int i = 0; i < requiredLength; i++) {
			if(i < dataLength) {
				paddedData[i] = dataChars[i];
			} else {
				paddedData[i] = character;
			}
		}

		return paddedData;
	}

	public static char[] padString(String data, int requiredLength) {
		return padData(data, requiredLength, '#');
	}

	public static char[] fillString(String data, int requiredLength) {
		return padData(data, requiredLength, '$');
	}

	/**
	 * Builds digits by repeated remainder and division by 36, prepending the table entry for each
	 * remainder. Example: 71 gives remainder 35, then 1, so the output is table[1] followed by
	 * table[35]. Zero maps to "0", and negative input returns an empty string because the loop
	 * never runs.
	 */
	public String convertToBase36(long numberIn) {
		char[] encoding_table = { 
				(char)0x30, (char)0x31, (char)0x32, (char)0x33, (char)0x34,        //!< Base36 Encoding Table
				(char)0x35, (char)0x36, (char)0x37, (char)0x38, (char)0x39, 
				(char)0x41, (char)0x42, (char)0x43, (char)0x44, (char)0x45,
				(char)0x46, (char)0x47, (char)0x48, (char)0x49, (char)0x4A, 
				(char)0x4B, (char)0x4C, (char)0x4D, (char)0x4E, (char)0x4F, 
				(char)0x50, (char)0x51, (char)0x52, (char)0x53, (char)0x54,
				(char)0x55, (char)0x56, (char)0x57, (char)0x58, (char)0x59, (char)0x5A };

		long input = numberIn;
		String output = "";

		if(input == 0) {
			output = "0";
		} else {
			while(input > 0) {
				long digitValue = input % 36;
				char digitChar = encoding_table[(int)digitValue];
				output = digitChar + output;
				input /= 36;
			}
		}

		return output;
	}

	/**
	 * Case-insensitive mapping: "app" gives 0, "pin" gives 2, and any other value gives 1. A null
	 * argument throws.
	 */
	private int getActivationTypeInt(String activationType) {
		if(activationType.equalsIgnoreCase("app")) {
			return 0;
		} else if(activationType.equalsIgnoreCase("pin")) {
			return 2;
		} else {
			return 1;
		}
	}
}
