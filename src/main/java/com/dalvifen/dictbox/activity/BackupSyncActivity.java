/*
 * Sets up sign-in through FirebaseSyncManager and registers this activity as the manager's
 * listener for as long as the activity lives. After every sign-in, sign-out or failure,
 * showAccount redraws the account section. A successful sign-in turns auto sync on in the
 * preferences and then starts a word sync. The Dropbox button opens BackupDialog, and its choices
 * come back through BackupListener to store the backup flag or start a backup.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.AppKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseSyncManager;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.dialogs.BackupDialog;
import com.dalvifen.dictbox.dropbox.DropboxLink;

/**
 * Word sync through a Google account (FirebaseSyncManager: sign in, restore, sign out) and the
 * Dropbox backup settings (BackupDialog).
 */
public class BackupSyncActivity extends AppCompatActivity implements FirebaseSyncManager.AuthListener,
		BackupDialog.BackupListener {

	TextView accountText;
	FirebaseSyncManager syncManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_sync);
		accountText = (TextView) findViewById(R.id.tvAccount);
		syncManager = FirebaseSyncManager.getInstance();
		// The listener is registered before the Google client is set up. onDestroy clears it
		// again, so the manager keeps no reference to a closed activity.
		syncManager.setListener(this);
		syncManager.initGoogleClient(this);
		showAccount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		syncManager.setListener(null);
	}

	void showAccount() {
		String email = syncManager.getUid();
		// The value from getUid is shown as the account text. Null or empty means signed out,
		// which shows only sign-in and hides sign-out and restore.
		boolean signedIn = email != null && email.length() > 0;
		accountText.setText(signedIn ? email : getString(R.string.text_not_signed_in));
		findViewById(R.id.btnSignIn).setVisibility(signedIn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnSignOut).setVisibility(signedIn ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnRestoreSync).setVisibility(signedIn ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.btnDropboxBackup)).setText(DropboxLink.getInstance().isLinked() ? R.string.text_dropbox_backup : R.string.text_dropbox_not_linked);
	}

	// android:onClick of btnSignIn
	public void onSignInClicked(View view) {
		syncManager.startSignIn(this);
	}

	// android:onClick of btnSignOut
	public void onSignOutClicked(View view) {
		syncManager.signOut(this);
		showAccount();
	}

	// android:onClick of btnRestoreSync
	public void onRestoreSyncClicked(View view) {
		// Passing null requests the words with no callback, and the screen is not redrawn
		// afterwards.
		syncManager.fetchWords(null);
	}

	// android:onClick of btnDropboxBackup
	public void onDropboxBackupClicked(View view) {
		BackupDialog dialog = new BackupDialog();
		dialog.enabled = true;
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "BackupDialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on whatever its request code, together with this activity.
		syncManager.handleSignInResult(this, requestCode, data);
	}

	@Override
	public void onSignedIn(String email) {
		// The preference is written and saved before startWordSync runs, so the stored flag is
		// already on when syncing begins.
		DictBoxApp.putPreference(AppKeys.autoSyncEnabledKey, true);
		DictBoxApp.savePreferences();
		syncManager.startWordSync(true);
		showAccount();
	}

	@Override
	public void onSignInFailed(String message) {
		showAccount();
	}

	@Override
	public void onSignedOut(String message) {
		showAccount();
	}

	@Override
	public void onBackupEnabledChanged(boolean isEnabled) {
		// Stored under the literal key BACKUP_ENABLED rather than an AppKeys constant. Turning it
		// on also shows the deprecation notice.
		DictBoxApp.putPreference("BACKUP_ENABLED", isEnabled);
		DictBoxApp.savePreferences();
		if (isEnabled) {
			DictBoxApp.getInstance().showAutoBackupDeprecated();
		}
	}

	@Override
	public void onBackupNow() {
		DictBoxApp.getInstance().startBackupTask("", "");
	}

	// the tree has no way back from a Dropbox backup
	@Override
	public void onRestore() {
		Toast.makeText(this, R.string.text_restore_unavailable, Toast.LENGTH_SHORT).show();
	}
}
