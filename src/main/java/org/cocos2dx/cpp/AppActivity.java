/*
 * Sets up IDChecker, inflates the main layout, then sets up the rectangle view with the string
 * resource and forwards pause, resume and destroy to it.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    private AdgRectangleView _mRectangle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IDChecker.getInstance().setup(this);
        setContentView(R.layout.activity_main);
        _mRectangle = (AdgRectangleView) findViewById(R.id.adg_rectangle);
        _mRectangle.setUp(this, getString(R.string.adg_idchecker));
    }

    @Override
    protected void onPause() {
        // The rectangle pauses before the activity's own pause and resumes after its resume, so it
        // runs only while the activity does.
        _mRectangle.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _mRectangle.resume();
    }

    @Override
    protected void onDestroy() {
        _mRectangle.destroy();
        super.onDestroy();
    }
}
