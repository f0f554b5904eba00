/*
 * Extracts zip archives into an output directory, either from a stream or from a file, and reports
 * per-file progress to a RateListener, or a logging one when null is passed. Both methods skip
 * directory entries and any entry whose canonical path falls outside the output directory. Other
 * entries get their parent folders created and their bytes copied in 1 KB chunks. An error is
 * printed, ends the extraction and leaves files already written in place. Streams are closed
 * quietly at the end.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ZipExtractor {

	/**
	 * Compares canonical paths, so ".." segments are resolved: an entry named "../x" lands outside
	 * and is rejected, while the directory itself counts as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	public void unzipStream(InputStream stream, File outputDir,
			RateListener listener) {

		ZipInputStream zipin = null;
		FileOutputStream fout = null;
		try {
			zipin = new ZipInputStream(stream);
			if (listener == null) {
				listener = new RateListener() {

					@Override
					public void onRateChanged(String tag, double rate) {
						Log.v("", "progress: " + rate);
					}
				};
			}
			// Progress compares bytes written against available() read once at the start; e.g. 500
			// of 2000 reports 25.
			long total = stream.available();
			long read = 0;
			ZipEntry entry = null;
			while ((entry = zipin.getNextEntry()) != null) {
				File file = new File(outputDir.getPath() + "/"
						+ entry.getName());
				if (entry.isDirectory() == false && isInsideDir(outputDir, file)) {
					Log.v("", "file: " + file);
					file.getParentFile().mkdirs(); // create parent folders

					fout = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					// ZipInputStream.read returns -1 at the end of the current entry, ending this
					// copy before the next getNextEntry.
					while ((len = zipin.read(buffer)) >= 0) {
						fout.write(buffer, 0, len);
					
						read = read + len;
					
					}
					
					fout.close();
					String filename = FilenameUtils.getName(entry.getName());

					if (total > 0 && read <= total) {
						// Computed in long, so large byte counts do not overflow int; integer
						// division truncates, so 333 of 1000 reports 33.
						listener.onRateChanged(filename, (read * 100) / total);
					} else {
						// total size unknown or exceeded, report almost complete
						listener.onRateChanged(filename, 99);
					}
				}
			}
			zipin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		IOUtils.closeQuietly(fout);
		IOUtils.closeQuietly(zipin);

	}

	public void unzipFile(File dictFile, File outputDir, RateListener listener) {
		ZipFile zipFile = null;
		InputStream in = null;
		FileOutputStream fout = null;
		try {
			zipFile = new ZipFile(dictFile);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			// Progress counts entries, skipped ones included, not bytes: the third of four entries
			// reports 75 whatever the file sizes; only written entries report.
			int size = zipFile.size();
			int index = 0;
			if (listener == null) {
				listener = new RateListener() {

					@Override
					public void onRateChanged(String tag, double rate) {
						Log.v("", "progress: " + rate);
					}
				};
			}
			while (e.hasMoreElements()) {
				index++;
				ZipEntry entry = e.nextElement();
				long fileSize = entry.getSize();
				long compressedSize = entry.getCompressedSize();
				File file = new File(outputDir.getPath() + "/"
						+ entry.getName());
				if (entry.isDirectory() == false && isInsideDir(outputDir, file)) {
					Log.v("", "file: " + file);
					file.getParentFile().mkdirs(); // create parent folders

					in = zipFile.getInputStream(entry);

					fout = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) >= 0) {
						fout.write(buffer, 0, len);
					}
					in.close();
					fout.close();
					listener.onRateChanged(FilenameUtils.getName(entry
							.getName()), (index * 100) / size);
				}
			}
			zipFile.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Closing again after a normal close has no effect; after an error these release whatever
		// was left open.
		IOUtils.closeQuietly(fout);
		IOUtils.closeQuietly(in);
		IOUtils.closeQuietly(zipFile);
	}
}
