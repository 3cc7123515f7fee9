// Stand-in for the Google Mobile Ads service: an error on loading an ad, such as no fill.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
