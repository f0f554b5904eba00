package com.googlecode.toolkits.stardict;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the StarDict reader of the Google Code "toolkits" project
 * (com.googlecode.toolkits.stardict), which no Maven repository serves. Written from the public
 * StarDict format: NAME.ifo (key=value lines), NAME.idx or NAME.idx.gz (word, NUL, offset 32/64
 * bits, size 32 bits, big-endian), NAME.dict or NAME.dict.dz (dictzip is gzip), optional NAME.syn
 * (word, NUL, 32-bit index into .idx). Meanings come back as HTML: 'h', 'g' and 'x' data as they
 * are, text types escaped, 'r' image resources as img tags (the files live in res/ beside the dict).
 */
public class StarDict {

	/** Path of the dictionary files without extension: FOLDER.ifo, FOLDER.idx... */
	public String folder;
	/** Source language, e.g. "en" for "hd_en2vi". */
	public String sourceLang;
	/** Target language, e.g. "vi" for "hd_en2vi". */
	public String targetLang;
	/** Added to the fallback priority of a dictionary that has no stored order. */
	public int priorityOffset = 0;
	/** True when a res/ folder of pictures sits beside the dictionary files. */
	public boolean hasImages = false;

	protected String dictId = "";
	protected Map<String, String> info = new HashMap<String, String>();
	protected int wordCount = 0;

	private boolean loaded = false;
	private String[] words;
	private long[] offsets;
	private int[] sizes;
	private Map<String, Integer> exact;
	private Map<String, Integer> lowerCase;
	/** Lower-cased headwords in sorted order with their index, for prefix suggestions. */
	private String[] sortedLower;
	private int[] sortedIndex;
	private Map<String, List<Integer>> synonyms;
	private RandomAccessFile dictFile;
	private byte[] dictData;

	public StarDict() {
	}

	public StarDict(String pathWithoutExtension) {
		this.folder = pathWithoutExtension;
		this.dictId = new File(pathWithoutExtension).getName();
		File ifo = new File(pathWithoutExtension + ".ifo");
		readInfo(ifo);
		hasImages = new File(ifo.getParentFile(), "res").isDirectory();
		// Languages come from an id such as "hd_en2vi", else from an "lang=en-vi" .ifo line; an
		// unknown pair is taken as English.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[_\\-])([a-z]{2,3})2([a-z]{2,3})(?:$|[_\\-])").matcher(dictId);
		String lang = info.get("lang");
		if (m.find()) {
			sourceLang = m.group(1);
			targetLang = m.group(2);
		} else if (lang != null && lang.indexOf('-') > 0) {
			sourceLang = lang.substring(0, lang.indexOf('-'));
			targetLang = lang.substring(lang.indexOf('-') + 1);
		} else {
			sourceLang = "en";
			targetLang = "en";
		}
	}

