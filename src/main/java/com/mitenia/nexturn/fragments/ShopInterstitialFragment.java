/*
 * Interstitial screen with one button that opens the store page inside WebViewFragment through the
 * host activity, passing the page address and title in a bundle.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

public class ShopInterstitialFragment extends Fragment implements AylaFragmentListener,
                View.OnClickListener {
    public static final String FRAG_TAG = ShopInterstitialFragment.class.getSimpleName();

    /**
     * The store page's address: the setting nexturn.shopUrl (a system property) where it is set,
     * as in runs on this machine, else R.string.shop_url.
     */
    public static final String SHOP_URL_SETTING = "nexturn.shopUrl";

    private AylaActivityListener        mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View view = inflater.inflate(R.layout.shop_interstitial_fragment, viewGroup, false);

		/*
		 * Web view
		 */
        view.findViewById(R.id.visit_nexturn_store).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the click listener before the view goes away, so the view holds no reference
        // back to this fragment.
        getView().findViewById(R.id.visit_nexturn_store).setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onActivateFragment() {
    }

    @Override
    public void onDeactivateFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This unchecked cast throws ClassCastException when the host does not implement
        // AylaActivityListener.
        mListener = (AylaActivityListener) activity;
    }

    @Override
    public void onDetach() {
        // Cleared on detach; onClick relies on it being set, so clicks are expected only while the
        // fragment is attached.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.visit_nexturn_store: {
                Bundle bundle = new Bundle();
                // The system property wins when it is set, and R.string.shop_url is the fallback.
                bundle.putString("BUNDLE_WEB_URL",
                                System.getProperty(SHOP_URL_SETTING, getString(R.string.shop_url)));
                bundle.putString("BUNDLE_WEB_TITLE",
                                getString(R.string.shop_title));
                // Passes the address and title under the BUNDLE_WEB_URL and BUNDLE_WEB_TITLE keys.
                mListener.onLoadFragmentFromClass(WebViewFragment.class,
                                WebViewFragment.FRAG_TAG, false, bundle);
                break;
            }
        }
    }

    /**
     * The remaining AylaFragmentListener hooks and device list callbacks do nothing, and the label
     * methods return null.
     */
    @Override
    public void updateArguments(Bundle args) {
    }

    @Override
    public void setData(long id, Object data) {
    }

    @Override
    public void setData(String key, Object data) {
    }

    @Override
    public String getFragmentLabel(Resources res) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources res) {
        return null;
    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> devices) {
    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> devices) {
    }
}
