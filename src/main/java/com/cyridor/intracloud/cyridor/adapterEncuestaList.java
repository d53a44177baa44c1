/*
 * Styles cursor-bound survey rows by their nivel column so the list reads as an indented tree.
 * After SimpleCursorAdapter fills the mapped views, getView applies a text style, a background
 * colour and a left margin for each level. For level 3 it shows imgFlecha only when seleccionada
 * is non-zero. oMain must be assigned before any row is drawn, since its application context is
 * passed to setTextAppearance.
 */
package com.cyridor.intracloud.cyridor;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class adapterEncuestaList extends SimpleCursorAdapter {

    public albaranActivity oMain;

    public adapterEncuestaList(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get reference to the row control by making a call to the super's implementation
        View row = super.getView(position, convertView, parent);

        // Get the data item for this position
        Cursor cursor = (Cursor) getItem(position);

        int Nivel = cursor.getInt(cursor.getColumnIndexOrThrow("nivel"));

        TextView lblDescripcion = row.findViewById(R.id.lblDescripcion);
        ImageView imgFlecha = row.findViewById(R.id.imgFlecha);

        // A fresh LayoutParams on every call starts with zero margins, so a recycled row never
        // keeps another level's indent. A nivel outside 1 to 3 gets these zero margins but no
        // change of style or background.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch(Nivel) {
            case 1:

                imgFlecha.setVisibility(View.GONE);

                lblDescripcion.setTextAppearance(oMain.getApplicationContext(), R.style.rowEncuestaNivel1);

                row.setBackgroundResource(R.color.encuestaNivel1);
                // setMargins takes pixels: level 1 text is offset by 20, level 2 by 50, and level
                // 3 by none.
                linearParams.setMargins(20, 0, 0, 0);
                break;
            case 2:

                imgFlecha.setVisibility(View.GONE);

                lblDescripcion.setTextAppearance(oMain.getApplicationContext(), R.style.rowEncuestaNivel2);

                row.setBackgroundResource(R.color.encuestaNivel2);
                linearParams.setMargins(50, 0, 0, 0);

                break;
            case 3:

                lblDescripcion.setTextAppearance(oMain.getApplicationContext(), R.style.rowEncuestaNivel3);

                int seleccionada = cursor.getInt(cursor.getColumnIndexOrThrow("seleccionada"));
                if (seleccionada == 0) {
                    // INVISIBLE, unlike GONE, keeps the arrow's space in the layout for unselected
                    // level-3 rows.
                    imgFlecha.setVisibility(View.INVISIBLE);
                } else {
                    imgFlecha.setVisibility(View.VISIBLE);
                }
                row.setBackgroundResource(R.color.encuestaNivel3);
                linearParams.setMargins(0, 0, 0, 0);

                break;
        }


        lblDescripcion.setLayoutParams(linearParams);

        return row;
    }
}
