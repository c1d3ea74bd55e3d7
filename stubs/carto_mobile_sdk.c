/* Stand-in for the Carto mobile SDK's native library (not served here): the app loads it by name; the SDK's Java
 * stand-in under stubs/com/carto does all the work, so this library holds nothing. */
