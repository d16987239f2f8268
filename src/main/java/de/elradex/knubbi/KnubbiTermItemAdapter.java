/*
 * Turns each appointment item into a list row showing a date and a short text. getView takes the
 * item's date, or its sub-date when the main date is negative, and formats it with a weekday and
 * short-date pattern in the default zone. It then fills the rowDate and rowShortText fields of
 * either a recycled row or a newly inflated one.
 */
package de.elradex.knubbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class KnubbiTermItemAdapter extends ArrayAdapter<KnubbiTermItem>
{
	SimpleDateFormat sdfo=new SimpleDateFormat("E dd.MM.yy", Locale.getDefault());

	int resource;

	public KnubbiTermItemAdapter(Context context, int resource, List<KnubbiTermItem> knubbitermine)
	{
		super(context, resource, knubbitermine);
		this.resource=resource;
		sdfo.setTimeZone(TimeZone.getDefault());
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout termineView;
		String date_desc="unbekannt";
		String short_desc="unbekannt";
		long zDate_date=0;

		KnubbiTermItem item=getItem(position);

		zDate_date=item.getDate();
		// A negative main date switches to the sub-date, and the tab indents that row's text. If
		// the sub-date is also negative, the label stays "unbekannt".
		if(zDate_date < 0)
		{
			zDate_date=item.getsubDate();
			short_desc="\t"+item.getshortText();
		} else
			short_desc=item.getshortText();

		if(zDate_date < 0)
			date_desc="unbekannt";
		else
			date_desc=sdfo.format(zDate_date);

		// New rows inflate the layout into a fresh RelativeLayout wrapper, which is why recycled
		// rows can be cast back to RelativeLayout.
		if(convertView==null)
		{
			termineView=new RelativeLayout(getContext());
			String inflater=Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;

			li=(LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, termineView, true);
		} else
		{
			termineView=(RelativeLayout)convertView;
		}

		TextView knubbitermName;
		TextView knubbitermDate;

		knubbitermDate=(TextView)termineView.findViewById(R.id.rowDate);
		knubbitermName=(TextView)termineView.findViewById(R.id.rowShortText);

		knubbitermDate.setText(date_desc);
		knubbitermName.setText(short_desc);

		return termineView;
	}
}
