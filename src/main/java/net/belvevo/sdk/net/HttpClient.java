/*
 * Performs plain GET requests over HttpURLConnection with 5-second connect and read timeouts. ping
 * only checks the status, while fetchString also returns the body decoded as UTF-8. Both throw
 * HttpStatusException for any status other than 200 and disconnect in a finally block whether or
 * not the request succeeds.
 */
package net.belvevo.sdk.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.jalnelin.exception.HttpStatusException;

public class HttpClient {
  private enum HttpMethod {
    GET
  }
  public static void ping(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod(HttpMethod.GET.toString());
      connection.setConnectTimeout(5 * 1000);
      connection.setReadTimeout(5 * 1000);
      connection.setAllowUserInteraction(false);
      connection.connect();
      // Only exactly 200 passes; another success code such as 204 still throws.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new HttpStatusException(connection.getResponseCode());
      }
    } finally {
      connection.disconnect();
    }
  }


  public static String fetchString(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod(HttpMethod.GET.toString());
      connection.setConnectTimeout(5 * 1000);
      connection.setReadTimeout(5 * 1000);
      connection.setAllowUserInteraction(false);
      connection.connect();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new HttpStatusException(connection.getResponseCode());
      }
      return readStream(connection.getInputStream());
    } finally {
      connection.disconnect();
    }
  }

  private static String readStream(InputStream stream) throws IOException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // readLine drops line terminators and nothing is added back, so a body made of the lines a
        // and b comes back as ab.
        builder.append(line);
      }
      return builder.toString();
    } finally {
      // Closing the BufferedReader also closes the connection's input stream it wraps.
      if (reader != null) {
        reader.close();
      }
    }
  }
}
