/*
 * The three values a PluginItem's type field can take.
 */
package org.zenvevex.neshan.tools.plugins.data;

public enum PluginItemType {
    dataBaseAdder,
    dataBaseMerger,
    codeCompiler
}
