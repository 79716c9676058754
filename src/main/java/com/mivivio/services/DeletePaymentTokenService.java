/*
 * Deactivates a stored payment token by posting the account id and the payment id to the API
 * host's deactivate endpoint. The call succeeds only when the reply has a "success" field whose
 * value is true. No errorMessage is set, so the handler receives failures without text.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePaymentTokenService extends BaseService {

    private static final String SUCCESS = "success";
    private String accountId;
    private String paymentId;

    public DeletePaymentTokenService(Context context, Handler handler, String accountId, String paymentId) {
        super(context, MyHttpClient.METHOD_POST, handler);

        this.accountId = accountId;
        this.paymentId = paymentId;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "paymentinfo/accounttokens/deactivate";
    }

    @Override
    public String createRequest() {
        JSONObject request = new JSONObject();
        try {
            request.put("account_id", accountId);
            // The payment id is sent under the key transaction_id.
            request.put("transaction_id", paymentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request.toString();
    }

    @Override
    public boolean processResponse(String serverResult) {
        boolean result = false;

        // BaseService already skips empty replies; this check also covers a direct call with null.
        if (!Utilities.isNullOrEmpty(serverResult)) {
            try {
                JSONObject responseObject = new JSONObject(serverResult);

                // A missing field or a false value gives false, and a non-boolean value throws
                // JSONException, which is caught and also gives false.
                if (responseObject.has("success")) {
                    Boolean success = responseObject.getBoolean("success");

                    if (success) {
                        result = true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
