/*
 * Shows the picture downloaded for the extra "word" and lets the user hand its cache path back to
 * the caller. onCreate sets a cancelled result first, checks the word and the network, then starts
 * ImageCache.downloadImage with this activity as the listener. When the download ends,
 * onLookupDoneDetailed hides the progress bar and, if a file exists at
 * ImageCache.getImagePath(word), shows it and enables the button. onUsePictureClicked then
 * replaces the result with RESULT_OK.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DefaultDictionary;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.ImageCache;
import com.dalvifen.dictbox.R;

import java.io.File;

/**
 * Fetches a picture for the extra "word" into ImageCache.getImagePath(word). "Use" returns the
 * path under AppKeys.imageUrlPathKey together with "word"; leaving otherwise returns no data.
 */
public class OnlineImagesActivity extends AppCompatActivity implements DefaultDictionary.LookupListener {

	/**
	 * The word from the intent, used both for the file checked when the download ends and for the
	 * path that is returned.
	 */
	String word;
	ImageView imageView;
	ProgressBar progressBar;
	Button useButton;
	ImageCache imageCache = new ImageCache();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		word = getIntent().getStringExtra("word");
		// leaving without a choice: MainActivity reads the extras of every result of request 5
		setResult(RESULT_CANCELED, new Intent().putExtra("word", word));
		// An empty word or no network ends the activity before any layout is inflated, with the
		// cancelled result already set, so the view fields stay null.
		if (word == null || word.length() == 0 || !DictBoxUtils.isNetworkAvailable()) {
			Toast.makeText(this, R.string.text_no_connection, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_online_images);
		setTitle(word);
		imageView = (ImageView) findViewById(R.id.imgPicture);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		useButton = (Button) findViewById(R.id.btnUsePicture);
		// Stays disabled until a picture file is found, so "Use" can't return a path with no file
		// behind it.
		useButton.setEnabled(false);
		imageCache.downloadImage(word, this);
	}

	@Override
	public void onLookupStarted(DefaultDictionary dictionary, String word) {

	}

	@Override
	public void onLookupDoneDetailed(DefaultDictionary dictionary, String word, Object data, boolean isSuccess) {
		// The download may end after the user has left, and the views are then not touched.
		if (isFinishing()) {
			return;
		}
		progressBar.setVisibility(View.GONE);
		// Success is judged by the file on disk, not by isSuccess, so a picture cached earlier
		// still shows even when this download failed.
		File imageFile = new File(ImageCache.getImagePath(this.word));
		if (imageFile.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
			useButton.setEnabled(true);
		} else {
			Toast.makeText(this, R.string.text_no_picture, Toast.LENGTH_SHORT).show();
		}
	}

	// android:onClick of btnUsePicture
	public void onUsePictureClicked(View view) {
		Intent data = new Intent();
		data.putExtra(AppKeys.imageUrlPathKey, ImageCache.getImagePath(word));
		data.putExtra("word", word);
		setResult(RESULT_OK, data);
		finish();
	}
}
