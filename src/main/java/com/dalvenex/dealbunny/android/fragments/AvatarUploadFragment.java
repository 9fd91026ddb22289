/*
 * Lets the signed-in user change their avatar: buttons take a camera picture, open an image
 * picker, or ask the server to remove the image. Camera and picker requests are started on the
 * host activity, so their results reach the activity rather than this fragment. The static
 * onActivityResult is meant to receive them, turn them into a Bitmap and pass it to uploadAvatar.
 * After a server call succeeds, the first stored User is rewritten with the new image URL and a
 * local ACTION_RELOAD_AVATAR broadcast is sent. The fragment listens for it between onResume and
 * onPause and redraws its avatar view.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.database.User;

import org.json.JSONObject;

public class AvatarUploadFragment extends Fragment {

    private static final String TAG = "AvatarUploadFragment";
    public static final String ACTION_RELOAD_AVATAR = "reloadAvatar";
    /**
     * These request codes tell camera results from picker results in onActivityResult, so they
     * must not collide with other codes the host activity handles.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1337;
    public static final int REQUEST_IMAGE_GALLERY = 1338;

    private ImageView avatarImageView;
    /**
     * One listener serves all three buttons by dispatching on view id; a click from any other id
     * does nothing.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.avatarupload_camera:
                    startTakePicture();
                    break;
                case R.id.avatarupload_galerie:
                    startGallery();
                    break;
                case R.id.avatarupload_delete:
                    deleteAvatar();
                    break;
            }
        }
    };

    /**
     * Reloads only for ACTION_RELOAD_AVATAR, and ignores a null intent.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_RELOAD_AVATAR.equals(intent.getAction())) {
                    loadCurrentAvatar();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avatarupload, container, false);
        // Kept as a field so that loadCurrentAvatar can refresh it whenever a reload broadcast
        // arrives.
        avatarImageView = (ImageView) view.findViewById(R.id.avatarUpload_avatar);

        View cameraView = view.findViewById(R.id.avatarupload_camera);
        View galerieView = view.findViewById(R.id.avatarupload_galerie);
        View deleteView = view.findViewById(R.id.avatarupload_delete);

        cameraView.setOnClickListener(onClickListener);
        galerieView.setOnClickListener(onClickListener);
        deleteView.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws the current avatar once the view exists. Later changes arrive through the
        // broadcast.
        loadCurrentAvatar();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // The receiver is registered only while the fragment is resumed; onPause removes it, so
        // broadcasts sent in between are not delivered here.
        registerBroadcastListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.hideKeyboard(getActivity());
        unregisterBroadcastListener();
    }

    private void updateActionBar() {
        // These are static action bar views held by MainActivity.
        MainActivity.action_title.setVisibility(View.GONE);
        MainActivity.action_logo.setVisibility(View.VISIBLE);
    }

    private void registerBroadcastListener() {
        IntentFilter intentFilter = new IntentFilter(ACTION_RELOAD_AVATAR);
        // A failure is logged rather than thrown, so it does not abort onResume.
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void unregisterBroadcastListener() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void loadCurrentAvatar() {
        // Guards against a broadcast arriving before onCreateView has set the view.
        if (avatarImageView == null) return;

        MainActivity.loadUserAvatarIntoImageView(getActivity(), avatarImageView);
    }

    private void startTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result from resolveActivity means no app can take pictures, so nothing starts.
        // Otherwise the result returns to the activity with REQUEST_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                // do nothing
            }
        }
    }

    private void startGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // The chooser's result returns to the activity with REQUEST_IMAGE_GALLERY, and
            // data.getData() holds the picked image's Uri.
            getActivity().startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.change_avatar_upload_image)), REQUEST_IMAGE_GALLERY);
        } catch (ActivityNotFoundException e1) {
            // do nothing
        }
    }

    private void deleteAvatar() {
        // The server removes the image first; the local record changes only in the success
        // callback.
        MainActivity.apiClient.userRemoveImage(new WpApiClient.WpApiInterface() {
            public void success(JSONObject data) {
                try {
		            // success! lets update database
		            User user = MainActivity.userDao.loadAll().get(0);
		            // An empty string marks "no image". deleteAll followed by insertOrReplace
		            // leaves the modified copy, with its original id, as the only stored user.
		            user.setImage_url("");
		            MainActivity.userDao.deleteAll();
		            MainActivity.userDao.insertOrReplace(user);

                    // getActivity() may be null if the fragment has detached before the callback
                    // runs; the broadcast is then skipped.
                    sendLocalBroadCastReloadAvatar(getActivity());
			
                } catch (Exception e) {
		            // error
                    Log.e(TAG, "FEHLER: " + e.toString());
                }
            }
            public void failed(int code, Exception e, Object data) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        });

    }

    public static void sendLocalBroadCastReloadAvatar(Context context) {
        // With a null context no broadcast is sent.
        if (context != null) {
            Intent intent = new Intent(AvatarUploadFragment.ACTION_RELOAD_AVATAR);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Static so that onActivityResult can call it without a fragment instance. The bitmap is
     * recycled in the failure callback and after a successful update, so callers must not use it
     * after this call.
     */
    public static void uploadAvatar(final Context context, final Bitmap image) {
        MainActivity.apiClient.userUpdateImage(image, new WpApiClient.WpApiInterface() {
            public void success(JSONObject data) {
                try {
		            // success! lets update database
		            User user = MainActivity.userDao.loadAll().get(0);
		            // Expects a response shaped like {"data":{"image_url":"..."}}. A missing key
		            // throws before deleteAll, so the exception is caught and the stored user
		            // stays unchanged.
		            user.setImage_url(data.getJSONObject("data").getString("image_url"));
		            MainActivity.userDao.deleteAll();
                    MainActivity.userDao.insertOrReplace(user);

                    sendLocalBroadCastReloadAvatar(context);
		            if (image != null) {
		                image.recycle();
                        }
                } catch (Exception e) {
		            // error
                    Log.e(TAG, "FEHLER: " + e.toString());
                }
            }
            public void failed(int code, Exception e, Object data) {
                Log.e(TAG, Log.getStackTraceString(e));
                if (image != null) {
                    image.recycle();
                }
            }
        });
    }

    public static boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        Bitmap mImageBitmap = null;

        // A cancelled or failed result returns false before any data is read, so the caller can
        // treat it as unhandled.
        if (resultCode != Activity.RESULT_OK) return false;

        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                Bundle extras = data.getExtras();
                // Without EXTRA_OUTPUT on the capture intent, the camera returns a small thumbnail
                // Bitmap in the "data" extra.
                mImageBitmap = (Bitmap) extras.get("data");
                handled = true;
                break;
            case REQUEST_IMAGE_GALLERY:
                handled = true;
                try {
                    mImageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
                } catch (Exception e) {
                    Log.e(TAG, "FEHLER: " + e.toString());
                    // Returns true because the request belonged here, even though no image was
                    // read and no toast is shown.
                    return true;
                }
                break;
        }

        // A camera result with no "data" bitmap shows image_not_found and still returns true; any
        // other request code falls through and returns false.
        if (handled) {
            if (mImageBitmap != null) {
                uploadAvatar(context, mImageBitmap);
                // The toast appears immediately, before the upload has finished or succeeded.
                Toast.makeText(context, R.string.toast_saved_image, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.image_not_found, Toast.LENGTH_SHORT).show();
            }
        }
        return handled;
    }

}
