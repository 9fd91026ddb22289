/*
 * Lets a master fragment hand its detail fragment to a ready listener.
 */
package com.dalvenex.dealbunny.android.fragments.interfaces;

import android.support.v4.app.Fragment;

public interface IMasterFragment {
    public void onDetailRequest(MasterFragmentReadyListener listener);
    public Fragment getDetailFragment();
}
