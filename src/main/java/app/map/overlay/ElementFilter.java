/*
 * Predicate that decides whether a vector element passes a filter.
 */
package app.map.overlay;

import com.carto.vectorelements.VectorElement;

/**
 * 元素过滤器，过滤符合要求的矢量元素（VectorElement）
 */
public interface ElementFilter {
    boolean accept(VectorElement element);
}
