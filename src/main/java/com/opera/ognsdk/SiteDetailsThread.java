/*
 * Thread that sends the site detection request using OGN's current mcc and mnc. OGN.detectSite
 * starts it and then joins it.
 */
package com.opera.ognsdk;

import com.opera.ognsdk.request.SiteDetectRequest;

/* Implementation of Site details Thread*/
class SiteDetailsThread extends Thread {

    private SiteDetectRequest detector;

    public SiteDetailsThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        synchronized(this) {
            detector=new SiteDetectRequest();
            detector.detectSite(OGN.getMcc(),OGN.getMnc());
            notify();
        }
    }
}
