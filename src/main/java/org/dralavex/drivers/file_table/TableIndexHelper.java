/*
 * Declares a package-private class with no fields, methods or constructors beyond the default.
 */
package org.dralavex.drivers.file_table;

class TableIndexHelper {

}
