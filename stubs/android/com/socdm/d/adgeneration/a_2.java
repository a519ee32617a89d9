/*
 * Stand-in for the ADG ad SDK's ad view, which no registry here serves. It fetches no ads: it
 * shows one solid placeholder with the word "AD" and reports an ad received when started.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class a_2 extends TextView {
    public enum d { RECT }

    public String locationId;
    public d frameSize;
    public int loadCount;
    public String state = "new";
    private c_2 listener;

    public a_2(Context context) {
        super(context);
        setText("AD");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 90, 200));
        setGravity(Gravity.CENTER);
    }

    public void setLocationId(String id) {
        locationId = id;
    }

    public void setAdFrameSize(d size) {
        frameSize = size;
        int density = (int) getResources().getDisplayMetrics().density;
        setWidth(300 * density);
        setHeight(250 * density);
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** Starts loading; the placeholder is the ad. */
    public void f() {
        state = "started";
        loadCount++;
        if (listener != null) {
            listener.b();
        }
    }

    /** Stops. */
    public void g() {
        state = "stopped";
    }

    /** Pauses. */
    public void h() {
        state = "paused";
    }
}
