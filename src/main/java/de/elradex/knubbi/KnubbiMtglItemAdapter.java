/*
 * Binds the member list to a ListView row layout. Each row shows vName and name in one TextView
 * and the formatted join date in a second. Rows are inflated into a new RelativeLayout or reused
 * from convertView.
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

public class KnubbiMtglItemAdapter extends ArrayAdapter<KnubbiMtglItem>
{
	int resource;

	public KnubbiMtglItemAdapter(Context context, int _resource,
			List<KnubbiMtglItem> items)
	{
		super(context, _resource, items);
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout knubbimtglitemlistView;
		KnubbiMtglItem item = getItem(position);
		String name = item.getName();
		String vname= item.getVName();
		String eintritt= item.getEintrittStr();

		// Vorhandene Zeile wiederverwenden oder neu anlegen...
		if (convertView == null)
		{
			knubbimtglitemlistView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li =
					(LayoutInflater) getContext().getSystemService(inflater);
			// The layout is inflated as a child of a fresh RelativeLayout, so every returned row
			// is such a wrapper. The reuse branch relies on this when it casts convertView back to
			// RelativeLayout.
			li.inflate(resource, knubbimtglitemlistView, true);
		}
		else
		{
			knubbimtglitemlistView = (RelativeLayout) convertView;
		}

		// Set the text for the Item.
		TextView nametv =
        (TextView) knubbimtglitemlistView
            .findViewById(R.id.colTextNameMtgl);
		TextView vnametv =
        (TextView) knubbimtglitemlistView
            .findViewById(R.id.colTextVNameMtgl);
		// The layout's name column shows vName and name together, while the column with VName in
		// its id shows the join date.
		nametv.setText(vname+" "+name);
		vnametv.setText(eintritt);
		return knubbimtglitemlistView;
	}
}
