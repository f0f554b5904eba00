/*
 * Edits the free-text note attached to one word in WordListManager's notes list. Callers set the
 * word, and optionally a listener, a context and focusOnShow, before the dialog is shown.
 * onCreateView reads these once to build the title, load the existing note and decide whether to
 * raise the keyboard. Notes are stored with "<br/>" in place of line breaks and are converted both
 * ways here. Done writes or removes the entry, saves the list, calls the listener and dismisses;
 * Cancel only dismisses.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;

import java.util.HashMap;
import java.util.Map;

public class NoteDialog extends DialogFragment {
	
	/**
	 * Stays empty until setWord is called; onCreateView uses it for both the title and the notes
	 * lookup.
	 */
	String word = "";
	String defaultTitle = "Notes";
	EditText noteEditText;
	
	public void setWord(String word) {
		this.word = word;
		
	}
	public interface OnNoteSavedListener {
		void onNoteSaved(String word, String notes);
	}
	
	OnNoteSavedListener listener;
	Context context;
	public void setListener(OnNoteSavedListener listener) {
		this.listener = listener;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	
	public NoteDialog() {
		
	}
	boolean focusOnShow = false;
	public void setFocusOnShow(boolean focus)
	{
		focusOnShow = focus;
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		this.getDialog().getWindow().setTitle(getString(R.string.note_title) + " '" + word + "'");
		
		// set text title align left
		TextView title = (TextView)  getDialog().findViewById(android.R.id.title);
		// The platform title view is looked up by id and can be absent, so padding and gravity are
		// applied only when it exists.
		if (title != null)
		{
			title.setPadding(15, 15, 15, 15);
			title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		
        View root = inflater.inflate(R.layout.notes_dialog, container, false);
        
        noteEditText = (EditText) root.findViewById(R.id.editTextNotes);
              
        // Load the existing note of the word
        WordEntry w = WordListManager.getInstance().notes.findWord(word);
        if (w != null)
        {
        	// Stored notes keep "<br/>" where the user typed a line break, so "a<br/>b" is shown
        	// as two lines, "a" and "b".
        	String notes = w.getNotes().replace("<br/>", "\n");
            noteEditText.setText(notes);
		}
        
        Button btnDone= (Button) root.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	String notes = noteEditText.getText().toString();
            	// Nothing is written when the box is empty and the word had no note; an empty box
            	// for a word that had a note removes the word from the notes list instead.
            	if (!notes.equals("") || w != null)
            	{
            		Map<String, Object> extras = new HashMap<String, Object>();

            		String notesString = notes;
                    // Line breaks are stored as "<br/>", so "a\nb" is saved as "a<br/>b"; the
                    // listener still receives the text with real line breaks.
                    notesString = notesString.replace("\n", "<br/>");
            		extras.put("notes", notesString);
            		
            		Map<String,java.util.ArrayList<String> > eventContext = new HashMap<String,java.util.ArrayList<String> >();
            		// an emptied note takes the word out of the notes
            		if (notes.equals(""))
            			WordListManager.getInstance().notes.removeWordQuietly(word);
            		else
    				WordListManager.getInstance().notes.recordWordAndCount(word, null, false, false, extras, eventContext);
    				
    				// save wordlist
    				WordListManager.getInstance().notes.save(true);
        			
    				// trigger listener
            		if (listener != null) {
            			listener.onNoteSaved(word, notes);
            		}
            	}
            	
            	// Reached on every Done tap, whether or not anything was saved.
            	dismiss();
            }
        });
        
        Button btnCancel= (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	dismiss();
            }
        });
        
		// show keyboard
		if (context != null && focusOnShow) {
			// Runs only when both setContext and setFocusOnShow(true) were called before the
			// dialog was shown.
			showKeyboard(context);
		}
		

        return root;
    }
    
    private void showKeyboard(final Context context) {
    	noteEditText.requestFocus();
    	
        // The keyboard request is posted to the edit text with a 100 ms delay, so it runs after
        // onCreateView has returned and the view sits in the dialog.
        noteEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteEditText, 0);
            }
        }, 100);
    }
    
	@Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // The dialog is 400 dp wide, narrowed to 300 dp when DictBoxUtils.screenType is 0; the
        // height follows the content.
        int width  = (int) DictBoxUtils.dpToPx(400);
        if (DictBoxUtils.screenType == 0)
        {
        	width = (int) DictBoxUtils.dpToPx(300);
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        
        super.onResume();
    }



}
