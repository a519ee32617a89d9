/*
 * Unchecked exception built from either a message or a cause.
 */
package net.jalnelin.exception;

public class ShowException extends RuntimeException {
  public ShowException(String message) {
    super(message);
  }

  public ShowException(Exception cause) {
    super(cause);
  }
}
