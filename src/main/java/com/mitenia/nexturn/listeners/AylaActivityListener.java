package com.mitenia.nexturn.listeners;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mitenia.aaml.AylaUser;
import com.mitenia.nexturn.activities.AylaMainActivity;

// This interface is implemented by activities that load Fragments dynamically.
// This allows the fragment to make simple requests to the host activity.
// Fragments use this to load new fragments, handle login/logout, etc.
public interface AylaActivityListener {
    /**
     * Shows a fragment of the given class with the given label and args, and puts it on the back
     * stack only when addToBackstack is true.
     */
    void onLoadFragmentFromClass(Class<? extends Fragment> fragmentClass, String label, boolean addToBackstack, Bundle args);
    void onLoadModalFragmentFromClass(Class<? extends Fragment> fragmentClass, String label, Bundle args);
    /**
     * Same as the modal load above, but also clears the back stack first.
     */
    void onLoadModalFragmentFromClassClearBackStack(Class<? extends Fragment> fragmentClass, String label, Bundle args);
    void onUnloadModalFragment();
    /**
     * Closes the modal fragment, then goes to the navigation item with the given id.
     */
    void onUnloadModalFragmentAndNavigateTo(final int navigationItemId);
    boolean isBusyIndicatorVisible();
    void showBusyIndicator(boolean enable);
    /**
     * Takes a View visibility constant rather than a boolean.
     */
    void setBusyIndicatorVisibility(int visibility);

    void loginSuccess(AylaUser user);
    void onLogout();
    void showCreateAccountFragment();
    void showNavigation(final boolean show);

    void rebaseLaunchTab(AylaMainActivity.LaunchTab tab);

    void resetToDashboard();
    void setDefaultFragment(Class<? extends Fragment> fragment);
}
