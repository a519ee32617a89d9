/*
 * A single shared instance that, once setup has stored an Activity, lets execute copy a report to
 * the clipboard on the UI thread and then show a short toast. The report is the given text
 * followed by one block for each R.string field whose name contains "_idchecker".
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.lang.reflect.Field;

public class IDChecker {
    private static IDChecker instance = new IDChecker();
    private Activity _mActivity = null;
    private ClipboardManager _mClipboardManager;

    private IDChecker() {
    }

    public static IDChecker getInstance() {
        return instance;
    }

    public void setup(Activity activity) {
        _mActivity = activity;
        _mClipboardManager = (ClipboardManager) _mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Throws on the calling thread, before anything is posted, if setup has not stored an
     * Activity.
     */
    public static void execute(final String text) {
        final IDChecker checker = IDChecker.getInstance();
        if (checker._mActivity == null) {
            throw new RuntimeException("Need IDChecker.getInstance().setup");
        }
        checker._mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = text;
                Field[] fields = R.string.class.getFields();
                for (int i = 0; i < fields.length; i ++) {
                    String name = fields[i].getName();
                    // Requiring indexOf > 0 skips names that start with the marker: "_idchecker_x"
                    // gives 0 and is left out, while "app_idchecker" gives 3 and is kept.
                    if (name.indexOf("_idchecker") > 0) {
                        int resId = checker._mActivity.getResources().getIdentifier(name, "string", checker._mActivity.getPackageName());
                        // getIdentifier returns 0 when no matching resource exists, so such names
                        // add nothing.
                        if (resId != 0) {
                            content += "[";
                            // Removes every occurrence of the marker, so "app_idchecker" is
                            // written as "[app]" followed by its string value.
                            content += name.replace("_idchecker", "");
                            content += "]\n";
                            content += checker._mActivity.getResources().getString(resId);
                            content += "\n\n";
                        }
                    }
                }
                checker._mClipboardManager.setPrimaryClip(ClipData.newPlainText("label", content));
                Toast.makeText(checker._mActivity, "hey", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
