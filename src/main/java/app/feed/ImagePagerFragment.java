/*
 * Shows one zoomable image in a PhotoView, taken from the resurl argument. The lifecycle order is
 * relied on: onAttach fetches the shared ImageLoader, onCreate reads the argument, onCreateView
 * binds the view, and onActivityCreated fills it once all three are set. Local file paths are
 * decoded with their orientation corrected, while http links go to the loader.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.cards.ImageFileLoader;
import app.cards.ImageLoader;

import com.github.chrisbanes.photoview.PhotoView;
import com.synera.cards.yaowarat.R;

import java.io.File;
import java.io.IOException;

public class ImagePagerFragment extends BaseFragment {

	private PhotoView photoView;
	private ImageLoader imageLoader;
	private String resourceUrl;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		Context context = activity.getApplicationContext();

		// Anything not starting with "http" is a local file path
		if(!resourceUrl.startsWith("http")) {
			Uri uri = Uri.fromFile(new File(resourceUrl));
			Bitmap bitmap = null;
			try {
				// If decoding throws, the stack trace is printed and the view is given a null
				// bitmap, so it shows nothing.
				bitmap = ImageFileLoader.getCorrectlyOrientedImage(context, uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			photoView.setImageBitmap(bitmap);
		}else{
			// Remote images are handed to the loader with the loading drawable and 2048 for both
			// size arguments.
			imageLoader.loadWithDrawable(resourceUrl, photoView
					, ResourcesCompat.getDrawable(getResources(),  R.drawable.card_thumbnail_loading,  null)
					, 2048, 2048);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		imageLoader = ImageLoader.getInstance(activity.getApplicationContext());
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceUrl = getArguments() != null ? getArguments().getString("resurl") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_imagepager, container, false);

		photoView = (PhotoView) rootView.findViewById(R.id.myphotoview);

		return rootView;
	}

}
