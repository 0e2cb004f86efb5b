/*
 * Shows one image, given by URL in the IMAGE_URL argument, in full screen with a progress
 * indicator. setImage shows the indicator, asks Picasso to load the URL into the image view and
 * hides the indicator when loading either succeeds or fails.
 */
package com.dramebex.gui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dramebex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FullSizePhotoFragment extends Fragment {
    public static final String IMAGE_URL = "image_url";
    private String imageUrl;
    private RelativeLayout layout;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments containing IMAGE_URL.
        imageUrl = getArguments().getString(IMAGE_URL);
        layout = (RelativeLayout) inflater.inflate(R.layout.fr_full_size_photo, null);
        imageView = (ImageView) layout.findViewById(R.id.fr_full_size_photo_photo_image);
        setImage();
        return layout;
    }

    private void setImage() {
        final View progress = layout.findViewById(R.id.fr_full_size_photo_progress_pb);
        progress.setVisibility(View.VISIBLE);
        Picasso.with(imageView.getContext()).load(imageUrl).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        // Loads the image again on each resume, so it is requested both at creation and on every
        // return to the foreground.
        setImage();
        super.onResume();
    }
}
