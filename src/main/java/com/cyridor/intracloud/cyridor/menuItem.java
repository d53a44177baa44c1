package com.cyridor.intracloud.cyridor;

/**
 * One row of the side drawer.
 */
class menuItem {

    public int icon;
    public String title;

    public menuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }
}
