/*
 * Shows the list of groups from AylaAPIGroup.getGroups(). Tapping a row opens GroupInfoFragment,
 * and a long press opens a context menu with view, add-device and remove actions. onCreateView
 * sets up the adapter and registers a listener with the AylaClientThread singleton. That listener,
 * onStart, deviceListComplete and deviceListChanged all end in updateView, which reloads the list
 * and switches between the list and empty containers. The context-menu flow needs
 * onCreateContextMenu to run first: it stores the long-pressed group in mContextObject, which
 * onContextItemSelected and onGroupRemoveClicked then read. Navigation goes through the host
 * activity, which is captured in onAttach and dropped in onDetach.
 */
package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.adapters.GroupListAdapter;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.listeners.AylaActivityListener;
import com.mitenia.nexturn.listeners.AylaClientThreadListener;
import com.mitenia.nexturn.listeners.AylaFragmentListener;
import com.mitenia.nexturn.models.GroupModel;
import com.mitenia.nexturn.server.AylaAPIGroup;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;
import com.mitenia.nexturn.server.AylaGroup;

import java.util.ArrayList;

public class GroupsFragment extends Fragment implements AylaFragmentListener, View.OnClickListener {
	/*************************************************************************************************
	 * Constants
	 ************************************************************************************************/

    public static final String FRAG_TAG = GroupsFragment.class.getSimpleName();
    /**
     * Bundle key that carries the chosen group's identifier to GroupInfoFragment and
     * AddDeviceToGroupFragment.
     */
    public static final String BUNDLE_GROUP_ID = "BUNDLE_GROUP_ID";

	private static final String LOG_TAG = FRAG_TAG;
	private static final int LAYOUT_RESOURCE = R.layout.groups_fragment;

	private static final int MSG_REFRESH = 1;

	/*************************************************************************************************
	 * Member Variables
	 ************************************************************************************************/

    AylaGroup mContextObject;
    private ListView mListView;
    private View mListContainer;
    private View mEmptyContainer;
	private View mView;
	private AylaActivityListener mListener;
	/**
	 * Kept so that onDestroyView can unregister exactly this instance from the singleton, and also
	 * passed to GroupModel.removeGroup so that removal results come back here.
	 */
	private AylaClientThreadListener mUserListener;
	private GroupListAdapter mAdapter;
	private ArrayList<AylaGroup> mGroupList;

