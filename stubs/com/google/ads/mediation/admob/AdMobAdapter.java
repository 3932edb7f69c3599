/*
 * Stand-in for the ad mediation adapter class (ads are not rebuilt here): only its name is used.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
