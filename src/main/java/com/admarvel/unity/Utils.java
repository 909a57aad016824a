/*
 * Static helpers for SDK-wide setup around the interstitial wrapper. initialize converts
 * string-keyed publisher ids into SDK network keys and initializes the SDK on the UI thread.
 * uninitialize and showMessage wrap single SDK or toast calls, and Version is the tag the
 * interstitial requests add to their targeting.
 */
package com.admarvel.unity;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.util.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Utils {
	

	
	/**
	 * Added under ADM_UNITY_PLUGIN_VER to the targeting map of every interstitial request.
	 */
	static final String Version = "2.6.0";
	
	//************ public methods ************
	public static void initialize(final Activity activity, final Map<String, String> publisherIds){
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				Logging.log("Calling initialize() on Android");
				AdMarvelUtils.enableLogging(true);
				try {
				
					if (publisherIds !=null && publisherIds.size()>0){
						
						 Map<AdMarvelUtils.SDKAdNetwork,String> adMarvelPublisherId = Utils.getAdMarvelPublisherIds(publisherIds);
						 
						 AdMarvelUtils.initialize(activity, adMarvelPublisherId);	
				        			        
					}

			} catch (Exception ex) {
				Logging.log(Log.getStackTraceString(ex));
			}//catch
			
			}
		});

	}
	
	/**
	 * Runs on the caller's thread, unlike destroy in the interstitial wrapper, which posts the
	 * same call to the UI thread.
	 */
	public static void uninitialize(Activity activity){
		Logging.log("Calling uninitialize() on Android");
		AdMarvelUtils.uninitialize(activity);
		
	}
	
	
    /**
     * Posted to the UI thread because Toast must be created and shown there.
     */
    public static void showMessage(final Activity activity, final String message){
    	
    	 activity.runOnUiThread(new Runnable() {
             public void run() {
            	
            	 Toast toast=Toast.makeText(activity, message, Toast.LENGTH_SHORT);  
            	 toast.show();  
               
             }//run()
         });//activity.runOnUiThread        
    }
    
    
    
    /**
     * Maps each of fourteen exact, case-sensitive key names to the SDK network enum of the same
     * name. For example, {"ADMARVEL": "123", "other": "9"} gives {ADMARVEL: "123"}, and the
     * unknown key is dropped. A null value throws NullPointerException.
     */
    private static Map<AdMarvelUtils.SDKAdNetwork,String> getAdMarvelPublisherIds(Map<String, String> publisherIds){
    	
		    	if (publisherIds !=null && publisherIds.size()>0){
		    		 
		    		 Map<AdMarvelUtils.SDKAdNetwork,String> adMarvelPublisherId = new HashMap<AdMarvelUtils.SDKAdNetwork,String>();
		    		 
		    		 Set<String> keys = publisherIds.keySet();
		    		 
		    		  for (String key : keys) {
		    			  // Logs every key at error level, including keys that are then ignored.
		    			  Log.e("initialize calling ", "on android key= "+key);
		    			  if("RHYTHM".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.RHYTHM, publisherIds.get(key).toString());
		    			  
		    			  else if("MILLENNIAL".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.MILLENNIAL, publisherIds.get(key).toString());
		    			  else if("ADMARVEL".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, publisherIds.get(key).toString());
		    			  else if("AMAZON".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.AMAZON, publisherIds.get(key).toString());
		    			  else if("ADCOLONY".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, publisherIds.get(key).toString());
		    			  else if("GOOGLEPLAY".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.GOOGLEPLAY, publisherIds.get(key).toString());
		    			  else if("FACEBOOK".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.FACEBOOK, publisherIds.get(key).toString());
		    			  else if("INMOBI".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.INMOBI, publisherIds.get(key).toString());
		    			  else if("HEYZAP".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.HEYZAP, publisherIds.get(key).toString());
		    			  else if("UNITYADS".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.UNITYADS, publisherIds.get(key).toString());
		    			  else if("YUME".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.YUME, publisherIds.get(key).toString());
		    			  else if("VUNGLE".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.VUNGLE, publisherIds.get(key).toString());
		    			  else if("CHARTBOOST".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, publisherIds.get(key).toString());
		    			  else if("VERVE".equals(key))
		    				  adMarvelPublisherId.put(AdMarvelUtils.SDKAdNetwork.VERVE, publisherIds.get(key).toString());
		    			 } 
		    		  
		    		  return adMarvelPublisherId;
		    		 
		    	}
			    	 
		    // Reached only for a null or empty map; initialize checks for that case first, so it
		    // never receives this null.
		    return null;
	
    }
		
}
