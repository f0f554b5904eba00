/*
 * Keeps the ordered list of dictionaries the app searches and runs every lookup over it.
 * Dictionaries are found as .ifo files under storage directories, joined by built-in sources,
 * sorted by a per-dictionary index stored in preferences, and reordered by user moves that store
 * the new order and re-sort. Searches, suggestions, plain-text meanings and language guesses walk
 * the list in that order. A background task caches meanings by word. Static helpers unpack
 * dictionary packs from assets or an OBB file into the predicts folder. All access to dicts locks
 * on the list itself, and readers that iterate without the lock work on a shallow copy.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class DictionaryManager {

	/**
	 * Name of the asset folder that installFromObb copies when no OBB file is found.
	 */
	static String dictsFolder = "dicts";
	/**
	 * The ordered dictionary list, where index 0 is searched first. Every write to it locks on the
	 * list.
	 */
	ArrayList<BaseDictionary> dicts = null;
	boolean silent;
	public UserDict userDict;
	/**
	 * debugDict and cameraDict are assigned by createDict as a side effect. loadDir keeps them out
	 * of dicts and only loads them.
	 */
	public GoogleDictionary debugDict;
	public PosDictionary cameraDict;
	public UrbanDictionarySource urbanDict;
	public WikipediaDictionary wikipediaDict;
	public ImageCache pictureDict;
    /**
     * Set for the duration of installFromAssets or installFromObb. Either method returns at once
     * while it is true.
     */
    public static boolean installing = false;
	public DictionaryManager(boolean silent) {
		this.silent = silent;
		dicts = new ArrayList<BaseDictionary>();
	}

	public DictionaryManager() {
		dicts = new ArrayList<BaseDictionary>();
	}

	/**
	 * The built-in fields are nulled because loadDir only recreates userDict, urbanDict,
	 * wikipediaDict and pictureDict when the field is null. debugDict and cameraDict are not
	 * reset.
	 */
	public void loadDictionaries() {
		dicts.clear();
		userDict = null;
		urbanDict = null;
		wikipediaDict = null;
		pictureDict = null;
		boolean hasStorage = DictBoxApp.getInstance().hasStoragePermission();
		//load embedded dicts
		new File(getPredictsPath(true)).mkdirs();
		new File(getExtraDictsPath(true)).mkdirs();
		// In each branch, only the last loadFromDir call made gets silent true, so the built-ins
		// are added, sorted and saved once, provided that directory exists.
		if (DictBoxApp.isUpgraded() && DictBoxApp.getInstance().getLanguageCode().equals("en")) {
			loadFromDir(DictBoxApp.getAppDataDir(), !hasStorage);
		} else {
			loadFromDir(getPredictsPath(true), false);
			loadFromDir(getExtraDictsPath(true), !hasStorage);
		}
		//load external dicts
		if (DictBoxApp.getInstance().hasStoragePermission()) {
			new File(DictBoxApp.getExternalRootDir()).mkdirs();
			loadFromDir(DictBoxApp.getExternalRootDir(), true);
		}
	}
	/**
	 * Counts the dicts whose isAvailable() returns false, leaving out userDict.
	 */
	public int countEnabled() {
		synchronized (dicts) {
			int total = 0;
			for (BaseDictionary dict : dicts) {
				if (!dict.isAvailable()) {
					if (dict != userDict) {
						total++;
					} 
				}
			}	
			
			return total;
		}
	}
	
	public static synchronized DictionaryManager getInstance() {
		return DictBoxApp.getInstance().dictionaryManager;
	}
	/**
	 * Clears each dict's position. The list order and the stored "dorder-" values are left as they
	 * are.
	 */
	public void resetOrder() {
		synchronized (dicts) {
			for (BaseDictionary d: dicts) {
				d.setPosition(null);
			}
		}
		
	}
	public static GoogleDictionary getDebugDict() {
		return getInstance().debugDict;
	}
	public static PosDictionary getCameraDict() {
		return getInstance().cameraDict;
	}
	
	/**
	 * For example, id "abc" gives "ddisabled-abc".
	 */
	String disabledKey(String dictId) {
		return String.format("ddisabled-%s",dictId);
	}
	public boolean isDisabled(String dictId) {
		String key = disabledKey(dictId); 
		boolean disabled = false;
		// Any exception from the read is printed and leaves the result false.
		try {
			disabled =  DictBoxApp.getPreferences().getBoolean(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("","key: "+key+" disabled: "+disabled);
		return disabled;
	}
	/**
	 * Stores !enabled under the "ddisabled-" key; true (enabled) calls load(), false calls unload().
	 */
	public void setDictEnabled(StarDict dict, boolean enabled) {
		String key = disabledKey(dict.getDictionaryId());
		
		try {
			// The flag is written before load or unload runs. A JSONException from put skips both.
			DictBoxApp.getPreferences().put(disabledKey(dict.getDictionaryId()), !enabled);
			if (enabled) {
				dict.load();
			} else {
				dict.unload();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns the first dict with an equal id, or null. Callers that already hold the lock can
	 * call it, because Java monitors are reentrant.
	 */
	public BaseDictionary findDict(String dictId) {
		synchronized (dicts) {
			for (BaseDictionary dict: dicts) {
				if (dict.getDictionaryId().equals(dictId)) {
					return dict;
				}
			}
			
			return null;	
		}
		
	}
	public void moveToTop(String dictId) {
		synchronized (dicts) {
			BaseDictionary dict = findDict(dictId);
			if (dict != null) {
				dicts.remove(dict);
				// After saveOrder every dict has a stored index equal to its position, so the
				// sortDicts that follows keeps the order just built.
				dicts.add(0,dict);
				saveOrder();
				sortDicts();	
			}
		}
		
	}
	/**
	 * Finds id's row in data, takes the row after it and moves the dict to that neighbour's index
	 * in dicts, one place down. If id isn't in data, index stays -1 and row 0 is used. The move
	 * needs movingTo > 0.
	 */
	public void moveDown(String id, List<DictionaryEntry> data) {
		if (data == null) return;
		synchronized(data) {
			synchronized (dicts) {
				BaseDictionary dict = findDict(id);
				// This is -1 when findDict returns null.
				int oldIndex = dicts.indexOf(dict);
				int index = -1;
				for (int i = 0; i < data.size(); i++) {
					DictionaryEntry de = data.get(i);
					if (de.dictionary == null || de.dictionary.getDictionaryId() == null)
						continue;
					if (de != null && de.dictionary != null && de.dictionary.getDictionaryId() != null && de.dictionary.getDictionaryId().equals(id)) {
						index = i;
						break;
					}
				}
				int movingTo = -1;
				if (index+1 >= 0 && index +1 <= (data.size() - 1) && data.get(index +1) != null && data.get(index +1).dictionary != null) {
					String dictToSwap = data.get(index+1).dictionary.getDictionaryId();
					if (dictToSwap == null) {
						//skip
					} else {
						BaseDictionary dict2 = findDict(dictToSwap);
						if (dict2 != null) {
							movingTo = dicts.indexOf(dict2); 
						}
					}
				}
				
				// moveDict removes the dict first and then inserts it at the target's old index.
				// For example, dicts [A, B, C] with the row after A showing B gives oldIndex 0 and
				// movingTo 1, and the result is [B, A, C].
				if (dicts.size() > 1 && oldIndex >= 0 && movingTo > 0 ) {
					moveDict(oldIndex,movingTo);
				}		
			}
		}
	}
	/**
	 * Same, using the row before id's row, one place up; here the move needs oldIndex > 0.
	 */
	public void moveUp(String id, List<DictionaryEntry> data) {
		if (data == null) return;
		synchronized(data) {
			synchronized (dicts) {
				BaseDictionary dict = findDict(id);
				int oldIndex = dicts.indexOf(dict);
				int index = -1;
				for (int i = 0; i < data.size(); i++) {
					DictionaryEntry de = data.get(i);
					if (de.dictionary == null || de.dictionary.getDictionaryId() == null)
						continue;
					if (de != null && de.dictionary != null && de.dictionary.getDictionaryId() != null && de.dictionary.getDictionaryId().equals(id)) {
						index = i;
						break;
					}
				}
				int movingTo = -1;
				// When id is not found, index stays -1, this test fails, and no move happens.
				if (index-1 >= 0 && data.get(index -1) != null && data.get(index -1).dictionary != null) {
					String dictToSwap = data.get(index-1).dictionary.getDictionaryId();
					if (dictToSwap== null) {
						//skip
					} else {
						BaseDictionary dict2 = findDict(dictToSwap);
						if (dict2 != null) {
							movingTo = dicts.indexOf(dict2); 
						}
					}
				}					
				// For example, dicts [A, B, C] with the row before C showing B gives oldIndex 2
				// and movingTo 1. Removing C leaves [A, B], and inserting at 1 gives [A, C, B].
				if (dicts.size() > 1 && oldIndex > 0 && movingTo >= 0 ) {
					moveDict(oldIndex, movingTo);
				}		
			}
		}
	}
	/**
	 * False when id is in the first row, or in the row below an OnlineTranslatorDictionary first row.
	 * A null or empty list allows the move.
	 */
	public boolean canMoveUp(String id,List<DictionaryEntry> data) {
		if (data != null && data.size() > 0) {
			DictionaryEntry de = data.get(0);
			
			if (de.dictionary != null) {
				if (de.dictionary instanceof OnlineTranslatorDictionary) {
					// With a translator in row 0, the row after it is treated as the first movable
					// row.
					return data.size() > 1 && !data.get(1).dictionary.getDictionaryId().equals(id);
				} else  if (de.dictionary.getDictionaryId().equals(id)) {
					return false;
				}
			}
		}
		return true;
		
	}
	public boolean isNotImageCache(BaseDictionary dict) {
		return !(dict instanceof ImageCache);
	}
	/**
	 * False when id is in the last row.
	 */
	public boolean canMoveDown(String id, List<DictionaryEntry> data) {
		if (data != null && data.size() > 0) {
			DictionaryEntry de = data.get(data.size()-1);
			
			if (de.dictionary != null) {
				if (de.dictionary.getDictionaryId().equals(id)) {
					return false;
				} else if(de.dictionary instanceof OnlineTranslatorDictionary) {
					de = data.get(data.size()-1);
					if (de.dictionary != null) {
						if (de.dictionary.getDictionaryId().equals(id)) {
							return false;
						}
					}
				} 
				
			}
		}
		return true;
	}
	/**
	 * Returns false only when the last row's dict has this id, the same as the first check in
	 * canMoveDown.
	 */
	public boolean canMoveBack(String id,List<DictionaryEntry> data) {
		if (data != null && data.size() > 0) {
			DictionaryEntry de = data.get(data.size()-1);
			
			if (de.dictionary != null && de.dictionary.getDictionaryId().equals(id)) {
				return false;
			} 
		}
		return true;
		
	}
	/**
	 * Returns the sourceLang of the first dict in list order that indexes the word and has a
	 * sourceLang. Returns null when none does.
	 */
	public String findLanguage(String word) {
		synchronized (dicts) {
			for (BaseDictionary dict : dicts) {
				if (dict.indexOf(word) >= 0 && dict.sourceLang != null) {
					return dict.sourceLang;
				}
			}
			return null;
		}
		
		
	}
	/**
	 * For example, id "abc" gives "dorder-abc".
	 */
	String orderKey(String dictId) {
		return String.format("dorder-%s",dictId);
	}
	

	List<BaseDictionary> copyDicts() {
		List<BaseDictionary> copy= new ArrayList<BaseDictionary>();
		
		synchronized (dicts) {
			// ArrayList.clone is shallow. The dict objects are shared, but callers can iterate the
			// copy without the lock while other threads add to or remove from dicts.
			copy= (List<BaseDictionary>)dicts.clone();
		}
		return copy;
	}
	/**
	 * With no pictureDict loaded, a new ImageCache is returned on each call and not kept.
	 */
	public ImageCache getPictureDict() {
		if (pictureDict != null) {
			return pictureDict;
		}
		return new ImageCache();
	}
	/**
	 * Stores each dict's current index under orderKey, so [A, B, C] stores 0, 1, 2.
	 */
	void saveOrder() {		
		// Works from a copy, so a concurrent change to dicts during the preference writes does not
		// disturb the loop.
		List<BaseDictionary> dd = copyDicts();
		String prefKey = "";
		for (int i=0;i<dd.size();i++) {
			prefKey = orderKey(dd.get(i).getDictionaryId());
			
			try {
				DictBoxApp.getPreferences().put(prefKey, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public boolean hasDict(String dictId) {
		synchronized (dicts) {
			for (StarDict dict:dicts) {
				if (dict.getDictionaryId().equals(dictId)) {
					return true;
				}
			}
			
			return false;	
		}
		
	}
	
	public BaseDictionary createDict(String dictId, boolean silent) {
		BaseDictionary dict = null;
		// The tests run in this order, so an id containing both "sents_" and "dbgdict" becomes an
		// ExampleDictionary. loadDir passes the absolute path without its extension, so a marker
		// anywhere in that path counts.
		if (dictId.indexOf("sents_") >= 0) {
			dict = new ExampleDictionary(dictId, silent);
		} else if(dictId.indexOf("dbgdict") >= 0) {
			debugDict = new GoogleDictionary(dictId,silent);
			dict = debugDict;
		} else if(dictId.indexOf("dbg_cam") >= 0) {
			cameraDict = new PosDictionary(dictId,silent);
			dict = cameraDict;
		}else {
			dict = new BaseDictionary(dictId, silent);
		}
		return dict;
	}
	public void loadFromDir(String dir, boolean silent) {
		loadDir(dir, silent, false);
	}
	/**
	 * Loads the dictionaries whose .ifo files are found under the given directory.
	 * @param dir
	 * @param silent also add the built-in dictionaries and re-sort
	 * @param newlyInstalled place dictionaries without a saved order before the picture dictionary
	 */
	public void loadDir(String dir, boolean silent, boolean newlyInstalled) {
		 File d = new File(dir);
		 if (!d.exists() || !d.isDirectory()) {
			 return;
		 }
		 File info = null;
		 final String IFO = "ifo";
		 BaseDictionary dict = null;
		 List<BaseDictionary> dictsToAppend = new ArrayList<BaseDictionary>();
		 Map<String, BaseDictionary> collationDicts = new HashMap<String, BaseDictionary>();
		 // A null extension filter with recursion set walks every file in every subfolder.
		 Iterator<File> it=FileUtils.iterateFiles(d,null,true);
		 while (it.hasNext()) { 
			   info = it.next();
				   // Names starting with "." are skipped even when they end in .ifo.
				   if ( (FilenameUtils.getExtension(info.getName()).equals(IFO)) && (info.getName().indexOf(".") != 0)
						   ){
					   
					   String fileName = FilenameUtils.getBaseName(info.getName());
				
					   // Each dict is created with silent false, whatever this call's silent
					   // argument is.
					   dict = createDict(FilenameUtils.removeExtension(info.getAbsolutePath()), false);	
					   // The debug and camera dicts live only in their fields. They are loaded
					   // after the loop and are not appended.
					   if (dict == debugDict || dict == cameraDict) {
						   continue;
					   }
					   // Dicts with collation set are never added to dicts. They are only reachable as
					   // collationDict of a loaded dict whose collationId equals their id.
					   if (dict.collation != null) {
						   collationDicts.put(dict.getDictionaryId(), dict);
					   } else {
						   dictsToAppend.add(dict);
					   }
				   }			
		 }
		    
		   for (BaseDictionary dx : dictsToAppend) {
			   // A dict whose id is already loaded is skipped, so among the directories
			   // loadDictionaries scans, the first to hold a given dict wins.
			   if (!hasDict(dx.getDictionaryId())) {
					if (!isDisabled(dx.getDictionaryId())) {
						// A disabled dict still joins dicts but stays unloaded, so search and
						// suggest pass over it through isLoaded.
						dx.load();
					}
					if (dx.collationId != null) {
						//find parent
						BaseDictionary parentd = collationDicts.get(dx.collationId);
						if (parentd != null) {
							dx.collationDict = parentd;
							// The collation dict is loaded whenever a child names it, even when
							// the child itself is disabled.
							parentd.load();
						}
					}
					synchronized(dicts) {
						dicts.add(dx);
					}

					if (newlyInstalled) {
						String orderPrefKey = orderKey(
								(dx).getDictionaryId());
						// optInt returns -1 when no order is stored. Only such dicts are placed
						// one before the picture dict; for example, a picture position of 5 gives
						// 4.
						if (DictBoxApp.getPreferences().optInt(orderPrefKey,
								-1) == -1) {
							if (pictureDict != null) {
							Log.v("x", "y");
							dx.setPosition(pictureDict.getPosition()-1);
							}
						}
					}
				}
			} 
		 // These fields outlive loadDictionaries, so once created they are loaded again on every
		 // loadDir call, whatever the folder holds.
		 if (debugDict != null) {
			 debugDict.load();
		 }
		 if (cameraDict != null) {
			 cameraDict.load();
		 }
		 
		 if (silent) {
			 // Each built-in is created only while its field is null, so repeated silent passes do
			 // not add duplicates.
			 if (userDict == null) {
				 userDict = new UserDict();		
				 synchronized(dicts) {
					 dicts.add(userDict);
				 }
			 }
			 // urbanDict is left out for packages containing "dictboxur" and for the kid app.
			 if (urbanDict == null && DictBoxApp.getInstance().getPackageName().indexOf("dictboxur") < 0 && !DictBoxApp.isKidApp()) {
				 if (!AppKeys.defaultEnabled || DictBoxApp.isUpgraded()) {
					 urbanDict = new UrbanDictionarySource();
					 synchronized(dicts) {
						dicts.add(urbanDict);
					 }
				}
			 }
			 if (wikipediaDict == null) {
				 // In the kid app the Wikipedia source is still created but never added. The
				 // non-null field stops later passes from creating it again.
				 wikipediaDict = new WikipediaDictionary("en","x","y");
                 if( ! DictBoxApp.isKidApp())
                 {
					 synchronized(dicts) {
						 dicts.add(wikipediaDict);
					 }
				 }

			 }
             if (pictureDict == null) {
                 pictureDict = new ImageCache();
                 synchronized(dicts) {
                     dicts.add(pictureDict);
                 }
             }
			 // Sorting first gives dicts without a stored index their fallback priority. saveOrder
			 // then stores the resulting positions for every dict.
			 sortDicts();
			 saveOrder();
		 }
	   
	}
	/**
	 * Lower sorts first. A stored "dorder-" index wins, and the fallback below runs only when
	 * reading it throws. In the fallback, userDict gets -1; sourceLang equal to the app language with targetLang
	 * "en" gets 4; targetLang equal to the app language with sourceLang "en" gets 3; both "en" gets 20;
	 * DefaultDictionary gets 50; anything else gets 10; then priorityOffset is added. Example: app
	 * language "vi", sourceLang "vi", targetLang "en", priorityOffset 0 gives 4. Since saveOrder stores an index for every dict, the
	 * fallback only shapes dicts that have never been saved.
	 */
	int getPriority(StarDict dict) {
		String orderPrefKey = orderKey(dict.getDictionaryId());
		int score = 10;
		Log.v("dictid", dict.getDictionaryId());		
		try {
			score = DictBoxApp.getPreferences().getInt(orderPrefKey);
		} catch (Exception e) {
			if (dict == userDict) {
				score = -1;
			} else if (dict.sourceLang != null && dict.targetLang != null) {
				if (dict.sourceLang.equals(DictBoxApp.getInstance().getLanguageCode()) && dict.targetLang.equals("en")) {
					score = 4;
				} else if (dict.targetLang.equals(DictBoxApp.getInstance().getLanguageCode()) && dict.sourceLang.equals("en")) {
					score = 3;
				} else if (dict.sourceLang.equals("en") && dict.targetLang.equals("en")) { //e->e
					score = 20;
				}
			} else if (dict instanceof DefaultDictionary) {
				score = 20;
			}
			// This replaces any score set above for a DefaultDictionary, before the offset is
			// added.
			if (dict instanceof DefaultDictionary) {
				score = 50;
			}

			score += dict.priorityOffset;
		}
		
		return score;
	}
	/**
	 * Returns a negative value when dict1 should come first. Each call reads the stored order
	 * twice.
	 */
	int comparePriority(StarDict dict1, StarDict dict2) {
		return  (getPriority(dict1) - getPriority(dict2));
	}
	
	public List<BaseDictionary> getDicts() {
		return copyDicts();
	}
	/**
	 * newIndex counts positions after the removal, so moving index 0 to 2 in [A, B, C] gives [B,
	 * C, A].
	 */
	public void moveDict(int oldIndex, int newIndex) {
		synchronized (dicts) {
			BaseDictionary movingDict = dicts.get(oldIndex);
			dicts.remove(movingDict);
			dicts.add(newIndex, movingDict);

			saveOrder();
			sortDicts();
		}
	}
	public void moveBefore(String dictId, StarDict select) {
		synchronized (dicts) {
			BaseDictionary movingDict = null;
			int oldIndex = 0;
			for (int i = 0; i < dicts.size(); i++) {
				if (dicts.get(i).getDictionaryId().equals(dictId)) {
					movingDict = dicts.get(i);
					// The dict is removed before select is looked up, so index refers to the
					// shortened list. For example, moving C before A in [A, B, C] gives [A, B],
					// then index 0, then [C, A, B].
					dicts.remove(i);
					oldIndex = i;

					break;
				}
			}
			if (movingDict ==  null) {
				return;
			}
			int index = dicts.indexOf(select);
			if (index >= 0) {
				dicts.add(index, movingDict);
				saveOrder();
				sortDicts();
			} else {
				// select isn't in dicts (the translator row): the dict goes back where it was
				dicts.add(oldIndex, movingDict);
				Log.d("","can't find dict to sort");
			}
		}
		
	}
	/**
	 * An exchange sort that compares position i with every later position and swaps when the
	 * earlier one has a higher priority. For example, priorities [10, 4, -1] become [4, 10, -1],
	 * then [-1, 10, 4], then [-1, 4, 10]. Equal priorities are not swapped. The returned list is
	 * the live dicts, not a copy.
	 */
	public List<BaseDictionary> sortDicts() {
		synchronized (dicts) {
			for (int i=0; i< dicts.size();i++)  {
				int realMin = i+1;
				for (int j=realMin;j< dicts.size(); j++) {
					//if dict1 <= dict2, no need to move;
					StarDict dict1 = dicts.get(i);
					StarDict dict2 = dicts.get(j);
					if (comparePriority(dict1,dict2) > 0) {
						BaseDictionary tmp = dicts.get(i);
						dicts.set(i,dicts.get(j));
						dicts.set(j,tmp);
					}			
				}
			}
			return dicts;
		}
		
	}

	/**
	 * Adds a speaker control in front of the meaning. English with hasSpeaker gets three accent
	 * spans (US, GB, AU). Any other case with a lang gets one button that passes id to
	 * onDictSpeakerClicked. Ids containing "sents" get none. With a null lang, only a leading
	 * space is added.
	 */
	public String wrapMeaning(String meaning, String lang, String id, boolean hasSpeaker) {
		if (meaning == null || meaning.length() == 0) return "";
		String speakerControl = "";
		if (lang != null) {
			String format = "<div class='procont' style='float:right;display:block;'><input class='button-dict-speaker' onclick='onDictSpeakerClicked(\"%s\")'/></div>";
			if (lang.equals("en") && hasSpeaker && id.contains("sents") == false) {
				format = "<div class='procont' style='float:right;display:block;'> <span lang='en-US' onclick=''>us<input class='b-sspk-ex'/></span> <span lang='en-GB' onclick=''> uk<input class='b-sspk-ex'/></span> <span lang='en-AU' onclick=''> au<input class='b-sspk-ex'/></span></div>";
				speakerControl = format;
			} else if (id.contains("sents") == false) {
				speakerControl = String.format(format, id);
			}
			
		}
		
		return String.format("%s %s", speakerControl,meaning);
	}

	public List<DictionaryEntry> searchAll(String query) {
		return search(query,true);
	}
	public List<DictionaryEntry> search(String query, boolean smart) {
		ArrayList<DictionaryEntry> results = new ArrayList<DictionaryEntry>();
		if (query == null) {
			return results;
		}
		// NFC folds decomposed input into composed characters before the dictionaries are asked.
		query = Normalizer.normalize(query, Form.NFC);

		List<BaseDictionary> dd = copyDicts();
		for (BaseDictionary dict : dd) {
			// Unloaded dicts, including disabled ones, give no entry.
			if (!dict.isLoaded()) continue;
			String dictMean = dict.getDefinitionHtml(query);
			List<String> words = dict.getRelatedWords(query);
			
				// An entry is kept when the query itself has a meaning or getRelatedWords() returns words. Its
				// children hold only those words whose own getDefinitionHtml() is non-empty.
				if (dictMean != null || words.size() > 0) {
					if (dictMean == null) dictMean = "";
					DictionaryEntry de = new DictionaryEntry();
					de.definitionHtml = dictMean;
					de.word = query;
					de.dictionary = dict;
					List<DictionaryEntry> sub = new ArrayList<DictionaryEntry>();
					for (String word : words) {
						String cur = dict.getDefinitionHtml(word);
						if (cur == null || cur.length() <=0) continue;
						DictionaryEntry d = new DictionaryEntry();
						d.dictionary = dict;
						d.children = null;
						d.word = word;
						d.definitionHtml = cur;
						sub.add(d);
					}
					de.children = sub;
					results.add(de);		
				}
			
		}
		String lastLang = null;
		if (smart) {
			boolean hasSpeaker = true;
			for (DictionaryEntry de : results) {
				// lastLang is set only by the first wrapped entry, so every later entry with a
				// different sourceLang is also wrapped. hasSpeaker turns false after the first
				// English wrap. For example, the langs [en, vi, en] give en with three accents,
				// then vi with one button, and the second en is left as it is.
				if (de.dictionary.sourceLang != null && !de.dictionary.sourceLang.equals(lastLang)) {
					de.definitionHtml = wrapMeaning(de.definitionHtml, de.dictionary.sourceLang, de.dictionary.getDictionaryId(), hasSpeaker);
					if (de.dictionary.sourceLang != null && de.dictionary.sourceLang.equals("en")) {
						hasSpeaker = false;
					}
					lastLang = (lastLang == null) ?  de.dictionary.sourceLang :  lastLang;
				}
			}
		}
		return results;
	}
	
	/**
	 * query must not be null, since Normalizer throws on it. When preferred is set, only dicts
	 * whose sourceLang equals it are asked. Hits are sorted ignoring case.
	 */
	public List<WordHit> suggest(String query, String preferred) {
		query = Normalizer.normalize(query, Form.NFC);
		
		List<WordHit> joinedResult = new ArrayList<WordHit>();
		List<BaseDictionary> dd = copyDicts();
		for (BaseDictionary dict : dd) {
			if (!dict.isLoaded()) continue;
			// A dict with a null sourceLang is skipped whenever preferred is set.
			if (preferred != null && !preferred.equals(dict.sourceLang)) continue; 
			List<String> result = dict.getSuggestions(query);
			for(String s: result) {
				WordHit wh = new WordHit(s,dict);
				// Duplicate detection relies on WordHit's equals.
				if (joinedResult.contains(wh)) continue;
				joinedResult.add(wh);
			}	
		}
		
		Collections.sort(joinedResult, new WordComparator());
		
        return joinedResult;
	}
	
	/**
	 * A raw Comparator that casts both arguments to WordHit, so any other element type throws
	 * ClassCastException.
	 */
	public class WordComparator implements Comparator {

	    @Override
	    public int compare(Object o1, Object o2) {
	        return compareWords((WordHit) o1, (WordHit) o2);
	    }
	 
	    public int compareWords(WordHit a, WordHit b) {
	        return a.word.compareToIgnoreCase(b.word);
	    }
	 
	}	

	/**
	 * Copies through a 1 KB buffer until read returns -1. Neither stream is closed here.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException
     {
         byte[] buffer = new byte[1024];
         int bytesRead;
         while ((bytesRead = input.read(buffer)) != -1)
         {
             output.write(buffer, 0, bytesRead);
         }
     }
	
	private static void copyAsset(AssetManager assetManager,
		        String fromAssetPath, String toPath, long size) {

				InputStream in = null;
				OutputStream out = null;
				try {
				    in = assetManager.open(fromAssetPath);
				    out = new FileOutputStream(toPath);
                    copyStream(in,out);
				    in.close();
				    in = null;
				    out.flush();
				    out.close();
				    out = null;

				} catch (Exception e) {
					Log.e("tag", e.getMessage());
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}

		}
	public static void copyAssetsDir(AssetManager assetManager, String destPath, String assetPath, int level) {
	    try {
	        // AssetManager.list returns an empty array for a file, which sends it to the file
	        // branch below.
	        String[] list = assetManager.list(assetPath);

	        if (list.length > 0) {

	        	new File(destPath+File.separator+assetPath).mkdirs();
	            for (int i = 0; i < list.length; ++i) {
	            	
	            	// At level 0 the child names are used bare. From level 1 on, they are joined
	            	// to assetPath, so the target path repeats the asset path under destPath.
	            	if (level >= 1) {
	            		copyAssetsDir(assetManager, destPath, assetPath+"/"+list[i],level+1);
	            	} else {
	            		copyAssetsDir(assetManager, destPath, list[i],level+1);
	            	}
	            }
	        } else {
	        	// openFd throws an IOException for compressed assets. The catch below then only
	        	// logs, and that file is not copied.
	        	AssetFileDescriptor fileDescription = assetManager.openFd(assetPath);
	            long size = fileDescription.getLength();
	            fileDescription.close();
      
		        String toFile = destPath+File.separator+assetPath;
		        
		        //strip the .mp3 extension from the target file
		        if (assetPath.endsWith(".mp3")) toFile = toFile.substring(0, toFile.length()-4);

		        boolean doCopy = false;
		        File f = new File(toFile);
		        if (!f.exists()) {
		        	doCopy = true;
		        } else {
		        	// A file is copied only when it is missing or shorter than the asset. A target
		        	// of equal or greater length is left as it is.
		        	if (f.length() < size) {
			        	doCopy = true;
		        	}
		        }
		        if (doCopy) {
		        	copyAsset(assetManager, assetPath, toFile,size);
		        }
	        }
	    } catch (IOException ex) {
	        Log.v("exception","list error:" + assetPath);
	    }
	}
	public static synchronized void installFromAssets(Context context, RateListener listener, boolean copyFromAssets) {
			
    	Log.d("text","checkToInstallDictsFromAsset");
    	if (DictionaryManager.installing) {
    		Log.v("","installing, quit");
    		return;
    	}
        // When copyFromAssets is false, the method only sets and clears this flag.
        DictionaryManager.installing = true;
         AssetManager am = context.getAssets();
         if (copyFromAssets) {
	    	 String filesDir = DictBoxApp.getInstance().getInternalFilesDir();
	    	 Log.d("text","checkToInstallDictsFromAsset:"+filesDir);
	
	         String toFolder = getPredictsPath(true);
	    	
	        try {
	        if (!new File(filesDir).exists()) {
	        	new File(filesDir).mkdirs();
	
	        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    	// The temporary folder is emptied first, so files from an earlier run are not moved
	    	// with the new ones.
	    	String tmpPath = filesDir+"/tmp/dicts";
	    	try {
				File tempDir = new File( tmpPath );

				FileUtils.deleteQuietly(tempDir);
				FileUtils.forceMkdir(tempDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	    InputStream stream = null;
    	    try
    	    {
    	        stream = am.open("dicts/dicts.zip");
    	    }
    	    catch (IOException e)
    	    {
    	        e.printStackTrace();
    	    }
    	    
    	    if (stream != null) {
    	    	ZipExtractor zip = new ZipExtractor();
    	    	zip.unzipStream(stream, new File(tmpPath), listener);
    	    
    	    	// FileUtils.moveDirectory fails when the destination exists, so the old predicts
    	    	// folder is deleted before the move.
    	    	FileUtils.deleteQuietly(new File(toFolder));
    			try {
    				FileUtils.moveDirectory(new File(tmpPath), new File(toFolder));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    	    }
         }
    	    DictionaryManager.installing = false;
	}

	public static synchronized void installFromObb(Context context, RateListener listener, boolean useAssets) {

		if (DictionaryManager.installing) {
			Log.v("","installing, quit");
			return;
		}
		DictionaryManager.installing = true;
		AssetManager am = context.getAssets();

        // A path found by scanning the OBB folder is used unless the exact versioned path exists,
        // in which case that path wins.
        String filePath = findObbFile();
		if (hasObb()) {
			
			filePath = getObbPath(DictBoxApp.getInstance());
		}
		if (filePath != null && new File(filePath).exists()) {
			String filesDir = DictBoxApp.getInstance().getExternalDataDir();
			// getPredictsDir is the same as getPredictsPath(false), the external predicts folder.
			String toFolder = getPredictsDir();

			try {
				if (!new File(filesDir).exists()) {
					new File(filesDir).mkdirs();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String tmpPath = filesDir+"/tmp/dicts";
			try {
				File tempDir = new File( tmpPath );

				FileUtils.deleteQuietly(tempDir);

				FileUtils.forceMkdir(tempDir);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ZipExtractor zip = new ZipExtractor();
			zip.unzipFile(new File(filePath), new File(tmpPath), listener);


			//update dictionaries
			FileUtils.deleteQuietly(new File(toFolder));
			try {
				FileUtils.moveDirectory(new File(tmpPath), new File(toFolder));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { //no obb, copy from assets
			if (useAssets) {
				Log.v(AppKeys.logTag, "copying from assets");
				try {
					String toFolder = getPredictsDir();
					File removed = new File(toFolder);
					FileUtils.forceMkdir(removed);
					// At level 1 the files land under predicts/dicts. For example, the asset
					// "dicts/en/a.ifo" becomes "<predicts>/dicts/en/a.ifo".
					copyAssetsDir(am, getPredictsDir(), dictsFolder, 1);
				} catch (Exception e) {
				}

			}
		}
		
		DictionaryManager.installing = false;
		

	}
	public static String getPredictsDir() {
		return DictBoxApp.getExternalDataDir()+ 
				"/predicts";
	
	}
	/**
	 * internal true gives the internal files directory plus "/predicts". false gives the external
	 * data directory plus "/predicts".
	 */
	public static String getPredictsPath(boolean internal) {
		if (internal ) {
			return DictBoxApp.getInternalFilesDir()+ 
					"/predicts";
		}
		return DictBoxApp.getExternalDataDir()+ 
				"/predicts";
	
	}
	public static String getExtraDictsDir() {
		return DictBoxApp.getExternalDataDir()+ 
				"/extradicts";
	}
	public static String getExtraDictsPath(boolean internal) {
		if (internal ) {
			return DictBoxApp.getInternalFilesDir()+ 
					"/extradicts";
		}
		return DictBoxApp.getExternalDataDir()+ 
				"/extradicts";
	}
	public static String getObbPath(Context context) {
		PackageInfo pInfo = null;
	    try {
	        pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    // For example, versionCode 12 and package p give "<external
	    // storage>/Android/obb/p/main.12.p.obb".
	    String fileName = "main." + pInfo.versionCode + "." + context.getPackageName() + ".obb";
		return String.format("%s/Android/obb/%s/%s",
				Environment.getExternalStorageDirectory().getAbsolutePath(),context.getPackageName(), fileName);
		
	}


	public static boolean hasObb() {
		File f = new File(getObbPath(DictBoxApp.getInstance()));
		return f.exists();
	}

	public static String getObbDir() {
		Context context = DictBoxApp.getInstance();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName();
	}

    //Find obb main.xxxx file
    public static String findObbFile() {
        String path = DictionaryManager.getObbDir();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File c :files) {
                if (c.getName().indexOf("main.") >= 0 && c.getName().indexOf(".obb") >=0 && c.getName().indexOf(DictBoxApp.getInstance().getPackageName()) >= 0) {
                    return c.getAbsolutePath();
                }
            }
        }
        return null;
    }
    static public boolean isSupported() {
        return true;
    }

    /**
     * Only the first dict with this id is handled, and only when isAvailable() is false. Every
     * file in the folder of the dict's files whose name contains dictId is deleted, then the dict leaves dicts.
     */
    public void deleteDict(String dictId) {
			List<BaseDictionary> dd = copyDicts();
			for (BaseDictionary dict: dd) {
				if (dict.getDictionaryId().equals(dictId)) {
					if (!dict.isAvailable()) {
						   String languageHome = FilenameUtils.getFullPathNoEndSeparator(dict.folder);
						   
						   File dir = new File(languageHome);
						   File[] contents = dir.listFiles();
						   for (File f : contents) {
							   if (f.getName().indexOf(dictId) >= 0) {
								   f.delete();  
							   }
						   }
						   synchronized(dicts) {
							   dicts.remove(dict);
						   }
					}
					return;
				}
				
			}
		
	}
	/**
	 * After the first hit, only dicts whose id contains "com_" are tried; a "com_" hit replaces
	 * the earlier one and stops the scan. Example with order [A, com_B]: if both hit, com_B's
	 * result is returned; if com_B misses, A's stands. query is overwritten with its NFC form, so
	 * rv.word holds that form.
	 */
	public DictionaryEntry searchPreferCom(String query, List<String> excludeList) {
		DictionaryEntry rv = null;
		boolean gotLocalResult = false;

		List<BaseDictionary> dd = copyDicts();
		for (BaseDictionary dict: dd) {
			// Exclusion matches whole ids only.
			if (excludeList != null && excludeList.indexOf(dict.getDictionaryId()) >= 0) {
				continue;
			}
			if (dict.getDictionaryId().contains("com_") == false  && gotLocalResult) continue;
			
			String mean;
			try {
				query = Normalizer.normalize(query, Form.NFC);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mean = dict.lookup(query);
			if (mean != null) {
				//we got result
				
				rv = new DictionaryEntry();
				rv.word = query;
				rv.definitionHtml = mean;
				rv.dictionary = dict;
				gotLocalResult = true;	
				if (dict.getDictionaryId().contains("com_")) {
					break;
				}
	
			}
		}
		
		return rv;
		
	}
	/**
	 * Returns the first dict, in list order, whose lookup is non-null, or null when none answers.
	 */
	public DictionaryEntry searchExcluding(String query, List<String> excludeList) {
		DictionaryEntry rv = null;
		
		String mean;
		List<BaseDictionary> dd = copyDicts();
		for (BaseDictionary dict: dd) {
			if (excludeList != null && excludeList.indexOf(dict.getDictionaryId()) >= 0) {
				continue;
			}
			try {
				query = Normalizer.normalize(query, Form.NFC);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mean = dict.lookup(query);
			if (mean != null) {
				//we got result
				
				rv = new DictionaryEntry();
				rv.word = query;
				rv.definitionHtml = mean;
				rv.dictionary = dict;
	
				break;
	
			}
		}   
		
		return rv;
		
	}
	public DictionaryEntry lookup(String query) {
		
		return searchExcluding(query,null);
	}
	// Read by the background lookup task and written on the main thread.
	public Map<String,String> meaningCache = Collections.synchronizedMap(new HashMap<String,String>());
	public boolean hasCachedMeaning(String key) {
		return meaningCache.containsKey(key);
	}
	/**
	 * hasCachedMeaning and this method are separate calls, so a clear between them makes this
	 * return null.
	 */
	public String getCachedMeaning(String key) {
		String v = meaningCache.get(key);
		return v;
	}
	public void clearCache() {
		meaningCache.clear();
	}
	public void clearMeaningCache() {
		meaningCache.clear(); 
	}
	/**
	 * Runs synchronously, unlike fetchMeaning, and uses searchExcluding rather than
	 * searchPreferCom. Elements are removed outright, so with "a<br>b" the text reads "ab", while
	 * MeaningTask gives "a b".
	 */
	public String getMeaningText(String word) {
		List<String> excludeDicts = Arrays.asList("englishwordforms");
		DictionaryEntry de = DictionaryManager.getInstance().searchExcluding(word,excludeDicts);
		String meaning = null;
		if (de != null) {
			//remove img, style, script and line tags

            String[] fakeContentTags = {"img","style","script","br","hr"};
            Document doc = Jsoup.parse(de.definitionHtml);
            //remove hidden div
            Elements ee = doc.select("div");
            for (Element e: ee) {
                // Matches any style containing both substrings, so "display:block;border:none" is
                // removed as well.
                if (e.attr("style") != null && e.attr("style").indexOf("none") >= 0 && e.attr("style").indexOf("display") >= 0) {
                    e.remove();
                    continue;
                }
            }

            try {
            for (String tag: fakeContentTags) {
                Elements els = doc.getElementsByTag(tag);
                for (Element e: els) {
                    e.remove();
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
            }


            meaning = doc.body().text().replace("\n"," ");
		}

		if (meaning == null) {
			meaning = "";
		}
		
		return meaning;
	}

	/**
	 * The callback receives the word, not the meaning. onPostExecute caches the meaning before
	 * calling back, so getCachedMeaning(word) then holds it.
	 */
	public void fetchMeaning(String word, WordListCallback callback) {
		MeaningTask task = new MeaningTask(callback);
		DictBoxUtils.executeAsync(task, new String[]{word});
	}

	public class MeaningTask extends CallbackTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread. The string it returns is what onPostExecute stores in
			// meaningCache.
			return loadMeaning(params);
		}
		WordListCallback wordCallback;
		
		MeaningTask(WordListCallback callback) {
			wordCallback = callback;
		}
		String  word;
		protected String loadMeaning(Object... params) {
			this.word = (String)params[0];
				//try cache
				if (hasCachedMeaning(word)) {
					return DictionaryManager.getInstance().getCachedMeaning(word);
				}
				
				List<String> excludeDicts = Arrays.asList("englishwordforms");
		    	DictionaryEntry de = DictionaryManager.getInstance().searchPreferCom(word,excludeDicts);
		    	String meaning = null;
		    	if (de != null) {
		    		//remove img, style, script and line tags

                    String[] fakeContentTags = {"img","style","script","br","hr"};
                    //check headword
                    String headWord = extractHeadword(de);
                    // For dicts that extractHeadword handles, the headword text is what gets
                    // cached, instead of the stripped definition.
                    if (headWord != null) {
                    	return headWord;
                    }

                    Document doc = Jsoup.parse(de.definitionHtml);
                    //replace hidden div
					Elements ee = doc.select("div");
					for (Element e: ee) {
						if (e.attr("style") != null && e.attr("style").indexOf("none") >= 0 && e.attr("style").indexOf("display") >= 0) {
							// Hidden divs and the tags below become a single space rather than
							// being removed, so the text on either side does not run together.
							e.replaceWith(new TextNode(" "));
							continue;
						}
					}


                    try {
                    for (String tag: fakeContentTags) {
                    	 Elements els = doc.getElementsByTag(tag);
                         for (Element e: els) {
                        	 e.replaceWith(new TextNode(" "));
                         }
                    }
                    } catch (Exception e) {
						e.printStackTrace();
					}


                    meaning = doc.body().text().replace("\n"," ");
		    	}
		    	if (meaning == null) {
	    			meaning = "";
	    		}
		    	
			return meaning;
		}
		
		@Override
		protected void onPostExecute(Object result) {
    		super.onPostExecute(result);
    		// word was set by loadMeaning. An empty meaning is cached too, so later calls for the
    		// same word hit the cache.
    		meaningCache.put(word,(String)result);
    		Log.v("","cached meaning size: "+meaningCache.size());
    		if (wordCallback != null) {
    			wordCallback.onWordSelected(word);
	    	}
    	}
		
		
	}
	private String extractHeadword(DictionaryEntry item) {
		if (item.dictionary != null) {
			// For "hd_en2vi" the first div with class m supplies the headword. An empty text falls
			// through to the "com_" test and then to null.
			if (item.dictionary.getDictionaryId().equals("hd_en2vi")) {
				Document doc = Jsoup.parse(item.definitionHtml);
				Element headword = doc.select("div.m").first();
				if (headword != null) {
					String headwordText = headword.text();
					if (headwordText != null && headwordText.length() > 0) {

						return headwordText;
					}
				}
			}
			if (item.dictionary.getDictionaryId().contains("com_")) {
				Document doc = Jsoup.parse(item.definitionHtml);
				// The selector matches an exact style value, so "font-weight: bold" with a space
				// is not found.
				Element headword = doc.select("span[style=font-weight:bold]").first();
				if (headword != null) {
					String headwordText = headword.text();
					if (headwordText != null && headwordText.length() > 0) {
						
						return headwordText;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Ties keep the earlier dict, and a dict whose getWordCount() is 0 is never picked. skipExtra skips only
	 * ids where "sents" occurs after the first character.
	 */
	BaseDictionary findDictForLang(String lang, boolean skipExtra) {
		//prefer the dictionary with the most words for the language
		synchronized(dicts) {
			BaseDictionary result = null;
			int maxWords = 0;
			for (BaseDictionary dict: dicts ) {
				if (skipExtra && dict.getDictionaryId().indexOf("sents")> 0)  continue;
				if (dict.sourceLang == null || !dict.sourceLang.equals(lang)) continue;
				// The strict comparison keeps the first of equal counts. With maxWords starting at
				// 0, a dict with no words never wins.
				if (maxWords < dict.getWordCount()) {
					result= dict;
					maxWords = dict.getWordCount();
					
				}
			}
			return result;
		}
	}
	/**
	 * Keeps one entry per dict, with duplicates. Two Vietnamese dicts give ["vi", "vi"]. Null and
	 * "en" are dropped.
	 */
	public List<String> getLanguages(boolean skipExtra) {
		List<String> langCodes = new ArrayList<String>();
		synchronized(dicts) {
			for (BaseDictionary dict : dicts) {
				if (skipExtra && dict.getDictionaryId().indexOf("sents")> 0)  continue;
				if (dict.sourceLang == null || dict.sourceLang.equals("en")) continue;
				else {
					langCodes.add(dict.sourceLang);
				}
			}
		}
		return langCodes;
	}
	/**
	 * Same rules as getLanguages, applied to targetLang.
	 */
	public List<String> getTargetLanguages(boolean skipExtra) {
		List<String> langCodes = new ArrayList<String>();
		synchronized(dicts) {
			for (BaseDictionary dict : dicts) {
				if (skipExtra && dict.getDictionaryId().indexOf("sents")> 0)  continue;
				if (dict.targetLang == null || dict.targetLang.equals("en")) continue;
				else {
					langCodes.add(dict.targetLang);
				}
			}
		}
		return langCodes;
	}
	/**
	 * With diff 0, the best language is returned whenever at least one word matched.
	 */
	public String findBestMatch(String text, List<String> langs) {
		return findBestMatchWithRatio(text,langs,0);
	}
	/**
	 * Returns bestLang only when bestCount > diff * secondBestCount. A tie goes to the later language
	 * and pushes the old best into second place. Example with diff 1.5: counts 6 and 4 give 6 > 6,
	 * false, so null. With diff 0, any language with at least one known word wins, and zero known
	 * words always gives null.
	 */
	public String findBestMatchWithRatio(String text, List<String> langs, float diff) {
		// text must not be null, because trim is called on it directly.
		text = text.trim();
		//find the language whose dictionary knows the most words
		List<String> words = splitWords(text);
		int bestCount = 0;
		String bestLang = null;
		int secondBestCount = 0;
		for (String lang : langs) {
			BaseDictionary dict = findDictForLang(lang,true);
			if (dict == null) continue;
			int validWord = 0;
			for (String word : words) {
				if (dict.contains(word)) {
					validWord++;
				}
			}
			// For example, langs [a, b] with counts 3 and 3 end with best b and second 3. Then
			// diff 1 gives 3 > 3, which is false, so null.
			if (validWord >= bestCount) {
				secondBestCount = bestCount;
				bestCount = validWord;
				bestLang = lang;
			} else if (validWord > secondBestCount){
				secondBestCount = validWord;
			}
		}
		
		if (bestCount > diff * secondBestCount) {
			return bestLang;
		}
		return null;
		
	}
	public List<String> splitWords(String text) {
		// Splits on runs of whitespace and . , : ? !. For example, "Hi, there!" gives [Hi, there],
		// because trailing empty tokens are dropped. A leading delimiter gives an empty first
		// token, as ", a" gives ["", a]. The list from Arrays.asList is fixed-size.
		String[] tokens = text.split("(\\s|[.]|[,]|[:]|[?]|[!])+");
		
		return Arrays.asList(tokens);
	}
}
