package net.jalnelin.exception;

/**
 * A response whose status is not 200.
 */
public class HttpStatusException extends RuntimeException {
  /**
   * Kept as a field so callers can branch on the code without parsing the message.
   */
  public final int statusCode;

  public HttpStatusException(int statusCode) {
    super("HTTP status " + statusCode);
    this.statusCode = statusCode;
  }
}
