package com.dalvenex.dealbunny.android.fragments.interfaces;

/**
 * Callback interface to define when fragments are ready using a masterfragment interface
 */
public interface MasterFragmentReadyListener {
    /**
     * Receives the ready master fragment, so the caller can then ask it for getDetailFragment().
     */
    public void onMasterReady(IMasterFragment f);
}
