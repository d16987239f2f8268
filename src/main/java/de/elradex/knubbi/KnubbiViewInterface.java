/*
 * Declares what callers need from a list view controller: binding to a ListView, reporting
 * modification and check times, reloading, selection, update frequency and filling a details
 * dialog.
 */
package de.elradex.knubbi;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

public interface KnubbiViewInterface
{
	public void activateKnubbiView(ListView lv);
	public long getLastModified();
	public long getLastUpdChecked();
	public long getLastKwModified();
	public void reloadKnubbiList(boolean forceUpdate) throws Exception;
	public void setSelected(int position);
	public void setUpdateFreq(int updateFreq);
	public void notifyDataSetChanged();
	
	public void fillDetails (Dialog d, TextView dialogTitle);
	public void setDialogView(Dialog d);
}
