/*
 * Lists the translation languages whose offline models can be downloaded or removed. onCreateView
 * starts LoadLanguagesTask, which builds the entries off the main thread behind a progress dialog
 * and hands them to showLanguages to create the adapter. Each row's look is read from
 * DictDownloadManager (downloading, installed or neither) every time the row is drawn. Downloads
 * go through that manager; uninstalling deletes the model through FirebaseTranslateModelManager
 * and then marks it uninstalled. Between onStart and onStop the fragment is registered as a
 * download listener, so state changes redraw the list.
 */
package com.dalvifen.dictbox.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateModelManager;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.DictDownloadManager;
import com.dalvifen.dictbox.R;

import java.util.ArrayList;
import java.util.List;

public class OfflineDictsFragment extends Fragment implements DictDownloadManager.DownloadListener {
    
    ListView dictListView;
    LanguageEntry[] languages;
    DictDownloadAdapter adapter;
    LoadLanguagesTask loadTask;
	ProgressDialog progressDialog;

    
    /**
     * One row's data: the language code, its localized display name and the model id passed to
     * DictDownloadManager and FirebaseTranslateRemoteModel.
     */
    private class LanguageEntry
    {
    	public LanguageEntry(String language, String displayName, Integer langId)
    	{
    		this.code = language;
    		this.displayName = displayName;
    		this.langId = langId;
    	}
    	
    	public String code; 
    	public String displayName;
    	public Integer langId;
    }
    
    public class DictDownloadAdapter extends ArrayAdapter<LanguageEntry>
    {
        /**
         * The same array given to ArrayAdapter; click handlers index into it by the position
         * stored in the button tag.
         */
        LanguageEntry[] items = null;
        int layoutResId;
        Context context;
        public DictDownloadAdapter(Context context, int layoutResourceId, LanguageEntry[] items)
        {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutResId = layoutResourceId;
            this.context = context;
        }
        
        public View getView(final int position, View cv, ViewGroup parent)
        {
            // Rows are recycled, so every widget is first reset to the not-installed look and then
            // set from the current state. Without the reset, a reused row would keep the previous
            // language's status.
            View v = cv;
            if (v == null) {
            	LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(layoutResId, parent, false);
            }
            final LanguageEntry lang = items[position];
            String title = lang.displayName;
            
		    TextView txtView = (TextView) v.findViewById(R.id.textView);
		    txtView.setText(title);
		    txtView.setTag(lang);
		    
		    final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.circle_view);
            final ImageView downloadButton = (ImageView) v.findViewById(R.id.imgDownload);
            final Button statusButton = (Button) v.findViewById(R.id.buttonDownload);
            
            statusButton.setText(getString(R.string.text_download));
            downloadButton.setImageResource(R.drawable.ic_action_download_dict);
            progressBar.setVisibility(View.GONE);
            statusButton.setEnabled(true);
            downloadButton.setEnabled(true);
            
            // A download in progress wins over the installed check, and both controls are disabled
            // so the row can't be tapped until the state changes.
            if (DictDownloadManager.getInstance().isDownloading(lang.langId))
            {
            	statusButton.setText(getString(R.string.text_installing));
            	progressBar.setVisibility(View.VISIBLE);
            	downloadButton.setImageResource(R.drawable.ic_action_download_stop);
            	
            	statusButton.setEnabled(false);
            	downloadButton.setEnabled(false);
            	
            }
            else if (DictDownloadManager.getInstance().isInstalled(lang.langId))
            {
                statusButton.setText(getString(R.string.text_instaled));
                downloadButton.setImageResource(R.drawable.ic_action_download_done);
            }

            statusButton.setTag(position);
            downloadButton.setTag(position);
            
            downloadButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    ImageView downloadButton = (ImageView) v;
                    
