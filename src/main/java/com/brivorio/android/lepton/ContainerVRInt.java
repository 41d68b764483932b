/*
 * Callbacks for progress, download completion, browser launching and messages.
 */
package com.brivorio.android.lepton;

public interface ContainerVRInt {
	
	void showProgress();
	void downloadComplete();
	void launchBrowser();
	void launchBrowser(boolean launch);
	void respondOnMessage(String jsonMessage);

}
