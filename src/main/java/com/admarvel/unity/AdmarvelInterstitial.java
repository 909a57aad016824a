/*
 * Bridges a Unity-facing listener to the AdMarvel interstitial SDK. Each request method posts work
 * to the UI thread, installs a fresh ad listener and video listener on the one shared
 * AdMarvelInterstitialAds object, tags the targeting map with the plugin version, and then asks
 * the SDK for an ad. When an ad arrives, its network and ad object are stored so that
 * displayInterstitial can hand them back to the SDK. Activities the SDK reports as launched are
 * kept so the close callback can finish them. Most SDK callbacks are forwarded to the listener
 * after a log line.
 */
package com.admarvel.unity;

import android.app.Activity;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelReward;
import com.admarvel.android.ads.AdMarvelRewardListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelVideoEventListener;
import com.admarvel.android.util.Logging;

import java.util.HashMap;
import java.util.Map;

public class AdmarvelInterstitial {



	/**
	 * Static, so every instance posts its UI work to, displays on and uninitializes the activity
	 * given to the most recent constructor.
	 */
	private static Activity activity;
	/**
	 * Created once in the constructor and reused by every request, display, setter and getter
	 * below.
	 */
	private AdMarvelInterstitialAds adMarvelInterstitialAds;
	private String pubId;
	private AdmarvelInterstitialListener admarvelInterstitialUnityListener;
	/**
	 * Set by onReceiveInterstitialAd and read by displayInterstitial; null until the first ad
	 * arrives.
	 */
	private AdMarvelAd interstitialAdMarvelAd;
	private AdMarvelUtils.SDKAdNetwork interstitialSdkAdNetwork;
	/**
	 * Set by the launch callbacks and cleared by the close callback once that activity has been
	 * finished.
	 */
	private AdMarvelActivity adMarvelActivity;
	private Activity adMarvelVideoActivity;


	/**
	 * Runs on the caller's thread; only the request, display and destroy methods hop to the UI
	 * thread.
	 */
	public AdmarvelInterstitial(Activity activity, AdmarvelInterstitialListener listener){

		// Turns SDK logging on at construction, whatever enableLogging is later called with.
		AdMarvelUtils.enableLogging(true);

		Logging.log("Called AdmarvelInterstitialAds() on Android");
		this.activity = activity;
		this.admarvelInterstitialUnityListener = listener;
		this.adMarvelInterstitialAds = new AdMarvelInterstitialAds(activity, 0, 7499117, 65280, 0);

	}



