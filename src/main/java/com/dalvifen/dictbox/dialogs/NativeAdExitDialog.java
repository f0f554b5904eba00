/*
 * Shows an exit confirmation dialog that can also carry a native ad and reports the user's choice
 * to an ExitDialogListener. The caller sets the listener, the ad and the close-only flag before
 * showing it. In normal mode the bottom yes/no buttons are shown, and yes confirms the exit. In
 * close-only mode only a close icon is shown, and pressing back does not report onBackWithoutAd.
 * Every dismissal reports onDismissed.
 */
package com.dalvifen.dictbox.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.dalvifen.dictbox.DictBoxUtils;
import com.dalvifen.dictbox.R;

public class NativeAdExitDialog extends DialogFragment {

	/**
	 * Callbacks for the host: any dismissal, confirmed exit, and back pressed in normal mode.
	 */
	public interface ExitDialogListener {

		public void onDismissed(String logTag);

		public void onConfirmExit();

		public void onBackWithoutAd();

	}

	TemplateView adTemplate;
	String logTag = "NativeAdsExitPopupDialog";
	UnifiedNativeAd nativeAd;
	NativeAdExitDialog.ExitDialogListener listener;
	ImageView closeButton;
	ViewGroup bottomLayout;
	/**
	 * True shows only the close icon and hides the yes/no bar; it is read in onCreateView and on
	 * back press.
	 */
	boolean isCloseOnly = false;
	/**
	 * No just dismisses; yes notifies onConfirmExit first and then dismisses, which also triggers
	 * onDismissed.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.exitDlg_NoBtn) {

				dismiss();
			}
			if (v.getId() == R.id.exitDlg_YesBtn) {

				if (listener != null) {
					listener.onConfirmExit();
				}

				dismiss();
			}

		}
	};

	public NativeAdExitDialog() {

	}

	public void setListener(NativeAdExitDialog.ExitDialogListener listener) {
		this.listener = listener;
	}

	public void setNativeAd(UnifiedNativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

	public void setCloseOnly(boolean isCloseOnly) {
		this.isCloseOnly = isCloseOnly;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Wraps the dialog so back press can tell the listener before closing.
		return new Dialog(getActivity(), getTheme()) {

			@Override
			public void onBackPressed() {

				// In close-only mode back closes the dialog silently, apart from the onDismissed
				// call that follows any dismissal.
				if (listener != null && !isCloseOnly) {
					listener.onBackWithoutAd();
				}

				if (isShowing()) {
					dismiss();
				}

			}

		};

	}

	/**
	 * Commits with state loss allowed, so showing after the activity saved its state does not
	 * throw; any other failure is printed and the dialog is not shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle("Dict Box");
		TextView textView = (TextView) getDialog().findViewById(
				android.R.id.title);
		if (textView != null) {
			textView.setPadding(15, 15, 15, 15);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		View rootView = inflater.inflate(R.layout.native_ads_exit_dialog,
				container, false);

		AppCompatButton noBtn = (AppCompatButton) rootView
				.findViewById(R.id.exitDlg_NoBtn);
		noBtn.setOnClickListener(buttonClickListener);

		AppCompatButton yesBtn = (AppCompatButton) rootView
				.findViewById(R.id.exitDlg_YesBtn);
		yesBtn.setOnClickListener(buttonClickListener);

		adTemplate = (TemplateView) rootView
				.findViewById(R.id.exitDlg_templateAds);
		// With an ad, the template gets a background whose alpha is 0, making it fully
		// transparent; without one, the whole ad container is hidden.
		if (nativeAd != null) {
			ColorDrawable background = new ColorDrawable(0x00ffffff);
			NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();
			adTemplate.setStyles(styles);
			adTemplate.setNativeAd(nativeAd);
		} else {
			ViewGroup adsContainer = (ViewGroup) rootView
					.findViewById(R.id.exitDlg_AdsContainer);
			adsContainer.setVisibility(View.GONE);
		}

		closeButton = (ImageView) rootView.findViewById(R.id.imgCloseAds);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

		bottomLayout = (ViewGroup) rootView.findViewById(R.id.bottomLayout);

		if (isCloseOnly) {
			bottomLayout.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Runs for every way the dialog closes, including the buttons, the close icon and back press.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismissed(logTag);
		}
	}

	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		float px = DictBoxUtils.dpToPx(400);
		// MATCH_PARENT (-1) passes through the float ternary as -1.0 and casts back to -1, so
		// compact screens get full width and others get 400dp.
		int width = (int) (DictBoxUtils.screenType == 0 ? WindowManager.LayoutParams.MATCH_PARENT
				: px);
		window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

		super.onResume();
	}

}
