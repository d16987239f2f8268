package de.elradex.knubbi;

import android.content.Context;
import android.content.res.Resources;

/**
 * Lists the services a caller provides: debug and keyword settings, update frequency, context and
 * resources, and ways to show message, error and other dialogs.
 */
public interface KnubbiCallerInterface {
	public boolean getDebugMode();
	public boolean getLoadKeywords();
	public int getUpdateFreq();
	public Context getAppContext();
	public Resources getResources();
	public void showMessageDialog(String xntMsg, String xntMsgTitle);
	public void showErrorDialog(String xntErrMsg);
	public void myShowDialog(int id, String txt);
}
