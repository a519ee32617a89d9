package net.jalnelin.exception;

/**
 * The server had no ad for the frame (status 204).
 */
public class NoAdException extends RuntimeException {
  /**
   * The message comes from the cause; the 204 itself is not stored.
   */
  public NoAdException(Exception cause) {
    super(cause);
  }
}
