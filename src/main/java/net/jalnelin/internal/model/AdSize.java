/*
 * Immutable width and height in dp, stored without checks.
 */
package net.jalnelin.internal.model;

/**
 * A size in dp.
 */
public class AdSize {
  public final int width;
  public final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
