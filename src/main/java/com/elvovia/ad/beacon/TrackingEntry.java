/*
 * Binds a tracking URL to the trigger that fires it and the ImpressionCriteria it must meet; each
 * field is set once here.
 */
package com.elvovia.ad.beacon;

public final class TrackingEntry {
    // トラッキングのタイプ
    public final Trigger trigger;
    // トラッキングを行うURL
    public final String url;
    // トラッキングの基準
    public final ImpressionCriteria criteria;
    public TrackingEntry(final Trigger trigger, final String url, final ImpressionCriteria criteria) {
        this.trigger = trigger;
        this.url = url;
        this.criteria = criteria;
    }
}
