/*
 * Backs a list of device tiles built from AylaClientDevice records, drawing each tile with a
 * switch, a status text or an offline look, and handling switch taps and removal requests. Data
 * comes in through setGroup or setData, which fill mAllItems; setGateway then narrows mItems to
 * special icons plus nodes tied to the chosen gateway, and getCount, getItem and getView read only
 * mItems. The constructor registers this adapter with the alarms, remote and trigger models, and
 * removeListeners undoes that registration. Switch taps run through onClick to updateSwitch, which
 * asks the device to change its input property and hides the spinner again in
 * onUpdatePropertyComplete. Remove taps open a confirm dialog whose positive button hands the
 * device to the listener.
 */
package com.mitenia.nexturn.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceGateway;
import com.mitenia.aaml.AylaDeviceNode;
import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.Utils;
import com.mitenia.nexturn.comparators.DeviceComparator;
import com.mitenia.nexturn.fragments.GroupInfoFragment;
import com.mitenia.nexturn.listeners.AlarmsModelListener;
import com.mitenia.nexturn.listeners.MonitorDeviceListListener;
import com.mitenia.nexturn.listeners.RemoteModelListener;
import com.mitenia.nexturn.listeners.TriggerModelListener;
import com.mitenia.nexturn.listeners.UpdatePropertyListener;
import com.mitenia.nexturn.models.AlarmsModel;
import com.mitenia.nexturn.models.RemoteModel;
import com.mitenia.nexturn.models.TriggerModel;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaGroup;
import com.mitenia.nexturn.server.SpecialIconContainer;
import com.mitenia.nexturn.views.AylaToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonitorDeviceListAdapter extends ArrayAdapter<AylaClientDevice>
        implements
        UpdatePropertyListener,
        View.OnClickListener,
        DialogInterface.OnClickListener,
        AlarmsModelListener,
        RemoteModelListener,
        TriggerModelListener {

    /**
     * Row layout inflated in getView; the text1 id passed to super is never bound, because getView
     * is overridden and does all binding itself.
     */
    private static final int RESOURCE_ID = R.layout.monitor_wifi_item;
    private static final String LOG_TAG = MonitorDeviceListAdapter.class.getSimpleName();

    private AlarmsModel mAlarmsModel;
    private RemoteModel mRemoteModel;
    private TriggerModel mTriggerModel;
    private int mResourceId;

    /**
     * Full set from the last setGroup or setData; mItems is either this same list object or a
     * filtered copy made by setGateway, so sorting mItems can reorder mAllItems too.
     */
    private List<AylaClientDevice> mAllItems;
    private List<AylaClientDevice> mItems;
    /**
     * Gateway whose online status sets every tile's online flag in getView; when it is null, tiles
     * count as online unless gateway reachability is None.
     */
    private AylaClientDevice mGateway;
    private MonitorDeviceListListener mListener;

    /**
     * Only the three-argument constructor sets this to true; together with isDefaultGroup it
     * decides whether node tiles show the remove button.
     */
    private boolean allowDeviceRemoval = false;
    private boolean isDefaultGroup = false;

    /**
     * Set on a remove tap and read when the dialog is confirmed, so only the most recently tapped
     * device is passed to the listener.
     */
    private AylaClientDevice deviceToRemove = null;
    /**
     * An explicit listener wins; with a null listener the context itself must implement
     * MonitorDeviceListListener, or a ClassCastException is thrown after the model registrations
     * are already made.
     */
    public MonitorDeviceListAdapter(Context context, MonitorDeviceListListener listener) {
        super(context, RESOURCE_ID, android.R.id.text1);

        mAlarmsModel = AlarmsModel.getInstance(context);
        mAlarmsModel.addListener(this);

        mRemoteModel =  RemoteModel.getInstance(context);
        mRemoteModel.addListener(this);

        mTriggerModel = TriggerModel.getInstance(context);
        mTriggerModel.addListener(this);

        mResourceId = MonitorDeviceListAdapter.RESOURCE_ID;
        if (listener != null) {
            mListener = listener;
        } else {
            if (!(context instanceof MonitorDeviceListListener)) {
                throw new ClassCastException(context.toString() + " must implement MonitorDeviceListListener");
            } else {
                mListener = (MonitorDeviceListListener) context;
            }
        }
    }

    public MonitorDeviceListAdapter(Context context, MonitorDeviceListListener listener ,boolean allowDeviceRemoval) {
        this(context, listener);
        this.allowDeviceRemoval = allowDeviceRemoval;
    }

    /**
     * Called when the screen's view goes, so the models no longer hold this adapter.
     */
    public void removeListeners() {
        mAlarmsModel.removeListener(this);
        mRemoteModel.removeListener(this);
        mTriggerModel.removeListener(this);
    }

    /**
     * Takes the group's device list, may append an add tile and a group switch tile, and then
     * shows the result with no gateway filter. The add tile is appended before the size check, so
     * with addElement and hasGroupOnOff both true even an empty group gets a switch tile. Sorting
     * with DeviceComparator decides where the appended tiles end up.
     */
    public void setGroup(AylaGroup value, boolean addElement, boolean hasGroupOnOff) {
        mGateway = null;
        isDefaultGroup = value.isDefaultGroup();
        List<AylaClientDevice> list = value.getDevices();
        if(addElement) {
            list.add(new GroupInfoFragment.AddGroupContainer(getContext()));
        }
        // The null check comes after the add call, so it only guards the case where addElement is
        // false.
        if(list!=null && list.size() > 0 && hasGroupOnOff) {
            GroupInfoFragment.GroupSwitchContainer icon = new GroupInfoFragment.GroupSwitchContainer(AylaMainActivity.getInstance(), this, value);
            list.add(icon);
        }
        mAllItems = list;
        mItems = list;
        if (mItems == null || mItems.size() == 0) {
            notifyDataSetInvalidated();
        } else {
            Collections.sort(mItems, new DeviceComparator());
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds mItems from mAllItems without sorting or notifying; setData does both afterwards.
     * Special icons are always kept, nodes are kept when bound to this gateway or to none, and
     * everything else is dropped, including the gateway itself. Example: [gateway G, node a on G,
     * node b on another gateway, icon] gives [a, icon].
     */
    public void setGateway(AylaClientDevice value) {
        // The cast fails if value does not wrap a gateway; setData only calls this for gateway
        // devices.
        AylaDeviceGateway gateway = (AylaDeviceGateway)value.getDevice();
        mGateway = value;
        mItems = new ArrayList<>();
        if((null!=mAllItems)&&(mAllItems.size()>0)) {
            for(AylaClientDevice device : mAllItems) {
                if(device instanceof SpecialIconContainer) {
                    mItems.add(device);
                } else {
                    AylaDevice d = device.getDevice();
                    if(d instanceof AylaDeviceNode) {
                        AylaDeviceNode adn = (AylaDeviceNode)d;
                        // Identity comparison: a node passes only if its gateway field is the very
                        // same object as this gateway's device, or is unset.
                        if(adn.gateway == gateway || adn.gateway == null) {
                            mItems.add(device);
                        } else {
                            Analytics.logVerbose(LOG_TAG, "log: not the same gateway ." + ((AylaDeviceNode) d).gateway);
                        }
                    }
                }
            }
        }
    }

    public AylaClientDevice getGateway() {
        return mGateway;
    }

    public List<AylaClientDevice> getDevices() {
        return mItems;
    }

    public int getDeviceNodeCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Replaces mAllItems in place and keeps only the first gateway found. If there is no gateway,
     * mItems shows every item in mAllItems. The lock is the shared LOG_TAG
     * string, so this blocks other code that locks on the same string.
     */
    public void setData(List<AylaClientDevice> value) {
        synchronized (LOG_TAG) {
            if (mAllItems == null) {
                mAllItems = new ArrayList<>();
            } else {
                mAllItems.clear();
            }
            // addAll throws on a null value, and it does so inside the lock.
            mAllItems.addAll(value);
            mGateway = null;
            // Without a gateway in the list, mItems stays aliased to mAllItems and shows every
            // item.
            mItems = mAllItems;
            for (AylaClientDevice device : mAllItems) {
                AylaDevice d = device.getDevice();
                if (d instanceof AylaDeviceGateway) {
                    // setGateway assigns mGateway, so any later gateway in the list is only
                    // logged.
                    if ( mGateway != null ) {
                        Analytics.logVerbose(LOG_TAG,"log: we already have a gateway");
                    } else {
                        setGateway(device);
                    }
                }
            }
            if (mItems == null || mItems.size() == 0) {
                notifyDataSetInvalidated();
            } else {
                // Sorts the filtered list when a gateway was found, otherwise mAllItems itself.
                Collections.sort(mItems, new DeviceComparator());
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public AylaClientDevice getItem(int i) {
        return mItems == null ? null : mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the record's identifier as the row id.
        return mItems == null ? 0 : getItem(i).getIdentifier();
    }

    @Override
    public void onClick(View view) {
        // Both handled views are children of a row; the holder is stored as the tag of the row's
        // root view, so the handler walks up to that ancestor to find which record was tapped.
        switch (view.getId()) {
            case R.id.device_switch:
                View parentWithTag = Utils.getAncestorWithId(view, R.id.monitor_wifi_item);
                if (parentWithTag != null) {
                    updateSwitch((AdapterViewHolder) parentWithTag.getTag());
                }
                break;
            case R.id.remove_item:
                parentWithTag = Utils.getAncestorWithId(view, R.id.monitor_wifi_item);
                if (parentWithTag != null) {
                    onRemoveItem((AdapterViewHolder) parentWithTag.getTag());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the record in deviceToRemove and asks for confirmation; the negative button has no
     * handler and simply closes the dialog.
     */
    private void onRemoveItem(AdapterViewHolder viewHolder){
        deviceToRemove = viewHolder.mRecord;
        String message = getContext().getString(R.string.device_remove_from_group, deviceToRemove.getDevice().getProductName());
        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
        ad.setTitle(R.string.device_remove_from_group_title);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.yes, this);
        ad.setNegativeButton(android.R.string.no, null);
        ad.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            if (mListener != null) {
                // Only the device is meaningful here; the position argument is always passed as 0.
                mListener.onMonitorDeviceListItemRequestRemoval( 0, deviceToRemove);
            }
        }
    }

    @Override
    public void onUpdatePropertyComplete(Object tag, AylaClientDevice device, int what) {
        Analytics.logInfo(LOG_TAG, "prp: onUpdatePropertyComplete what=" + what) ;
        // The tag is the holder that updateSwitch passed along with the request; this only hides
        // that holder's spinner.
        AdapterViewHolder holder = (AdapterViewHolder) tag;
        holder.mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Does nothing while gateway reachability is None. A special icon only stores the toggle state
     * locally. A real device shows the spinner and asks for the input property change; if that
     * call returns false, a toast is shown and the spinner is hidden at once, since no completion
     * callback will arrive.
     */
    private void updateSwitch(AdapterViewHolder holder) {
        if ( AylaMainActivity.getInstance().getGatewayReachability() != AylaMainActivity.GatewayReachability.None ) {
            AylaClientDevice device = holder.mRecord;
            if (device.isSpecialIcon()) {
                SpecialIconContainer special = (SpecialIconContainer) holder.mRecord;
                special.setSwitchEnabled(holder.mSwitchView.isChecked());
            } else {
                holder.mLoadingView.setVisibility(View.VISIBLE);
                Analytics.logInfo(LOG_TAG, "prp: updateSwitch [%s]", device.getDSN());
                if (!device.updateInputProperty(holder.mSwitchView.isChecked(), this, holder)) {
                    Analytics.logFail(LOG_TAG, "prp: updateSwitch [%s]", device.getDSN());
                    Toast.makeText(AylaMainActivity.getInstance(), getContext().getString(R.string.no_property), Toast.LENGTH_SHORT).show();
                    holder.mLoadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean getRecordValue(AylaClientDevice record) {
        return record.mInputActive;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = getContext();
        AdapterViewHolder holder;
        if (view == null) {
            view = View.inflate(context, mResourceId, null);

            holder = new AdapterViewHolder();
            holder.mTileView = view.findViewById(R.id.background_tile);
            holder.mLoadingView = view.findViewById(R.id.main_progress_container_id);
            holder.mBackgroundView = (ImageView) view.findViewById(R.id.background);
            holder.mItemView = (LinearLayout) view.findViewById(R.id.wifi_item_container);
            holder.mTitleView = (TextView) view.findViewById(R.id.device_title);
            holder.mSwitchView = (AylaToggleButton) view.findViewById(R.id.device_switch);
            setupToggleButton(holder.mSwitchView);
            holder.mStatusView = (TextView) view.findViewById(R.id.device_status);
            holder.mBatteryLevelView = (TextView) view.findViewById(R.id.battery_level);
            holder.mRemoveItemView = view.findViewById(R.id.remove_item);
            holder.mRemoveItemView.setOnClickListener(this);
            holder.mEmptyView = (LinearLayout) view.findViewById(R.id.monitor_empty_container);
            holder.mEmptyTextView = (TextView) view.findViewById(R.id.empty_title);
        } else {
            holder = (AdapterViewHolder) view.getTag();
        }
        // Set on every bind; recycled views already carry this holder.
        view.setTag(holder);

        AylaClientDevice record = getItem(i);

        if (record.mDeviceDebug) Analytics.logDebug(LOG_TAG, "prp: getView [" + record.getDSN() + "] input=" + record.mInputActive);
        // mRecord and mIndex are refreshed on each bind, so click handlers on a recycled row act
        // on the record it shows now.
        holder.mRecord = record;
        holder.mIndex = i;

        holder.mItemView.setVisibility(record.hasDevice() ? View.VISIBLE : View.GONE);
        holder.mTitleView.setText(record.getName());

        Resources res = context.getResources();
        boolean hasSwitch = false;
        boolean checked = false;
        int textID = 0;
        int tileColor;

        // The online flag is set in three steps: the gateway's status, then forced false when the
        // gateway is unreachable, then, for all tiles except the add tile, forced false when the
        // record itself is offline.
        holder.mOnline = mGateway !=null ? mGateway.isStatusOnline(): true ;

        if( AylaMainActivity.getInstance().getGatewayReachability() == AylaMainActivity.GatewayReachability.None) holder.mOnline = false ;

        // Removal applies only to nodes, only when it was enabled in the constructor, and never in
        // the default group.
        holder.mRemoveItemView.setVisibility( record.isNode() && allowDeviceRemoval && ! isDefaultGroup ? View.VISIBLE : View.GONE );


        // The add tile gets a transparent tile color and keeps textID at 0, so it shows no status
        // text while online.
        if (record instanceof GroupInfoFragment.AddGroupContainer) {
            tileColor = R.color.transparent;
            holder.mBackgroundView.setImageDrawable(res.getDrawable(R.drawable.add_in_square));
        } else {
            if( record.isStatusOffline() ) holder.mOnline = false ;

            if (holder.mOnline) {
                tileColor = R.color.background_tile;
            } else {
                tileColor = R.color.background_tile_offline;
            }

            BitmapDrawable background;
            if (record.isNode()) {
                AylaDeviceNode node = record.getDeviceNode();
                if (null != node) {
                    background = record.getBackgroundImage();
                    holder.mBackgroundView.setImageDrawable(background);

                    // Smart plugs and light switches show a toggle whose checked state comes from
                    // mInputActive; sensors show text instead.
                    if (record.isSmartPlug()) {
                        hasSwitch = true;
                        checked = getRecordValue(record);
                    } else if (record.isLightSwitch()) {
                        hasSwitch = true;
                        checked = getRecordValue(record);
                    } else if (record.isDoorSensor()) {
                        hasSwitch = false;
                        if (record.getObservablePropertyBoolean()) {
                            textID = R.string.status_open;
                        } else {
                            textID = R.string.status_closed;
                        }

                        if (record.hasBatteryLevel()) {
                            record.getBatteryLevelAsString();
                        }
                    } else if (record.isMotionSensor()) {
                        hasSwitch = false;
                        if (record.getObservablePropertyBoolean()) {
                            textID = R.string.status_movement_tile;
                        } else {
                            textID = R.string.status_no_movement_tile;
                        }

                        if (record.hasBatteryLevel()) {
                            record.getBatteryLevelAsString();
                        }
                    } else if (record.isRemoteSwitch()) {
                        hasSwitch = false;
                        if (record.hasBatteryLevel()) {
                            record.getBatteryLevelAsString();
                        }
                    }
                }
            } else if (record.isSpecialIcon()) {
                SpecialIconContainer special = (SpecialIconContainer) holder.mRecord;
                background = record.getBackgroundImage();
                holder.mBackgroundView.setImageDrawable(background);
                hasSwitch = special.hasSwitch();
                checked = special.isSwitchChecked();
            } else if (record.isStatusOnline()) {
                res.getDrawable(R.drawable.status_tag_green);
                textID = R.string.online;
            } else if (record.isStatusOffline()) {
                res.getDrawable(R.drawable.status_tag_yellow);
                textID = R.string.offline;
            } else {
                Analytics.logError(LOG_TAG, "Unknown device status: " + record.getConnectionStatus());
            }
        }

        Drawable status ;
        // Offline wins over everything chosen above: the switch is hidden and the offline text is
        // shown. Example: a smart plug with mInputActive true, on a gateway that reports offline,
        // shows no toggle, only the offline label.
        if (!holder.mOnline) {
            hasSwitch = false;
            textID = R.string.offline;
            status = res.getDrawable(R.drawable.device_status_gray_background);
        } else {
            status = res.getDrawable(R.drawable.device_status_dark_background);
        }

        holder.mTileView.setBackgroundColor(res.getColor(tileColor));

        holder.mSwitchView.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);
        int statusView = hasSwitch ? View.GONE : View.VISIBLE;
        holder.mStatusView.setBackgroundDrawable(status);
        if (hasSwitch) {
            holder.mSwitchView.setChecked(checked);
        } else {
            String str = null;
            if (textID != 0)
                str = context.getString(textID);
            // When no text was chosen (textID 0), the status view is hidden rather than left
            // empty; for example, an online node that matches none of the type checks shows no
            // status.
            if(TextUtils.isEmpty(str)) {
                statusView = View.GONE;
            } else {
                statusView = View.VISIBLE;
                holder.mStatusView.setText(str);
            }
        }
        holder.mStatusView.setVisibility(statusView);

        // Records without a device hide the normal tile (see the item view above) and show the
        // empty container instead, with its text cleared.
        holder.mEmptyView.setVisibility(record.hasDevice() ? View.GONE : View.VISIBLE );
        holder.mEmptyTextView.setText("");
        return view;
    }

    /**
     * Sends toggle clicks to this adapter's onClick, which reaches the row through the button's
     * ancestors.
     */
    private AylaToggleButton setupToggleButton(AylaToggleButton view) {
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAlarmsModelListChange() {
    }

    /**
     * A change in alarm enablement redraws all tiles; the other model callbacks do nothing.
     */
    @Override
    public void onAlarmsModelEnabledChange() {
        notifyDataSetChanged();
    }

    @Override
    public void onAlarmsModelToggleCompleted() {

    }

    @Override
    public void onAlarmsModelAddDeviceCompleted(AylaClientDevice aylaDevice) {

    }

    @Override
    public void onAlarmsModelRemoveDeviceCompleted(AylaClientDevice device){

    }

    @Override
    public void onRemoteModelChange() {

    }

    @Override
    public void onRemoteModelDeviceAddComplete(int status) {

    }

    @Override
    public void onRemoteModelDeviceRemoveComplete(int status) {

    }

    @Override
    public void onRemoteModelDevicesRemoveComplete(int status) {

    }

    @Override
    public void onTriggerModelChange() {
    }

    @Override
    public void onTriggerModelDeviceRemoveComplete(int status) {
    }

    @Override
    public void onTriggerModelDeviceAddComplete(int status) {
    }

    /**
     * Cached view references for one row, stored as the row's tag. mOnline is the computed online
     * state of the current bind.
     */
    public static class AdapterViewHolder {
        public int mIndex;
        public AylaClientDevice mRecord;
        public LinearLayout mItemView, mEmptyView;
        public TextView mTitleView, mStatusView, mEmptyTextView, mBatteryLevelView;
        public ImageView mBackgroundView;
        public AylaToggleButton mSwitchView;

        public View mRemoveItemView, mTileView, mLoadingView;

        public boolean mOnline;
    }
}
