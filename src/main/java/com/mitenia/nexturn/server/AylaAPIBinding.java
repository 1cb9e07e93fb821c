/*
 * Holds the Zigbee bindings fetched from the gateway in static fields and tracks fetch progress
 * through ScanBindingState. getBindings(force, listener) asks the gateway for active bindings and
 * parses the JSON reply into a new list that replaces the cache. It then moves the state to
 * Completed or Error and reports the result through AylaClientThread. The other methods read the
 * cache or add to it. In this class the cached list is only ever replaced, never changed in place,
 * so a caller still looping over an earlier list is unaffected.
 */
package com.mitenia.nexturn.server;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.zigbee.AylaBindingZigbee;
import com.mitenia.aaml.zigbee.AylaGroupZigbee;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AylaAPIBinding {
    private static final String LOG_TAG = AylaAPIBinding.class.getSimpleName();
    static ArrayList<AylaBindingZigbee> mZigbeeBindings = new ArrayList<>();
    static ScanBindingState mZigbeeBindingState = ScanBindingState.NotStarted;

    public static ScanBindingState getBindingState() {
        return mZigbeeBindingState;
    }

    private static void setState(final ScanBindingState state, final AylaClientThreadListener listener) {
        // A state is stored and announced only when it differs, so a second Started sends no
        // notification.
        if (mZigbeeBindingState != state) {
            mZigbeeBindingState = state;
            AylaClientThread.getInstance().notifyBindingStateChange(state, listener);
        }
    }

    public static ArrayList<AylaBindingZigbee> getBindings() {
        // The caller gets a copy and may change it without touching the cache.
        return new ArrayList<>(mZigbeeBindings);
    }

    /**
     * A binding the app has made joins the cache at once, in a new list as a fetch replaces it,
     * so it is found before the next fetch and not made again.
     */
    public static void addBinding(final AylaBindingZigbee binding) {
        ArrayList<AylaBindingZigbee> bindings = new ArrayList<>(mZigbeeBindings);
        bindings.add(binding);
        mZigbeeBindings = bindings;
    }

    public static AylaBindingZigbee getBindingByName(final String name) {
        AylaBindingZigbee binding = null;

        // The first match wins. TextUtils.equals treats two nulls as equal, so a null name matches
        // a binding with a null bindingName.
        for (AylaBindingZigbee item : mZigbeeBindings) {
            if (TextUtils.equals(name, item.bindingName)) {
                binding = item;
                break;
            }
        }

        return binding;
    }

    public static ArrayList<AylaBindingZigbee> getBindingsForGroup(final AylaGroupZigbee group) {
        ArrayList<AylaBindingZigbee> list = new ArrayList<>();

        // A null group is logged as a warning and yields an empty list, not null.
        if (null == group) {
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "W", LOG_TAG, "group", "null", "getBindingsForGroup");
        } else {
            for (AylaBindingZigbee binding : mZigbeeBindings) {
                // Only group bindings count, matched by their toName against the group's
                // groupName.
                if (binding.isGroup && TextUtils.equals(group.groupName, binding.toName)) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "binding", "true", "getBindingsForGroup");
                    list.add(binding);
                }
            }
            AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "I", LOG_TAG, "bindingSize", "" + list.size(), "getBindingsForGroup");
        }

        return list;
    }

    public static void getBindings(boolean force, final AylaClientThreadListener listener) {
        final AylaClientDevice gateway = AylaAPIDevice.getZigbeeGateway();

        // With no gateway the state falls back to NotStarted and completion is reported with null
        // and code -1, so the listener still hears back.
        if (null == gateway) {
            setState(ScanBindingState.NotStarted, listener);
            AylaClientThread.getInstance().notifyFetchBindingsCompleted(null, -1, listener);
            return;
        } else if (!force && mZigbeeBindingState != ScanBindingState.NotStarted) {
            return;
        } else {
            setState(ScanBindingState.Started, listener);
        }

        // Asks for detailed entries with active status only.
        Map<String, Object> callParams = new HashMap<>();
        callParams.put("detail", "true");
        callParams.put("status", "active");

        if (!gateway.getBindings(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ArrayList<AylaBindingZigbee> allBindings = new ArrayList<>();
                String response = (String)msg.obj;

                // A what of 0 means success. Any other value is logged as a failure, the cache is
                // kept, and the listener receives an empty list.
                if (msg.what == 0) {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "P", LOG_TAG, "getBindings", response, "getBindings");

                    // A null array or null entries are dropped, so an empty reply leaves an empty
                    // cache.
                    AylaBindingZigbee[] items = AylaSystemUtils.gson.fromJson(response, AylaBindingZigbee[].class);
                    if (items != null) {
                        for (AylaBindingZigbee binding : items) {
                            if (binding != null) {
                                allBindings.add(binding);
                            }
                        }
                    }

                    // The cache is replaced before the state change, so listeners told of
                    // Completed already see the new bindings.
                    mZigbeeBindings = allBindings;
                    setState(ScanBindingState.Completed, listener);
                } else {
                    AylaSystemUtils.saveToLog("%s, %s, %s:%s, %s", "F", LOG_TAG, "getBindings", response, "getBindings");
                    setState(ScanBindingState.Error, listener);
                }
                AylaClientThread.getInstance().notifyFetchBindingsCompleted(allBindings, msg.what, listener);
            }
        }, callParams)) {
            // A false return from the gateway call is reported at once with null and -1, and the
            // state set to Started above is left as it is.
            AylaClientThread.getInstance().notifyFetchBindingsCompleted(null, -1, listener);
        }
    }

    public enum ScanBindingState {
        NotStarted,
        Started,
        Completed,
        Error,
    }
}
