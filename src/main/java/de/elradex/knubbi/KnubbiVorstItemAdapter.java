/*
 * Binds KnubbiVorstItem entries to list rows, showing each entry's role and name in two text views
 * of the given row layout.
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

public class KnubbiVorstItemAdapter extends ArrayAdapter<KnubbiVorstItem> {
	/**
	 * Layout resource inflated into each newly created row.
	 */
	int resource;
	
	public KnubbiVorstItemAdapter(Context _context, int _resource, List<KnubbiVorstItem> items) {
		super(_context,_resource,items);
		resource = _resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get convertView OR create it
		RelativeLayout mRel = null;
		KnubbiVorstItem kItem = getItem(position);
		
		String pos = kItem.getRole();
		String nam = kItem.getVName();
		// A new row is a RelativeLayout with the layout inflated into it, so a recycled row is
		// cast back to RelativeLayout and is expected to hold the two text views looked up below.
		if (convertView == null) {
			mRel = new RelativeLayout(getContext());
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, mRel, true);
		} else {
			mRel = (RelativeLayout)convertView;    
		}
		
		TextView rol = (TextView)mRel.findViewById(R.id.colTextRolleVorst);
		TextView nme = (TextView)mRel.findViewById(R.id.colTextWerVorst);
		rol.setText(pos);
		nme.setText(nam);
        
        return mRel;
	}
}
