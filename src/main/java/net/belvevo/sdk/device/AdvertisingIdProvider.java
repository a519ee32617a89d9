/*
 * Looks up the device advertising id through Google Play services on an AsyncTask and hands the
 * result to an AdvertisingIdListener on the main thread. fetch cancels any earlier task before
 * starting a new one, so a provider holds at most one lookup at a time. An I/O, Play services or
 * null-pointer failure yields AdvertisingId.empty() instead of an exception, so the listener gets
 * a value unless the task is cancelled, in which case AsyncTask skips onPostExecute and no
 * callback runs.
 */
package net.belvevo.sdk.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import net.jalnelin.internal.model.AdvertisingId;
import net.belvevo.sdk.log.Logger;

public class AdvertisingIdProvider {
  public interface AdvertisingIdListener {
    void onComplete(AdvertisingId advertisingId);
  }

  private static class FetchTask extends AsyncTask<Void, Void, AdvertisingId> {
    private static final Logger LOG = new Logger(FetchTask.class);

    private Context context;
    private AdvertisingIdListener callback;

    public FetchTask(Context context, AdvertisingIdListener callback) {
      this.context = context;
      this.callback = callback;
    }

    public void setContext(Context context) {
      this.context = context;
    }

    @Override
    protected AdvertisingId doInBackground(Void... args) {
      return fetchInfo(args);
    }

    @Override
    protected void onPostExecute(AdvertisingId advertisingId) {
      deliverResult(advertisingId);
    }

    protected AdvertisingId fetchInfo(Void... args) {
      try {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new AdvertisingId(info.getId(), info.isLimitAdTrackingEnabled());
      } catch (IOException | GooglePlayServicesNotAvailableException
          | GooglePlayServicesRepairableException | NullPointerException ex) {
        // Fall back to an empty id when the lookup fails
        LOG.debug(ex);
        return AdvertisingId.empty();
      }
    }

    protected void deliverResult(AdvertisingId advertisingId) {
      callback.onComplete(advertisingId);
    }
  }

  private FetchTask fetchTask;

  public void fetch(Context context, AdvertisingIdListener callback) {
    cancel();
    fetchTask = new FetchTask(context, callback);
    // From Honeycomb on, plain execute() runs tasks one at a time on a shared thread, so the
    // thread pool executor keeps this lookup from queuing behind other AsyncTasks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      fetchTask.execute();
    }
  }

  public void cancel() {
    if (fetchTask != null) {
      // The context is dropped first so the cancelled task stops holding a reference to it.
      fetchTask.setContext(null);
      fetchTask.cancel(true);
      fetchTask = null;
    }
  }
}
