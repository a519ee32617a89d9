/*
 * A LinearLayout that builds an a_2 ad view with a location id, a rectangle frame size and a
 * listener, and places it in this layout's second child. The pause, resume and destroy methods
 * forward to that view and need setUp to have run first, because they use _mAdg with no null
 * check.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.a_2;
import com.socdm.d.adgeneration.b_2;
import com.socdm.d.adgeneration.c_2;

public class AdgRectangleView extends LinearLayout {
	private a_2 _mAdg;

	public AdgRectangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
	}

	public void setUp(Context context, String id) {
		_mAdg = new a_2(context);
		_mAdg.setLocationId(id);
		_mAdg.setAdFrameSize(a_2.d.RECT);
		AdgListener listener = new AdgListener();
		_mAdg.setAdListener(listener);
		((LinearLayout) getChildAt(1)).addView(_mAdg);
		_mAdg.f();
	}
	public void pause() {
		_mAdg.h();
		Log.d("ADG", "ADG::::: pause");
	}
	public void resume() {
		_mAdg.f();
		Log.d("ADG", "ADG::::: start");
	}
	public void destroy() {
		_mAdg.g();
		Log.d("ADG", "ADG::::: stop");
	}
	class AdgListener extends c_2 {
		@Override
		public void b() {
			Log.d("ADGListener", "Received an ad.");
		}
		@Override
		public void a(b_2.a_2 code) {
			Log.d("ADGListener", "ADG::::: Failed to receive an ad.");

			// These three codes leave the view as it is; any other code calls f again, the same
			// call that setUp and resume make.
			switch (code) {
				case EXCEED_LIMIT:
				case NEED_CONNECTION:
				case NO_AD:
					break;
				default:
					// 致命的でないエラーなので、再読み込みする
					if (_mAdg!=null) _mAdg.f();
					break;
			}
		}
	}
}
