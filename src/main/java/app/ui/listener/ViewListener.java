/*
 * Callbacks for a view's transform changes and for its layout at x, y.
 */
package app.ui.listener;

import app.ui.ViewElement;
import app.ui.context.ViewContext;

public interface ViewListener
{
    public void onTransform(Transform transform);
    public void onLayout(ViewElement view, ViewContext context, float x, float y);
}
