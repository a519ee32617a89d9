/*
 * Unchecked exception with no message or cause of its own.
 */
package net.jalnelin.exception;

public class ParentNotFoundException extends RuntimeException {
}
