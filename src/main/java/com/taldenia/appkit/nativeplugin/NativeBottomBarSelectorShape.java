package com.taldenia.appkit.nativeplugin;

final class NativeBottomBarSelectorShape {
    // Keep this comfortably above any practical height so the active pill uses capsule semicircles.
    static final float CAPSULE_RADIUS_PX = 10_000f;

    private NativeBottomBarSelectorShape() {}

    /**
     * Builds a new array on each call, so callers may change it freely.
     */
    static float[] cornerRadiiPx() {
        return new float[] {
            CAPSULE_RADIUS_PX,
            CAPSULE_RADIUS_PX,
            CAPSULE_RADIUS_PX,
            CAPSULE_RADIUS_PX
        };
    }
}