	/**
	 * Returns at once; the outcome arrives later through the listener callbacks installed inside
	 * the posted Runnable.
	 */
	public void requestNewInterstitialAd(final Map<String, Object> targetParams, final String partnerId, final String interstitialSiteId){



		activity.runOnUiThread(new Runnable() {
			public void run() {

				Logging.log("Called requestNewInterstitialAd() on Android"+(targetParams == null ? 0 : targetParams.size()));
				try {

					// A null map is replaced by a new one. A caller's map is used as is, so the
					// version key added below also lands in the caller's own map.
					Map<String, Object> targetParamsObj = targetParams;
					if(targetParams ==  null)
						targetParamsObj = new HashMap<String, Object>();

					// setListener replaces whatever listener the previous request installed, so
					// only the listener of the latest request receives callbacks.
					adMarvelInterstitialAds.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {

						public void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onRequestAd() on Android");
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onRequestInterstitialAd();
							}
						}

						public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, AdMarvelAd adMarvelAd) {
							Logging.log("Called onReceiveInterstitialAd() on Android");

							// Kept so that a later displayInterstitial can show this exact ad from
							// this network.
							interstitialSdkAdNetwork = sdkAdNetwork;
							interstitialAdMarvelAd = adMarvelAd;

							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onReceiveInterstitialAd();
							}
						}

						public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
							Logging.log("Called onFailedToReceiveInterstitialAd() on Android");
							if(admarvelInterstitialUnityListener!=null){
								// For error code 3 and a reason R this sends "errorCode: 3
								// errorReason: R".
								admarvelInterstitialUnityListener.onFailedToReceiveInterstitialAd("errorCode: "+errorCode+ " errorReason: "+ errorReason.toString());
							}
						}

						@Override
						public void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onCloseInterstitialAd() on Android");

							// At most one activity is finished per close, and the plain activity
							// is checked before the video one. Nulling the reference keeps a later
							// close from finishing the same activity again.
							if (adMarvelActivity != null) {
								Logging.log("adMarvelActivity -: finish");
								adMarvelActivity.finish();
								adMarvelActivity = null;
							} else if (adMarvelVideoActivity != null) {
								Logging.log("adMarvelVideoActivity -: finish");
								adMarvelVideoActivity.finish();
								adMarvelVideoActivity = null;
							}

							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onCloseInterstitialAd();
							}
						}

						@Override
						public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onAdmarvelActivityLaunched() on Android");
							// The qualified name is needed because the parameter has the same name
							// as the field.
							AdmarvelInterstitial.this.adMarvelActivity = adMarvelActivity;
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onAdmarvelActivityLaunched(adMarvelActivity);
							}
						}

						@Override
						public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adMarvelInterstitialAds){
							Logging.log("Called onAdMarvelVideoActivityLaunched() on Android");
							AdmarvelInterstitial.this.adMarvelVideoActivity = videoActivity;
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onAdMarvelVideoActivityLaunched(videoActivity);
							}
						}

						public void	onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adMarvelInterstitial) {
							Logging.log("Called onClickInterstitialAd() on Android");

							// The click URL is logged at error level only when present; the
							// listener itself is not given the URL.
							if (clickUrl != null)
								Log.e("admarvel", "InterstitialClickUrl: " + clickUrl);

							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onClickInterstitialAd();
							}

						}

						public void	onInterstitialDisplayed( AdMarvelInterstitialAds adMarvelInterstitial) {

							admarvelInterstitialUnityListener.onInterstitialDisplayed();
						}

					});//adMarvelInterstitialAds.setListener

					adMarvelInterstitialAds.setVideoEventListener(new AdMarvelVideoEventListener() {

						@Override
						public void onAudioStop() {
							admarvelInterstitialUnityListener.onAudioStop();
						}

						@Override
						public void onAudioStart() {
							admarvelInterstitialUnityListener.onAudioStart();
						}

						@Override
						public void onAdMarvelVideoEvent(
								AdMarvelUtils.AdMarvelVideoEvents adMarvelVideoEvent,
								Map<String, String> customEventParams) {
							Logging.log("onAdMarvelVideoEvent on Android "
									+ adMarvelVideoEvent.name());

							// For an event named E whose params map eventName to v, this sends
							// "E|eventName|v". With a null params map, string concatenation sends
							// "E|null".
							String eventKeyandValue = null;
							if (customEventParams != null) {
								eventKeyandValue = "eventName|";
								eventKeyandValue+=customEventParams
										.get("eventName");
							}
							admarvelInterstitialUnityListener.onAdMarvelVideoEvent(adMarvelVideoEvent.name()+"|"+eventKeyandValue);

						}
					}); //adMarvelInterstitialAds.setVideoEventListener

					// This runs right before the request and overwrites any caller value stored
					// under the same key.
					targetParamsObj.put("ADM_UNITY_PLUGIN_VER", Utils.Version);
					adMarvelInterstitialAds.requestNewInterstitialAd(activity, targetParamsObj, partnerId, interstitialSiteId, activity);


				} catch (Exception ex) {
					// Any exception is logged and swallowed, so the listener gets no failure
					// callback for it.
					Logging.log(Log.getStackTraceString(ex));
				}//catch

			}//run()
		});//activity

	}


	/**
	 * Follows the same flow as requestNewInterstitialAd, but also installs a reward listener,
	 * passes rewardParams to the SDK, and replaces a null targeting map only after the listeners
	 * are set.
	 */
	public void requestRewardInterstitial(final Map<String, Object> targetParams, final String partnerId, final String rewardInterstitialSiteId, final Map<String, String> rewardParams ) {

		activity.runOnUiThread(new Runnable() {


			public void run() {

				Logging.log("Called requestRewardInterstitial() on Android");
				try {

					Map<String, Object> targetParamsObj = targetParams;

					adMarvelInterstitialAds.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {

						public void onRequestInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onRequestInterstitialAd() on Android");
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onRequestInterstitialAd();
							}

						}

						public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, AdMarvelAd adMarvelAd) {
							Logging.log("Called onReceiveInterstitialAd() on Android");
							interstitialSdkAdNetwork = sdkAdNetwork;
							interstitialAdMarvelAd = adMarvelAd;
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onReceiveInterstitialAd();
							}
						}

						public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelInterstitialAds adMarvelInterstitialAds, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
							Logging.log("Called onFailedToReceiveInterstitialAd() on Android");
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onFailedToReceiveInterstitialAd("errorCode: "+errorCode+" errorReason: "+errorReason.toString());
							}

						}

						@Override
						public void onCloseInterstitialAd(AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onCloseInterstitialAd() on Android");

							if (adMarvelActivity != null) {
								Logging.log("adMarvelActivity -: finish");
								adMarvelActivity.finish();
								adMarvelActivity = null;
							} else if (adMarvelVideoActivity != null) {
								Logging.log("adMarvelVideoActivity -: finish");
								adMarvelVideoActivity.finish();
								adMarvelVideoActivity = null;
							}

							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onCloseInterstitialAd();
							}

						}

						@Override
						public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onAdmarvelActivityLaunched() on Android");
							AdmarvelInterstitial.this.adMarvelActivity = adMarvelActivity;
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onAdmarvelActivityLaunched(adMarvelActivity);
							}
						}

						@Override
						public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity, AdMarvelInterstitialAds adMarvelInterstitialAds){
							Logging.log("Called onAdMarvelVideoActivityLaunched() on Android");
							AdmarvelInterstitial.this.adMarvelVideoActivity = videoActivity;
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onAdMarvelVideoActivityLaunched(videoActivity);
							}

						}

						public void	onClickInterstitialAd(String clickUrl, AdMarvelInterstitialAds adMarvelInterstitial) {
							Logging.log("Called onClickInterstitialAd() on Android");

							if (clickUrl != null)
								Log.e("admarvel", "InterstitialClickUrl: " + clickUrl);

							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onClickInterstitialAd();
							}
						}

						public void onInterstitialDisplayed(AdMarvelInterstitialAds adMarvelInterstitialAds) {
							Logging.log("Called onInterstitialDisplayed() on Android");
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onInterstitialDisplayed();
							}

						}
					});//adMarvelInterstitialAds.setListener

					adMarvelInterstitialAds.setVideoEventListener(new AdMarvelVideoEventListener() {

						@Override
						public void onAudioStop() {
							admarvelInterstitialUnityListener.onAudioStop();
						}

						@Override
						public void onAudioStart() {
							admarvelInterstitialUnityListener.onAudioStart();
						}

						@Override
						public void onAdMarvelVideoEvent(
								AdMarvelUtils.AdMarvelVideoEvents adMarvelVideoEvent,
								Map<String, String> customEventParams) {
							Logging.log("onAdMarvelVideoEvent on Android "
									+ adMarvelVideoEvent.name());

							String eventKeyandValue = null;
							if (customEventParams != null) {
								eventKeyandValue = "eventName|";
								eventKeyandValue+=customEventParams
										.get("eventName");
							}
							admarvelInterstitialUnityListener.onAdMarvelVideoEvent(adMarvelVideoEvent.name()+"|"+eventKeyandValue);

						}
					}); //adMarvelInterstitialAds.setVideoEventListener

					// Called through the class rather than this instance's ads object, so the
					// reward listener is a class-level setting in the SDK.
					AdMarvelInterstitialAds.setRewardListener(new AdMarvelRewardListener() {

						@Override
						public void onReward(AdMarvelReward adMarvelReward) {
							Logging.log("Called onReward() on Android");
							if(admarvelInterstitialUnityListener!=null){
								admarvelInterstitialUnityListener.onReward(adMarvelReward);
							}
						}

					});

					// An empty map takes the place of null so that the version key can be added.
					if (targetParamsObj == null)
						targetParamsObj = new HashMap<String, Object>();

					targetParamsObj.put("ADM_UNITY_PLUGIN_VER", Utils.Version);
					adMarvelInterstitialAds.requestRewardInterstitial(activity, targetParamsObj, partnerId, rewardInterstitialSiteId, rewardParams);


				} catch (Exception ex) {
					Logging.log(Log.getStackTraceString(ex));
				}//catch

			}
		});//activity.runOnUiThread




	}


	/**
	 * Passes the network and ad stored by the last onReceiveInterstitialAd; before any ad has
	 * arrived, both are null.
	 */
	public void displayInterstitial(){

		activity.runOnUiThread(new Runnable() {


			public void run() {
				Logging.log("Called hide() on Android");
				adMarvelInterstitialAds.displayInterstitial(activity, interstitialSdkAdNetwork, pubId, interstitialAdMarvelAd);


			}
		});//activity.runOnUiThread
	}


	/**
	 * Only logs; no SDK state changes.
	 */
	public void start(){

				Logging.log("Called start() on Android");

	}

	/**
	 * Posted to the UI thread and uninitializes the SDK for the shared static activity, not only
	 * for this instance.
	 */
	public void destroy(){

		activity.runOnUiThread(new Runnable() {

			public void run() {

				Logging.log("Called destroy() on Android");
				AdMarvelUtils.uninitialize(activity);

			}
		});
	}


	/**
	 * Runs on the caller's thread and overrides the logging switch the constructor turned on.
	 */
	public void enableLogging(Boolean enableLoggingFlag){


		Logging.log("Called enableLogging() on Android");
		AdMarvelUtils.enableLogging(enableLoggingFlag);


	}

	/**
	 * The setters and getters below act on the SDK object directly on the caller's thread.
	 */
	public void setAdMarvelBackgroundColor(int backgroundColor){
		adMarvelInterstitialAds.setAdMarvelBackgroundColor(backgroundColor);
	}


	public void setEnableAutoScaling(Boolean enableAutoScaling){

		adMarvelInterstitialAds.setEnableAutoScaling(enableAutoScaling);

	}

	public void setTextBackgroundColor(int textBackgroundColor){

		adMarvelInterstitialAds.setTextBackgroundColor(textBackgroundColor);

	}

	/**
	 * A static SDK setting, so it is shared rather than tied to this instance's ads object.
	 */
	public void setEnableClickRedirect(boolean enableClickRedirect){
		AdMarvelInterstitialAds.setEnableClickRedirect(enableClickRedirect);
	}

	public int getAdMarvelBackgroundColor(){
		return adMarvelInterstitialAds.getAdMarvelBackgroundColor();
	}

	public int getTextBackgroundColor(){
		return adMarvelInterstitialAds.getTextBackgroundColor();
	}

	public boolean getEnableClickRedirect(){

		return AdMarvelInterstitialAds.getEnableClickRedirect();
	}

	/**
	 * Callbacks this class forwards to the Unity side; the reward callback is used only after
	 * requestRewardInterstitial.
	 */
	public interface AdmarvelInterstitialListener {
		void onRequestInterstitialAd();
		void onClickInterstitialAd();
		void onCloseInterstitialAd();
		void onFailedToReceiveInterstitialAd(String message);
		void onReceiveInterstitialAd();
		void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity);
		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity adMarvelVideoActivity);
		void onReward(AdMarvelReward adMarvelReward);
		void onAudioStart();
		void onAudioStop();
		void onAdMarvelVideoEvent(String eventName);
		void onInterstitialDisplayed();
	}


}
