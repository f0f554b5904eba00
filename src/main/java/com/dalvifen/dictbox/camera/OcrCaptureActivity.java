/*
 * Ends in onCreate without setting a layout, so the user sees only the toast over the previous
 * screen.
 */
package com.dalvifen.dictbox.camera;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.R;

/**
 * Stand-in for the camera text capture (a camera preview with cloud text recognition, where a tap
 * on a recognised word returns it under AppKeys.wordSelectedKey). No camera is available here, so
 * it says so and returns no word: it finishes with no data, as MainActivity expects for a cancel.
 * The extras "AutoFocus" and "UseFlash" are not used.
 */
public class OcrCaptureActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.text_camera_unavailable, Toast.LENGTH_SHORT).show();
		// The result is set before finish so that the caller receives it when this activity
		// closes.
		setResult(RESULT_CANCELED);
		finish();
	}
}
