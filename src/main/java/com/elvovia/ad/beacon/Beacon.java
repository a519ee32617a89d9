/*
 * Holds a beacon's event type, the criteria deciding when it fires, and the parameters sent with
 * it; the list is stored as passed, not copied.
 */
package com.elvovia.ad.beacon;

import java.util.List;

public final class Beacon {
    // イベントのタイプ
    public final BeaconType type;
    // イベントの発生基準
    public final ImpressionCriteria criteria;
    // イベント送信時に付与されるパラメータ群
    public final List<BeaconParam> params;
    public Beacon(final BeaconType type, final ImpressionCriteria criteria, final List<BeaconParam> params) {
        this.type = type;
        this.criteria = criteria;
        this.params = params;
    }
}