                    // The icon cycles through states keyed on the status button's text. An
                    // installed row switches to an uninstall prompt with a trash icon, a second
                    // tap asks for confirmation, and any other text starts a download. For
                    // example, one tap on an installed row shows the trash icon, and another tap
                    // brings up the Yes/No dialog.
                    if (statusButton.getText().equals(getString(R.string.text_instaled)))
                    {
                        statusButton.setText(getString(R.string.text_uninstall));
                        downloadButton.setImageResource(R.drawable.ic_action_trash);
                    }
                    else if (statusButton.getText().equals(getString(R.string.text_uninstall)))
                    {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                    	uninstallDict(lang.langId);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    	// No restores the installed text and redraws. Any redraw
                                    	// of the row also turns an unanswered uninstall prompt
                                    	// back into the installed look, because getView rebuilds
                                    	// it from DictDownloadManager.
                                    	statusButton.setText(getString(R.string.text_instaled));
                                    	adapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure to uninstall '" + lang.displayName + "'?").setPositiveButton(getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(getString(R.string.no), dialogClickListener).setCancelable(false).show();
                        
                    }
                    else {
                    	// Checked before any state change, so without a connection the row stays
                    	// as it was.
                    	if (!DictBoxUtils.isNetworkAvailable())
                    	{
                    		Toast.makeText(getActivity(), "Download data requires an internet connection", Toast.LENGTH_SHORT).show();
                    		return;                    		
                    	}
                        // The icon is disabled at once so a second tap can't start the same
                        // download again. The "starting" text stays until the manager reports the
                        // download and the next redraw shows the installing state.
                        v.setEnabled(false);
                        int pos = (Integer) v.getTag();
                        LanguageEntry entry = items[pos];

                        downloadDict(entry);
                        statusButton.setText(getString(R.string.text_starting));
                        downloadButton.setImageResource(R.drawable.ic_action_download_stop);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            return v;
            
        }
    }
    
    
    private void uninstallDict(final int lang)
    {
    	// The dialog can't be cancelled, so the user waits for the success or failure listener,
    	// and both of them dismiss it.
    	final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.text_deleting), getString(R.string.text_please_wait));
	    dialog.setCancelable(false);
	    
	    

        FirebaseTranslateModelManager.getInstance()
                .deleteDownloadedModel(new FirebaseTranslateRemoteModel.Builder(lang).build())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    	// The manager's record is updated only after the model is deleted; the
                    	// redraw then shows the row as downloadable.
                    	DictDownloadManager.getInstance().markUninstalled(lang);
                    	adapter.notifyDataSetChanged();
                    	  dialog.dismiss();
                      }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                Toast.makeText(getActivity(), "Uninstall failed", Toast.LENGTH_SHORT).show();
                // the row shows the installed state again
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Nothing is written to the bundle; the list is rebuilt by LoadLanguagesTask each time the
     * view is created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dicts_of_lang, container, false);
        this.dictListView = (ListView) root.findViewById(R.id.listViewDicts);        
       
        // A new task runs on every view creation; onDestroy cancels the most recent one.
        loadTask = new LoadLanguagesTask();
        loadTask.execute();
        
        return root;
    }
    
    public void showLanguages(LanguageEntry[] items, boolean mls)
    {
        // Skipped once the fragment is detached, because the adapter inflates rows through the
        // activity.
        if (getActivity() == null) return;
        this.languages = items;
        adapter = new DictDownloadAdapter(getActivity(), R.layout.listview_item_dict_offline_download, items);
        dictListView.setAdapter(adapter);  
    }
    
	/**
	 * The task's own languages list hides the fragment's array of the same name. The result
	 * travels through that list, and doInBackground returns null.
	 */
	public class LoadLanguagesTask extends AsyncTask<String, Integer, String> {
		
		List<LanguageEntry> languages ;
		protected void onPreExecute() {
			// Stored in the fragment's field so that onDestroy can dismiss it if the fragment goes
			// away while loading.
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.text_loading), getString(R.string.text_please_wait));
			progressDialog.setCancelable(true);
			
			super.onPreExecute();
        }

		protected String doInBackground(String... args) {
			languages = new ArrayList<LanguageEntry>();

			boolean isEnglish = DictBoxApp.getInstance().getLanguageCode().equals("en");
			int langId = DictDownloadManager.getInstance().getLanguageId(DictBoxApp.getInstance().getLanguageCode());
			// When the app language isn't English and DictDownloadManager knows its model
			// (getLanguageId doesn't return -1), only two rows are offered. Otherwise every
			// language the translate library supports is listed.
			if (!isEnglish && langId != -1 )
			{
				// English (model 11) plus the app language
				String code1 = FirebaseTranslateLanguage.languageCodeForLanguage(11);
				String displayName1 = DictBoxUtils.localizedLanguageName(code1);
				languages.add(new LanguageEntry(code1, displayName1, 11));

				String code2 = DictBoxApp.getInstance().getLanguageCode();
				String displayName2 = DictBoxUtils.localizedLanguageName(code2);
				languages.add(new LanguageEntry(code2, displayName2, langId));
			}
			else
			{
				for (Integer model: FirebaseTranslateLanguage.getAllLanguages())
				{
					String code = FirebaseTranslateLanguage.languageCodeForLanguage(model);
					String displayName = DictBoxUtils.localizedLanguageName(code);
					languages.add(new LanguageEntry(code, displayName, model));
				}
			}
            return null;
        }
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			// Copied into an array because DictDownloadAdapter takes LanguageEntry[].
			LanguageEntry[] entrys = new LanguageEntry[languages.size()];
			for (int i=0; i < languages.size(); i++)
			{
				entrys[i] = languages.get(i);
				
			}
			
			
			showLanguages(entrys, true);
			
		}
	}
	public void downloadDict(final LanguageEntry entry)
    {
        // This only starts the download; the row updates later through onDownloadStateChanged.
        DictDownloadManager.getInstance().download(entry.langId);
    }
	
	@Override
	public void onDownloadStateChanged() {
		// A change can come before LoadLanguagesTask has built the list.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Failure and progress reports leave the list unchanged; rows change only through
	 * onDownloadStateChanged.
	 */
	@Override
	public void onDownloadFailed(int code) {

	}

	@Override
	public void onDownloadProgress(int code) {

	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so callbacks from the manager stop while the
        // fragment is stopped.
        DictDownloadManager.getInstance().addListener(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        DictDownloadManager.getInstance().removeListener(this);
    }
	

    @Override
    public void onDestroy() {        
    	super.onDestroy();
    	
        // The task is cancelled and a still-showing loading dialog is dismissed, so neither
        // outlives the fragment.
        if (loadTask != null)
            loadTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
        {
        	progressDialog.dismiss();
        }
        
        
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
         
    }
}
