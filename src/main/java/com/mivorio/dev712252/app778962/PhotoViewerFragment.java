package com.mivorio.dev712252.app778962;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo with its title and caption panel.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private ImageCache imageCache;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsVisible, ImageCache cache) {
        final PhotoViewerFragment fragment = new PhotoViewerFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // Held only in a field, not in the arguments, so a fragment the system recreates starts
        // without it.
        fragment.imageCache = cache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // INVISIBLE keeps the panel's space in the layout, so showing it does not shift the page.
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.INVISIBLE);

        // A page the pager restored after a rotation has no cache handed to it.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        final String path = args.getString(ARG_PATH);
        final ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // Tagged before loading. ImageLoadTask shows its result only while the tag still equals
        // this path.
        photo.setTag(path);
        // Null on a miss; the task that was started sets the image later.
        final BitmapDrawable drawable = imageCache.getDrawable(path, new ImageLoadTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }

        // A long-press on the photo opens the activity's context menu (wallpaper, share).
        getActivity().registerForContextMenu(photo);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so setCaptionVisible after the view is gone only updates the arguments.
        captionPanel = null;
        super.onDestroyView();
    }

    /**
     * Shows or hides the caption panel, fading it when animate is true.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        // Kept in the arguments so a page whose view is built or restored later starts this way.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // Acts only on a change, so repeated calls do not restart the fade.
        if (captionPanel != null && (captionPanel.getVisibility() == View.VISIBLE) != visible) {
            // Hidden is INVISIBLE, not GONE: an invisible view still runs its fade-out.
            captionPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (animate) {
                // Fades alpha from 0 to 1 when showing and from 1 to 0 when hiding, over 300 ms.
                final Animation fade = new AlphaAnimation(visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f);
                fade.setDuration(300);
                // Handed to AnimationStarter through a post, so it runs after the visibility
                // change has been applied.
                captionPanel.post(new AnimationStarter(captionPanel, fade));
            }
        }
    }
}
