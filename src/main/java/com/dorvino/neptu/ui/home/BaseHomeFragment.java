/*
 * Common base type for the fragments shown as home pages.
 */
package com.dorvino.neptu.ui.home;

import android.support.v4.app.Fragment;

public abstract class BaseHomeFragment extends Fragment {
}