	/*************************************************************************************************
	 * Lifecycle
	 ************************************************************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(LAYOUT_RESOURCE, container, false);
        mListContainer = mView.findViewById(R.id.list_container);
        mEmptyContainer = mView.findViewById(R.id.empty_container);
        mEmptyContainer.setOnClickListener(this);

		// Created with no data; updateView supplies the group list later.
		mAdapter = new GroupListAdapter(getActivity(), null);
		mListView = (ListView) mView.findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mAdapter);
        mListView.setClickable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long l) {
                // The clicked position maps straight to an AylaGroup, and only its identifier is
                // handed to the next fragment.
                AylaGroup record = mAdapter.getItem(index);
                Bundle bundle = new Bundle();
                bundle.putLong(BUNDLE_GROUP_ID, record.getIdentifier());
                mListener.onLoadFragmentFromClass(GroupInfoFragment.class, GroupInfoFragment.FRAG_TAG, true, bundle);
            }
        });
        // With this registration, a long press on a row calls onCreateContextMenu with the
        // ListView as the view.
        registerForContextMenu(mListView);
        
        AylaClientThread user = AylaClientThread.getInstance();
        // Any change to the group list hides the busy indicator and rebuilds the view.
        user.addListener(mUserListener = new AylaClientThreadListener() {
			@Override
			public void onGroupListChanged(AylaAPIGroup.ScanGroupsState state) {
				AylaMainActivity.getInstance().showBusyIndicator(false);
				updateView();
			}

            @Override
            public void onRemoveGroupCompleted(AylaGroup group, int status, Object userData) {
                // Only removals started by this fragment are handled, because onGroupRemoveClicked
                // passes this as userData; removals from other callers do not hide the indicator
                // or refresh here.
                if (userData == GroupsFragment.this) {
                    AylaMainActivity.getInstance().showBusyIndicator(false);
                    updateView();
                }
            }
		});

		return mView;
	}

	@Override
	public void onDestroyView() {
		// Unregistering stops the singleton from calling updateView after the views are gone;
		// setting the field to null makes a second call do nothing.
		if(mUserListener != null) {
			AylaClientThread user = AylaClientThread.getInstance();
			user.removeListener(mUserListener);
			mUserListener = null;
		}
		super.onDestroyView();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the group list gets a menu; info.position picks the group, which is kept in
        // mContextObject for onContextItemSelected.
        if (v == mListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mContextObject = mAdapter.getItem(info.position);

            menu.setHeaderTitle(mContextObject.getName());
            MenuInflater inflater = getActivity().getMenuInflater();
            // Default groups inflate a separate menu resource from user-made groups.
            inflater.inflate(mContextObject.isDefaultGroup() ? R.menu.groups_builtin_context_menu : R.menu.groups_context_menu, menu);
        }
    }

	/**
	 * The busy indicator stays up until onRemoveGroupCompleted receives this fragment as userData
	 * and hides it.
	 */
	private void onGroupRemoveClicked() {
		AylaMainActivity.getInstance().showBusyIndicator(true);
        GroupModel model = GroupModel.getInstance(AylaMainActivity.getInstance());
        model.removeGroup(mContextObject, mUserListener, this);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Every case acts on mContextObject, which onCreateContextMenu set for the row that was
        // long-pressed.
        switch (item.getItemId()) {
            case R.id.group_view: {
                Bundle bundle = new Bundle();
                bundle.putLong(BUNDLE_GROUP_ID, mContextObject.getIdentifier());
                // View and add-device open modal fragments, whereas a row tap uses
                // onLoadFragmentFromClass.
                mListener.onLoadModalFragmentFromClass(GroupInfoFragment.class, GroupInfoFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.group_add: {
                Bundle bundle = new Bundle();
                bundle.putLong(BUNDLE_GROUP_ID, mContextObject.getIdentifier());
                mListener.onLoadModalFragmentFromClass(AddDeviceToGroupFragment.class, AddDeviceToGroupFragment.FRAG_TAG, bundle);
                break;
            }
            case R.id.group_remove:
                onGroupRemoveClicked();
                break;
            default:
                // Unknown ids go to the superclass, and its result is returned in place of true.
                retVal = super.onContextItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * The whole list is re-read each time, and exactly one container is visible: with 3 groups the
     * list shows and the empty view hides, and with 0 groups it is the reverse.
     */
    private void updateView() {
        mGroupList = AylaAPIGroup.getGroups();
        mAdapter.setData(mGroupList);

        mListContainer.setVisibility(mGroupList.size() > 0 ? View.VISIBLE : View.GONE);
        mEmptyContainer.setVisibility(mGroupList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.empty_container:
                // The empty-state area opens FindDeviceFragment as a modal and clears the back
                // stack; other view ids do nothing.
                mListener.onLoadModalFragmentFromClassClearBackStack(FindDeviceFragment.class, FindDeviceFragment.FRAG_TAG, null);
                break;
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement AylaActivityListener, or attaching fails with
		// ClassCastException.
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
	public void onStart() {
		super.onStart();
		Analytics.sendView(this);
		// The list is rebuilt on every start, so changes made while the fragment was stopped
		// appear.
		updateView();
	}

	@Override
	public void deviceListComplete(ArrayList<AylaClientDevice> deviceList) {
		// Device-list events also trigger a full refresh of the group list.
		updateView();
	}

	@Override
	public void deviceListChanged(ArrayList<AylaClientDevice> deviceList) {
		updateView();
	}

	/**
	 * This hook, the other lifecycle hooks below and both setData overloads are empty, and both
	 * label methods return null.
	 */
	@Override
	public void onActivateFragment() {
	}

	@Override
	public void onDeactivateFragment() {
	}

	@Override
	public void setData(long dtype, Object data) {
	}

	@Override
	public void setData(String dataString, Object data) {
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
	public void updateArguments(Bundle arguments) {
	}


}
