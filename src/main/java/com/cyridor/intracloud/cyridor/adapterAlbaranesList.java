/*
 * Binds albarán rows from a cursor through SimpleCursorAdapter, then sets two status icons that
 * the plain column mapping cannot express. getView lets the superclass fill the mapped text views
 * and reads the same row back through getItem. It then sets imgEnviado from estadoEntrega and
 * enviado, and imgFamiliar from familiar and estadofamiliar. Every branch sets each icon's
 * visibility explicitly, so a recycled row never keeps the previous row's icon.
 */
package com.cyridor.intracloud.cyridor;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

class adapterAlbaranesList extends SimpleCursorAdapter {

    public MainActivity oMain;

    public adapterAlbaranesList(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get reference to the row control by making a call to the super's implementation
        View row = super.getView(position, convertView, parent);

        // Get the data item for this position
        Cursor cursor = (Cursor) getItem(position);

        int estadoEntrega = cursor.getInt(cursor.getColumnIndexOrThrow("estadoEntrega"));

        ImageView imgEnviado = row.findViewById(R.id.imgEnviado);

        // The sync icon appears only when estadoEntrega is above 0. enviado -1 picks the sending
        // icon, 0 picks the not-sent icon, and any other value picks the sent icon.
        if (estadoEntrega > 0) {

            int enviado = cursor.getInt(cursor.getColumnIndexOrThrow("enviado"));
            if (enviado == -1) {
                imgEnviado.setImageResource(R.drawable.ic_enviado_enviando);
            } else {
                if (enviado == 0) {
                    imgEnviado.setImageResource(R.drawable.ic_enviado_no);
                } else {
                    imgEnviado.setImageResource(R.drawable.ic_enviado_ok);
                }
            }

            imgEnviado.setVisibility(View.VISIBLE);

        } else {
            imgEnviado.setVisibility(View.GONE);
        }

        ImageView imgFamiliar = row.findViewById(R.id.imgFamiliar);
        String familiar = cursor.getString(cursor.getColumnIndexOrThrow("familiar"));

        // The familiar icon needs a non-empty familiar column and estadofamiliar equal to 0. For
        // example, a row with familiar set and estadofamiliar 1 hides the icon.
        if (!familiar.equals("")) {
            int estadoFamiliar = cursor.getInt(cursor.getColumnIndexOrThrow("estadofamiliar"));
            if (estadoFamiliar == 0) {
                imgFamiliar.setVisibility(View.VISIBLE);
            } else {
                imgFamiliar.setVisibility(View.GONE);
            }

        } else {
            imgFamiliar.setVisibility(View.GONE);
        }

        return row;
    }
}
