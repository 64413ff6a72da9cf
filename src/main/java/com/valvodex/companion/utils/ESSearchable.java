package com.valvodex.companion.utils;

/**
 * The two query methods share the signatures of SearchView.OnQueryTextListener.
 */
public interface ESSearchable {
    boolean onQueryTextSubmit(String query);
    boolean onQueryTextChange(String newText);

    /**
     * Check whether the current fragment is searchable.
     *
     * @return whether the current fragment is searchable.
     */
    boolean isSearchable();
}
