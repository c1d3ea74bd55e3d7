// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a map data tag
// (key=value) as handed to the map file reader's callbacks, which only name the type.
package org.zenvevex.core;

public class Tag {
}
