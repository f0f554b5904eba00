/*
 * Prints what MainActivity shows for one searched word and saves a screenshot of it. AppDriver
 * starts the app and reads back the last setMeaningContent call made on the meaning WebView.
 */
package com.dalvifen.dictbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, the host here, starts DictBoxApp and MainActivity; the word given as
 * -Dword=... is typed into the search box and Enter pressed. What the screen shows is printed and a
 * screenshot is written to target/screenshot.png. Run: mvn -B -q test -Dtest=StartApp -Dword=apple
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = AppDriver.RecordingWebView.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppDriver.startMain();
		// An empty or missing word property skips the search, so only the start screen is printed.
		String word = System.getProperty("word", "");
		if (!word.isEmpty()) {
			AppDriver.typeAndEnter(activity, word);
		}
		TextView title = activity.findViewById(R.id.actionbarTitle);
		System.out.println("title: " + (title == null ? "" : title.getText()));
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listViewWords)).getAdapter();
		// The loop condition covers an adapter that is still null; rows that are not WordItem are
		// printed as they are.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			System.out.println("row: " + (row instanceof WordItem ? ((WordItem) row).getWord() : row));
		}
		String page = AppDriver.lastCall((WebView) activity.findViewById(R.id.webViewMeanings), "setMeaningContent");
		// page is null when the WebView never received setMeaningContent.
		System.out.println("meaning page: " + (page == null ? "" : AppDriver.pageText(page)));
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at 1080x1920 px, which is 360x640 dp at xxhdpi's
		// factor of 3 and matches the configured qualifiers. It is then drawn into a bitmap of the
		// same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality argument 100 has no effect; the path is relative to
			// the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}
}
