/*
 * Lets the user move or scale a picture inside a square crop frame and returns the cropped result
 * as a file. The source bitmap comes from the intent's image bundle; once the clipping FrameLayout
 * has been laid out, its size fixes the centre point, the picture is scaled to fit, and a
 * CustomImageView with a CropView overlay is added. Done renders the image view to a bitmap, cuts
 * a screen-width square around the centre, shrinks it to 150 by 150, writes it as a JPEG in the
 * app files directory and returns the path under CROPED_IMAGE_INTENT_KEY with RESULT_OK. Cancel
 * finishes with no result set.
 */
package com.talsadex.patient.UI.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.patient.R;
import com.talsadex.patient.UI.CustomViews.CropView;
import com.talsadex.patient.UI.CustomViews.CustomImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileImageActivity extends ActionBarActivity {

	private CustomImageView mCustomImageView = null;

	private CropView cropView = null;
	private int cropRectangleSize;
	private FrameLayout imageClippingView;
	/**
	 * Midpoint of the clipping layout, set only after layout; the crop square and the image view
	 * are both placed around it.
	 */
	Point centre;
	int frameLayoutHeight;
	int frameLayoutWidth;
	Bitmap originalPic;
	private Bitmap usableBitmap;
	private float aspectRatio;
	int usableBitmapWidth ;
	int usableBitmapHeight;
	
	public static String IMAGE_BUNDLE_INTENT_KEY = "ImageBundle";
	public static String IMAGE_URI_INTENT_KEY = "ImageUri";
	public static String CROPED_IMAGE_INTENT_KEY = "CropedImage";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_image);
		// The crop square's side equals the screen width in pixels, e.g. 1080.
		cropRectangleSize = getScreenWidth();
		 		 
		imageClippingView = (FrameLayout) findViewById(R.id.activity_edit_pic_main_frameLayout_clip);
		LinearLayout bottomMenuContainer = (LinearLayout) findViewById(R.id.activity_edit_profile_layout_buttons);
		
		Button cancelButton = (Button) bottomMenuContainer.findViewById(R.id.activity_edit_profile_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button doneButton = (Button) bottomMenuContainer.findViewById(R.id.activity_edit_profile_button_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				// With no picture read there is nothing to crop, so Done leaves as Cancel does.
				if(mCustomImageView == null){
					finish();
					return;
				}

				// The drawing cache captures the image as currently moved and scaled, so the crop
				// follows what is on screen.
				mCustomImageView.buildDrawingCache();
				Bitmap imageToBeCropped =  mCustomImageView.getDrawingCache();
				ByteArrayOutputStream imageToBeCroppedByteStream = new ByteArrayOutputStream();
				imageToBeCropped.compress(Bitmap.CompressFormat.JPEG, 100, imageToBeCroppedByteStream);
				// A JPEG encode and decode round trip gives a separate bitmap to cut from.
				Bitmap imageToBeCroppedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageToBeCroppedByteStream.toByteArray()));

				// Top-left corner of the square: with centre (540, 750) and size 1080 this gives
				// (0, 210).
				int xCord = centre.x - (cropRectangleSize/2);
				int yCord = centre.y - (cropRectangleSize/2);
				
				Bitmap croppedBitmap = Bitmap.createBitmap(imageToBeCroppedBitmap, xCord, yCord, cropRectangleSize, cropRectangleSize);
				int pictureWidth = 150;
				int pictureHeight = 150;
				
				// The final picture is always 150 by 150 pixels, scaled with filtering off.
				croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, pictureWidth, pictureHeight, false);

				File croppedImageFile = writeDataToNewFile(croppedBitmap);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra(CROPED_IMAGE_INTENT_KEY, croppedImageFile.getAbsolutePath());
				
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		loadOriginalPic();
		calculateRectangleBounds();
	}
	
	
	/**
	 * Returns the screen width in pixels, used as the crop rectangle size.
	 */
	private int getScreenWidth()
	{
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		return mDisplayMetrics.widthPixels;
		
	}
	
		private void loadOriginalPic() {

		// A content Uri is decoded through MediaStore; without one, the bitmap stored in the
		// bundle under "data" is used. A decode error is only logged, leaving originalPic null so
		// no image view is added later and Done returns no picture.
		Bundle imageBundle =  getIntent().getExtras().getBundle(IMAGE_BUNDLE_INTENT_KEY);
		Uri imageUri = imageBundle.getParcelable(IMAGE_URI_INTENT_KEY);
		if( imageUri != null ) {
			try {
				originalPic = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			}  catch (Exception e) {
				Log.i("Exception raised : ",e.toString());
			}
		}
		else {
			originalPic = (Bitmap) imageBundle.get("data");
		}
	}

	private void calculateRectangleBounds() {

		// Width and height are zero until the layout pass, so the sizes are read in a global
		// layout listener.
		imageClippingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				frameLayoutWidth = imageClippingView.getWidth();
				frameLayoutHeight=imageClippingView.getHeight();
				centre = new Point(frameLayoutWidth/2, frameLayoutHeight/2);
				calculateAspectRatio();

				// The listener removes itself after the first pass so the views are built only
				// once; API levels below 16 use the older method name.
				ViewTreeObserver obs = imageClippingView.getViewTreeObserver();
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
					obs.removeGlobalOnLayoutListener(this);
				else
					obs.removeOnGlobalLayoutListener(this);
			}
		});
	}

	
	
	private void calculateAspectRatio() {

		if( originalPic != null ) {

			// Landscape pictures fill the layout width and portrait or square ones fill its
			// height. A 4000 by 3000 photo has ratio 1.33, so in a 1080-wide layout it becomes
			// 1080 by 810.
			aspectRatio = originalPic.getWidth() / (float) originalPic.getHeight();
			if( aspectRatio > 1 ) {
				usableBitmapWidth = frameLayoutWidth;
				usableBitmapHeight  = (int) (usableBitmapWidth/aspectRatio);
			}
			else {
				usableBitmapHeight = frameLayoutHeight;
				usableBitmapWidth = (int) (usableBitmapHeight * aspectRatio);
			}
			usableBitmap = scaleBitmap(originalPic, usableBitmapWidth, usableBitmapHeight);
			addCustomImageView();
		}
	}


	/**
	 * Scales by separate x and y factors through a matrix, so the result has exactly the requested
	 * size; a null input returns null.
	 */
	private Bitmap scaleBitmap(Bitmap bitmapToScale, float newWidth, float newHeight) {

		if(bitmapToScale == null)
			return null;
		//get the original width and height
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(newWidth / width, newHeight / height);

		// recreate the new Bitmap and set it back
		return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix, true);
	}

	private void addCustomImageView() {
		// Cleared first so earlier children are dropped; the image goes in first, and the crop
		// overlay and instruction text stack above it in the order they are added.
		imageClippingView.removeAllViews();
		mCustomImageView = new CustomImageView(EditProfileImageActivity.this, centre,frameLayoutWidth,frameLayoutHeight);
		mCustomImageView.setImageBitmap(usableBitmap);
		mCustomImageView.setScaleType(ImageView.ScaleType.MATRIX);

		cropView = new CropView(EditProfileImageActivity.this);
		cropView.initCropView(centre, cropRectangleSize);

		imageClippingView.addView(mCustomImageView);
		imageClippingView.addView(cropView);
		
		TextView instructionTextview = new TextView(EditProfileImageActivity.this);
		instructionTextview.setText("Move or Scale");
		instructionTextview.setPadding(0, 20, 0, 0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		instructionTextview.setLayoutParams(params);
		imageClippingView.addView(instructionTextview);
	}
	
	/**
	 * Writes the edited image to a file in the app files directory.
	 * @param bitmapToBeSaved
	 * @return - File that is written to
	 */
	private File writeDataToNewFile(Bitmap bitmapToBeSaved)
    {
    	
    	// Names carry a timestamp to the second, so two saves within the same second overwrite the
    	// same file.
    	SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
    	String timeStamp = fileNameFormatter.format(new Date());
    	String imageFileName = "IHH_profile" + timeStamp + ".jpg";
 
    	File tempUserImagePath = new File(getFilesDir(), imageFileName);
    	
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	bitmapToBeSaved.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        try {
        	// A write failure is only printed; the File is still returned and its path sent back.
        	FileOutputStream resultFile = new FileOutputStream(tempUserImagePath);
			resultFile.write(stream.toByteArray());
			resultFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return tempUserImagePath;
    }

}
