/*
 * Downloads the device's ticket wallet, stores its current and history tickets, and saves the
 * ticket images to external storage. processResponse passes the "result" object to setData.
 * setData first fills infoMap from "transactions", then calls setTickets for the active, inactive
 * and history arrays; setTickets reads infoMap, which is why this order is required. It commits
 * both ticket lists through StoredData and only then downloads each image into the app's images
 * folder on external storage. The three fields are instance state, filled as setData runs and read
 * when it commits.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketsService extends BaseService {
	/**
	 * Cardholder name and card digits keyed by ticket group id; setTickets copies these onto each
	 * ticket whose group id matches.
	 */
	private Map<String, TicketInformation> infoMap = new HashMap<String, TicketInformation>();
	/**
	 * Active and inactive tickets together; the type string set on each Ticket is what tells them
	 * apart.
	 */
	private List<Ticket> tickets = new ArrayList<Ticket>();
	private List<Ticket> historyTickets = new ArrayList<Ticket>();
	
	private static final int BUFFER_SIZE = 2048;
	/**
	 * The path joins the external storage path, the slash resource string, the app name and
	 * "/images"; image files are only ever written inside this folder.
	 */
	private String sdCardDirectoryImages;

	public GetTicketsService(Context c, Handler h) {
		super(c, MyHttpClient.METHOD_GET, h);
		sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + c.getResources().getString(R.string.slash) + c.getResources().getString(R.string.app_name) + "/images";
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		// The wallet is chosen by device id, so no member id appears in this request.
		return "tickets/ticketwallet/" + Utilities.getDeviceId(context);
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		if (BaseService.isResponseOk(serverResult)) {
			try {
				JSONObject respObj = new JSONObject(serverResult);
				if (respObj.has("result")) {
					// Here "result" must be a JSON object; any other type throws, which is caught
					// and returns false.
					return setData(respObj.getJSONObject("result"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean setData(JSONObject respObj) {
		Log.e("respObj", "is: " + respObj.toString());
		boolean ret = true;
		try {
			//get information
			if (respObj.has("transactions")) {
				// A transaction without a "ticketgroupid" is parsed and then discarded, and when
				// two transactions share a group id the later one overwrites the earlier.
				JSONArray transactionsArray = respObj.getJSONArray("transactions");
				int numInfos = transactionsArray.length();
				for (int i = 0; i < numInfos; i++) {
					JSONObject obj = transactionsArray.getJSONObject(i);
					TicketInformation info = new TicketInformation();
					if (obj.has("firstname")) {
						info.setFirstName(obj.getString("firstname"));
					}
					if (obj.has("lastname")) {
						info.setLastName(obj.getString("lastname"));
					}
					if (obj.has("cclast4")) {
						info.setCreditCard(obj.getString("cclast4"));
					}
					if (obj.has("ticketgroupid")) {
						infoMap.put(obj.getString("ticketgroupid"), info);
					}
				}
			}
			
			if (respObj.has("active")) {
				JSONArray actives = respObj.getJSONArray("active");
				// The &= lets every section run even after an earlier one fails; the final result
				// is true only if each section that is present succeeds, and an absent section
				// counts as success.
				ret &= setTickets("active", actives);
			}
			if (respObj.has("inactive")) {
				JSONArray inactives = respObj.getJSONArray("inactive");
				ret &= setTickets("inactive", inactives);
			}
			if (respObj.has("history")) {
				JSONArray history = respObj.getJSONArray("history");
				ret &= setTickets("history", history);
			}
			// Both lists are committed before any image is fetched, so a failed download still
			// returns false but does not undo the stored tickets.
			StoredData.setTickets(tickets);
			StoredData.getInstance(context).commitTickets();
			StoredData.setTicketHistory(historyTickets);
			StoredData.getInstance(context).commitTicketHistory();
			if (respObj.has("ticketimages")) {
				JSONObject imageLinks = respObj.getJSONObject("ticketimages");
				// Each key is a ticket type code, and its value is the link to that type's image.
				Iterator<?> keys = imageLinks.keys();

				while (keys.hasNext()) {
					String tickettypecode = String.valueOf(keys.next());
					String link = imageLinks.getString(tickettypecode);	
					// Spaces are encoded for the request and decoded again for the file name, so a
					// link ending in "my ticket.png" is requested as "my%20ticket.png" and saved
					// as "my ticket.png".
					link = link.replace(" ", "%20");
					if (!Utilities.isNullOrEmpty(link)) {
						// The file name is everything after the last slash resource string; a link
						// ending in that string yields an empty name, and that image is skipped.
						String fileName = link.substring(link.lastIndexOf(context.getResources().getString(R.string.slash)) + 1);
						fileName = fileName.replace("%20", " ");
						if (!Utilities.isNullOrEmpty(fileName)) {
							HttpClient httpclient = new DefaultHttpClient();
		
							// The request is sent before the folder is checked; if the check
							// fails, the response body is never read and nothing is written.
							HttpResponse response = httpclient.execute(new HttpGet(link));
							InputStream input = null;
		
							// make sure we got the directory
							File dir = new File(sdCardDirectoryImages);
							// The result of mkdirs is not checked here; the exists and isDirectory
							// tests below decide whether writing goes ahead.
							dir.mkdirs();
		
							File imageFile = new File(sdCardDirectoryImages, fileName);
		
							// The file is written only when its resolved path stays under the
							// images folder, so a name that resolves elsewhere through ".."
							// segments is never written.
							if (dir.exists() && dir.isDirectory() && isInsideDirectory(dir, imageFile)) {
								input = response.getEntity().getContent();
								OutputStream output = new FileOutputStream(imageFile);
		
								try {
									byte[] buffer = new byte[BUFFER_SIZE];
									int bytesRead = 0;
									// read returns -1 only at end of stream, so the loop ends
									// there, and a read of 0 bytes writes nothing and simply
									// continues.
									while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
										output.write(buffer, 0, bytesRead);
									}
								} finally {
									// The output file is closed even if copying throws; the input
									// is closed after this only when it was opened.
									output.close();
								}
							}
		
							if (input != null) {
								input.close();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops the image loop at that point, so the images that follow are not
			// fetched, and setData returns false.
			MyLog.e(GetTicketsService.class.getSimpleName(), "setData catch: " + e.getMessage());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Both paths are made canonical and a separator is added to the folder path, so a sibling such
	 * as "images2" or the folder itself does not pass the test. An IOException from resolving the
	 * paths reaches setData's catch.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Builds one Ticket for each element, tags it with the given type, and adds it to
	 * historyTickets when the type is "history" or to tickets otherwise.
	 */
	private boolean setTickets(String type, JSONArray tickets) {
		
		boolean ret = false;
		MyLog.e("SetTickets", type + ": " + tickets);
		try {
			int numTickets = tickets.length();
			for (int i = 0; i < numTickets; i++) {
				JSONObject obj = tickets.getJSONObject(i);
				Ticket t = new Ticket();
				t.setType(type);
				if (obj.has("transitid")) {
					t.setTransitId(obj.getString("transitid"));
				}
				// make each ticket id unique by combining it with the member id
				if (obj.has("ticketgroupid")) {
					// Group id takes precedence: with a member id the id becomes group id, the
					// dash resource string, then member id, for example "G1", dash, "M2"; without
					// a member id it is the group id alone.
					String ticketGroupId = obj.getString("ticketgroupid");
					t.setTicketGroupId(ticketGroupId);
				
					if (obj.has("memberid")) {
						String memberId = obj.getString("memberid");
						t.setMemberId(memberId);
						t.setId(ticketGroupId + context.getResources().getString(R.string.dash) + memberId);
					} else {
						t.setId(ticketGroupId);
					}
					// Name and card details are copied only when a transaction with the same group
					// id appeared earlier in the reply.
					if (infoMap.containsKey(ticketGroupId)) {
						TicketInformation info = infoMap.get(ticketGroupId);
						t.setFirstName(info.getFirstName());
						t.setLastName(info.getLastName());
						t.setCreditCard(info.getCreditCard());
					}
				} else if (obj.has("memberid")) {
					String memberId = obj.getString("memberid");
					t.setMemberId(memberId);
					if (obj.has("id")) {
						String id = obj.getString("id");
						t.setId(id + context.getResources().getString(R.string.dash) + memberId);
					} else {
						t.setId(memberId);
					}
				} else if (obj.has("id")) {
					t.setId(obj.getString("id"));
				}
				if (obj.has("purchasedatetime")) {
					// Server times are in seconds, so for example 1500000000 becomes 1500000000000
					// milliseconds before it goes into the Calendar.
					long purchaseMillis = obj.getLong("purchasedatetime") * 1000;
					Calendar purchaseTime = Calendar.getInstance();
					purchaseTime.setTimeInMillis(purchaseMillis);
					t.setPurchaseDateTime(purchaseTime);
				}
				if (obj.has("status")) {
					t.setStatus(obj.getString("status"));
				}
				if (obj.has("statuscode")) {
					t.setStatusCode(obj.getInt("statuscode"));
				}
				if (obj.has("invoiceid")) {
					t.setInvoiceId(obj.getString("invoiceid"));
				}
				if (obj.has("deviceid")) {
					t.setDeviceId(obj.getString("deviceid"));
				}
				if (obj.has("sellerid")) {
					t.setSellerId(obj.getString("sellerid"));
				}
				if (obj.has("ticketamount")) {
					String amount = obj.getString("ticketamount");
					// The amount arrives as a string; a value that is not a number throws, and
					// that ends parsing of this whole array.
					t.setTicketAmount(Float.parseFloat(amount));
				}
				if (obj.has("farecode")) {
					t.setFareCode(obj.getString("farecode"));
				}
				if (obj.has("sztype")) {
					t.setSzType(obj.getString("sztype"));
				}
				if (obj.has("departid")) {
					t.setDepartId(obj.getInt("departid"));
				}
				if (obj.has("arriveid")) {
					t.setArriveId(obj.getInt("arriveid"));
				}
				if (obj.has("departstationid")) {
					t.setDepartStationId(obj.getString("departstationid"));
				}
				if (obj.has("arrivestationid")) {
					t.setArriveStationId(obj.getString("arrivestationid"));
				}
				if (obj.has("activationtype")) {
					t.setActivationType(obj.getString("activationtype"));
				}
				if (obj.has("activationdatetime")) {
					long activatedMillis = obj.getLong("activationdatetime") * 1000;
					Calendar activatedDate = Calendar.getInstance();
					activatedDate.setTimeInMillis(activatedMillis);
					t.setActivationDateTime(activatedDate);
					// The activation time is kept both as a Calendar and as raw milliseconds.
					t.setActivatedMillis(activatedMillis);
				}
				if (obj.has("activationcount")) {
					t.setActivationCount(obj.getInt("activationcount"));
				}
				if (obj.has("activationcountmax")) {
					t.setActivationCountMax(obj.getInt("activationcountmax"));
				}
				if (obj.has("activationtime")) {
					t.setActivationLiveTime(obj.getInt("activationtime"));
				}
				if (obj.has("activationresettime")) {
					t.setActivationResetTime(obj.getInt("activationresettime"));
				}
				if (obj.has("activationtransitiontime")) {
					t.setActivationTransitionTime(obj.getInt("activationtransitiontime"));
				}
				if (obj.has("inspections")) {
					t.setInspections(obj.getInt("inspections"));
				}
				if (obj.has("validstartdatetime")) {
					long validMillis = obj.getLong("validstartdatetime") * 1000;
					Calendar validDate = Calendar.getInstance();
					validDate.setTimeInMillis(validMillis);
					t.setValidStartDateTime(validDate);
				}
				if (obj.has("expirationdatetime")) {
					long expirationMillis = obj.getLong("expirationdatetime") * 1000;
					Calendar expirationDate = Calendar.getInstance();
					expirationDate.setTimeInMillis(expirationMillis);
					t.setExpirationDateTime(expirationDate);
				}
				if (obj.has("lastupdated")) {
					long lastUpdatedMillis = obj.getLong("lastupdated") * 1000;
					Calendar lastUpdatedDate = Calendar.getInstance();
					lastUpdatedDate.setTimeInMillis(lastUpdatedMillis);
					t.setLastUpdated(lastUpdatedDate);
				}
				if (obj.has("servicecode")) {
					t.setServiceCode(obj.getString("servicecode"));
				}
				if (obj.has("tickettypecode")) {
					t.setTicketTypeCode(obj.getString("tickettypecode"));
				}
				if (obj.has("ridertypecode")) {
					t.setRiderTypeCode(obj.getString("ridertypecode"));
				}
				if (obj.has("farezonecode")) {
					t.setFareZoneCode(obj.getString("farezonecode"));
				}
				if (obj.has("farezonedesc")) {
					t.setFareZoneCodeDesc(obj.getString("farezonedesc"));
				}
				if (obj.has("bfp")) {
					t.setBfp(obj.getString("bfp"));
				}
				if (obj.has("ridertypedesc")) {
					t.setRiderTypeDesc(obj.getString("ridertypedesc"));
				}
				if (obj.has("tickettypedesc")) {
					t.setTicketTypeDesc(obj.getString("tickettypedesc"));
				}
				if (obj.has("tickettypenote")) {
					t.setTicketTypeNote(obj.getString("tickettypenote"));
				}
				if (obj.has("expirationspan")) {
					t.setExpirationSpan(obj.getInt("expirationspan"));
				}
				if (obj.has("stored_value")) {
					// Any non-zero integer means true, zero means false, and a missing key also
					// gives false.
					t.setStoredValue((obj.getInt("stored_value") == 0 ? false : true));
				} else {
					t.setStoredValue(false);
				}
				if (type.equals("history")) {
					historyTickets.add(t);
				} else {
					this.tickets.add(t);
				}
			}
			// True is set only after every element is parsed; when an element throws, the tickets
			// added before it remain in the lists and are still committed by setData.
			ret = true;
		} catch (Exception e) {
			MyLog.e(GetTicketsService.class.getSimpleName(), "setTickets catch");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

}
