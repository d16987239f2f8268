package de.elradex.knubbi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that shows the role and name of each neighbour entry in one row.
 */
public class KnubbiNghbItemAdapter extends ArrayAdapter<KnubbiNghbItem> {
    int resource;

    public KnubbiNghbItemAdapter(Context context, int id, List<KnubbiNghbItem> neighbourList) {
        super(context, id, neighbourList);
        resource = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemView;

        KnubbiNghbItem item = getItem(position);
        String vRolle = item.getRole();
        String vNghbWer = item.getVName();

        // überprüft, ob schon eine View-Instanz verfügbar ist, um gegebenenfalls Systemressourcen zu sparen
        if (convertView==null) {
            // wenn keine View-Instanz verfügbar ist, wird eine neue View-Instanz mit dem Layout aus
            // der Layout-Ressource erzeugt, die für die Darstellung der ListItems genutzt wird
            itemView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            // With attachToRoot true, the inflated layout becomes a child of the new
            // RelativeLayout, so every row is that wrapper. The cast of convertView below relies
            // on reused rows having been created here.
            vi.inflate(resource, itemView, true);
        } else {
            // wenn bereits ein View zur Verfügung steht, wird dieses für die Darstellung verwendet
            itemView = (RelativeLayout) convertView;
        }

        // setzt Rolle und Name des Nachbar-Datensatzes in die TextViews
        TextView txtRolle = (TextView) itemView.findViewById(R.id.colTextRolleNghb);
        // Both views are looked up again on every call, because a reused row still holds the texts
        // of its previous position.
        TextView txtWer = (TextView) itemView.findViewById(R.id.colTextWerNghb);
        txtRolle.setText(vRolle);
        txtWer.setText(vNghbWer);

        return itemView;
    }
 }
