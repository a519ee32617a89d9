/*
 * Reading contract: seek sets the position, start and stop toggle delivery, and Callback receives
 * readiness, errors and position-tagged byte chunks.
 */
package com.elvovia.ad.movie.io;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.util.Status;

interface MovieFileReader {
    interface Callback {
        void onReadyToLoad();

        void onError(AdError error);

        void onData(MovieFileReader reader, byte[] src, int ofs, int len, int pos);
    }

    void start();

    void stop();

    // change the reading position.
    Status seek(int offset);
}
