/*
 * Holds text content and styling for a text layout object, filling defaults for unset options:
 * CENTER gravity, visible true and bold false.
 */
package com.elvovia.ad.layout;

public final class TextSettings {
    private static final TextGravity defaultGravity = TextGravity.CENTER;
    public final String text;
    public final String fontFamily;
    public final String color;
    public final TextGravity gravity;
    public final boolean visible;
    public final boolean bold;
    public final Integer textColor;
    public final Integer backgroundColor;

    /**
     * The boxed Boolean parameters and nullable gravity let callers leave options unset, while the
     * string and color fields simply stay null if not given.
     */
    public TextSettings(final String text, final String fontFamily, final String color, final TextGravity gravity, final Boolean visible, final Boolean bold, final Integer textColor, final Integer backgroundColor) {
        this.text = text;
        this.fontFamily = fontFamily;
        this.color = color;
        if (gravity != null) {
            this.gravity = gravity;
        } else {
            this.gravity = defaultGravity;
        }
        // Unboxing happens only after the null check, so a null argument cannot throw
        // NullPointerException.
        this.visible = visible != null ? visible.booleanValue() : true;
        this.bold = bold != null ? bold.booleanValue() : false;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }
}
