/*
 * Tests ZipExtractor on archives built in memory. From a file, every entry is written under the
 * target folder and progress is reported once per entry. From a stream, an entry whose path climbs
 * out of the folder is neither written nor reported. The tests run with a plain Application, so
 * the app's own startup is not involved.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes names and texts in alternating pairs and writes each text as one UTF-8 entry.
	 */
	private byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipFileWritesEveryEntryAndReportsProgressPerEntry() throws Exception {
		File zipFile = tmp.newFile("pack.zip");
		try (FileOutputStream out = new FileOutputStream(zipFile)) {
			out.write(zip("en/a.ifo", "one", "en/a.idx", "two", "en/a.dict", "three", "readme.txt", "four"));
		}
		File dir = tmp.newFolder("out");
		List<String> progress = new ArrayList<>();

		new ZipExtractor().unzipFile(zipFile, dir, (name, rate) -> progress.add(name + "=" + (int) rate));

		assertEquals("three", read(new File(dir, "en/a.dict")));
		assertEquals("four", read(new File(dir, "readme.txt")));
		// Progress gives the entry's last path segment and the share of entries done. With four
		// entries, 1 of 4 gives 25 and 4 of 4 gives 100.
		assertEquals(List.of("a.ifo=25", "a.idx=50", "a.dict=75", "readme.txt=100"), progress);
	}

	@Test
	public void entriesThatLeaveTheFolderAreSkipped() throws Exception {
		File dir = tmp.newFolder("out");
		List<String> progress = new ArrayList<>();

		new ZipExtractor().unzipStream(new ByteArrayInputStream(zip("../evil.txt", "x", "ok.txt", "fine")), dir,
				(name, rate) -> progress.add(name));

		// The skipped entry would have landed in the folder's parent.
		assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
		assertEquals("fine", read(new File(dir, "ok.txt")));
		assertEquals(List.of("ok.txt"), progress);
	}
}
