package com.mitenia.nexturn.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.mitenia.nexturn.R;
import com.mitenia.nexturn.activities.AylaMainActivity;
import com.mitenia.nexturn.analytics.Analytics;
import com.mitenia.nexturn.common.BackgroundRunnable;
import com.mitenia.nexturn.server.AylaAPIDevice;
import com.mitenia.nexturn.server.AylaClientDevice;
import com.mitenia.nexturn.server.AylaClientThread;

/**
 * Takes a photo with the camera app and makes it the background of the device given by
 * "BUNDLE_DEVICE_ID", then goes back to the screen it was opened from. It has no view of its own:
 * the camera app covers the screen while the photo is taken.
 */
public class CameraFragment extends Fragment {
    public static final String FRAG_TAG = CameraFragment.class.getSimpleName();
    private static final String LOG_TAG = FRAG_TAG;

    /**
     * Any other request code reaching onActivityResult is ignored, so this value only has to
     * differ from other requests this fragment starts.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private long mDeviceId;
    private Bitmap mPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mDeviceId stays 0.
            mDeviceId = args.getLong("BUNDLE_DEVICE_ID");
        }

        // Recreated after the activity was killed while the camera app was up: the result is on
        // its way, so the camera is not opened again.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Analytics.logWarning(LOG_TAG, "cam: no camera app");
                Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
                goBack();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendView(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }

        // The camera app returns a small picture in the "data" extra.
        Object photo = (data == null || data.getExtras() == null) ? null : data.getExtras().get("data");
        // A cancelled capture and a result without a Bitmap extra are both handled as no photo.
        if (resultCode != Activity.RESULT_OK || !(photo instanceof Bitmap)) {
            Analytics.logInfo(LOG_TAG, "cam: no photo taken, result=" + resultCode);
            goBack();
            return;
        }

        // Kept until the fragment is resumed; onResume saves it.
        mPhoto = (Bitmap) photo;
        // The result usually arrives before the activity is resumed, when the client thread
        // still refuses commands; the photo is then saved from onResume.
        if (isResumed()) {
            savePhoto();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPhoto != null) {
            savePhoto();
        }
    }

    /**
     * The device background is stored in the service, so it is saved on the client thread.
     */
    private void savePhoto() {
        // mPhoto is cleared before the save starts, so a later onResume does not save the same
        // photo twice.
        final Bitmap photo = mPhoto;
        mPhoto = null;

        final AylaClientDevice device = AylaAPIDevice.getDeviceById(mDeviceId);
        if (device == null) {
            Analytics.logError(LOG_TAG, "cam: no device " + mDeviceId);
            goBack();
            return;
        }

        AylaMainActivity.getInstance().showBusyIndicator(true);
        // setBackgroundImage runs on the client thread; the busy indicator, change notice and
        // navigation are posted back to the UI thread.
        AylaClientThread.getInstance().put(new BackgroundRunnable("setBackgroundImage", device, null) {
            @Override
            public void run() {
                device.setBackgroundImage(photo);

                AylaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AylaMainActivity.getInstance().showBusyIndicator(false);
                        AylaClientThread.getInstance().notifyDeviceChanged(device, null);
                        goBack();
                    }
                });
            }
        });
    }

    private void goBack() {
        // The save finishes later on another thread, and the fragment may have been removed by
        // then; popping only while added avoids calling getFragmentManager on a detached fragment.
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
