/*
 * Bundles where a layout item sits with the sound and playback states in which it is shown,
 * substituting ALWAYS for either condition left null.
 */
package com.elvovia.ad.layout;

public final class LayoutConditions {
    /**
     * Fallbacks the constructor uses when a condition argument is null, so neither condition field
     * ever holds null.
     */
    private static final SoundCondition defaultSoundCondition = SoundCondition.ALWAYS;
    private static final PlaybackCondition defaultPlaybackCondition = PlaybackCondition.ALWAYS;
    // レイアウトの固定位置
    public final Offset position;
    // このオブジェクトを音量に応じて表示するかどうか定義するフラグ
    public final SoundCondition soundCondition;
    // このオブジェクトを再生状態に応じて表示するかどうか定義するフラグ
    public final PlaybackCondition playbackCondition;
    public LayoutConditions(final Offset position, final SoundCondition soundCondition, final PlaybackCondition playbackCondition) {
        // The position is stored as given and may be null, unlike the two conditions.
        this.position = position;
        if (soundCondition != null) {
            this.soundCondition = soundCondition;
        } else {
            this.soundCondition = defaultSoundCondition;
        }
        if (playbackCondition != null) {
            this.playbackCondition = playbackCondition;
        } else {
            this.playbackCondition = defaultPlaybackCondition;
        }
    }
}
