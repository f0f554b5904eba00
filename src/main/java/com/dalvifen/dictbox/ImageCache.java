/*
 * Plugs a picture source into the online lookup flow of DefaultDictionary. lookupWithCallback and
 * downloadImage both start an ImageSearchTask. The task returns the stored file if there is one;
 * otherwise it gets a thumbnail URL from searchImage, downloads it to a .tmp file and renames that
 * into place. The task passes itself to onLookupDoneDetailed as the result, so listeners read the
 * path from lastResult. getCacheSize and clearCache work on the same folder.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * The picture dictionary ("wikipic"): one picture per word, kept in <cache>/images. A missing
 * picture is looked for with the Wikipedia page-image search and downloaded, when a network is
 * there (on mobile data only when the image search setting allows it).
 */
public class ImageCache extends DefaultDictionary {

	/** Flash cards show the picture large, so a bigger one is fetched. */
	public boolean flashCardMode = false;

	public ImageCache() {
	}

	@Override
	public String getDictionaryId() {
		return "wikipic";
	}

	@Override
	public String getDictionaryName() {
		return "Pictures";
	}

	static File getImageDir(Context context) {
		return new File(context.getCacheDir(), "images");
	}

	/** Where the word's picture is (or would be) stored. */
	public static String getImagePath(String word) {
		// For example, 'AC/DC' is stored as 'AC_DC.jpg'. Words that differ only in those
		// characters, such as 'a/b' and 'a:b', share one file.
		return new File(getImageDir(DictBoxApp.getInstance()), word.replaceAll("[/\\\\:*?\"<>|]", "_") + ".jpg").getAbsolutePath();
	}

	/** The picture block, with the link that lets the user choose another picture (MainActivity.changePictureImage). */
	@Override
	public String getDefinitionHtml(String word) {
		return super.getDefinitionHtml(word) + "<a href='dbevent://changePictureImage'>Change picture</a>";
	}

	/** Bytes used by the stored pictures. */
	public static long getCacheSize(Context context) {
		File dir = getImageDir(context);
		// A missing folder counts as 0 bytes.
		return dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0;
	}

	public static void clearCache(Context context) {
		// The folder itself is removed, and copyURLToFile creates it again on the next download.
		FileUtils.deleteQuietly(getImageDir(context));
	}

	public boolean hasImage(String word) {
		return new File(getImagePath(word)).exists();
	}

	/** The stored picture's path for the picture tab, or "" when there is none yet. */
	public String getPictureData(String word) {
		return hasImage(word) ? getImagePath(word) : "";
	}

	/** Reports an ImageSearchTask whose lastResult is the picture path, or null when there is none. */
	@Override
	public void lookupWithCallback(String word, LookupListener callback) {
		// Without force, a stored picture is reused and the network is not touched.
		DictBoxUtils.executeAsync(new ImageSearchTask(callback, word, false), word);
	}

	/** Searches and downloads a new picture even when one is stored. */
	public void downloadImage(String word, LookupListener callback) {
		DictBoxUtils.executeAsync(new ImageSearchTask(callback, word, true), word);
	}

	boolean canSearch() {
		// Non-mobile connections always allow a search. On mobile data the setting must be present
		// and false, so a fresh install does not search over mobile data.
		if (!DictBoxUtils.isNetworkAvailable()) return false;
		if (DictBoxUtils.isMobileConnected(DictBoxApp.getInstance())) {
			JSONObject prefs = DictBoxApp.getPreferences();
			return prefs.has(AppKeys.disabledThreeGImageSearchKey) && !prefs.optBoolean(AppKeys.disabledThreeGImageSearchKey);
		}
		return true;
	}

	/** The page-image search (thumbnail size, word); not final, so a test can point it at a local server. */
	static String searchUrlFormat = "https://en.wikipedia.org/w/api.php?format=json&action=query&prop=pageimages&piprop=thumbnail&pithumbsize=%d&redirects=1&titles=%s";

	/** The URL of the picture of the word's Wikipedia page, or null. */
	String searchImage(String word) {
		// Flash-card mode asks for 600-pixel thumbnails and other modes ask for 300. The word is
		// URI-encoded as the titles parameter.
		String url = String.format(searchUrlFormat, flashCardMode ? 600 : 300, Uri.encode(word));
		String json = DictBoxUtils.httpGetString(url);
		if (json == null) return null;
		try {
			// pages is keyed by page id. The first page with a non-empty thumbnail source wins. A
			// reply without query or pages throws, which is caught, and the method returns null.
			JSONObject pages = new JSONObject(json).getJSONObject("query").getJSONObject("pages");
			Iterator<String> keys = pages.keys();
			while (keys.hasNext()) {
				JSONObject thumbnail = pages.getJSONObject(keys.next()).optJSONObject("thumbnail");
				if (thumbnail != null && thumbnail.optString("source").length() > 0) {
					return thumbnail.getString("source");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The task is an inner class because it uses ImageCache.this for canSearch, searchImage and
	 * the callbacks.
	 */
	public class ImageSearchTask extends AsyncTask<String, Void, String> {
		/** Path of the picture file; null when there is none. */
		public String lastResult;
		public String query;
		LookupListener callback;
		boolean force;

		public ImageSearchTask(LookupListener callback, String query, boolean force) {
			this.callback = callback;
			this.query = query;
			this.force = force;
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				callback.onLookupStarted(ImageCache.this, query);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The word from params replaces the one given to the constructor, and the callers pass
			// the same word to both.
			query = params[0];
			File file = new File(getImagePath(query));
			if (file.exists() && !force) {
				return file.getAbsolutePath();
			}
			if (!canSearch()) {
				// When forced but unable to search, the old picture, if any, is still returned.
				return file.exists() ? file.getAbsolutePath() : null;
			}
			String src = searchImage(query);
			if (src == null) {
				return file.exists() ? file.getAbsolutePath() : null;
			}
			try {
				// The download goes to a .tmp file first, so a failed download leaves the existing
				// picture untouched. The old file is deleted only once the new one is complete.
				File tmp = new File(file.getAbsolutePath() + ".tmp");
				FileUtils.copyURLToFile(new URL(src), tmp, 15000, 30000);
				FileUtils.deleteQuietly(file);
				// If the rename fails, the .tmp file stays behind and the result falls through to
				// the final check.
				if (tmp.renameTo(file)) {
					return file.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return file.exists() ? file.getAbsolutePath() : null;
		}

		@Override
		protected void onPostExecute(String result) {
			lastResult = result;
			if (callback != null) {
				// The task itself is passed as the result, and hasMeaning is true exactly when a
				// picture path was found.
				callback.onLookupDoneDetailed(ImageCache.this, query, this, result != null);
			}
		}
	}
}
