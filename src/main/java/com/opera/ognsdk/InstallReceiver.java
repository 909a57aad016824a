/*
 * Handles the install referrer broadcast. It splits the "referrer" extra into key=value pairs and,
 * when the pair named target equals this app's package, saves every pair through SdkPreferences.
 * RequestParams later reads the source, campaign, p1 and p2 pairs from there.
 */
package com.opera.ognsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.opera.ognsdk.request.SdkPreferences;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d("InstallReceiver:","Received:" + referrer);
        // Parts are separated by "::", so "source=a::target=com.x" gives two parts. A null
        // referrer gives null, and nothing is done.
        String[] referrerParts = StringUtils.split(referrer, "::");
        if (referrerParts != null) {
            Map<String, String> referrerMap = new HashMap<>();
            for (String refer : referrerParts) {
                String[] keyValue = StringUtils.split(refer, "=");
                // A part must split into exactly two pieces, so "k=" (one piece) and "a=b=c"
                // (three pieces) are dropped.
                if (keyValue != null && keyValue.length == 2) {
                    referrerMap.put(keyValue[0], keyValue[1]);
                }
            }
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String appPackage = pInfo.packageName;
                // The target pair is saved along with the others. Any exception here, including
                // the one raised when no target pair exists, ends in the empty catch, and then
                // nothing is saved.
                if (referrerMap.get("target").equals(appPackage)) {
                    for (Map.Entry<String, String> entry : referrerMap.entrySet()) {
                        Log.d("InstallReceiver:",entry.getKey() + ":" + entry.getValue());
                        SdkPreferences.getInstance().putPreference(entry.getKey(), entry.getValue());
                    }
                }
            }
            catch (Exception e){
            }
        }
    }

}
