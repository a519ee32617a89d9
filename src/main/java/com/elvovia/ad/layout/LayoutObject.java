/*
 * A tagged union of seven kinds of layout content: type names the kind, and each static factory
 * fills only the payload field matching that type, leaving the other six null. The constructor is
 * private, so these factories are the only way to build an instance, and each one pairs a
 * LayoutObjectType constant with its field. Readers should switch on type and read only the
 * matching field, since every other payload field is null.
 */
package com.elvovia.ad.layout;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.core.model.html.HtmlAsset;

public final class LayoutObject {
    public final LayoutObjectType type;
    public final TextSettings text;
    public final CacheKey image;

    /**
     * Payload parameters come in the order text, image, movie, html, animatedImage, progressBar,
     * countCircle, and each factory's positional null list follows this order.
     */
    private LayoutObject(final LayoutObjectType type, final TextSettings text, final CacheKey image, final MovieSettings movie, final HtmlAsset html, final AnimatedImageSettings animatedImage, final ProgressBarSettings progressBar, final CountCircleSettings countCircle) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.movie = movie;
        this.html = html;
        this.animatedImage = animatedImage;
        this.progressBar = progressBar;
        this.countCircle = countCircle;
    }

    /**
     * These fields are declared after the constructor but are still final and assigned in it;
     * declaration order does not change construction.
     */
    public final MovieSettings movie;
    public final HtmlAsset html;

    public final AnimatedImageSettings animatedImage;
    public final ProgressBarSettings progressBar;
    public final CountCircleSettings countCircle;

    /**
     * Fills only animatedImage; a null argument is accepted and yields an ANIMATED_IMAGE object
     * with no payload.
     */
    public static LayoutObject ofAnimatedImage(final AnimatedImageSettings animatedImage) {
        return new LayoutObject(
                LayoutObjectType.ANIMATED_IMAGE,
                null,
                null,
                null,
                null,
                animatedImage,
                null,
                null
        );
    }

    /**
     * The payload goes in the last, countCircle, position.
     */
    public static LayoutObject ofCountCircle(final CountCircleSettings countCircle) {
        return new LayoutObject(
                LayoutObjectType.COUNT_CIRCLE,
                null,
                null,
                null,
                null,
                null,
                null,
                countCircle
        );
    }

    /**
     * The movie settings take the third payload position, after text and image.
     */
    public static LayoutObject ofMovie(final MovieSettings movie) {
        return new LayoutObject(
                LayoutObjectType.MOVIE,
                null,
                null,
                movie,
                null,
                null,
                null,
                null
        );
    }

    /**
     * progressBar is the sixth payload position, just before countCircle.
     */
    public static LayoutObject ofProgressBar(final ProgressBarSettings progressBar) {
        return new LayoutObject(
                LayoutObjectType.PROGRESS_BAR,
                null,
                null,
                null,
                null,
                null,
                progressBar,
                null
        );
    }

    /**
     * Text is the first payload position, so every other field stays null.
     */
    public static LayoutObject ofText(final TextSettings text) {
        return new LayoutObject(
                LayoutObjectType.TEXT,
                text,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * The html payload is an HtmlAsset from the core model package rather than a settings class
     * from this package.
     */
    public static LayoutObject ofHtml(final HtmlAsset html) {
        return new LayoutObject(
                LayoutObjectType.HTML,
                null,
                null,
                null,
                html,
                null,
                null,
                null
        );
    }

    /**
     * The image is a CacheKey used directly, not wrapped in a settings class as the other kinds
     * are.
     */
    public static LayoutObject ofImage(final CacheKey image) {
        return new LayoutObject(
                LayoutObjectType.IMAGE,
                null,
                image,
                null,
                null,
                null,
                null,
                null
        );
    }
}
