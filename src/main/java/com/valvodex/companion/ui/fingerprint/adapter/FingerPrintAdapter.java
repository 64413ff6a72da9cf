/*
 * Backs a RecyclerView of fingerprint entries, showing each entry's friendly name and its id as
 * 0x-prefixed hex, with an optional text filter. The full list lives in fingerPrintInfos and the
 * shown list in mFilterList. Every change made through addAll, remove or filter reruns the Filter,
 * whose results replace mFilterList before notifyDataSetChanged redraws. The last query is
 * remembered so later refreshes keep the same filter. Rename taps go out through
 * ItemEventListener, and any touch on the root view leaves edit state.
 */
package com.valvodex.companion.ui.fingerprint.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.valvodex.companion.R;

import java.util.ArrayList;
import java.util.List;

public class FingerPrintAdapter extends RecyclerView.Adapter<FingerPrintAdapter.ViewHolder> {

    /**
     * Master list of every entry. Its instance is only cleared and refilled, never replaced, and
     * getInfos hands out this same object.
     */
    private final List<FingerPrintInfo> fingerPrintInfos = new ArrayList<>();
    /**
     * List the RecyclerView actually reads. With an empty query the filter assigns
     * fingerPrintInfos itself here, so both fields then refer to one list.
     */
    private List<FingerPrintInfo> mFilterList = new ArrayList<>();
    private boolean isEditState = false;
    private ItemEventListener itemEventListener;
    /**
     * Last query seen by the filter, written in performFiltering and replayed by addAll and
     * remove. Starting as empty means the first refresh shows every entry.
     */
    private CharSequence filterCharSequence = "";

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fingerprint,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes the filtered list, not the master list.
        final FingerPrintInfo info = mFilterList.get(position);
        holder.tvFriendlyName.setText(info.getFriendlyName());
        // The shown id is 0x plus BytesUtil's hex of the raw id bytes; the filter matches the same
        // hex without the prefix.
        holder.tvFpId.setText("0x" + BytesUtil.bytesToHexString(info.getId()));

        holder.ivEdit.setOnClickListener(v -> {
            if (itemEventListener != null) {
                // The position passed on is an index into the filtered list.
                itemEventListener.onRename(position, info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        View root = recyclerView.getRootView();
        // Installs a touch listener on the window root, replacing any listener already there.
        // Returning false leaves the touch unconsumed, so normal handling continues after edit
        // state is cancelled.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cancelEdit();
                return false;
            }
        });
    }

    /**
     * Enters edit state and redraws all rows; calls made while already editing do nothing, and
     * cancelEdit mirrors this.
     */
    public void edit() {
        if (!isEditState) {
            isEditState = true;
            notifyDataSetChanged();
        }
    }

    public void cancelEdit() {
        if (isEditState) {
            isEditState = false;
            notifyDataSetChanged();
        }
    }

    /**
     * position is a filtered index, so it is mapped to the master list before removing; the last
     * query then reruns so the shown list drops the entry too.
     */
    public void remove(int position) {
        fingerPrintInfos.remove(getIndexInUnfilteredList(position));
        mFilter.filter(filterCharSequence, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Android's Filter runs performFiltering on a worker thread, then publishResults and the
     * FilterListener on the main thread.
     */
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            filterCharSequence = charSequence;
            // Matching ignores case because the query, the name and the hex id are all lowercased,
            // so the query AB matches a name or hex id containing ab.
            String filterString = charSequence.toString().toLowerCase();
            List<FingerPrintInfo> filteredList;
            if (filterString.isEmpty()) {
                filteredList = fingerPrintInfos;
            } else {
                filteredList = new ArrayList<>();
                for (FingerPrintInfo item : fingerPrintInfos) {
                    String fpId = BytesUtil.bytesToHexString(item.getId()).toLowerCase();
                    String friendlyName = item.getFriendlyName();
                    // A null friendly name counts as empty, so such entries can still match on
                    // their id.
                    if (friendlyName == null) {
                        friendlyName = "";
                    } else {
                        friendlyName =friendlyName.toLowerCase();
                    }
                    if (friendlyName.contains(filterString) || fpId.contains(filterString)) {
                        filteredList.add(item);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.count = filteredList.size();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // values is always the list built in performFiltering.
            mFilterList = (List<FingerPrintInfo>) filterResults.values;
        }
    };

    public void filter(String query) {
        // Each query replaces the stored one, and the rows redraw once the results are published.
        mFilter.filter(query, count -> notifyDataSetChanged());
    }

    /**
     * Finds the master-list index of the item at a filtered position with indexOf, which returns
     * the first equal element. A null entry falls back to the filtered index unchanged.
     */
    public int getIndexInUnfilteredList(int filteredIndex) {
        FingerPrintInfo filteredItem = mFilterList.get(filteredIndex);
        if (filteredItem != null) {
            return fingerPrintInfos.indexOf(filteredItem);
        }
        return filteredIndex; // Fallback to the filtered index if the item is null
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout itemLayout;
        public ConstraintLayout deleteLayout;
        TextView tvFriendlyName;
        TextView tvFpId;
        ImageView ivEdit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFriendlyName = itemView.findViewById(R.id.tv_friendly_name);
            tvFpId = itemView.findViewById(R.id.tv_fp_id);
            ivEdit = itemView.findViewById(R.id.iv_edit);
            itemLayout = itemView.findViewById(R.id.item_fp_layout);
            deleteLayout = itemView.findViewById(R.id.item_fp_delete_layout);
        }
    }

    /**
     * Callback for the edit icon; position is the filtered index.
     */
    public interface ItemEventListener {
        void onRename(int position, FingerPrintInfo info);
    }


    public List<FingerPrintInfo> getInfos() {
        return fingerPrintInfos;
    }

    /**
     * Replaces the master contents with the given elements, then reapplies the last query before
     * redrawing.
     */
    public void addAll(@NonNull List<FingerPrintInfo> fingerPrintInfos) {
        this.fingerPrintInfos.clear();
        this.fingerPrintInfos.addAll(fingerPrintInfos);
        mFilter.filter(filterCharSequence, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                notifyDataSetChanged();
            }
        });
    }
}
