/*
 * Sends the app exceptions collected in RuntimeData to the API host as one JSON array. It runs in
 * an IntentService, so onHandleIntent works on a background thread. The list is copied first, and
 * only the copied items are removed after a successful reply, so exceptions recorded during the
 * send are kept. If the intent carries a Messenger, the caller is told whether the shared list is
 * now empty.
 */
package com.mivivio.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service reports application exceptions to server
 */
public class ReportExceptionsService extends IntentService {

    /**
     * Not referenced in the methods of this class; success is judged by BaseService.isResponseOk.
     */
    private static final String JSON_SUCCESS = "error recorded successfully";
    private static final String TAG = ReportExceptionsService.class.getSimpleName();
    private static final String DEVICE_TYPE = "app";
    /**
     * Extra key under which the caller puts a Messenger to receive the result.
     */
    public static final String KEY_MESSENGER = "messenger";
    private static final String URI = "/apperror/addarray/";

    /**
     * constructor
     */
    public ReportExceptionsService() {
        super("ReportExceptionsService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A copy taken before sending, so the request and the later removeAll use exactly the same
        // items.
        List<AppException> exceptionsList = new ArrayList<AppException>(RuntimeData.getInstance().getAppExceptions());

        // check for network connection
        if (Utilities.isOnline(this) && exceptionsList.size() > 0) {
            String result = "";
            try {
                MyHttpClient httpClient = new MyHttpClient();
                // Any exception during the request is caught and logged, and result stays "".
                // Nothing is removed unless isResponseOk accepts the reply.
                result = httpClient.processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this), URI, Utilities.getHeaders(this), createRequest(exceptionsList));
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent() Exception: " + e);
            }

            MyLog.e(TAG, "RESULT: " + result);
            if (BaseService.isResponseOk(result)) {
                // Removes only the items that were sent. Others added to the shared list in the
                // meantime stay for the next run.
                RuntimeData.getInstance().getAppExceptions().removeAll(exceptionsList);
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get(KEY_MESSENGER);
            if (messenger != null) {
                Message msg = Message.obtain();
                List<AppException> appExceptions = RuntimeData.getInstance().getAppExceptions();
                // RESULT_OK means the shared list is empty after this run, including when it was
                // empty from the start. RESULT_FIRST_USER means exceptions remain, whether the
                // send failed, the device was offline, or new ones arrived.
                if (appExceptions.size() == 0) {
                    // exceptions sent successfully
                    msg.arg1 = Activity.RESULT_OK;
                } else {
                    // server error more exceptions needs to be sent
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

    /**
     * create service request
     * 
     * @return JSON array of the exceptions as a string
     */
    public String createRequest(List<AppException> appExceptions) {

        String versionName = "";

        try {
            // If the package lookup fails, appversion is sent as an empty string.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONArray requests = new JSONArray();
        try {
            int exceptionsSize = appExceptions.size();
            // Builds one object per exception, in list order. Device type, device id and app
            // version are repeated in each object.
            for (int i = 0; i < exceptionsSize; i++) {
                AppException appException = appExceptions.get(i);

                JSONObject request = new JSONObject();
                request.put("devicetype", DEVICE_TYPE);
                request.put("deviceid", Utilities.getDeviceId(this));
                request.put("appversion", versionName);
                request.put("errortype", appException.getErrorType());
                request.put("errordetail", appException.getErrorDetail());
                // Integer division truncates to whole seconds. For example, 12345 ms becomes 12.
                request.put("errordatetime", appException.getErrorDateTime().getTimeInMillis() / 1000); // convert to seconds
                requests.put(request);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyLog.e(TAG, "REQUEST: " + requests.toString());
        return requests.toString();

    }

}
