/*
 * Gives the site detection URL: the ognsdk.detectsite.url system property when it is set,
 * otherwise the built-in default.
 */
package com.opera.ognsdk.request;

final class DetectSiteUrl {

    protected static String getUrl() {
        return System.getProperty("ognsdk.detectsite.url", "https://opx.example/opx/1.0/OPXDetectSite?");
    }

}
