/*
 * Device orientation states: unknown, two portrait, two landscape, and face up or down.
 */
package app.ui.view.orientation;

public enum Orientation
{
    UIDeviceOrientationUnknown,
    UIDeviceOrientationPortrait,
    UIDeviceOrientationPortraitUpsideDown,
    UIDeviceOrientationLandscapeLeft,
    UIDeviceOrientationLandscapeRight,
    UIDeviceOrientationFaceUp,
    UIDeviceOrientationFaceDown
}
