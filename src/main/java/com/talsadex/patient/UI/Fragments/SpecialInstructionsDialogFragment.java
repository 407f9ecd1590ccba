/*
 * Shows a dialog with special-instruction text and a round therapist photo, both supplied through
 * setters before the dialog is built. A placeholder image is drawn first, and a network fetch
 * replaces it if a bitmap comes back. The therapist's thumbnail address is cut at the first '?'
 * and given an https scheme before fetching.
 */
package com.talsadex.patient.UI.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.Model.IHHAPI_Therapist;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CircularImageView;
import com.talsadex.patient.Utility.Common;
import com.talsadex.patient.Utility.Fonts;
import com.talsadex.patient.Utility.NetworkImageLoader.ImageLoader;

import java.util.regex.Pattern;

public class SpecialInstructionsDialogFragment  extends DialogFragment {

	private CircularImageView circularClippedImageView;
	private IHHAPI_Therapist therapist;

	private String WHITE_COLOR = "#EEEEEE";
	private int IMAGE_RING_BORDER_WIDTH = 8;

	private String instructionText = "";

	/**
	 * Must be called before the dialog is created, because onCreateDialog reads the value once.
	 * These values live only in fields, so a fragment the system recreates shows the empty
	 * defaults.
	 */
	public void setInstructionText(String instructionText)
	{
		this.instructionText = instructionText;
	}

	public void setTherapist(IHHAPI_Therapist therapist)
	{
		this.therapist = therapist;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Removes the default window background, so only the layout's own drawing is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.fragment_workout_special_instructions);

		Button dismissButton = (Button) dialog.findViewById(R.id.fragment_special_inst_cancel_btn);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		TextView bodyTextView = (TextView) dialog.findViewById(R.id.workout_special_instructions_text);
		bodyTextView.setText(instructionText);

		TextView headerTextView = (TextView) dialog.findViewById(R.id.workout_special_instructions_title);

		// A null therapist and a null thumbnail both fall back to an empty address, which becomes
		// just "https:" after the prefix below.
		String picUrl = (therapist != null) ? therapist.getThumbnailUrl() : null;
		if (picUrl == null) {
			picUrl = "";
		}

		// drop any query string from the thumbnail url
		String[] picSplitUrl = TextUtils.split(picUrl, Pattern.quote("?"));

		// Example: //host/photo.jpg?size=2 splits into two parts and keeps //host/photo.jpg. An
		// address without '?' gives one part and is kept whole.
		picUrl = picSplitUrl.length > 1 ? picSplitUrl[0] : picUrl;
		picUrl = "https:" + picUrl;

		circularClippedImageView = (CircularImageView) dialog.findViewById(R.id.special_instruction_therapist_image);
		Bitmap placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_placeholder);
		// The placeholder is set first, so the ringed image shows at once while the fetch runs.
		circularClippedImageView.setImageBitmapWithBorder(placeholderImage, IMAGE_RING_BORDER_WIDTH, WHITE_COLOR);

		ImageLoader imageLoader = new ImageLoader(getActivity(), UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
		imageLoader.fetchImageBitmap(Common.getRedirectQueryParamUrl(picUrl), 180, 180, new ImageLoader.BitmapFetchedListener() {
			@Override
			public void bitmapFetched(Bitmap bitmap) {
				// A null result keeps the placeholder.
				if (bitmap != null) {
					circularClippedImageView.setImageBitmapWithBorder(bitmap, IMAGE_RING_BORDER_WIDTH, WHITE_COLOR);
				}
			}
		}, getActivity());

		Fonts.setFont(getActivity(), headerTextView, 1);
		Fonts.setFont(getActivity(), bodyTextView, 2);
		Fonts.setFont(getActivity(), dismissButton, 1);

		return dialog;
	}

}
