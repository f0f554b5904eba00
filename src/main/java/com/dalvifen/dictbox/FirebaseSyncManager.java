/*
 * Keeps the app's word lists in step with a per-account node under words/ in the Firebase Realtime
 * Database, after Google sign-in through Firebase Auth. Sign-in runs initGoogleClient, then
 * startSignIn, then handleSignInResult from the activity's result; that step stores the Google
 * email, which getUid later returns as the account key, and signs into Firebase. startWordSync
 * attaches a child listener to words/<encoded email>, and initLists reloads saved actions and
 * starts an initial upload. Remote adds and removes and local word-list change events are buffered
 * in lists and flushed by 3-second debounced Handler runnables that start AsyncTasks. Each device
 * writes its own syncer id into entries so it can recognise, and skip, its own writes when they
 * come back.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dalvifen.dictbox.model.SoundCompleteEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Shared through getInstance. Each construction registers with the default EventBus and adds a
 * Firebase auth listener.
 */
public class FirebaseSyncManager {
    
    // ===== AUTH =====
    private FirebaseAuth auth;
    /**
     * Held so the listener added in initFirebase stays referenced; it refreshes currentUser on
     * each sign-in state change.
     */
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Written only by authListener and null when signed out; getUid does not read it and returns
     * the stored Google email instead.
     */
    private FirebaseUser currentUser;
    /**
     * Built by initGoogleClient, which must run before startSignIn or signOut use it.
     */
    private GoogleApiClient googleClient;
    Context appContext;
    /**
     * At most one dialog is tracked; showProgress dismisses an earlier one before replacing it.
     */
    ProgressDialog progressDialog;
    
    // ===== DATABASE =====
    private DatabaseReference database;
    /**
     * Non-null only while sync runs: startWordSync sets it and stopSync clears it, and queueEvent
     * drops events while it is null.
     */
    private DatabaseReference wordRef;
    
    // ===== SINGLETON =====
    private static FirebaseSyncManager instance;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static FirebaseSyncManager getInstance() {
        if (instance == null) {
            instance = new FirebaseSyncManager();
        }
        return instance;
    }
    
    public FirebaseSyncManager() {
        // The application context lets toasts be shown from callbacks without holding an activity.
        appContext = DictBoxApp.getInstance().getApplicationContext();
        // Unregistering first lets register succeed when this object is already subscribed, since
        // EventBus throws on a second registration of the same subscriber.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        initFirebase();
    }
    
