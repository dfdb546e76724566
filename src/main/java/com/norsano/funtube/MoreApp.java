/*
 * Holder for one listed app from the server: name, icon address, platform, optional install links
 * and its store-row table.
 */
package com.norsano.funtube;

import android.widget.TableLayout;

public class MoreApp {
    public int id;
    public String name;
    public String icon;
    public String os;
    public String install_google_play;
    public String install_amazon_appstore;
    public String install_direct;
    public String install_apple_appstore;
    public String install_windows_store;
    public TableLayout tableLayout;
}
