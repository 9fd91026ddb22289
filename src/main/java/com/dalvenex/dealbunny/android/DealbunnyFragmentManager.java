/*
 * Routes fragment swaps for a FragmentActivity into a main or a detail container, choosing between
 * one-pane and two-pane behaviour. The detail container id decides the mode: if the activity has
 * that view, twoPaneLayout is true and detail fragments go there; otherwise they go to the main
 * container, or are dropped when flagged two-pane only. Every replace path ends in
 * replaceFragment, which reads a FragmentTransactionSettings object for the target container, tag,
 * back-stack name and whether to pop the current entry first. Activities hand out their instance
 * through the nested interface.
 */
package com.dalvenex.dealbunny.android;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class DealbunnyFragmentManager {
    /**
     * Container View id used for main content.
     */
    private int mainContainerViewId;
    /**
     * Container View id used for detailed content.
     */
    private int detailContainerViewId;
    /**
     * Indicates that this activity will use "two-pane" layout.
     */
    boolean twoPaneLayout;
    /**
     * Detail container view will be null if this activity is not in
     * two-pane mode.
     */
    View detailView;
    private Handler handler;

    private Runnable showDetailRunable = null;
    /**
     * Fragment Manager
     */
    FragmentManager fragmentManager;
    FragmentActivity fragmentActivity;
    /**
     * Passes true, so the default main and detail ids are applied at once; if the activity's
     * layout is not set yet, the detail lookup finds nothing and two-pane mode stays off.
     */
    public DealbunnyFragmentManager(FragmentActivity fragmentActivity) {
        this(fragmentActivity, true);
    }
    /**
     * Pass false to skip the default ids and call the setters later; a null activity throws at
     * once, since the fragment manager and view lookups both depend on it.
     */
    public DealbunnyFragmentManager(FragmentActivity fragmentActivity , boolean setMainDetailContainersIds){
        if(fragmentActivity == null){
            throw new RuntimeException("Activity is null");
        }
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
        this.fragmentActivity = fragmentActivity;
        if(setMainDetailContainersIds){
            setDefaultValues();
        }

    }
    private void setDefaultValues() {
        setMainContainerViewId(R.id.main_fragment_main_container);
        setDetailContainerViewId(R.id.main_fragment_detail_container);
    }


    public boolean isTwoPaneLayout() {
        return twoPaneLayout;
    }

    public int getMainContainerViewId() {
        return mainContainerViewId;
    }

    public void setMainContainerViewId(int mainContainerViewId) {
        this.mainContainerViewId = mainContainerViewId;
    }

    public int getDetailContainerViewId() {
        return detailContainerViewId;
    }

    /**
     * Besides storing the id, this sets the layout mode: twoPaneLayout is true only if the
     * activity currently holds a view with this id, so calling it before the layout is inflated
     * leaves one-pane mode on.
     */
    public void setDetailContainerViewId(int detailContainerViewId) {
        this.detailContainerViewId = detailContainerViewId;
        this.detailView = fragmentActivity.findViewById(detailContainerViewId);
        this.twoPaneLayout = (detailView != null);
    }

    public void replaceDetailFragmentOnlyInTwoPane(Fragment f){
        replaceDetailFragmentOnlyInTwoPane(f, null);
    }
    /**
     * Sets onlyTwoPane on the given or a new settings object, so on a one-pane layout the call
     * does nothing; a settings object passed in keeps that flag afterwards.
     */
    public void replaceDetailFragmentOnlyInTwoPane(Fragment f, FragmentTransactionSettings fragmentTransactionSettings) {
        if(fragmentTransactionSettings == null) {
            fragmentTransactionSettings = new FragmentTransactionSettings();
        }
        fragmentTransactionSettings.setOnlyTwoPane(true);
        replaceDetailFragment(f, fragmentTransactionSettings);
    }

    public void replaceDetailFragment(Fragment f){
        replaceDetailFragment(f, null);
    }
    public void replaceDetailFragment(Fragment f, FragmentTransactionSettings fragmentTransactionSettings ) {
        if(fragmentTransactionSettings == null) {
            fragmentTransactionSettings = new FragmentTransactionSettings();
        }
        // In two-pane mode the detail id overrides any container already in the settings; in
        // one-pane mode the settings' own container, or else the main one, is used unless
        // onlyTwoPane stops the call here.
        if (twoPaneLayout) {
            fragmentTransactionSettings.setContainerViewId(detailContainerViewId);
        } else {
            if(fragmentTransactionSettings.isOnlyTwoPane()) return;
        }
        replaceFragment(f, fragmentTransactionSettings); 
    }
    public void replaceFragment(Fragment f){
        replaceFragment(f, null);
    }

    public void replaceFragment(Fragment f, FragmentTransactionSettings fragmentTransactionSettings ) {
        if(fragmentTransactionSettings == null) {
            fragmentTransactionSettings = new FragmentTransactionSettings();
        }
        int containerViewIdLocal = mainContainerViewId;
        // Integer rather than int lets null mean unset, in which case the main container is used.
        if(fragmentTransactionSettings.getContainerViewId() != null) {
            containerViewIdLocal = fragmentTransactionSettings.getContainerViewId();
        }
        //check if we need to remove the prev fragment
        if(fragmentTransactionSettings.isRemoveCurrentFragmentFromStack()) {
            // Pops the top back-stack entry synchronously before the new transaction starts, so
            // the new fragment takes the current entry's place instead of stacking on top of it.
            fragmentManager.popBackStackImmediate();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations, in that order, apply to every replace.
        transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_pop_in, R.anim.fragment_pop_out);
        transaction.replace(containerViewIdLocal, f, fragmentTransactionSettings.getFragmentTag());
        // Only swaps into the main container are recorded. Example: in two-pane mode
        // replaceDetailFragment with addToBackStack true targets the detail id, the ids differ, so
        // no entry is added and back does not undo it.
        if (fragmentTransactionSettings.isAddToBackStack() && mainContainerViewId == containerViewIdLocal) {
            transaction.addToBackStack(fragmentTransactionSettings.getBackStackName());
        }
        // commit is asynchronous, so the swap runs on a later main-thread pass; committing after
        // the activity has saved its state throws IllegalStateException.
        transaction.commit();
    }

    /**
     * Interface that should be implemented by the application Activity that will use this
     *  DealbunnyFragmentManager
     */
    public interface IDealbunnyFragmentManager {
        public DealbunnyFragmentManager getDealbunnyFragmentManager();
    }


    /**
     * Class thats hold the  Transaction settings
     */
    public static class FragmentTransactionSettings {
        /**
         * A fresh object has all flags false and all names and the container null, which means:
         * replace in the main container, no tag, no back-stack entry.
         */
        private boolean addToBackStack;
        private String backStackName;
        private String fragmentTag;
        private Integer containerViewId;
        private boolean onlyTwoPane;
        private boolean removeCurrentFragmentFromStack;

        public boolean isAddToBackStack() {
            return addToBackStack;
        }

        public void setAddToBackStack(boolean addToBackStack) {
            this.addToBackStack = addToBackStack;
        }

        public Integer getContainerViewId() {
            return containerViewId;
        }

        public void setContainerViewId(Integer containerViewId) {
            this.containerViewId = containerViewId;
        }

        public boolean isOnlyTwoPane() {
            return onlyTwoPane;
        }

        public void setOnlyTwoPane(boolean onlyTwoPane) {
            this.onlyTwoPane = onlyTwoPane;
        }

        public String getBackStackName() {
            return backStackName;
        }

        public void setBackStackName(String backStackName) {
            this.backStackName = backStackName;
        }

        public String getFragmentTag() {
            return fragmentTag;
        }

        public void setFragmentTag(String fragmentTag) {
            this.fragmentTag = fragmentTag;
        }

        public boolean isRemoveCurrentFragmentFromStack() {
            return removeCurrentFragmentFromStack;
        }

        public void setRemoveCurrentFragmentFromStack(boolean removeCurrentFragmentFromStack) {
            this.removeCurrentFragmentFromStack = removeCurrentFragmentFromStack;
        }
    }
    
}