    // ===== FIREBASE INITIALIZATION =====
    public void initFirebase() {
        auth = FirebaseAuth.getInstance();
        // Root reference; every words/... path in this class is built from it.
        database = FirebaseDatabase.getInstance().getReference();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    Log.d(logTag, "onAuthStateChanged:signed_in:" + currentUser.getUid());
                } else {
                    Log.d(logTag, "onAuthStateChanged:signed_out");
                }
            }
        };
        // Firebase calls the listener once with the current state when it is added, then on every
        // change.
        auth.addAuthStateListener(authListener);
    }
    
    /**
     * The ID token requested here is what firebaseAuthWithGoogle exchanges for a Firebase
     * credential, and the email is what handleSignInResult stores as the account key.
     */
    public void initGoogleClient(FragmentActivity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail()
                .build();
        
        // enableAutoManage connects and disconnects the client with the given activity's
        // lifecycle, so the client belongs to that activity.
        googleClient = new GoogleApiClient.Builder(activity)
        .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.d(logTag, "onConnectionFailed:" + connectionResult);
                Toast.makeText(appContext, "Google Play Services Error.", Toast.LENGTH_SHORT).show();
            }
        })
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int i) {
                }
                @Override
                public void onConnected(Bundle bundle) {
                }
            })
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();
    }
    
    // ===== PROGRESS DIALOG =====
    public void showProgress(Activity activity, String title) {
        // Any earlier dialog is dismissed even when no new one can be shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A finishing activity can't host a new dialog, so the field stays as it was after the
        // dismiss above.
        if (activity.isFinishing()) {
            return;
        }
        progressDialog = ProgressDialog.show(activity, title, activity.getString(R.string.text_please_wait));
        // Not cancelable, so the user can't close it while the Firebase sign-in is still running.
        progressDialog.setCancelable(false);
    }
    
    /**
     * Clears the field on every call, even when a finishing activity means the dialog is not
     * dismissed, so showProgress never touches that dialog again.
     */
    public void hideProgress(Activity activity) {
        if (progressDialog != null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
    
    // ===== AUTHENTICATION =====
    public void startSignIn(FragmentActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        // 9001 is the request code that handleSignInResult checks; results with any other code are
        // ignored there.
        activity.startActivityForResult(signInIntent, 9001);
    }
    
    /**
     * Meant to receive the activity's onActivityResult arguments; on success it stores the account
     * details and continues with firebaseAuthWithGoogle.
     */
    public void handleSignInResult(Activity activity, int requestCode, Intent data) {
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Log.d(logTag, "GoogleSignInResult success");
                GoogleSignInAccount acct = result.getSignInAccount();
                // The email saved below is what getUid returns, so the account node on the server
                // is keyed by this email.
                String gmail = acct.getEmail();
                String gname = acct.getDisplayName();
                Log.d(logTag, "my name:" + gname);
                // A failed preference write is swallowed and Firebase sign-in still proceeds.
                try {
                    DictBoxApp.getPreferences().put(AppKeys.googleEmailKey, gmail);
                    DictBoxApp.getPreferences().put(AppKeys.googleNameKey, gname);
                } catch (Exception e) {
                }
                firebaseAuthWithGoogle(acct, activity);
            } else {
                Toast.makeText(appContext, "Sign In failed!", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSignInFailed("");
                }
            }
        }
    }
    
    /**
     * Returns the stored Google email, not a Firebase uid. After signOut the key holds "", so this
     * returns an empty string rather than null, which is why callers check both null and length.
     */
    public String getUid() {
        if (DictBoxApp.getPreferences().has(AppKeys.googleEmailKey)) {
            return DictBoxApp.getPreferences().optString(AppKeys.googleEmailKey, null);
        }
        return null;
    }
    
    /**
     * Shows a blocking dialog, exchanges the Google ID token for a Firebase credential and reports
     * to the listener; onSignedIn receives getUid(), the email, not the Firebase user id.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct, Activity activity) {
        Log.d(logTag, "firebaseAuthWithGoogle:" + acct.getId());
        showProgress(activity, "Login with Google");
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Passing the activity scopes the callback to it, so Firebase drops the listener when that
        // activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                Log.d(logTag, "signInWithCredential:onComplete:" + task.isSuccessful());
                if (!task.isSuccessful()) {
                    Log.w(logTag, "signInWithCredential", task.getException());
                    Toast.makeText(appContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onSignInFailed("");
                    }
                } else if (listener != null) {
                    listener.onSignedIn(getUid());
                }
                // Runs on both outcomes, so the dialog shown above is always released here.
                hideProgress(activity);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (listener != null) {
                    listener.onSignInFailed("");
                }
                hideProgress(activity);
            }
        });
    }

    String logTag = "FirebaseManager";
    boolean started = false;
    /**
     * Set true by RestoreTask while it applies a snapshot and false when it finishes; fetchWords
     * sets it false on each path that never starts a restore.
     */
    public boolean restoring = false;

    /**
     * Set by setListener; every callback site checks it for null first.
     */
    AuthListener listener;

    // Percent-encodes the key and additionally escapes '.' so it can be used as a path segment.
    public static String encodeKey(String key) {
        try {
            return urlEncode(key, "UTF-8").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works on the string's encoded bytes, one at a time: control bytes, space, bytes of 127 and
     * above and the listed punctuation become %XX in uppercase hex, and every other byte is copied
     * as a char. Example with UTF-8: "é" is bytes C3 A9 and becomes "%C3%A9"; "a/b" becomes
     * "a%2Fb".
     */
    public static String urlEncode(String uri, String enc) throws UnsupportedEncodingException {
        byte[] bytes = uri.getBytes(enc);
        StringBuilder builder = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so adding 256 maps negatives back to 0–255; for example 0xC3,
            // read as -61, becomes 195.
            int c = bytes[i] < (byte) 0 ? 256 + bytes[i] : bytes[i];
            // Covers the characters Firebase forbids in keys ($, #, [, ], /) except '.', which
            // encodeKey replaces, plus '%' so an escaped sequence can't be mistaken for literal
            // input.
            if (c <= 32 || c >= 127 || c == '\"' || c == '%' || c == '<' || c == '>' || c == ' ' || c == '[' || c == '\\' || c == ']' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}' || c == '/' || c == '#' || c == '$') {
                builder.append(String.format("%%%02X", c));
            } else {
                builder.append((char) c);
            }
        }
        return builder.toString();
    }

    /**
     * Returns true only when the listener was attached. Needs the auto-sync preference unless
     * force is set, and needs a stored email; every call rebuilds the queues and handlers through
     * initLists, dropping work queued before, and starts the initial sync.
     */
    public boolean startWordSync(boolean force) {
        if (!DictBoxApp.getPreferences().optBoolean(AppKeys.autoSyncEnabledKey, false) && !force) {
            return false;
        }
        if (getUid() == null || getUid().length() <= 0) {
            return false;
        }

        String uid = encodeKey(getUid());
        if (uid == null) {
            return false;
        }
        // Node for this account; wordRef(...) builds the individual children below it as
        // <list>__<word>.
        wordRef = database.child(String.format("words/%s", uid));
        initLists();
        // Firebase first delivers onChildAdded for every child already stored, then for each later
        // addition, which is why entries already marked with this device's id must be skipped.
        wordRef.addChildEventListener(getChildListener());
        return true;
    }

    /**
     * Runs on the main thread; the two event names are checked separately, so an event could match
     * both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SoundCompleteEvent event) {
        Log.d(logTag, "onMessageEvent" + event.name);
        if (event.name.equals(AppKeys.notificationWordListChanged)) {
            queueEvent(event);
        }
        if (event.name.equals(AppKeys.notificationPrepareForSaving)) {
            saveAfterEvent(event);
        }
    }

    /**
     * Applies remote entries queued by onChildAdded to the local lists, then writes each entry
     * back with this device's id in added-to so later deliveries skip it. Works on a copy so the
     * listener can keep appending; an entry leaves pendingAdds only when its server write
     * completes, with or without error, and one that throws stays queued for the next run.
     */
    private void processPendingAdds() {
        List<Map> pendingAddsCopy = null;
        synchronized (this.pendingAdds) {
            pendingAddsCopy = (List) ((ArrayList) this.pendingAdds).clone();
        }
        if (pendingAddsCopy != null && pendingAddsCopy.size() > 0) {
            for (final Map entry : pendingAddsCopy) {
                try {
                    if (entry instanceof Map) {
                        if (entry.get("added-to") != null) {
                            Map addedTo = (Map) entry.get("added-to");
                            // This device's id is already set, so the entry was applied here
                            // before and needs nothing more.
                            if (addedTo.get(getSyncerId()) != null && ((Boolean) addedTo.get(getSyncerId())).booleanValue()) {
                                Log.d(this.logTag, "skip this item");
                                continue;
                            }
                        }
                    }
                    final WordList wordList = WordListManager.getInstance().getOrCreateList((String) entry.get("list"));
                    String word = (String) entry.get("word");
                    // The stored timestamp is in seconds and Date takes milliseconds, so 90
                    // becomes 90000.
                    Date date = new Date(DictBoxUtils.toLong(entry.get("timestamp")) * 1000);
                    Map map = new HashMap();
                    // Copies the entry and strips the sync bookkeeping keys, so only the word's
                    // own data goes on as extra fields.
                    map.putAll(entry);
                    map.remove("word");
                    map.remove("list");
                    map.remove("added-to");
                    map.remove("timestamp");
                    Map param = new HashMap();
                    // Tagged "remote", the sender value that collectPendingActions skips when
                    // turning list changes into upload actions.
                    param.put("sender", "remote");
                    wordList.recordWordAndCount(word, date, false, false, map, param);
                    Map<String, Object> childUpdates = new HashMap();
                    childUpdates.putAll(entry);
                    markAddedToSelf(childUpdates);
                    // Merges into words/<uid>/<list>__<word>, with the list keyed by its display
                    // name.
                    wordRef(word, wordList.getDisplayName()).updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            synchronized (FirebaseSyncManager.this.pendingAdds) {
                                FirebaseSyncManager.this.pendingAdds.remove(entry);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only with a stored email; unregisters first because EventBus rejects a second registration.
     */
    void reregisterEventBus() {
        if (getUid() != null && getUid().length() > 0) {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Actions already sent whose server write hasn't completed; saveUncommitted persists them
     * together with uncommittedActions.
     */
    private List<Map> committedActions;
    /**
     * Local actions waiting for processUncommitted, each a map with word_action, list and
     * word-info. This list and committedActions are guarded by this object's monitor.
     */
    private List<Map> uncommittedActions;
    /**
     * Remote entries waiting for processPendingAdds; this and the next two lists are guarded by
     * locking the list itself.
     */
    private List<Map> pendingAdds;
    /**
     * Removed remote children waiting for RemoveRemoteTask.
     */
    private List<Map> pendingRemoves;
    /**
     * Word-list change events waiting for PendingActionsTask.
     */
    private List<SoundCompleteEvent> pendingEvents;
    /**
     * Each handler debounces one runnable. new Handler() binds to the calling thread's Looper, so
     * initLists must run on a thread that has one.
     */
    Handler syncHandler;
    Handler pendingHandler;
    Handler removeHandler;

    /**
     * Resets all queues and handlers, reloads saved actions and then starts the initial sync, so
     * it must come after wordRef is set in startWordSync.
     */
    void initLists() {
        this.committedActions = new ArrayList();
        this.uncommittedActions = new ArrayList();
        this.pendingAdds = new ArrayList();
        this.pendingRemoves = new ArrayList();
        this.pendingEvents = new ArrayList();
        this.syncHandler = new Handler();
        this.pendingHandler = new Handler();
        this.removeHandler = new Handler();
        JSONArray jsonArray = null;
        try {
            // Reloads what saveUncommitted stored; a missing or unreadable key leaves the list
            // empty.
            jsonArray = DictBoxApp.getPreferences().getJSONArray("uncommittedactions");
        } catch (Exception e) {
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is parsed from its JSON text into a Gson Map, so numbers come back
                // as Double.
                Map m = gson.fromJson(jsonArray.opt(i).toString(), Map.class);
                this.uncommittedActions.add(m);
            }
        }
        startInitialSync();
    }

    /**
     * Per-install id written into added-to and remover so this device can recognise its own
     * writes. Made once from the current time in milliseconds and stored; the lock stops two
     * threads from creating different ids, and clearLocalState removes it so a new one is made
     * after sign-out.
     */
    String getSyncerId() {
        synchronized (this) {
            String syncerId = DictBoxApp.getPreferences().optString("syncerid");
            if (syncerId == null || syncerId.length() == 0) {
                syncerId = encodeKey(String.format("%d", new Date().getTime()));
                DictBoxApp.putPreference("syncerid", syncerId);
            }
            return syncerId;
        }
    }

    /**
     * Builds a new added-to map from the old one plus this device's id set to true, and puts it
     * into the caller's map in place.
     */
    void markAddedToSelf(Map wordFields) {
        Map addedTo = (Map) wordFields.get("added-to");
        if (addedTo == null) {
            addedTo = new HashMap();
        }
        Map newAddedTo = new HashMap();
        newAddedTo.putAll(addedTo);
        newAddedTo.put(getSyncerId(), true);
        wordFields.put("added-to", newAddedTo);
    }

    /**
     * Example: list "My list" and word "a.b" give words/<uid>/My%20list__a%2Eb, since space (32)
     * is escaped by urlEncode and '.' by encodeKey.
     */
    DatabaseReference wordRef(String word, String listname) {
        String encodedListname = encodeKey(listname);
        String childKey = String.format("%s__%s", encodedListname, encodeKey(word));
        String uid = encodeKey(getUid());
        return this.database.child(String.format("words/%s/%s", uid, childKey));
    }

    /**
     * Created once and reused, so stopSync removes the same instance that startWordSync added.
     */
    ChildEventListener childListener;

    ChildEventListener getChildListener() {
        if (this.childListener != null) {
            return this.childListener;
        }
        this.childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot != null) {
                    try {
                        // Cancelling the pending flush first means a burst of children, such as
                        // the initial load, leads to one SyncAddsTask 3 seconds after the last
                        // one.
                        FirebaseSyncManager.this.syncHandler.removeCallbacks(FirebaseSyncManager.this.syncRunnable);
                        Map childDict = (Map) dataSnapshot.getValue();
                        // Queues the child unless its added-to map holds this device's id set to
                        // true.
                        if (!(childDict instanceof Map) || childDict.get("added-to") == null || ((Map) childDict.get("added-to")).get(FirebaseSyncManager.this.getSyncerId()) == null || !((Boolean) ((Map) childDict.get("added-to")).get(FirebaseSyncManager.this.getSyncerId())).booleanValue()) {
                            synchronized (FirebaseSyncManager.this.pendingAdds) {
                                FirebaseSyncManager.this.pendingAdds.add(childDict);
                            }
                            FirebaseSyncManager.this.syncHandler.postDelayed(FirebaseSyncManager.this.syncRunnable, 3000);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Edits to existing children are not applied locally.
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    try {
                        Map childDict = (Map) dataSnapshot.getValue();
                        // Skips deletions made by this device, recognised by the remover field
                        // that processUncommitted writes before deleting.
                        if (!(childDict instanceof Map) || childDict.get("remover") == null || !((String) childDict.get("remover")).equals(FirebaseSyncManager.this.getSyncerId())) {
                            // Same debounce as onChildAdded: each removal restarts the 3-second
                            // timer.
                            FirebaseSyncManager.this.removeHandler.removeCallbacks(FirebaseSyncManager.this.removeRunnable);
                            synchronized (FirebaseSyncManager.this.pendingRemoves) {
                                FirebaseSyncManager.this.pendingRemoves.add(childDict);
                            }
                            FirebaseSyncManager.this.removeHandler.postDelayed(FirebaseSyncManager.this.removeRunnable, 3000);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };
        return this.childListener;
    }

    /**
     * The event itself is not used; it only triggers a background save of the action lists.
     */
    void saveAfterEvent(SoundCompleteEvent event) {
        DictBoxUtils.executeAsync(new SaveUncommittedTask(), new String[0]);
    }

    /**
     * Writes committed and uncommitted actions together as one JSON array under
     * "uncommittedactions", so sends that never completed are retried once initLists reloads them.
     * Does nothing before initLists has run or without a stored email.
     */
    void saveUncommitted() {
        if (this.getUid() != null && this.getUid().length() > 0 && this.committedActions != null && this.uncommittedActions != null) {
            ArrayList allActions;
            ArrayList uncommittedCopy;
            synchronized (this) {
                allActions = new ArrayList();
                allActions.addAll(this.committedActions);
                uncommittedCopy = (ArrayList) ((ArrayList) this.uncommittedActions).clone();
            }
            allActions.addAll(uncommittedCopy);
            DictBoxApp.putPreference("uncommittedactions", new JSONArray(allActions));
            DictBoxApp.savePreferences();
        }
    }

    /**
     * Ignored until startWordSync has set wordRef; each event restarts the 3-second timer, so a
     * burst ends in a single PendingActionsTask.
     */
    public void queueEvent(SoundCompleteEvent event) {
        String uid = getUid();
        if (uid != null && uid.length() != 0) {
            if (this.wordRef == null) {
                return;
            }
            this.pendingHandler.removeCallbacks(this.pendingRunnable);
            synchronized (this.pendingEvents) {
                this.pendingEvents.add(event);
            }
            this.pendingHandler.postDelayed(this.pendingRunnable, 3000);
        }
    }

    /**
     * Locks this object, the same monitor used when the action lists are copied.
     */
    void addToList(Map item, List<Map> list) {
        synchronized (this) {
            list.add(item);
        }
    }

    void removeFromList(final Map item, List<Map> list) {
        synchronized (this) {
            list.remove(item);
        }
    }

    /**
     * Moves each action from uncommitted to committed and sends it: an add merges the word fields
     * into its child, and a remove first writes remover and then deletes the child. The action
     * leaves committedActions when the server reports completion, with or without error; if
     * withTimestamp yields null, the action is dropped without being sent.
     */
    void processUncommitted() {
        List<Map> uncommittedCopy = null;
        synchronized (this) {
            uncommittedCopy = (List) ((ArrayList) this.uncommittedActions).clone();
        }
        for (final Map item : uncommittedCopy) {
            try {
                removeFromList(item, this.uncommittedActions);
                String word_action = (String) item.get("word_action");
                String listname = (String) item.get("list");
                Map wordFields = WordListManager.withTimestamp((Map) item.get("word-info"));
                if (wordFields != null) {
                    addToList(item, this.committedActions);
                    // The list name travels inside the fields because processPendingAdds and
                    // restoreWords read "list" to pick the local list.
                    wordFields.put("list", listname);
                    markAddedToSelf(wordFields);
                    final DatabaseReference wordRef = wordRef((String) wordFields.get("word"), listname);
                    if (word_action.equals(AppKeys.actionAdd)) {
                        wordRef.updateChildren((Map<String, Object>) wordFields, new DatabaseReference.CompletionListener() {
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                FirebaseSyncManager.this.removeFromList(item, FirebaseSyncManager.this.committedActions);
                            }
                        });
                    } else if (word_action.equals(AppKeys.actionRemove)) {
                        // Written before the delete so the removed child's data carries this id,
                        // which onChildRemoved checks to skip this device's own deletions.
                        wordRef.child("remover").setValue(getSyncerId());
                        wordRef.removeValue(new DatabaseReference.CompletionListener() {
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                FirebaseSyncManager.this.removeFromList(item, FirebaseSyncManager.this.committedActions);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without an email nothing is uploaded; otherwise InitialSyncTask sends local words and
     * pending actions and then re-registers for events.
     */
    void startInitialSync() {
        String uid = getUid();
        if (uid == null || uid.length() == 0) {
            reregisterEventBus();
        } else {
            DictBoxUtils.executeSerial(new InitialSyncTask(), new String[0]);
        }
    }

    private void restoreFromSnapshot(DataSnapshot dataSnapshot) {
        DictBoxUtils.executeSerial(new RestoreTask(), new DataSnapshot[]{dataSnapshot});
    }

    /**
     * Reads the whole words/<encoded email> node once and restores it locally, apart from the live
     * child listener; a null email means the signed-in account.
     */
    public void fetchWords(String email) {
        if (email == null) {
            email = getUid();
        }
        if (email == null || email.length() == 0) {
            this.restoring = false;
            return;
        }
        String uid = encodeKey(email);
        if (uid == null) {
            this.restoring = false;
            return;
        }
        String path = String.format("words/%s", uid);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        try {
            database.getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        // RestoreTask sets restoring itself, in the background, and clears it when
                        // done.
                        FirebaseSyncManager.this.restoreFromSnapshot(dataSnapshot);
                    } else {
                        FirebaseSyncManager.this.restoring = false;
                    }
                }

                public void onCancelled(DatabaseError databaseError) {
                    FirebaseSyncManager.this.restoring = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            this.restoring = false;
        }
    }

    /**
     * Persists queued actions in the background, detaches the child listener and clears wordRef so
     * queueEvent stops accepting events. Removing addedLocalWordsKey makes the next
     * InitialSyncTask upload every local word again.
     */
    void stopSync() {
        DictBoxUtils.executeAsync(new SaveUncommittedTask(), new String[0]);
        if (!(this.wordRef == null || this.getChildListener() == null)) {
            this.wordRef.removeEventListener(this.getChildListener());
            this.wordRef = null;
        }
        DictBoxApp.removePreference(AppKeys.addedLocalWordsKey);
    }

    /**
     * With syncerid removed, a new id is made on next use, so entries marked with the old id are
     * no longer skipped and are applied again.
     */
    void clearLocalState() {
        DictBoxApp.removePreference("syncerid");
        DictBoxApp.removePreference("uncommittedactions");
        DictBoxApp.removePreference(AppKeys.addedLocalWordsKey);
        DictBoxUtils.executeAsync(new FlushPrefsTask(), new String[0]);
    }

    /**
     * Stops sync, signs out of Firebase and Google, cancels the debounce timers, empties the
     * remote and event queues, blanks the stored email and name so getUid returns "", and clears
     * local sync state. onSignedOut is called only from the Google sign-out result.
     */
    public void signOut(FragmentActivity activity) {
        stopSync();
        auth.signOut();
        try {
            // Any exception here is printed and the rest of sign-out still runs.
            Auth.GoogleSignInApi.signOut(googleClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                public void onResult(com.google.android.gms.common.api.Status status) {
                    if (FirebaseSyncManager.this.listener != null) {
                        FirebaseSyncManager.this.listener.onSignedOut("");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Handlers and lists exist only after initLists; these checks cover a sign-out before any
        // sync started.
        if (this.syncHandler != null) {
            this.syncHandler.removeCallbacks(this.syncRunnable);
            this.removeHandler.removeCallbacks(this.removeRunnable);
            this.pendingHandler.removeCallbacks(this.pendingRunnable);
        }
        if (this.pendingAdds != null) {
            this.pendingAdds.clear();
            this.pendingRemoves.clear();
            this.pendingEvents.clear();
        }
        try {
            DictBoxApp.getPreferences().put(AppKeys.googleEmailKey, "");
            DictBoxApp.getPreferences().put(AppKeys.googleNameKey, "");
        } catch (Exception ignored) {
        }
        clearLocalState();
    }

    /**
     * Posted with a delay by onChildAdded; it runs on the handler's thread and hands the work to
     * SyncAddsTask.
     */
    private Runnable syncRunnable = new Runnable() {
        public void run() {
            DictBoxUtils.executeSerial(new SyncAddsTask(), new Integer[0]);
        }
    };

    private Runnable pendingRunnable = new Runnable() {
        public void run() {
            DictBoxUtils.executeSerial(new PendingActionsTask(), new SoundCompleteEvent[0]);
        }
    };

    private Runnable removeRunnable = new Runnable() {
        public void run() {
            DictBoxUtils.executeSerial(new RemoveRemoteTask(), new Integer[0]);
        }
    };

    /**
     * Applies a one-off snapshot of the account node to the local lists in the background, saves
     * all lists, then posts BACKUP_FINISH on the EventBus.
     */
    public class RestoreTask extends AsyncTask<DataSnapshot, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring...Please wait!", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(DataSnapshot... dataSnapshots) {
            return restoreWords(dataSnapshots);
        }

        protected void onPostExecute(String s) {
            onRestoreDone(s);
        }

        protected String restoreWords(DataSnapshot... args) {
            // Set here on the background thread and cleared in onRestoreDone on the main thread.
            FirebaseSyncManager.this.restoring = true;
            DataSnapshot snapshot = args[0];
            try {
                for (DataSnapshot child : snapshot.getChildren()) {
                    Map wordFields = (Map) child.getValue();
                    // Children without a word field are skipped; fields are applied the same way
                    // as in processPendingAdds.
                    if ((wordFields instanceof Map) && wordFields.get("word") != null) {
                        WordList wordList = WordListManager.getInstance().getOrCreateList((String) wordFields.get("list"));
                        String word = (String) wordFields.get("word");
                        Date date = new Date(DictBoxUtils.toLong(wordFields.get("timestamp")) * 1000);
                        Map map = new HashMap();
                        map.putAll(wordFields);
                        map.remove("word");
                        map.remove("list");
                        map.remove("added-to");
                        map.remove("timestamp");
                        Map param = new HashMap();
                        param.put("sender", "remote");
                        wordList.recordWordAndCount(word, date, false, false, map, param);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saves all lists even if the loop stopped early, keeping whatever was applied before
            // the failure.
            WordListManager.getInstance().saveAll(true);
            return null;
        }

        protected void onRestoreDone(String result) {
            super.onPostExecute(result);
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring Done!", Toast.LENGTH_SHORT).show();
            FirebaseSyncManager.this.restoring = false;
            EventBus.getDefault().post(new SoundCompleteEvent("BACKUP_FINISH"));
        }
    }

    /**
     * Runs saveUncommitted off the main thread.
     */
    public class SaveUncommittedTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return runSave(strings);
        }

        protected void onPostExecute(String result) {
            onSaveDone(result);
        }

        protected String runSave(String... args) {
            FirebaseSyncManager.this.saveUncommitted();
            return null;
        }

        protected void onSaveDone(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Writes the preference store in the background after clearLocalState's removals.
     */
    public class FlushPrefsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return flushPrefs(strings);
        }

        protected void onPostExecute(String result) {
            onFlushDone(result);
        }

        protected String flushPrefs(String... args) {
            DictBoxApp.savePreferences();
            return null;
        }

        protected void onFlushDone(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Removes each queued remote deletion from the local list of the same name; an entry whose
     * list no longer exists is just dropped. Each entry leaves pendingRemoves once handled.
     */
    public class RemoveRemoteTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            return removeRemoteItems(integers);
        }

        protected void onPostExecute(String result) {
            onRemoveDone(result);
        }

        protected String removeRemoteItems(Integer... args) {
            List<Map> workCopy = null;
            synchronized (FirebaseSyncManager.this.pendingRemoves) {
                workCopy = (List) ((ArrayList) FirebaseSyncManager.this.pendingRemoves).clone();
            }
            if (!(workCopy == null || workCopy.size() <= 0)) {
                for (Map obj : workCopy) {
                    if (obj instanceof Map) {
                        WordList list = WordListManager.getInstance().findList((String) obj.get("list"));
                        if (list != null) {
                            Map param = new HashMap();
                            param.put("sender", "remote");
                            list.removeWordWithMap((String) obj.get("word"), param);
                        }
                    }
                    synchronized (FirebaseSyncManager.this.pendingRemoves) {
                        FirebaseSyncManager.this.pendingRemoves.remove(obj);
                    }
                }
            }
            return null;
        }

        protected void onRemoveDone(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads every local word the first time an account syncs, guarded by addedLocalWordsKey,
     * which stopSync and clearLocalState remove. Always sends pending actions, then re-registers
     * for events on the main thread.
     */
    public class InitialSyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return syncAll(strings);
        }

        protected void onPostExecute(String s) {
            onSyncDone(s);
        }

        protected String syncAll(String... args) {
            if (DictBoxApp.getPreferences().optBoolean(AppKeys.addedLocalWordsKey, false)) {
                Log.d(FirebaseSyncManager.this.logTag, "first sync done before");
            } else {
                List<WordList> wordLists = null;
                // The lists and each list's words are copied under their own monitors so the loops
                // below run over fixed copies.
                synchronized (WordListManager.getInstance()) {
                    wordLists = WordListManager.getInstance().getAllLists();
                }
                for (WordList wordList : wordLists) {
                    List<WordEntry> wordsCopy = null;
                    synchronized (wordList) {
                        wordsCopy = (ArrayList) ((ArrayList) wordList.words).clone();
                    }
                    for (WordEntry entry : wordsCopy) {
                        Map item = new HashMap();
                        item.put("word-info", entry.toJsonMap());
                        item.put("word_action", AppKeys.actionAdd);
                        item.put("list", wordList.getDisplayName());
                        FirebaseSyncManager.this.addToList(item, FirebaseSyncManager.this.uncommittedActions);
                    }
                }
                // Stored at once so a later run reports "first sync done before" and skips this
                // upload.
                DictBoxApp.putPreference(AppKeys.addedLocalWordsKey, true);
                DictBoxApp.savePreferences();
            }
            FirebaseSyncManager.this.processUncommitted();
            return null;
        }

        protected void onSyncDone(String result) {
            super.onPostExecute(result);
            FirebaseSyncManager.this.reregisterEventBus();
        }
    }

    /**
     * Turns queued word-list change events into upload actions: each entry of the event's
     * "word-actions", except those sent as "remote", gets the sender list's display name and is
     * queued in uncommittedActions. Each event is removed after handling, then processUncommitted
     * sends everything.
     */
    public class PendingActionsTask extends AsyncTask<SoundCompleteEvent, Void, String> {
        @Override
        protected String doInBackground(SoundCompleteEvent... soundCompleteEvents) {
            return collectPendingActions(soundCompleteEvents);
        }

        protected void onPostExecute(String s) {
            onActionsDone(s);
        }

        protected String collectPendingActions(SoundCompleteEvent... args) {
            List<SoundCompleteEvent> eventsCopy = null;
            synchronized (FirebaseSyncManager.this.pendingEvents) {
                eventsCopy = (List) ((ArrayList) FirebaseSyncManager.this.pendingEvents).clone();
            }
            for (SoundCompleteEvent event : eventsCopy) {
                Map info = event.userInfo;
                WordList list = event.sender;
                for (Map entry : (List<Map>) info.get("word-actions")) {
                    if (entry.get("sender") == null || !entry.get("sender").equals("remote")) {
                        Map item = new HashMap();
                        item.putAll(entry);
                        item.put("list", list.getDisplayName());
                        FirebaseSyncManager.this.addToList(item, FirebaseSyncManager.this.uncommittedActions);
                    }
                }
                synchronized (FirebaseSyncManager.this.pendingEvents) {
                    FirebaseSyncManager.this.pendingEvents.remove(event);
                }
            }
            FirebaseSyncManager.this.processUncommitted();
            return null;
        }

        protected void onActionsDone(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Runs processPendingAdds off the main thread once the add debounce fires.
     */
    public class SyncAddsTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            return syncPendingAdds(integers);
        }

        protected void onPostExecute(String s) {
            onAddsDone(s);
        }

        protected String syncPendingAdds(Integer... ints) {
            FirebaseSyncManager.this.processPendingAdds();
            return null;
        }

        protected void onAddsDone(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void setListener(AuthListener signInListener) {
        this.listener = signInListener;
    }

    /**
     * onSignedIn receives the stored email; onSignInFailed and onSignedOut always receive an empty
     * string here.
     */
    public interface AuthListener {
        void onSignedIn(String str);

        void onSignInFailed(String str);

        void onSignedOut(String str);
    }
}
