package com.dalvifen.dictbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the host's part and no more. Robolectric starts DictBoxApp and MainActivity, the
 * word given as -Dword=... is typed into the search box and Enter pressed; what the screen shows is
 * printed and a screenshot written to target/screenshot.png.
 * mvn -B -q test -Dtest=StartApp -Dword=apple
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		String word = System.getProperty("word", "");
		if (!word.isEmpty()) {
			EditText input = activity.findViewById(R.id.editTextInput);
			input.setText(word);
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			settle();
			// A real WebView reports the page it was told to load; Robolectric's does not.
			WebView web = activity.findViewById(R.id.webViewMeanings);
			ShadowWebView shadow = Shadows.shadowOf(web);
			if (shadow.getLastLoadedUrl() != null && shadow.getLastLoadedUrl().startsWith("file:")) {
				shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
				settle();
			}
		}
		TextView title = activity.findViewById(R.id.actionbarTitle);
		System.out.println("title: " + (title == null ? "" : title.getText()));
		ListView rows = activity.findViewById(R.id.listViewWords);
		for (int i = 0; rows != null && rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			System.out.println("row: " + rows.getAdapter().getItem(i));
		}
		String page = Shadows.shadowOf((WebView) activity.findViewById(R.id.webViewMeanings)).getLastLoadedUrl();
		System.out.println("meaning page: " + (page == null ? "" : Jsoup.parse(page.replace("\\'", "'")).text()));
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	/** Lets background tasks finish and the main looper run what they posted. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
