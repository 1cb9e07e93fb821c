package com.mitenia.nexturn.models;

import android.content.Context;

/**
 * Models forwards login and logout events to the individual models.
 */

public class Models {
    private final static String LOG_TAG = Models.class.getSimpleName();

    private static Models sInstance = null;

    /**
     * Returns a new instance of Models, replacing the current one.
     */
    public static Models newInstance(Context context) {
        return new Models(context);
    }

    /**
     * Returns the current existing Models singleton instance, or creates a new one if not
     * present.
     * @param context Source context
     * @return Models singleton instance
     */
    public static Models getInstance(Context context) {
        // The Models constructor stores itself in sInstance, so after the first call every caller
        // gets the same object.
        return (null == sInstance) ? new Models(context) : sInstance;
    }

    Context mContext;

    private Models(Context context) {
        sInstance = this;
        mContext = context;

        initialize();
    }

    private void initialize() {
        mInitialized = false;
        mLoggedIn = false;
    }

    public void onLogin() {
        mLoggedIn = true;

        // On login the remote, alarm and trigger models are only created. Only the group and
        // schedule models are sent onLogin.
        RemoteModel.getInstance(mContext);
        AlarmsModel.getInstance(mContext);
        TriggerModel.getInstance(mContext);
        GroupModel.getInstance(mContext).onLogin();
        ScheduleModel.getInstance(mContext).onLogin();
    }

    public void onLogout() {
        mLoggedIn = false;
        // On logout every model receives onLogout, and getInstance creates any model that does not
        // exist yet.
        RemoteModel.getInstance(mContext).onLogout();
        AlarmsModel.getInstance(mContext).onLogout();
        TriggerModel.getInstance(mContext).onLogout();
        GroupModel.getInstance(mContext).onLogout();
        ScheduleModel.getInstance(mContext).onLogout();
    }

    boolean mInitialized;
    boolean mLoggedIn;
}
