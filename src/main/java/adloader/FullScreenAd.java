/*
 * Checks the arguments for loading a full-screen ad and then starts the load on one of two paths,
 * chosen by two boolean flags; the result goes to the given LoadCallback. Subclasses supply the
 * loaded ad, which exposes its response info, a FullScreenCallback, an immersive-mode switch and
 * showAd.
 */
package adloader;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.ads.ct;
import com.google.android.gms.internal.ads.ev;
import com.google.android.gms.internal.ads.mt;
import com.google.android.gms.internal.ads.z20;
import com.google.android.gms.internal.ads.zg0;

import adsapi.AdRequestParams;
import adsapi.FullScreenCallback;
import adsapi.AdResponseInfo;

import adcommon.Checks;

import adclient.AdClientRegistry;

public abstract class FullScreenAd {

    public static void load(final Context context, final String adUnitId,
            final AdRequestParams adRequest, final LoadCallback loadCallback) {
        Checks.checkNotNull(context, "Context cannot be null.");
        Checks.checkNotNull(adUnitId, "AdUnitId cannot be null.");
        Checks.checkNotNull(adRequest, "AdRequest cannot be null.");
        Checks.checkNotNull(loadCallback, "LoadCallback cannot be null.");
        // Every check comes before any other call, so a null argument or an off-thread call stops
        // the method before either load path begins.
        Checks.checkMainThread("#008 Must be called on the main UI thread.");
        mt.a(context);
        // Only when both flags are true does the load run as a LoadTask on the zg0.b executor and
        // return at once; otherwise it falls through to the z20 call on the calling thread.
        if (((Boolean) ev.i.e()).booleanValue()) {
            if (((Boolean) AdClientRegistry.getFlags().a(mt.ta)).booleanValue()) {
                zg0.b.execute(new LoadTask(context, adUnitId, adRequest, loadCallback));
                return;
            }
        }
        new z20(context, adUnitId).f(adRequest.toInternalRequest(), loadCallback);
    }

    public abstract AdResponseInfo getResponseInfo();

    public abstract void setCallback(FullScreenCallback callback);

    public abstract void setImmersiveMode(boolean immersive);

    public abstract void showAd(Activity activity);
}
