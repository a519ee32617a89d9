/*
 * Unchecked exception that only wraps the cause it is given.
 */
package net.jalnelin.exception;

public class LoadException extends RuntimeException {
  public LoadException(Exception cause) {
    super(cause);
  }
}
