/*
 * Public entry point of the SDK, built once and reused. Building it records the app's package and
 * version and stores the app key and secret in static fields that the request classes read. When
 * the device is online, it also starts site detection, which sets the shared busy flag until the
 * access token reply is handled. Every score and event post runs on its own new thread that sleeps
 * in 3-second steps while busy is set, so posts made during token fetching wait for it. The static
 * mcc and mnc are read by the detection thread, so they take effect only if set before the first
 * getInstance call.
 */
package com.opera.ognsdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.opera.ognsdk.request.PostEvent;
import com.opera.ognsdk.request.ScoreReporter;
import com.opera.ognsdk.request.SiteDetectRequest;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.util.NetworkChecker;
import com.opera.ognsdk.util.Tracker;

import java.util.List;

public final class OGN{

    /**
     * Set only by the constructor. Request classes read it for network checks, databases and
     * queues.
     */
    private static Context appContext;

    public static String packageName = "";
    public static String versionName = "";
    private static String key="";
    private static String value="";
    private static String mcc="";
    private static String mnc="";
    private static String adId="";
    private static String msisdn="";

    private SiteDetectRequest siteDetector = new SiteDetectRequest();
    private Tracker tracker;

    private SiteDetailsThread siteThread;

    private static OGN instance = null;

    /**
     * If getPackageInfo throws, every later step is skipped: appContext, key, secret and tracker
     * stay unset, and the error is only printed.
     */
    private OGN(Context context, String appKey, String appSecret) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appContext=context;
            this.packageName =pInfo.packageName;
            this.versionName = pInfo.versionName;

            setKey(appKey);
            setValue(appSecret);

            tracker=new Tracker();

            // When offline, no detection runs, busy stays false, and posts use whatever token
            // SdkPreferences already holds.
            if(NetworkChecker.isNetworkAvailable(context))
                detectSite();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore their arguments.
     */
    public static OGN getInstance(Context context,String appKey, String appSecret){
        if(instance == null){
            instance = new OGN(context, appKey, appSecret);
        }
        return instance;
    }

    /**
     * Starts one thread per score, and each thread sends on its own, so the scores can arrive in
     * any order. An empty list starts nothing.
     */
    public void postScore(final List<Score> scoreList, final Integer level, final Boolean levelClear) {
        int size=scoreList.size();
        for(int i=0;i<size;i++){
            final Score obj = scoreList.get(i);
            final ScoreReporter scoreDetails=new ScoreReporter(obj, level, levelClear);
            Thread scoreThread=new Thread(new Runnable() {
                @Override public void run() {
                    // Waits while site detection or a token refresh holds busy. An interrupt only
                    // prints the error, and the loop continues.
                    while(busy) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The timestamp is taken when the wait ends, not when postScore was called.
                    scoreDetails.sendScore(obj, level, levelClear,scoreDetails,String.valueOf(System.currentTimeMillis()));
                }
            });
            scoreThread.start();
        }
    }

    /**
     * Same as the list form with level data, for a single score on one thread.
     */
    public void postScore(final Score scoreObj, final Integer level, final Boolean levelClear) {
        final ScoreReporter scoreDetails=new ScoreReporter(scoreObj, level, levelClear);

        Thread scoreThread=new Thread(new Runnable() {
            @Override public void run() {
                while(busy) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                scoreDetails.sendScore(scoreObj, level, levelClear,scoreDetails,String.valueOf(System.currentTimeMillis()));
            }
        });
        scoreThread.start();

    }

    /**
     * Uses one thread per score like the first overload, but sends each score through
     * sendScoreWithoutLevel, without level or clear state.
     */
    public void postScore(final List<Score> scoreList) {
        int size=scoreList.size();
        for(int i=0;i<size;i++){
            final Score obj = scoreList.get(i);
            final ScoreReporter scoreDetails=new ScoreReporter(obj);
            Thread scoreThread=new Thread(new Runnable() {
                @Override public void run() {
                    while(busy) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    scoreDetails.sendScoreWithoutLevel(obj, scoreDetails,String.valueOf(System.currentTimeMillis()));
                }
            });
            scoreThread.start();
        }
    }

    public void postScore(final Score scoreObj) {
        final ScoreReporter scoreDetails=new ScoreReporter(scoreObj);
        Thread scoreThread=new Thread(new Runnable() {
            @Override public void run() {
                while(busy) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                scoreDetails.sendScoreWithoutLevel(scoreObj, scoreDetails,String.valueOf(System.currentTimeMillis()));
            }
        });
        scoreThread.start();
    }

    /**
     * Sends one event on a new thread once busy clears. PostEvent then decides whether the event
     * is posted or stored for later.
     */
    public void sendEvent(Event type) {
        final PostEvent eventObj=new PostEvent(type);
        Thread eventThread=new Thread(new Runnable() {
            @Override public void run() {
                while(busy) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                eventObj.send(String.valueOf(System.currentTimeMillis()));
            }
        });
        eventThread.start();
    }

    //getters and setters

    public static Context getAppContext() {
        return appContext;
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        OGN.key = key;
    }

    public static String getValue() {
        return value;
    }

    public static void setValue(String value) {
        OGN.value = value;
    }

    public static String getMcc() {
        return mcc;
    }

    public static void setMcc(String mcc) {
        OGN.mcc = mcc;
    }

    public static String getMnc() {
        return mnc;
    }

    public static void setMnc(String mnc) {
        OGN.mnc = mnc;
    }

    public static String getAdId() { return adId; }

    public static void setAdId(String adId) { OGN.adId = adId; }

    public static void setMsisdn(String msisdn) { OGN.msisdn = msisdn; }

    /**
     * Set true by detectSite and by PostEvent before a token request, and set false by
     * AccessTokenFetcher when the token reply is handled. It is volatile so the polling threads
     * see the change.
     */
    public static volatile boolean busy=false;

    /**
     * Runs on the constructor's thread and blocks it. The thread only queues the request, so busy
     * is still true after the join and is cleared later by the token reply.
     */
    private void detectSite(){
        busy=true;
        siteThread = new SiteDetailsThread("SiteDetails");
        siteThread.start(); // Start the thread
        synchronized(siteThread) {
            try {
                // Calling join() blocks this thread until the site thread has
                // sent its request, even if it finished before this point.
                siteThread.join();
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
