/*
 * Shows a promotion built from intent extras and from the bitmap DictBoxApp holds in popupImage,
 * and opens its link when asked. Both buttons finish the screen, and onDestroy clears popupImage
 * so the bitmap is not kept once the screen has closed.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

/**
 * The one-time promotion of another app: DictBoxApp.popupImage with the extras "title" and
 * "description". "Open" goes to "targeturl", or to the store page of "bundleid".
 */
public class InHouseAdsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_house_ads);
		((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.tvDescription)).setText(getIntent().getStringExtra("description"));
		// Without a bitmap, the image view keeps its layout default.
		if (DictBoxApp.getInstance().popupImage != null) {
			((ImageView) findViewById(R.id.imgPopup)).setImageBitmap(DictBoxApp.getInstance().popupImage);
		}
	}

	// android:onClick of btnOpen
	public void onOpenClicked(View view) {
		String url = getIntent().getStringExtra("targeturl");
		if (url == null || url.length() == 0) {
			// An empty or missing targeturl falls back to a market: URI built from the bundle id.
			url = "market://details?id=" + getIntent().getStringExtra("bundleid");
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	// android:onClick of btnClose
	public void onCloseClicked(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DictBoxApp.getInstance().popupImage = null;
	}
}
