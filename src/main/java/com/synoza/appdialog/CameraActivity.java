/*
 * Picks a new file in the upload folder, shares it with the system camera through the FileProvider
 * and waits for the result. On success the picture is shrunk and its name and type go to
 * WebViewActivity.openCameraCallback. A cancelled capture or an empty file is deleted, and the
 * activity finishes in every case.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Takes a picture with the system camera into the upload folder, resizes it to the extra "resizeTo"
 * (its longer side, in pixels) and hands it to the page.
 */
public class CameraActivity extends Activity {
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private final String LOG_TAG = this.getClass().getName();
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
		// The millisecond timestamp gives each capture its own file name.
		photoFile = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), "camera_" + System.currentTimeMillis() + ".jpg");
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Without the write grant, the camera app could not write to the content URI.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
		// A camera may report OK without writing anything, so an empty file counts as a cancel.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && photoFile.length() > 0) {
			try {
				resize(photoFile, getIntent().getIntExtra("resizeTo", 0));
				ArrayList<HashMap<String, String>> fileinfos = new ArrayList<>();
				HashMap<String, String> fileinfo = new HashMap<>();
				// Only the name is passed; post() resolves such names against the upload folder.
				fileinfo.put("filePath", photoFile.getName());
				fileinfo.put("fileType", "image/jpeg");
				fileinfos.add(fileinfo);
				appdialogApplication.getWebViewActivity().openCameraCallback(fileinfos);
			} catch (IOException e) {
				// No callback follows, and the file is left in place.
				Log.w(LOG_TAG, "Could not resize the picture: " + e.getLocalizedMessage());
			}
		} else {
			photoFile.delete();
		}
		finish();
	}

	// Scales the image down so that its longer side is resizeTo, keeping its aspect ratio
	static void resize(File file, int resizeTo) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			throw new IOException("Not an image: " + file);
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// A missing extra (0) or an image already small enough leaves the file unchanged.
		if (resizeTo <= 0 || longer <= resizeTo) {
			return;
		}
		// For example, 4000×3000 with resizeTo 1000 gives longer 4000, width 4000*1000/4000 = 1000
		// and height 3000*1000/4000 = 750, using integer division.
		int width = bitmap.getWidth() * resizeTo / longer;
		int height = bitmap.getHeight() * resizeTo / longer;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// The scaled picture overwrites the original as a JPEG at quality 80.
		try (FileOutputStream out = new FileOutputStream(file)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}
}
