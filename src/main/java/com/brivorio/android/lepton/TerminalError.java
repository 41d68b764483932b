/*
 * Shows and tracks the app's modal AlertDialogs: a terminal error with an Exit button, a help
 * variant, a non-terminal warning, a download progress box, a two-button choice and a one-button
 * warning. Callers may run on any thread, and every dialog is built inside
 * Lepton.activity.runOnUiThread. Static flags and saved texts record which dialogs are up, so
 * rebuild() can show them again after dismissAll() or dismiss(). Blocking calls poll
 * ContentManagerQS.BUTTON_PRESSED or STOP_THREADS until a button handler changes them.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class TerminalError { 
	private static String TAG = "Lepton";
	/**
	 * Holds only the dialog built by the three-argument show; showWithHelp keeps its dialog in a
	 * local variable.
	 */
	private static AlertDialog alert;
	/**
	 * Saved with titleMessage so rebuild() can show the same terminal error again.
	 */
	private static String errorMessage;
	private static String titleMessage;
	/**
	 * While true, show and showWithHelp return at once, showDialogAndWait returns false and
	 * showWarningAndWait returns.
	 */
	public static boolean TERMINAL_ERROR = false;

	@SuppressWarnings("static-access")
	public static void show(String message) {
		
		show(message, true);
	}
	
	/**
	 * Dismisses without clearing references or flags, so a later rebuild() recreates every dialog
	 * whose flag is still set.
	 */
	public static void dismissAll() {
		if (alert!=null ) {
			alert.dismiss();
		}
		if (choiceDialog!=null ) choiceDialog.dismiss();
		if (warningDialog!=null ) warningDialog.dismiss();
		if (progressDialog!=null ) progressDialog.dismiss();
	}
	
	public static void dismissWarning() {
		if (warningDialog!=null ) warningDialog.dismiss();
	}

	@SuppressWarnings("static-access")
	public static void show(String message, boolean wait) {
		
		// The one-argument form reaches here with wait true, so its caller blocks.
		show(message, "Error", wait);

	}
	private static Thread thisThread;

	@SuppressWarnings("static-access")
	public static void show(String message, String title, boolean wait) {


		// Only the first terminal error is shown; rebuild() clears the flag before calling back
		// in.
		if (TERMINAL_ERROR) return;
		TERMINAL_ERROR = true;
		
		// The progress dialog is removed and its flag cleared so rebuild() will not bring it back
		// over the error.
		if (progressDialog != null  && PROGRESS_DIALOG) {
			progressDialog.dismiss();
			progressDialog = null;
			PROGRESS_DIALOG = false;
			
		}
		
		errorMessage = message;
		titleMessage = title;
		Log.e(TAG, "***** TerminalError.show() "+message);
		thisThread = Thread.currentThread();

		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.e(TAG, "***** TerminalError.run()****");
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(titleMessage)
				.setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton( "Exit",  new DialogInterface.OnClickListener() {
					// Clears the flag and wakes the waiting caller, then stops the content threads
					// and service, ends the activity and exits the process with status 1.
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
						TerminalError.TERMINAL_ERROR = false;
						thisThread.interrupt();
						ContentManagerQS.STOP_THREADS = true;
						ContentManagerQS.thisContentManager.stopSelf();
						Lepton.activity.terminate();
						System.exit(1);
					}
				});
				alert = builder.create();
				alert.show();
			}
		});



		// With wait true the caller polls every 100 ms until STOP_THREADS is set; interrupts are
		// swallowed. With wait false it returns once the dialog is posted.
		while (wait) {
			if (ContentManagerQS.STOP_THREADS ) break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Nulls the progress, choice and warning references when their flags are set but leaves the
	 * flags themselves, so rebuild() still recreates those dialogs.
	 */
	public static void dismiss() {
		if (alert != null) {
			Log.e("TER", "***** TerminalError.dismissed ****");
			alert.dismiss();
		}
		if (progressDialog != null && PROGRESS_DIALOG) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (choiceDialog != null && CHOICE_DIALOG) {
			choiceDialog.dismiss();
			choiceDialog = null;
		}
		if (warningDialog !=null && WARNING_DIALOG) {
			warningDialog.dismiss();			
			warningDialog = null;
		}
		
		
	}
	/**
	 * If both the terminal and choice flags are set, show() sets TERMINAL_ERROR again first, so
	 * the choice call that follows returns false without showing anything.
	 */
	public static void rebuild() {
		if (TERMINAL_ERROR ) {
			Log.e("TER", "***** TerminalError.rebuild ****");
			TERMINAL_ERROR = false;
			show(errorMessage, titleMessage, false );
		} 
		if (PROGRESS_DIALOG) showProgressDialog();
		// Rebuilt without waiting, and with alwaysRebuild true, so it stays flagged until a button
		// is pressed.
		if (CHOICE_DIALOG) showDialogAndWait (title, message, button0, button1, false);
		if (WARNING_DIALOG) showNonTerminal(warningTitle, warningMessage);
	}

	private static String warningMessage;
	private static String warningTitle;
	/**
	 * Set only once the dialog is on screen and cleared by its OK button.
	 */
	private static boolean WARNING_DIALOG;
	private static AlertDialog warningDialog;
	@SuppressWarnings("static-access")
	public static void showNonTerminal(final String title, final String message) {
		
		// Any earlier warning is dismissed before the stored title and message are replaced.
		if (warningDialog!=null && warningDialog.isShowing() ) warningDialog.dismiss();
		warningMessage=message;
		warningTitle = title;
		
		Log.e("TER", "***** TerminalError.showNonTerminal()****");
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(warningTitle)
				.setMessage(warningMessage)
				.setCancelable(false)
			
				.setPositiveButton( "OK",  new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						 		WARNING_DIALOG  = false;
					
								warningDialog.dismiss();
								warningDialog = null;
								
						
						
						
					}
				});

				warningDialog = builder.create();
				warningDialog.show();
				WARNING_DIALOG  = true;
			}
		});

	}
	
	@SuppressWarnings("static-access")
	public static void showWithHelp(String message) {

		// Shares the terminal guard and saved texts, so rebuild() brings this error back as the
		// plain Exit dialog of show(), not with the help buttons.
		if (TERMINAL_ERROR) return;
		TERMINAL_ERROR = true;
		errorMessage = message;
		titleMessage = "Error";


		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle("Error")
				.setMessage(errorMessage)
				.setCancelable(false)
				.setNegativeButton("Try Again Later",  new DialogInterface.OnClickListener() {

					// Setting STOP_THREADS ends the wait loop below; TERMINAL_ERROR stays set and
					// the process is not exited here.
					public void onClick(DialogInterface dialog, int id) {
						ContentManagerQS.STOP_THREADS = true;
						ContentManagerQS.thisContentManager.stopSelf();
						Lepton.activity.terminate();
					}
				})
				.setPositiveButton( "Get Help",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The rfc822 type keeps the chooser to email apps; the caller stays
						// blocked after the mail screen opens.
						String[] recipients = {"support@helpdesk.example"};
						Intent itx = new Intent(Intent.ACTION_SEND);
						itx.putExtra(Intent.EXTRA_EMAIL, recipients);

						itx.putExtra(Intent.EXTRA_TEXT, ContentManagerQS.ERROR_MAIL_TEXT);
						itx.putExtra(Intent.EXTRA_SUBJECT, "Please Fix ASAP");
						itx.setType("message/rfc822");
						Lepton.activity.startActivity(itx);
					}
				});


				AlertDialog alert = builder.create();

				alert.show();
			}
		});




		// Blocks the caller, polling every 100 ms, until STOP_THREADS is set ("Try Again Later").
		while (true) {
			if (ContentManagerQS.STOP_THREADS )
				break;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private static boolean PROGRESS_DIALOG=false;
	private static AlertDialog progressDialog;
	/**
	 * Whole-second value from Lepton.getTimeSeconds of the last accepted showProgress call.
	 */
	private static long lastProgressTime = 0;

	/**
	 * No buttons and not cancelable, so only hideProgressDialog, dismiss or show removes it.
	 */
	public static void showProgressDialog() {
		if (progressDialog!=null && progressDialog.isShowing()) return;
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle("")
				.setMessage(ContentManagerQS.DOWNLOAD_MESSAGE)
				.setCancelable(false)
				;

				progressDialog = builder.create();
				progressDialog.show();
				PROGRESS_DIALOG = true;
				lastProgressBytesLoaded=0;

			}				

		});

	}
	
	public static void hideProgressDialog() {
		if (progressDialog == null ) {
			return;
		}
		// The reference is checked again on the UI thread because it may be cleared between
		// posting and running.
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null ) {
					return;
				}
				progressDialog.dismiss();
				progressDialog = null;
				PROGRESS_DIALOG = false;


			}				

		});

	}
	
	private static long lastProgressBytesLoaded = 0;
	public static synchronized void showProgress() {
		// If two calls both read 500, the second returns early; the next update waits until the
		// value changes.
		long now = Lepton.getTimeSeconds();

		// Only update progress once per second
		if (now == lastProgressTime) return;
		lastProgressTime = now;
		
		// When containerVR exists it draws progress itself and the dialog text is left unchanged.
		if (Lepton.containerVR != null ) {
			Lepton.containerVR.showProgress();
		} else {

			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog!=null) {
						// If getTotalPercent returns 40, the text becomes DOWNLOAD_MESSAGE
						// followed by ": 40% up to date.". show() brings back a dialog hidden by
						// dismissAll, which keeps the reference.
						progressDialog.setMessage(ContentManagerQS.DOWNLOAD_MESSAGE + ": "+ContentManagerQS.getTotalPercent()+"% up to date.");
						progressDialog.show();
						lastProgressBytesLoaded = ContentManagerQS.requiredLoadedBytes;
					}

				}				

			});
		}
	}
	
	private static AlertDialog choiceDialog;
	private static String title;
	private static String message;
	private static String button0;
	private static String button1;
	private static boolean CHOICE_DIALOG;
	
	public static boolean showDialogAndWait(final String title, final String message, final String button0, final String button1) {
		return showDialogAndWait(title, message, button0, button1, true);
	}
	public static boolean showDialogAndWait(final String title, final String message, final String button0, final String button1, boolean wait ) {
		return showDialogAndWait(title, message, button0, button1, wait, true);
	}
	/**
	 * With alwaysRebuild false, rebuild() skips this dialog. With wait false, the call returns
	 * false at once, since BUTTON_PRESSED still holds its sentinel.
	 */
	public static boolean showDialogAndWait(final String title, final String message, final String button0, final String button1, boolean wait, boolean alwaysRebuild ) {
		if (TERMINAL_ERROR) return false;
		
	
		// Integer.MIN_VALUE means no button pressed yet; the handlers store the button id.
		ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
		CHOICE_DIALOG = alwaysRebuild;

		// These copies exist only for rebuild(); the runnable reads the final parameters.
		TerminalError.title=title;
		TerminalError.message = message;
		TerminalError.button0 = button0;
		TerminalError.button1  = button1;

		Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(title)
					.setMessage(message)
			
					.setNegativeButton(button0,  new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int id) {
							// For this button the id is DialogInterface.BUTTON_NEGATIVE, so the
							// method returns false.
							ContentManagerQS.BUTTON_PRESSED = id;
							CHOICE_DIALOG = false;
							 		
								choiceDialog.dismiss();
								choiceDialog = null;
							
							
						}
					})
	
					.setPositiveButton( button1,  new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int id) {
							ContentManagerQS.BUTTON_PRESSED =  id;
							CHOICE_DIALOG = false;
							choiceDialog.dismiss();
							choiceDialog = null;
						}
					})
					.setCancelable(false);
	
					// A choice dialog still on screen is closed before its reference is replaced.
					if (choiceDialog!= null && choiceDialog.isShowing() ) choiceDialog.dismiss();
					
					choiceDialog = builder.create();
					choiceDialog.show();
					Log.w(TAG, "choiceDialog shown");
				}
			
		});
			// Polls every 50 ms and does not check STOP_THREADS, so the caller blocks until a
			// button is pressed.
			int sleep = 50;
			if (wait) {

				while (ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE) {
					ContentManagerQS.waitms(sleep);
				}
				
	
			} 
			
			return (ContentManagerQS.BUTTON_PRESSED == DialogInterface.BUTTON_POSITIVE); 
				
		
	}
	
	/**
	 * Uses the warningDialog slot but not WARNING_DIALOG; returns only after the button or
	 * STOP_THREADS.
	 */
	public static void showWarningAndWait(final String title, final String message, final String button0) {

		if (TERMINAL_ERROR) return;
		if (warningDialog!=null && warningDialog.isShowing() ) {
			warningDialog.dismiss();
		}
		// Marks a choice dialog for rebuild() even though this shows a warning dialog: it is
		// rebuilt with the one button, until that button is pressed.
		CHOICE_DIALOG = true;
		TerminalError.title = title;
		TerminalError.message = message;
		TerminalError.button0 = button0;
		TerminalError.button1 = null;
		ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;

		Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(title)
					.setCancelable(false)					
					.setMessage(message)
			
					.setPositiveButton( button0,  new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int id) {
							// Any value other than the sentinel ends the caller's wait loop.
							ContentManagerQS.BUTTON_PRESSED = 1;
							CHOICE_DIALOG = false;
							warningDialog.dismiss();
							warningDialog = null;
							
							
						}
					})
					;

						warningDialog = builder.create();
						warningDialog.show();

				}
			
		});
			
			// Blocks the calling thread, polling every 100 ms, until the button is pressed or the
			// content threads are stopped.
			while (  ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE && !ContentManagerQS.STOP_THREADS) {
				
				ContentManagerQS.waitms(100);

			}
		}
	
}
