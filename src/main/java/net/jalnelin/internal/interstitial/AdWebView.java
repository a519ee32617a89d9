package net.jalnelin.internal.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import net.jalnelin.internal.entity.AdConfig;
import net.jalnelin.internal.entity.AdResponse;
import net.jalnelin.internal.entity.ViewSize;

import org.json.JSONException;

/**
 * The interstitial's web view: holds the ad's HTML, sized to the screen, until it is shown.
 */
public class AdWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        // INVISIBLE rather than GONE, so the view still takes part in layout before it is shown.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the ad's HTML into a view of the given size in dp, centred in its parent.
     *
     * @throws JSONException when the response holds no ad
     */
    public void load(final AdConfig config, final AdResponse response, final ViewSize size) throws JSONException {
        // Checked first, so a response with no ad leaves the view unchanged.
        if (response.ad == null) {
            throw new JSONException("The response holds no ad.");
        }
        final float density = getResources().getDisplayMetrics().density;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (size.width * density), (int) (size.height * density));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        loadDataWithBaseURL(null, response.ad.html, "text/html", "UTF-8", null);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void reset() {
        // Unlike release, the view stays usable after this.
        stopLoading();
        setVisibility(View.INVISIBLE);
    }

    public void release() {
        stopLoading();
        // After destroy the view must not be used again.
        destroy();
    }
}
