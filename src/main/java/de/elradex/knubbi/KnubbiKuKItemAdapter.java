/*
 * Supplies list rows for KnubbiKuKItem entries, showing each item's year, title and male name. It
 * reuses recycled rows when given, and otherwise inflates the layout resource into a new
 * RelativeLayout.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class KnubbiKuKItemAdapter extends ArrayAdapter<KnubbiKuKItem>
{
	int resource;

	public KnubbiKuKItemAdapter (Context context, int resource, List<KnubbiKuKItem> items)	{
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)	{
		KnubbiKuKItem kItem = getItem(position);
		String jahr  = kItem.getJahr();
		String koeka = kItem.getKoeKa();
		String mname = kItem.getMName();
		RelativeLayout kukrowview;
		if (convertView == null)	{
			kukrowview = new RelativeLayout (getContext());
			String kukrowinflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)getContext().getSystemService(kukrowinflater);
			// Inflating with attach true wraps the layout inside kukrowview. Every row this
			// adapter returns is therefore a RelativeLayout, which makes the cast of convertView
			// below valid.
			li.inflate(resource, kukrowview, true);
		}
		else	{
			kukrowview = (RelativeLayout) convertView;
		}

		// Views are looked up on every call, so recycled rows always get the current item's text.
		TextView yearField = (TextView) kukrowview.findViewById(R.id.rowYear);
		TextView kaiThoField = (TextView) kukrowview.findViewById(R.id.rowTitle);
		TextView mnamField = (TextView) kukrowview.findViewById(R.id.rowName);

		yearField.setText(jahr);
		kaiThoField.setText(koeka);
		mnamField.setText(mname);

		return kukrowview;
	}

}
