/*
 * Empty common superclass for the app's support-library fragments; it adds no behavior.
 */
package com.callatix.smartfurniture.ui.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
