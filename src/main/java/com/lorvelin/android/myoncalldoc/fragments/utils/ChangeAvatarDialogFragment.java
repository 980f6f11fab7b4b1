/*
 * The camera and gallery buttons both go through startPicker. The result comes back to
 * onActivityResult, which gets a Bitmap, writes it as a JPEG in the app's files directory and
 * switches savedAvatarPath to it, remembering the old path. It then disables the buttons and
 * starts the upload. The WebService reply arrives as a WebEvent in handleEvent, which either
 * closes the dialog or restores the old path. Events are received only between onResume and
 * onPause, while this fragment is registered as an observer.
 */
package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IDialogInfoObserver;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a new avatar with the camera or pick one from the gallery. The image is
 * written to a local file, whose path is kept in savedAvatarPath for the profile and settings
 * screens, and uploaded with WebService.uploadAvatar. On success the dialog closes and the host
 * activity (an IDialogInfoObserver) refreshes its fields.
 */
public class ChangeAvatarDialogFragment extends DialogFragment implements IObserver {

    /**
     * These codes tell onActivityResult which picker a result came from.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;

    /**
     * Local file of the current avatar, or null when the server photo should be shown. Cleared on
     * logout.
     */
    public static String savedAvatarPath;

    /**
     * This is the shared WebService singleton; the fragment adds itself as an observer in onResume
     * and removes itself in onPause.
     */
    private WebService mWebService = WebService.getInstance();

    private Button mCameraButton;
    private Button mGalleryButton;
    private ProgressBar mProgressBar;

    /**
     * The path before the current upload, restored if the upload fails.
     */
    private String mPreviousAvatarPath;

    public static ChangeAvatarDialogFragment newInstance() {
        return new ChangeAvatarDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no title bar, the dialog shows only the layout's buttons and progress bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_avatar, container, false);

        mCameraButton = (Button) view.findViewById(R.id.cameraButton);
        mGalleryButton = (Button) view.findViewById(R.id.galleryButton);
        mProgressBar = (ProgressBar) view.findViewById(R.id.uploadProgressBar);

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPicker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
            }
        });
        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Limits the content picker to images of any format.
                startPicker(intent, GALLERY_REQUEST_CODE);
            }
        });
        return view;
    }

    private void startPicker(Intent intent, int requestCode) {
        try {
            // Started from the fragment, so the result is delivered to this fragment's
            // onActivityResult with the same request code.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // No app handles the intent; the toast reports it and the dialog stays open for the
            // other option.
            ToastUtils.show(getActivity(), getText(R.string.change_avatar_no_app));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or missing data ends silently, with no error toast.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        Bitmap image = null;
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Without EXTRA_OUTPUT the camera returns the picture as a bitmap in the "data" extra.
            Bundle extras = data.getExtras();
            if (extras != null) {
                image = (Bitmap) extras.get("data");
            }
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            image = decodeImage(data.getData());
        }

        // Null here covers missing camera extras, an unknown request code, or a gallery stream
        // that could not be decoded.
        if (image == null) {
            ToastUtils.show(getActivity(), getText(R.string.change_avatar_failed));
            return;
        }

        // The timestamp gives each pick a new file name instead of overwriting the file
        // savedAvatarPath may still point to.
        File avatarFile = new File(getActivity().getFilesDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        if (!writeImage(image, avatarFile)) {
            ToastUtils.show(getActivity(), getText(R.string.change_avatar_failed));
            return;
        }

        // The old path is kept so AVATAR_NOT_RECEIVED can restore it. savedAvatarPath switches to
        // the new file now, before the server replies.
        mPreviousAvatarPath = savedAvatarPath;
        savedAvatarPath = avatarFile.getAbsolutePath();

        // Disables both buttons while uploading, so a second pick cannot replace
        // mPreviousAvatarPath mid-upload.
        showUploading(true);
        // The token comes from the stored user. The outcome comes back later as a WebEvent in
        // handleEvent.
        mWebService.uploadAvatar(getActivity(), avatarFile, UserVO.getMe(getActivity()).getToken(getActivity()));
    }

    /**
     * Reads the picked image. Returns null when it cannot be read.
     */
    private Bitmap decodeImage(Uri uri) {
        // A gallery result can carry no URI.
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);
            // decodeStream returns null for data that is not an image, and the caller treats that
            // as a failure.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean writeImage(Bitmap image, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Writes JPEG at quality 90. compress returns false if it fails, which the caller
            // reports the same way as an IOException.
            return image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void showUploading(boolean uploading) {
        mProgressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        mCameraButton.setEnabled(!uploading);
        mGalleryButton.setEnabled(!uploading);
    }

    @Override
    public void handleEvent(Event e) {
        if (e instanceof WebEvent) {
            WebEvent event = (WebEvent) e;
            if (event.code.equals(WebEvent.AVATAR_RECEIVED)) {
                // The host is read before dismiss, so it is still held for the callback below.
                Activity activity = getActivity();
                dismiss();
                // The host re-reads savedAvatarPath when it refills its fields.
                ((IDialogInfoObserver) activity).handleDialogInfo();
            } else if (event.code.equals(WebEvent.AVATAR_NOT_RECEIVED)) {
                // The new image was not stored on the server, so the previous avatar stays.
                savedAvatarPath = mPreviousAvatarPath;
                // Re-enables the buttons so the user can try again.
                showUploading(false);
                ToastUtils.show(getActivity(), getText(R.string.change_avatar_failed));
            }
        }
    }
}
