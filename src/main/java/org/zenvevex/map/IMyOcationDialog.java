/*
 * Dialog contract: fill in its data, then show and dismiss it.
 */
package org.zenvevex.map;

public interface IMyOcationDialog {
    void setData();
    void show();
    void dismiss();

}
