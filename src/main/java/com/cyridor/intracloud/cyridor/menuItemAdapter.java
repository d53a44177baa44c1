package com.cyridor.intracloud.cyridor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Drawer rows: icon and title, and for the four state rows the current count read from db.
 */
class menuItemAdapter extends ArrayAdapter<menuItem> {

    public choferesDataSource db;
    private int layout;

    public menuItemAdapter(Context context, int layout, menuItem[] items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        menuItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.imgIcono)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.txtTitulo)).setText(item.title);

        // Rows 0 to 2 follow the order of eEstadoAlbaran, row 3 counts the unsynced albaranes.
        TextView txtCantidad = row.findViewById(R.id.txtCantidad);
        int cantidad = -1;
        if (position < 3) {
            cantidad = db.albaranesCuantosEstado(eEstadoAlbaran.values()[position]);
        } else if (position == 3) {
            cantidad = db.albaranesNoSincronizados();
        }
        txtCantidad.setText(cantidad < 0 ? "" : String.valueOf(cantidad));

        return row;
    }
}
