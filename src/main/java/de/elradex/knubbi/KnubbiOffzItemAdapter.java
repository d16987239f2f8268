/*
 * Adapts a list of KnubbiOffzItem to a ListView, showing each item's role and name in two text
 * views of the given layout. New rows inflate the layout into a fresh RelativeLayout, and recycled
 * rows are reused as they are.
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

public class KnubbiOffzItemAdapter extends ArrayAdapter<KnubbiOffzItem> {

    /**
     * Layout resource inflated into each new row.
     */
    int resource;

    public KnubbiOffzItemAdapter(Context context, int resource, List<KnubbiOffzItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get the current offz object
        KnubbiOffzItem offzObj = getItem(position);

        //Get the texts to show
        String myR = offzObj.getRole();
        String vName = offzObj.getVName();

        RelativeLayout offzView;
        // With attachToRoot true, the layout's views become children of the new RelativeLayout, so
        // the lookups below work the same on new and recycled rows.
        if (convertView == null) {
            offzView = new RelativeLayout(getContext());
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            li.inflate(resource, offzView, true);
        } else {
            // A recycled row must be a RelativeLayout built by this adapter, or the cast fails.
            offzView = (RelativeLayout) convertView;
        }

        TextView colRolle = offzView.findViewById(R.id.colTextRolleOffz);
        TextView colWer = offzView.findViewById(R.id.colTextWerOffz);

        colRolle.setText(myR);
        colWer.setText(vName);
        return offzView;

    }
}
