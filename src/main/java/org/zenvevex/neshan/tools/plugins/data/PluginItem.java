/*
 * Serializable record of one plugin's version, status, type, download progress, file name and text
 * fields. It starts as version 1, NotActive, dataBaseAdder, progress 0.
 */
package org.zenvevex.neshan.tools.plugins.data;

import java.io.Serializable;

public class PluginItem implements Serializable {
    public enum PluginStatus {
        NotActive,
        Downloading,
        Active
    }
    public int version = 1;
    public PluginStatus status = PluginStatus.NotActive;
    public PluginItemType type = PluginItemType.dataBaseAdder;
    public int progress = 0;
    public String fileName;
    public String name;
    public String description;
    public int minVersionCode;
    public int maxVersionCode;
    public String minVersionName;
    public String tag;
}
