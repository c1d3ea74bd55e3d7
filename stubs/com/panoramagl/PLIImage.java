// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

/**
 * An image a panorama or a hotspot shows.
 */
public interface PLIImage {
}
