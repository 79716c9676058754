/*
 * Retrieves saved payment tokens for an account token with a GET on the API host, and stores in
 * RuntimeData those that belong to this app's transit system. processResponse walks the "result"
 * array and stops at the first entry whose "code" equals the transit id ignoring case and which
 * also holds a "paymentTokens" array. It returns setData's result for that array, and setData
 * converts each element into a PaymentToken. If no entry qualifies, nothing is stored and false is
 * returned.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.PaymentToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentTokenService extends BaseService {

	private String accountToken;

	public GetPaymentTokenService(Context context, Handler responseHandler, String accountToken) {
		super(context, MyHttpClient.METHOD_GET, responseHandler);
		this.accountToken = accountToken;
	}

	@Override
	public String getHost() {
		return Utilities.getApiHost(context);
	}

	@Override
	public String getUri() {
		return "/paymentinfo/accounttokens/" + this.accountToken;
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		boolean result = false;
		if (isResponseOk(serverResult)) {
			JSONObject respObj;
			try {
				respObj = new JSONObject(serverResult);
				if (respObj.has("result")) {

					JSONArray respObjArray = respObj.getJSONArray("result");
					int lengthOfAccountToken = respObjArray.length();
					for (int i = 0; i < lengthOfAccountToken; i++) {

						JSONObject data = respObjArray.getJSONObject(i);

						// Code under result array contains the transit id
						if (data.has("code") && data.getString("code").toLowerCase().equals(Utilities.getTransitId(context).toLowerCase())) {

							 // A matching entry without paymentTokens does not end the search;
							 // later entries are still checked.
							 if (data.has("paymentTokens")) {

								 // Returning here stops at the first usable match, so any later
								 // entries with the same code are ignored.
								 return setData(data.getJSONArray("paymentTokens"));
							 }
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Missing keys default to 0, empty string or false. Numeric fields are read as strings and
	 * then parsed, so "id":"12" and "id":12 both give 12, while a non-numeric value throws
	 * NumberFormatException, which this catch does not handle.
	 */
	private boolean setData(JSONArray respObj) {
		try {
			List<PaymentToken> paymentToken = new ArrayList<PaymentToken>();
			int responesObjArrayLength = respObj.length();
			for (int i = 0; i < responesObjArrayLength; i++) {
				PaymentToken pt = new PaymentToken();
				JSONObject data = respObj.getJSONObject(i);
				pt.setEntryID((data.has("id")) ? Integer.parseInt(data.getString("id")) : 0);
				pt.setCcLast4((data.has("cclast4")) ? data.getString("cclast4") : "");
				pt.setAccountName((data.has("accountname")) ? data.getString("accountname") : "");
				pt.setUsedCount((data.has("usedcount")) ? Integer.parseInt(data.getString("usedcount")) : 0);
				pt.setCreatedDate((data.has("created")) ? Long.parseLong(data.getString("created")) : 0);
				pt.setActive((data.has("active")) ? Boolean.parseBoolean(data.getString("active")) : false);
				pt.setLastUpdatedDate((data.has("lastupdated")) ? Long.parseLong(data.getString("lastupdated")) : 0);
				pt.setCcType((data.has("cctype")) ? data.getString("cctype") : "");
				pt.setAccountID((data.has("accountid")) ? data.getString("accountid") : "");
				pt.setTransitToken((data.has("transtoken")) ? data.getString("transtoken") : "");
				pt.setTransitID((data.has("transitid")) ? data.getString("transitid") : "");
				paymentToken.add(pt);
			}
			// Tokens are stored only after the loop completes, so a JSONException partway through
			// leaves the previous tokens in RuntimeData.
			RuntimeData.getInstance().setPaymentTokens(paymentToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}
