/*
 * Shows one web page in a WebView, with a title line above it and the host's busy indicator while
 * the page loads. onCreateView reads the URL and title from the fragment arguments, sets up the
 * WebView and starts the load. updateArguments reloads the same WebView with a new URL and title.
 * MyWebViewClient sends links ending in .mp4 to an external video viewer, and on each finished
 * page records the URL, updates the title and calls showContents. The client and showContents
 * share the mLoadingFinished and mRedirect flags, which decide when the WebView is shown and sized
 * and the busy indicator hidden.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.server.AylaClientDevice;

import java.util.ArrayList;

/**
 * Needs a host activity implementing AylaActivityListener, and calls
 * AylaMainActivity.getInstance() directly, so that instance must exist before a view is created or
 * new arguments arrive.
 */
public class WebViewFragment extends Fragment implements AylaFragmentListener {
    /**
     * Argument keys read by both onCreateView and updateArguments; a missing key gives a null URL
     * or title.
     */
    public static final String BUNDLE_WEB_URL   = "BUNDLE_WEB_URL";
    public static final String BUNDLE_WEB_TITLE = "BUNDLE_WEB_TITLE";
    private static final int LAYOUT_RESOURCE = R.layout.webview_fragment;
    public static final String FRAG_TAG = WebViewFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;
    /**
     * True from API 13 on, where Display.getSize exists; evaluated once when the class loads.
     */
    private static final boolean IS_HONEYCOMB_MR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

    private WebView mWebView;
    private TextView mStatusTextView;
    private String mWebUrl;
    private String mWebTitle;
    private String mCurrentUrl;
    private String mFeaturedUrl;  /* original URL at first load */
    private boolean mLoadingFinished;
    private boolean mRedirect;
    private AylaActivityListener mListener;
    private View mView;

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Analytics.logDebug(LOG_TAG, "web: shouldOverrideUrlLoading " + url);
            boolean retval = false;
            if (url.endsWith(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                view.getContext().startActivity(intent);
                retval = true;
            } else {
                retval = super.shouldOverrideUrlLoading(view, url);
            }
            return retval;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Analytics.logDebug(LOG_TAG, "web: onPageStarted " + url);
            mLoadingFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Analytics.logDebug(LOG_TAG, "web: onPageFinished [" + url +
                           "] canGoBack=" + mWebView.canGoBack());

            // mFeaturedUrl is empty only before the first finished page of this view, because
            // onCreateView nulls it; later pages leave it unchanged.
            if (TextUtils.isEmpty(mFeaturedUrl)) {
                mFeaturedUrl = url;  /* save first URL */
            }
            mCurrentUrl = url;

            // The argument title stays while there is no back history: the first page shows the
            // given title, and a page reached by a link shows its own title.
            String title = view != null ? view.getTitle() : mWebTitle;
            mStatusTextView.setText(mWebView.canGoBack() ?
                                    title : mWebTitle);

            // A finish while mRedirect is true skips revealing the page, and the check below
            // clears the flag so the next finish reveals it; otherwise mLoadingFinished becomes
            // true, which keeps that later check false.
            if (!mRedirect) {
                mLoadingFinished = true;
                showContents(true);
            }

            if (!mLoadingFinished || mRedirect) {
                /**
                 * this comes when we navigating to next URL
                 */
                mRedirect = false;
            }
        }
    }

    /**
     * Returns early when the fragment is detached, since getActivity() is needed for the display
     * size.
     */
    private void showContents(boolean enableAnimation) {
        if (getActivity() == null) {
            Analytics.logError(LOG_TAG, "dev: no activity!");
            return;
        }

        mWebView.setVisibility(mLoadingFinished ? View.VISIBLE : View.GONE);
        if (mLoadingFinished) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            ViewGroup.LayoutParams param = mWebView.getLayoutParams();

            // The height becomes the full display height in pixels, using getSize where it is
            // available and the older getHeight otherwise.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            if (IS_HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                param.height = size.y;
            } else {
                param.height = display.getHeight();
            }

            mWebView.setLayoutParams(param);
            mWebView.requestLayout();
            // Hides the busy indicator turned on by onCreateView or updateArguments.
            AylaMainActivity.getInstance().showBusyIndicator(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mWebUrl = args.getString(BUNDLE_WEB_URL);
            mWebTitle = args.getString(BUNDLE_WEB_TITLE);
        }

        mView = inflater.inflate(LAYOUT_RESOURCE, container, false);

        mStatusTextView = (TextView) mView.findViewById(R.id.status_text);

        mFeaturedUrl = null;  /** reset this @refer MyWebViewClient */
        mWebView = (WebView) mView.findViewById(R.id.webview);
        // JavaScript is turned on and caching follows the default policy before the client is
        // attached and the first load starts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(mWebUrl);
        AylaMainActivity.getInstance().showBusyIndicator(true);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    @Override
    public void setData(long id, Object data) {

    }

    @Override
    public void setData(String key, Object data) {

    }

    @Override
    public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {

    }

    @Override
    public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {

    }

    /**
     * Both labels are null, so this fragment supplies no title or subtitle text.
     */
    @Override
    public String getFragmentLabel(Resources resources) {
        return null;
    }

    @Override
    public String getFragmentSubLabel(Resources resources) {
        return null;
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
        // Rejects any host that does not implement AylaActivityListener with a ClassCastException;
        // onDetach clears the reference.
        if (activity instanceof AylaActivityListener) {
            mListener = (AylaActivityListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement AylaActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void updateArguments(Bundle subargs) {
        // Switched to a different content page
        if (subargs != null) {
            // Does nothing for a null bundle; otherwise it needs mWebView from onCreateView, and
            // the new load reuses the existing WebView and its history.
            mWebUrl = subargs.getString(BUNDLE_WEB_URL);
            mWebTitle = subargs.getString(BUNDLE_WEB_TITLE);
            mWebView.loadUrl(mWebUrl);
            AylaMainActivity.getInstance().showBusyIndicator(true);
        }
    }

}
