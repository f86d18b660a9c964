/*
 * Stand-in for the ads SDK's InterstitialAd type (the SDK is not served here and ad services are
 * not rebuilt). SplashActivity only declares a field of this type, so the type alone is given.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
}
