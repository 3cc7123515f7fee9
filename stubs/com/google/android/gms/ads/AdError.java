// Stand-in for the Google Mobile Ads service: an error that the service reports.
package com.google.android.gms.ads;

public class AdError {
}
