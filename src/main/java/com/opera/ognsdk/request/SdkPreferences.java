/*
 * Keeps the SDK's settings in a private SharedPreferences file through one lazily created
 * instance, and supplies a per-device identifier called ecid. Typed accessors cover the access
 * token, site id and base URLs, and the getters return an empty string when nothing is stored.
 * putPreference and getPreference accept any key. getEcid reads the identifier from a file on
 * external storage, and falls back to a generated value kept in preferences when that storage is
 * not mounted.
 */
package com.opera.ognsdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.opera.ognsdk.OGN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public final class SdkPreferences {
    static SdkPreferences instance = null;
    private String prefsName = "ogn-sdk";
    private String accessTokenKey = "access-token";
    private String adIdKey = "ad-id";
    private String siteIdKey = "site-id";
    private String mccKey = "mcc";
    private String mncKey = "mnc";
    private String msisdnKey = "msisdn";
    private String baseUrlKey = "ogn-baseurl";
    private String ossBaseUrlKey = "oss-baseurl";
    private String opxBaseUrlKey = "opx-baseurl";

    //There are two storage path for storing ecid file one is external storage and other is internal storage of mobile device
    private final String ecidDirName = "/ogn";
    private final String ecidFileName = "ecid";
    private SharedPreferences prefs;

    private SdkPreferences() {
        prefs = OGN.getAppContext().getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The instance is created on the first call, so OGN.getAppContext() must already return a
     * context then, because the constructor opens the preferences through it.
     */
    public static SdkPreferences getInstance() {
        if (instance == null) {
            instance = new SdkPreferences();
        }
        return instance;
    }

    public void setAccessToken(String token) {
        // commit writes the change before returning; ScoreReporter stores an empty string here,
        // which makes later sends queue their scores instead of posting them.
        prefs.edit().putString(accessTokenKey, token).commit();
    }

    public String getAccessToken() {

        return prefs.getString(accessTokenKey, "");

    }

    /**
     * An empty id is ignored, so a stored site id is never overwritten with an empty one; id must
     * not be null, because isEmpty is called on it.
     */
    public void setSiteId(String id) {
        if (!id.isEmpty()) {
            prefs.edit().putString(siteIdKey, id).commit();
        }
    }

    public String getSiteId() {

        return prefs.getString(siteIdKey, "");

    }

    public void setBaseUrl(String url) {
        if (!url.isEmpty()) {
            prefs.edit().putString(baseUrlKey, url).commit();
        }
    }

    public String getBaseUrl() {
        return prefs.getString(baseUrlKey, "");
    }




    public void setOssBaseUrl(String url) {
        if (!url.isEmpty()) {
            prefs.edit().putString(ossBaseUrlKey, url).commit();
        }
    }


    public void setOpxBaseUrl(String url) {
        if (StringUtils.isNotBlank(url)) {
            prefs.edit().putString(opxBaseUrlKey, StringUtils.replace(url,"http://","https://")).commit();
        }
    }

    public String getOpxBaseUrl() {
        return prefs.getString(opxBaseUrlKey, "");
    }



    public void putPreference(String key, String value) {
        try {
            prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            Log.e("OGNSDK", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns defaultValue both when the key is absent and when reading fails, for example when
     * the stored value is not a string.
     */
    public String getPreference(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Log.e("OGNSDK", Log.getStackTraceString(e));
        }
        return defaultValue;
    }

    /**
     * Returns the first line of the ecid file under the ogn directory on external storage.
     * readLine gives null for an empty file, and isBlank treats that like a missing file, so a new
     * value is generated and written. If any step throws, whatever value had been reached is
     * returned, which may be "".
     */
    public String getEcid() {
        String ecid = "";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File file = new File(Environment.getExternalStorageDirectory() + ecidDirName, ecidFileName);
                if (file.exists()) {

                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(file)));
                    ecid = inputReader.readLine();
                    inputReader.close();
                }
                if (StringUtils.isBlank(ecid)) {
                    ecid = generateEcid();
                    saveEcidToFile(ecid);
                }
            } else {
                ecid = generateEcid();
                saveEcidToPrefs(ecid);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ecid;
    }

    /**
     * Creates the ogn directory when needed and overwrites the ecid file with the value's bytes;
     * if storage is no longer mounted, the value goes to preferences instead.
     */
    private void saveEcidToFile(String ecid) {

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File file = new File(Environment.getExternalStorageDirectory() + ecidDirName);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File ecidFile = new File(file, ecidFileName);
                FileOutputStream fileOutput = new FileOutputStream(ecidFile);
                fileOutput.write(ecid.getBytes());
                fileOutput.close();
            } else {
                saveEcidToPrefs(ecid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ten random bytes encode to 16 Base64 characters, and only the first 10 are kept, so the
     * result is always 10 characters with no padding or line break.
     */
    private String generateEcid() {
        SecureRandom rand = new SecureRandom();
        byte[] randomBytes = new byte[10];
        rand.nextBytes(randomBytes);
        return Base64.encodeToString(randomBytes, Base64.DEFAULT).substring(0,10);
    }

    private void saveEcidToPrefs(String ecid) {
        putPreference("user-ecid", ecid);
    }



}
