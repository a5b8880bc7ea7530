/*
 * Holds one monitor's layout as ten package-visible ints, which DisplayChannel.sendMonitorLayout
 * clamps in place and writes as little-endian ints in declaration order, 40 bytes per monitor.
 */
package solvotix.tsweb.juergenwagner.display;

public final class MonitorDef {
    int flags;
    int left;
    int top;
    int width;
    int height;
    int physicalWidth;
    int physicalHeight;
    int orientation;
    int desktopScaleFactor;
    int deviceScaleFactor;

    public MonitorDef(int flags, int left, int top, int width, int height, int physicalWidth, int physicalHeight, int orientation, int desktopScaleFactor, int deviceScaleFactor)
    {
        this.flags = 1;
        this.left = 0;
        this.top = 0;
        this.width = width;
        this.height = height;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.orientation = 0;
        this.desktopScaleFactor = 1;
        this.deviceScaleFactor = 1;
    }
}
