/*
 * Adapter for a RecyclerView that lists passkey credentials and lets the user search them. It
 * holds the full list in credentials and the rows actually shown in mFilterList. Every update or
 * search goes through mFilter, which rebuilds mFilterList, and the listener then refreshes the
 * view. The last query is kept so that new data is filtered the same way. A one-shot timer can
 * wipe the list and call the ClearData callback after a stored number of minutes.
 */
package com.valvodex.companion.ui.passkey;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.main.ClearData;
import com.valvodex.companion.ui.otp.adapter.AccountAdapter;
import com.valvodex.companion.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CredentialAdapter extends RecyclerView.Adapter<CredentialAdapter.ViewHolder> {

    private final SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Full, unfiltered list. After an empty query, mFilterList is this same object, not a copy.
     */
    private List<CredentialData> credentials = new ArrayList<>();
    private List<CredentialData> mFilterList = new ArrayList<>();
    /**
     * Last query applied by mFilter. It is reused by updateCredentials so that fresh data keeps
     * the current search.
     */
    private CharSequence filterCharSequence = "";
    private ItemEventListener itemEventListener;
    private final ClearData clearDataCallback;
    private Timer clearListTimer;
    /**
     * Created with the no-argument constructor, so posted work runs on the looper of the thread
     * that built the adapter.
     */
    private final Handler clearListHandler = new Handler();

    public CredentialAdapter(SharedPreferencesHelper sharedPreferencesHelper, ClearData clearDataCallback) {
        this.sharedPreferencesHelper = sharedPreferencesHelper;
        this.clearDataCallback = clearDataCallback;
    }

    /**
     * Clears both lists. If they are the same object, the second clear simply finds it already
     * empty.
     */
    public void reset() {
        this.credentials.clear();
        this.mFilterList.clear();
        notifyDataSetChanged();
    }

    /**
     * Calls the external callback first, then empties the adapter's own lists and refreshes the
     * view.
     */
    public void clearData() {
        clearDataCallback.onClearData();
        notifyDataSetChanged();
        reset();
    }

    /**
     * Schedules a single delayed clear; it does not repeat. Calling it again restarts the
     * countdown. Example: a stored value of 5 gives 5 * 60 * 1000 = 300000 ms.
     */
    public void initializeClearListTimer() {

        int intervalMinutes = sharedPreferencesHelper.getResetCachedTime();
        final long resetIntervalMillis = intervalMinutes * 60 * 1000;

        // Stop any existing timer to avoid multiple timers running
        if (clearListTimer != null) {
            clearListTimer.cancel();
        }

        clearListTimer = new Timer();
        // Run the timer task after a delay
        clearListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread, so the clear is posted to the handler
                // to touch the adapter and views on its thread.
                clearListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The clear happens only while MyApplication.isNfc is true; otherwise the
                        // timer's firing is dropped.
                        if (!MyApplication.isNfc) {
                            return;
                        }
                        clearData();
                    }
                });
            }
        }, resetIntervalMillis);
    }

    /**
     * Filtering runs asynchronously, and mFilterList is already replaced by the time
     * onFilterComplete runs.
     */
    public void filter(String query, AccountAdapter.FilterCallback callback) {
        mFilter.filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // This is called after the filtering is complete
                notifyDataSetChanged();

                // Optionally, pass the count of filtered items to the callback
                if (callback != null) {
                    // Number of credentials hidden by the query. Example: 10 credentials with 3
                    // matches reports 7.
                    int ignoredItems = credentials.size() - count;
                    callback.onItemsIgnored(ignoredItems);
                }
            }
        });
    }

    /**
     * Keeps the caller's list object as is and reapplies the remembered query before refreshing.
     */
    public void updateCredentials(List<CredentialData> credentials) {
        this.credentials = credentials;
        mFilter.filter(filterCharSequence, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                notifyDataSetChanged();
            }
        });
    }

    public List<CredentialData> getCredentials() {
        return credentials;
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_credential, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CredentialData item = mFilterList.get(position);
        holder.tvRPId.setText(item.getRpId());
        holder.tvDisplayAndUserName.setText(String.format("%s  (%s)", item.getUser().get("displayName"), item.getUser().get("name")));
        // The click reports the position captured when the row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemEventListener != null) {
                    itemEventListener.onClickItem(position, item);
                }
            }
        });

    }

    @Nullable
    public CredentialData getItem(int position) {
        if (position >= mFilterList.size()) {
            return null;    // in the process of removing the last item, getItemCount changes and position could be invalid
        }
        return mFilterList.get(position);
    }

    /**
     * Removes the item from the full list first. An out-of-range position makes getItem return
     * null, and then nothing is removed.
     */
    public void remove(int position) {
        CredentialData item = getItem(position);
        if (credentials.remove(item)) {
            if (mFilterList != credentials) {
                mFilterList.remove(position);        // with one list, credentials.remove has done it
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            filterCharSequence = charSequence;
            String query = charSequence.toString().toLowerCase();
            List<CredentialData> filteredList;
            // An empty query returns the credentials list itself, which makes mFilterList share
            // that object.
            if (query.isEmpty()) {
                // If the query is empty, return the original unfiltered list
                filteredList = credentials;
            } else {
                // Filter the credentials based on the query
                filteredList = new ArrayList<>();
                for (CredentialData credential : credentials) {
                    // The match is a case-insensitive substring test on the rpId, displayName and
                    // name fields, with missing values treated as empty text. Example: the query
                    // "Ali" matches the name "alice".
                    String rpId = credential.getRpId() == null ? "" : credential.getRpId().toLowerCase();
                    String displayName = (String) credential.getUser().get("displayName");
                    String userName = (String) credential.getUser().get("name");
                    displayName = (displayName == null) ? "" : displayName.toLowerCase();
                    userName = (userName == null) ? "" : userName.toLowerCase();

                    // Check if any of the fields contain the search query
                    if (rpId.contains(query) || displayName.contains(query) || userName.contains(query)) {
                        filteredList.add(credential);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.count = filteredList.size();
            filterResults.values = filteredList;
            return filterResults;
        }


        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only swaps the displayed list. The caller's FilterListener is what triggers
            // notifyDataSetChanged.
            mFilterList = (List<CredentialData>) filterResults.values;
        }
    };


    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Text views found once per inflated row, so binding only needs to set their text.
         */
        public TextView tvRPId, tvDisplayAndUserName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRPId = itemView.findViewById(R.id.tv_rp_id);
            tvDisplayAndUserName = itemView.findViewById(R.id.tv_display_user_name);
        }
    }

    public interface ItemEventListener {
        /**
         * Gets the bound position along with the credential shown in that row.
         */
        void onClickItem(int position, CredentialData credentialData);
    }
    public interface FilterCallback {
        void onItemsIgnored(int count);
    }
}
