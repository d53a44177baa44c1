/*
 * Colours each photo row by its foto column and wires the row's no-photo icon to report that photo
 * as cancelled through the owning albaranActivity. oMain must be set before any icon is tapped.
 */
package com.cyridor.intracloud.cyridor;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class adapterFotosList extends SimpleCursorAdapter {

    public albaranActivity oMain;

    public adapterFotosList(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get reference to the row control by making a call to the super's implementation
        View row = super.getView(position, convertView, parent);

        // Get the data item for this position
        Cursor cursor = (Cursor) getItem(position);

        String urlFoto = cursor.getString(cursor.getColumnIndexOrThrow("foto"));

        // A null foto counts as empty. Empty means pending, exactly "-" means cancelled, and any
        // other text means taken.
        if (urlFoto == null) {
            urlFoto = "";
        }

        if (!urlFoto.equals("")) {
            if (urlFoto.equals("-")) {
                row.setBackgroundResource(R.drawable.background_foto_cancelada);
            } else {
                row.setBackgroundResource(R.drawable.background_foto_realizada);
            }
        } else {
            row.setBackgroundResource(R.drawable.background_foto_pendiente);
        }

        final TextView lblID = row.findViewById(R.id.lblIdAlbaranFoto);

        ImageView imgNoFoto = row.findViewById(R.id.imgNoFoto);
        // The listener is replaced on every getView, so a recycled row reports its current id.
        // That id is parsed from lblIdAlbaranFoto's text, which the column mapping must fill with
        // an integer.
        imgNoFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idFoto = Integer.parseInt(lblID.getText().toString());
                oMain.fotoCancelada(idFoto);
            }
        });

        return row;
    }
}
