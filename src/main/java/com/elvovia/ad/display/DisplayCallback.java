/*
 * Callback interface that receives either a display result or an error code.
 */
package com.elvovia.ad.display;

import com.elvovia.ad.core.ErrorCode;

public interface DisplayCallback {

    void onResult(DisplayResult result);

    void onError(ErrorCode errorCode);
}
