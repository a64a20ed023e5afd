package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdRequest: a request for an ad, which the stand-in ad views accept and
 * fill with nothing real.
 */
public class AdRequest {
}
