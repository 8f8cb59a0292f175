/*
 * Decides when to nag a user who has not registered. isRegistered reads the stored key from Prefs
 * and passes it to isKeyValid. showNag keeps a call count in Prefs, and on every tenth call either
 * asks the licence checker or shows the dialog at once. A denial or an error from the check leads
 * to showNagDialog, which moves to the UI thread and offers RegisterActivity. createLicenseChecker
 * builds the checker that showNag takes, and its null result makes showNag skip the check.
 */
package com.zenrolia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenrolia.songbook.R;
import com.zenrolia.songbook.RegisterActivity;
import com.zenrolia.songbook.util.Prefs;

/**
 * Registration: a key entered in RegisterActivity, or a Google Play licence. The key algorithm is
 * not part of these sources, so no key is accepted and the app stays unregistered.
 */
public class Register {
	/**
	 * True would hide the registration line and the nag.
	 */
	public static final boolean noNag = false;

	/**
	 * The nag is shown at every NAG_INTERVAL-th call of showNag.
	 */
	private static final int NAG_INTERVAL = 10;

	/**
	 * The app's Google Play licensing key (Base64 RSA public key from the Play Console) is not part
	 * of these sources.
	 */
	private static final String BASE64_PUBLIC_KEY = "";
	/**
	 * Salt passed, with the package name and the device's ANDROID_ID, to the AES cipher that is
	 * given to ServerManagedPolicy.
	 */
	private static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	public static boolean isPreActivated() {
		return false;
	}

	/**
	 * The key algorithm is not in these sources: every key is refused.
	 */
	public static boolean isKeyValid(String key, Context context) {
		return false;
	}

	public static boolean isRegistered(Context context) {
		String key = Prefs.getRegKey(context);
		// An empty stored key means not registered, and isKeyValid is then not called.
		return key.length() != 0 && isKeyValid(key, context);
	}

	/**
	 * The name of the device's Google account, "" if there is none the app may see.
	 */
	public static String getAccountName(Context context) {
		try {
			// When there are several Google accounts, only the first one is used.
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0) {
				return accounts[0].name;
			}
		} catch (SecurityException e) {
			// Without permission to read accounts the lookup throws SecurityException; it is
			// logged here and the method returns an empty name.
			Log.v("Register", "No access to accounts", e);
		}
		return "";
	}

	/**
	 * The Google Play licence checker, null if it cannot be built (no licensing key).
	 */
	public static LicenseChecker createLicenseChecker(Context context) {
		try {
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return new LicenseChecker(context,
					new ServerManagedPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId)),
					BASE64_PUBLIC_KEY);
		} catch (RuntimeException e) {
			// Any runtime failure while building the checker or its policy returns null, and
			// showNag then shows the dialog without a check.
			Log.w("Register", "No license checker", e);
			return null;
		}
	}

	/**
	 * Unless registered, every NAG_INTERVAL-th call asks the licence server and, if it does not
	 * allow the app, shows the registration nag offering RegisterActivity.
	 */
	public static void showNag(final Activity activity, LicenseChecker checker) {
		if (isPreActivated() || noNag || isRegistered(activity)) {
			return;
		}
		// Worked example: a stored count of 8 gives 9, which is stored and no nag is shown; the
		// next call gives 10, resets the count and nags, so the nag comes on every tenth call
		// while unregistered.
		int nag = Prefs.getRegNag(activity) + 1;
		if (nag < NAG_INTERVAL) {
			Prefs.setRegNag(activity, nag);
			return;
		}
		// The count is reset before the check, so a licence answer that comes late or never still
		// waits ten more calls for the next nag.
		Prefs.setRegNag(activity, 0);
		if (checker == null) {
			showNagDialog(activity);
			return;
		}
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				// A licensed app gets no dialog, and the count is already back at 0.
				Log.v("Register", "Licensed " + reason);
			}

			@Override
			public void dontAllow(int reason) {
				Log.v("Register", "Not licensed " + reason);
				showNagDialog(activity);
			}

			@Override
			public void applicationError(int errorCode) {
				// An error in the check nags in the same way as a denial.
				Log.w("Register", "License check error " + errorCode);
				showNagDialog(activity);
			}
		});
	}

	private static void showNagDialog(final Activity activity) {
		// License callbacks may come on another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity may have begun to finish while the check ran; no dialog is built
				// for it then.
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.RegisterNagTitle)
						.setMessage(R.string.RegisterNag)
						.setPositiveButton(R.string.RegisterNow, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(activity, RegisterActivity.class));
							}
						})
						.setNegativeButton(R.string.RegisterLater, null)
						.show();
			}
		});
	}
}
