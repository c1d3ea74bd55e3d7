/*
 * Empty abstract Fragment base that each search result fragment here extends.
 */
package org.zenvevex.neshan.fragments.search;

import android.support.v4.app.Fragment;

public abstract class InnerBaseFragment extends Fragment {
}
