// Stand-in for the map SDK, written for this project (plain Java, no native code, no servers).
package com.amap.api.navi.model;

/**
 * Holds only these seven values, fixed at construction; the SDK's NaviInfo carries more guidance
 * data, such as the current step and link.
 */
public class NaviInfo {
    private final int pathRetainDistance;
    private final int pathRetainTime;
    private final int curStepRetainDistance;
    private final int currentSpeed;
    private final int iconType;
    private final String currentRoadName;
    private final String nextRoadName;

    public NaviInfo(int pathRetainDistance, int pathRetainTime, int curStepRetainDistance, int currentSpeed,
            int iconType, String currentRoadName, String nextRoadName) {
        this.pathRetainDistance = pathRetainDistance;
        this.pathRetainTime = pathRetainTime;
        this.curStepRetainDistance = curStepRetainDistance;
        this.currentSpeed = currentSpeed;
        this.iconType = iconType;
        this.currentRoadName = currentRoadName;
        this.nextRoadName = nextRoadName;
    }

    /** Metres. */
    public int getPathRetainDistance() { return pathRetainDistance; }
    /** Seconds. */
    public int getPathRetainTime() { return pathRetainTime; }
    /** Metres. */
    public int getCurStepRetainDistance() { return curStepRetainDistance; }
    /** km/h. */
    public int getCurrentSpeed() { return currentSpeed; }
    public int getIconType() { return iconType; }
    public String getCurrentRoadName() { return currentRoadName; }
    public String getNextRoadName() { return nextRoadName; }
}
