/*
 * Registers this device with the API host by sending a JSON description of it. The description
 * holds the app version, the Android ID, OS codename and release, manufacturer and model, and
 * screen size in pixels. processResponse only checks the server status. The screen size comes from
 * the window manager of the context, so the context given to this service has to be an Activity.
 */
package com.mivivio.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceService extends BaseService {
    
    private static final String TAG = RegisterDeviceService.class.getSimpleName();

    /**
     * constructor
     * @param context
     * @param handler
     */
    public RegisterDeviceService(Context context, Handler handler) {
        // There are no extra fields; everything sent is read from the context and Build when
        // createRequest runs.
        super(context, MyHttpClient.METHOD_POST, handler);
        
    }

    @Override
    public String getHost() {
       return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        return "customerdevices/register";
    }

    @Override
    public String createRequest() {
        JSONObject request = new JSONObject();
        
        try {
            request.put("device_category", "mobile");
            
            String versionName = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionName = packageInfo.versionName;
                // The version name comes from the installed package. If the package cannot be
                // found, "0.0" is sent instead.
                request.put("app_version", versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                request.put("app_version", "0.0");
            }
            
            request.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Build.VERSION.CODENAME is sent, not the release number, which goes in
            // device_os_version. On release builds this is usually "REL", giving "Android REL".
            request.put("device_os", "Android " +Build.VERSION.CODENAME);
            request.put("device_os_version", Build.VERSION.RELEASE);
            request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            
            DisplayMetrics metrics  = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            request.put("device_screen_res_x", metrics.widthPixels);
            request.put("device_screen_res_y", metrics.heightPixels);
            
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        MyLog.e(TAG, request.toString());
        return request.toString();
    }
    
    @Override
    public boolean processResponse(final String serverResult) {
        MyLog.e(TAG, "serverResult: " + serverResult);
        
        // Nothing from the reply is stored; only the status check decides the result.
        return BaseService.isResponseOk(serverResult);
    }
    
}
