/*
 * Loads and shows a full-screen app-open ad for the Unity game, tracking the foreground activity
 * so loading and showing can run on its UI thread. fetchAd requests an ad only when no fresh one
 * is cached, trying three ad units in turn as loads fail, and reports request and fill to the
 * Unity AdsManager object. showAdIfAvailable displays the cached ad, or starts a fetch when it
 * cannot, and after dismissal drops the ad, tells Unity and fetches the next one. These steps
 * share the appOpenAd, loadTime, isShowingAd and failedLoadCount fields.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "AppOpenManager";

    // Ads
    private static final String AD_UNIT_ID_HIGH = "ca-app-pub-0000000000000000/0000000001";
    private static final String AD_UNIT_ID_MID = "ca-app-pub-0000000000000000/0000000002";
    private static final String AD_UNIT_ID_DEFAULT = "ca-app-pub-0000000000000000/0000000003";



    /**
     * Static, so it is shared across instances; set true only when the ad reports it is on screen,
     * and cleared on dismissal or on a failed show.
     */
    private static boolean isShowingAd = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MyApplication myApplication;
    private  Activity currentActivity = null;
    /**
     * Counts consecutive failed loads and picks the ad unit for the next request; it is between 0
     * and 2 whenever fetchAd reads it, because a third failure resets it.
     */
    private  static int failedLoadCount = 0;

    private AppOpenAd appOpenAd = null;
    /**
     * Milliseconds since the epoch when appOpenAd was loaded; read by the freshness check.
     */
    private long loadTime = 0;

    /**
     * Registering here lets the activity callbacks below keep currentActivity set; without an
     * activity, fetchAd and showAdIfAvailable do nothing.
     */
    public AppOpenManager(MyApplication myApplication) {
            this.myApplication = myApplication;
            this.myApplication.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        /**
         * These lifecycle hooks only log; showing happens only through explicit calls to
         * showAdIfAvailable.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            Log.i(LOG_TAG, "onStart");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            Log.i(LOG_TAG, "onResume");
        }

        public void fetchAd() {

            // A cached ad younger than four hours is reused, so repeated calls don't start
            // parallel loads.
            if (isAdAvailable()) {
                return;
            }

            try {
                // With no started or resumed activity there is no UI thread to post to, so the
                // fetch is skipped silently.
                if (currentActivity != null)
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                appOpenAd = ad;
                                loadTime = (new Date()).getTime();

                                Log.i(LOG_TAG, "AppOpen Load OK ! ");

                                // A successful load restarts the unit sequence at the first unit
                                // for the next fetch.
                                failedLoadCount=0;

                                UnityPlayer.UnitySendMessage("(singleton) AdsManager", "OnOpenAppAdsFill", "");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.i(LOG_TAG, "Error in Loading");

                                failedLoadCount++;

                                // Retry trace: a failure on the first unit makes the count 1 and
                                // refetches with the second unit; a failure there makes it 2 and
                                // tries the third; a third failure makes it 3, which resets it to
                                // 0 and stops retrying until the next outside call.
                                if (failedLoadCount > 2) {

                                    //Reset lai tu dau
                                    failedLoadCount =0;

                                } else {

                                     fetchAd();
                                }
                            }
                        };

                        AdRequest request = getAdRequest();
                        String adUnitId = AD_UNIT_ID_DEFAULT;

                        // The count selects the unit: 0 the first, 1 the second, 2 the third; the
                        // default keeps the third unit from the initial value.
                        switch (failedLoadCount) {
                            case 0:
                                Log.i(LOG_TAG, "Feed Ads CountAds 0");
                                adUnitId = AD_UNIT_ID_HIGH;
                                break;
                            case 1:
                                Log.i(LOG_TAG, "Feed Ads CountAds 1");
                                adUnitId = AD_UNIT_ID_MID;
                                break;
                            case 2:
                                Log.i(LOG_TAG, "Feed Ads CountAds 2");
                                adUnitId = AD_UNIT_ID_DEFAULT;
                                break;
                            default:
                                Log.i(LOG_TAG, "Feed Ads CountAds Default ");
                        }

                        // Unity is told a request started before the load call, ahead of the fill
                        // message from onAdLoaded.
                        UnityPlayer.UnitySendMessage("(singleton) AdsManager", "OnOpenAppAdsRequest", "");

                        //Request

                        AppOpenAd.load(
                                myApplication, adUnitId, request,
                                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
                    }
                });
            } catch (Exception ex) {
            }
        }
    /** Creates and returns ad request. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Age check: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago
     * (10,800,000 ms) passes and one loaded 5 hours ago fails.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }


    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;

    }

    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;


    }

    public void onActivityPaused(@NonNull Activity activity) {

    }

    public void onActivityStopped(@NonNull Activity activity) {

    }

    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {

    }

    public void onActivityDestroyed(@NonNull Activity activity) {
        // Any destroyed activity clears the reference until another activity starts or resumes.
        currentActivity = null;
    }

    public void showAdIfAvailable() {

        // When an ad is already on screen or no fresh one is cached, the else branch starts a
        // fetch instead.
        if (!isShowingAd && isAdAvailable()) {

            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // A shown ad is not reused; clearing it lets the fetchAd call below
                            // load a new one.
                            appOpenAd = null;
                            isShowingAd = false;

                            UnityPlayer.UnitySendMessage("(singleton) AdsManager", "OnOpenAppAdsClosed", "");

                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Only the flag is reset here, so the cached ad stays and can be shown
                            // on a later call.
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The flag is set from the SDK callback, so it reflects the ad
                            // actually being on screen.
                            isShowingAd = true;
                        }
                    };

            try {
                if (currentActivity != null)
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // These are checked again on the UI thread because the ad can be cleared,
                        // or the activity destroyed, between queuing this task and running it.
                        if (appOpenAd != null && currentActivity != null) {
                            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                            appOpenAd.show(currentActivity);
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(LOG_TAG, "Exception in showAdIfAvailable");
            }
        } else {
            Log.d(LOG_TAG, "Can not show ads.");
            fetchAd();
        }
    }
}