	private void readInfo(File ifo) {
		if (!ifo.exists()) return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ifo), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			reader.close();
			wordCount = Integer.parseInt(info.containsKey("wordcount") ? info.get("wordcount") : "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A value of the .ifo file, or null. */
	public String getInfo(String key) {
		return info.get(key);
	}

	public String getDictionaryId() {
		return dictId;
	}

	public String getDictionaryName() {
		String name = info.get("bookname");
		return name != null && name.length() > 0 ? name : getDictionaryId();
	}

	/** True for online dictionaries, looked up asynchronously; false for files read here. */
	public boolean isAvailable() {
		return false;
	}

	public int getWordCount() {
		return wordCount;
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reads the index (and synonyms) into memory; the meanings are read from the .dict file on
	 * demand. A missing or broken file leaves an empty dictionary.
	 */
	public synchronized void load() {
		if (loaded || folder == null) return;
		try {
			byte[] idx = readIndexFile();
			if (idx == null) idx = new byte[0];
			int offsetBytes = "64".equals(info.get("idxoffsetbits")) ? 8 : 4;
			List<String> w = new ArrayList<String>();
			List<long[]> pos = new ArrayList<long[]>();
			int p = 0;
			while (p < idx.length) {
				int end = p;
				while (end < idx.length && idx[end] != 0) end++;
				if (end + 1 + offsetBytes + 4 > idx.length) break;
				String word = new String(idx, p, end - p, StandardCharsets.UTF_8);
				p = end + 1;
				long offset = offsetBytes == 8 ? readLong(idx, p) : (readInt(idx, p) & 0xffffffffL);
				p += offsetBytes;
				long size = readInt(idx, p) & 0xffffffffL;
				p += 4;
				w.add(word);
				pos.add(new long[] {offset, size});
			}
			words = w.toArray(new String[0]);
			offsets = new long[words.length];
			sizes = new int[words.length];
			exact = new HashMap<String, Integer>();
			lowerCase = new HashMap<String, Integer>();
			for (int i = 0; i < words.length; i++) {
				offsets[i] = pos.get(i)[0];
				sizes[i] = (int) pos.get(i)[1];
				if (!exact.containsKey(words[i])) exact.put(words[i], i);
				String lower = words[i].toLowerCase();
				if (!lowerCase.containsKey(lower)) lowerCase.put(lower, i);
			}
			final String[] lowers = new String[words.length];
			Integer[] order = new Integer[words.length];
			for (int i = 0; i < words.length; i++) {
				lowers[i] = words[i].toLowerCase();
				order[i] = i;
			}
			Arrays.sort(order, (a, b) -> lowers[a].compareTo(lowers[b]));
			sortedLower = new String[words.length];
			sortedIndex = new int[words.length];
			for (int i = 0; i < order.length; i++) {
				sortedLower[i] = lowers[order[i]];
				sortedIndex[i] = order[i];
			}
			synonyms = new HashMap<String, List<Integer>>();
			File syn = new File(folder + ".syn");
			if (syn.exists()) {
				byte[] data = readAll(new FileInputStream(syn));
				p = 0;
				while (p < data.length) {
					int end = p;
					while (end < data.length && data[end] != 0) end++;
					if (end + 5 > data.length) break;
					String word = new String(data, p, end - p, StandardCharsets.UTF_8);
					int index = readInt(data, end + 1);
					p = end + 5;
					if (index < 0 || index >= words.length) continue;
					String key = word.toLowerCase();
					if (!synonyms.containsKey(key)) synonyms.put(key, new ArrayList<Integer>());
					synonyms.get(key).add(index);
				}
			}
			File plain = new File(folder + ".dict");
			if (plain.exists()) {
				dictFile = new RandomAccessFile(plain, "r");
			} else if (new File(folder + ".dict.dz").exists()) {
				dictData = readAll(new GZIPInputStream(new FileInputStream(folder + ".dict.dz")));
			}
			if (wordCount == 0) wordCount = words.length;
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Frees the index and closes the meaning file. */
	public synchronized void unload() {
		loaded = false;
		words = null;
		exact = null;
		lowerCase = null;
		sortedLower = null;
		sortedIndex = null;
		synonyms = null;
		dictData = null;
		if (dictFile != null) {
			try {
				dictFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dictFile = null;
		}
	}

	private byte[] readIndexFile() throws IOException {
		File idx = new File(folder + ".idx");
		if (idx.exists()) return readAll(new FileInputStream(idx));
		File idxGz = new File(folder + ".idx.gz");
		if (idxGz.exists()) return readAll(new GZIPInputStream(new FileInputStream(idxGz)));
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int readInt(byte[] b, int p) {
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private static long readLong(byte[] b, int p) {
		return ((long) readInt(b, p) << 32) | (readInt(b, p + 4) & 0xffffffffL);
	}

	/**
	 * Index of the word's entry in the .idx order: an exact headword first, then one ignoring case,
	 * then the first headword the .syn file gives for it ("go" for "went"). -1 when absent or not
	 * loaded.
	 */
	public synchronized int indexOf(String word) {
		if (!loaded || word == null) return -1;
		Integer i = exact.get(word);
		if (i == null) i = lowerCase.get(word.toLowerCase());
		if (i == null && synonyms.containsKey(word.toLowerCase())) i = synonyms.get(word.toLowerCase()).get(0);
		return i == null ? -1 : i;
	}

	public boolean contains(String word) {
		return indexOf(word) >= 0;
	}

	/** Meaning of the word's entry (see indexOf) as HTML, or null when the dictionary doesn't hold it. */
	public synchronized String getDefinitionHtml(String word) {
		int i = indexOf(word);
		if (i < 0) return null;
		return readDefinition(i);
	}

	/** Meaning for a direct lookup; the same as getDefinitionHtml for a dictionary file. */
	public String lookup(String word) {
		return getDefinitionHtml(word);
	}

	/**
	 * The other headwords the .syn file ties to the word, beside the one getDefinitionHtml shows.
	 * Never null.
	 */
	public synchronized List<String> getRelatedWords(String word) {
		List<String> related = new ArrayList<String>();
		if (!loaded || word == null || !synonyms.containsKey(word.toLowerCase())) return related;
		int shown = indexOf(word);
		for (int i : synonyms.get(word.toLowerCase())) {
			if (i != shown && !words[i].equalsIgnoreCase(word) && !related.contains(words[i])) related.add(words[i]);
		}
		return related;
	}

	/** Up to 30 headwords starting with the prefix, ignoring case. Never null. */
	public synchronized List<String> getSuggestions(String prefix) {
		List<String> result = new ArrayList<String>();
		if (!loaded || prefix == null || prefix.length() == 0) return result;
		String lower = prefix.toLowerCase();
		int i = Arrays.binarySearch(sortedLower, lower);
		if (i < 0) i = -i - 1;
		for (; i < sortedLower.length && result.size() < 30 && sortedLower[i].startsWith(lower); i++) {
			result.add(words[sortedIndex[i]]);
		}
		return result;
	}

	/** Headwords of the synonyms pointing at the same entry as the word (.syn). Never null. */
	public synchronized List<String> getSynonyms(String word) {
		List<String> result = new ArrayList<String>();
		int index = indexOf(word);
		if (index < 0) return result;
		for (Map.Entry<String, List<Integer>> e : synonyms.entrySet()) {
			if (e.getValue().contains(index) && !e.getKey().equalsIgnoreCase(words[index])) result.add(e.getKey());
		}
		return result;
	}

	private String readDefinition(int i) {
		try {
			byte[] data = new byte[sizes[i]];
			if (dictFile != null) {
				dictFile.seek(offsets[i]);
				dictFile.readFully(data);
			} else if (dictData != null) {
				System.arraycopy(dictData, (int) offsets[i], data, 0, data.length);
			} else {
				return null;
			}
			return toHtml(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Turns the entry's data fields into one HTML string. */
	private String toHtml(byte[] data) {
		String types = info.get("sametypesequence");
		StringBuilder html = new StringBuilder();
		int p = 0;
		int field = 0;
		while (p < data.length) {
			char type;
			boolean last;
			if (types != null && types.length() > 0) {
				if (field >= types.length()) break;
				type = types.charAt(field);
				last = field == types.length() - 1;
			} else {
				type = (char) data[p++];
				last = false;
			}
			field++;
			int start = p;
			int end;
			if (Character.isUpperCase(type)) {
				// binary data: sound, picture... not shown
				if (last) {
					end = data.length;
				} else {
					int size = readInt(data, p);
					start = p + 4;
					end = start + size;
				}
				p = end;
				continue;
			}
			if (last) {
				end = data.length;
				p = end;
			} else {
				end = p;
				while (end < data.length && data[end] != 0) end++;
				p = end + 1;
			}
			String text = new String(data, start, end - start, StandardCharsets.UTF_8);
			if (html.length() > 0) html.append("<br/>");
			if (type == 'h' || type == 'g' || type == 'x') {
				html.append(text);
			} else if (type == 'r') {
				for (String res : text.split("\n")) {
					if (res.startsWith("img:")) html.append("<img src='").append(escape(res.substring(4))).append("'/>");
				}
			} else if (type == 't') {
				html.append("[").append(escape(text)).append("]");
			} else {
				html.append(escape(text).replace("\n", "<br/>"));
			}
		}
		return html.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
