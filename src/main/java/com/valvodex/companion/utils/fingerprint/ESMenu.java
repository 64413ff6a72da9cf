/*
 * Contract for an object that builds an options menu, handles item clicks, and takes a status
 * update for a named operation.
 */
package com.valvodex.companion.utils.fingerprint;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface ESMenu {

    boolean onOptionsMenuItemSelected(MenuItem item);

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    void onSyncMenuStatus(String operation, MenuItemStatus status);
}
