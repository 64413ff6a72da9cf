/*
 * Holds the OTP accounts behind an adapter, in two forms: a full list and a filtered view that the
 * position-based methods read. The full list is kept sorted by each account's initial. The filter
 * builds the view by keeping accounts whose issuer or account name contains the query, ignoring
 * case; with an empty query both fields refer to the same list object. Per-account display state
 * sits in side lists (disabled accounts, hidden tokens, fresh HOTP ids) matched by equals, next to
 * a cache of icon colors per initial. updateAccountList swaps in new data, rebuilds that state and
 * reapplies the last query.
 */
package com.valvodex.companion.ui.otp.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.utils.Util;
import com.valvodex.companion.view.CircleSwiperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDataList implements Filterable {
    private static final String TAG = "AccountDataList";

    /**
     * Full list; the constructor keeps the caller's list object rather than a copy, so sorting and
     * edits made here change that list too.
     */
    private List<ESOTPAccount> mAccountList;
    /**
     * Either the same object as mAccountList (empty query) or a separate list built by the filter;
     * index arguments elsewhere refer to this list.
     */
    private List<ESOTPAccount> mFilterList;

    // accounts that are currently disabled
    private List<ESOTPAccount> disabledAccount = new ArrayList<>();

    // accounts whose token should be hidden
    private List<ESOTPAccount> hideTokenAccount = new ArrayList<>();

    // ids of HOTP accounts marked as having a fresh token
    private List<String> freshTokenHOTPAccountId = new ArrayList<>();

    // icon colors, keyed by initial
    private Map<String, Integer> colorMap = new HashMap<>();

    private Filter mFilter;
    /**
     * Last query given to the filter; it starts empty so updateAccountList can reapply it before
     * any search has run.
     */
    private CharSequence filterCharSequence = "";

    public AccountDataList(List<ESOTPAccount> accountList) {
        mAccountList = accountList;
        sortAccountList();
        mFilterList = mAccountList;

        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android runs performFiltering on a worker thread and publishResults on the main
                // thread, so mFilterList only changes in publishResults.
                filterCharSequence = constraint;
                String queryStr = constraint.toString().toLowerCase();

                List<ESOTPAccount> result;
                // An empty query returns mAccountList itself, not a copy, which is the shared-list
                // case addAccount checks for.
                if (queryStr.isEmpty()) {
                    result = mAccountList;
                } else {
                    result = new ArrayList<>();
                    for (ESOTPAccount account : mAccountList) {
                        // Null issuer or name counts as empty; a query "git" matches issuer
                        // "GitHub" once both are lowercased.
                        String issuer = account.getIssuer() == null ? "" : account.getIssuer().toLowerCase();
                        String name = account.getAccount() == null ? "" : account.getAccount().toLowerCase();

                        if (issuer.contains(queryStr) || name.contains(queryStr))
                            result.add(account);
                    }
                }
                FilterResults filteredResult = new FilterResults();
                filteredResult.count = result.size();
                filteredResult.values = result;
                return filteredResult;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mFilterList = (List<ESOTPAccount>) results.values;
            }
        };

        // mAccountList must already be assigned here, since setHideToken does nothing while it is
        // null.
        setHideToken(MyApplication.isHideCodes);
    }

    /**
     * Sorts, marks expired accounts disabled, resets hidden tokens, then reapplies the stored
     * query; filtering finishes asynchronously, so mFilterList holds the old results until the
     * listener is called.
     */
    public void updateAccountList(List<ESOTPAccount> accountList, Filter.FilterListener listener) {
        mAccountList = accountList;
        sortAccountList();
        initEnabledState();

        // Passing true refills the hidden list with every account; passing false clears it.
        setHideToken(MyApplication.isHideCodes);

        getFilter().filter(filterCharSequence, listener);
    }

    public void clear() {
        // With an empty query mFilterList is the same object and empties too; otherwise the
        // filtered list keeps its entries until the next filter run.
        mAccountList.clear();
    }

    // sort accounts by their initials
    private void sortAccountList() {
        // Only the one-character initials are compared with String.compareTo, so order is
        // case-sensitive: "a" (97) against "B" (66) gives a positive result, placing "B" first.
        // Collections.sort is stable, so accounts sharing an initial keep their previous relative
        // order.
        Collections.sort(mAccountList, new Comparator<ESOTPAccount>() {
            @Override
            public int compare(ESOTPAccount o1, ESOTPAccount o2) {
                String o1Initial = getInitials(o1);
                String o2Initial = getInitials(o2);

                int result = o1Initial.compareTo(o2Initial);

                if (result == 0)
                    return 0;
                else if (result > 0)
                    return 1;
                else
                    return -1;
            }
        });
    }

    // initialize list of disabled accounts
    private void initEnabledState() {
        disabledAccount.clear();
        // An account whose expiration time is now or already past goes into the disabled list;
        // only updateAccountList calls this, so a list given to the constructor starts with
        // nothing disabled.
        for (ESOTPAccount account : mAccountList) {
            // if token expired
            if (account.getExpirationTime() - System.currentTimeMillis() <= 0)
                disabledAccount.add(account);
        }
    }

    // add an account to the list
    public void addAccount(int index, ESOTPAccount account) {
        if (account == null)
            return;

        // index is a position in the full list and is reused for the filtered list;
        // sortAccountList then reorders mAccountList only.
        mAccountList.add(index, account);
        // With no query the two fields hold the same list, which already has the account.
        if (mFilterList != mAccountList)
            mFilterList.add(index, account);

        sortAccountList();
    }

    // replace an account
    public void replaceAccount(ESOTPAccount oldAccount, ESOTPAccount newAccount) {
        // Looks up by equals first; when that fails, the loop matches on issuer (two nulls count
        // as equal) and account name, and replaces the first match.
        int index = mFilterList.indexOf(oldAccount);

        if (index != -1) {
            mFilterList.set(index, newAccount);
        } else {
            // not found as is, look it up by issuer and account name
            for (ESOTPAccount account : mFilterList) {
                if ((account.getIssuer() == null ? oldAccount.getIssuer() == null : account.getIssuer().equals(oldAccount.getIssuer()))
                        && account.getAccount().equals(oldAccount.getAccount())) {
                    index = mFilterList.indexOf(account);
                    mFilterList.set(index, newAccount);
                    break;
                }
            }
        }

        // The full list is searched on its own because it may be a different object; when both
        // fields hold one list, the block above has already replaced the entry.
        index = mAccountList.indexOf(oldAccount);
        if (index != -1) {
            mAccountList.set(index, newAccount);
        } else {
            for (ESOTPAccount account : mAccountList) {
                if ((account.getIssuer() == null ? oldAccount.getIssuer() == null : account.getIssuer().equals(oldAccount.getIssuer()))
                        && account.getAccount().equals(oldAccount.getAccount())) {
                    index = mAccountList.indexOf(account);
                    mAccountList.set(index, newAccount);
                    break;
                }
            }
        }
    }

    // removing an ESOTP account
    public void removeAccount(ESOTPAccount account) {
        // List.remove(Object) drops the first equal entry; with one shared list the second call
        // removes nothing more unless the account was present twice.
        mFilterList.remove(account);
        mAccountList.remove(account);
    }

    // remove an account identified by id
    public void removeAccountById(String accountId) {
        ESOTPAccount account = findAccountById(accountId);

        if (account == null)
            return;

        removeAccount(account);
    }

    /**
     * from must be an existing position, while to may equal size, meaning the end. With 5 items,
     * moving from 1 to 5 removes the item, leaving 4, then inserts at min(5, 4) = 4, the last
     * slot; the same target is clamped the same way in the full list.
     */
    public void moveAccount(int from, int to) {
        if (from < 0 || from >= mFilterList.size()
                || to < 0 || to > mFilterList.size())
            return;

        ESOTPAccount movingAccount = mFilterList.remove(from);
        mFilterList.add(Math.min(to, mFilterList.size()), movingAccount);

        mAccountList.remove(movingAccount);
        mAccountList.add(Math.min(to, mAccountList.size()), movingAccount);
    }

    // find account by id
    private ESOTPAccount findAccountById(String accountId) {
        for (ESOTPAccount account : mAccountList) {
            if (account.getId().equals(accountId))
                return account;
        }
        return null;
    }

    public ESOTPAccount get(int index) {
        // Returns null for a missing or empty list; any other out-of-range index throws from
        // List.get.
        if (mFilterList == null || mFilterList.isEmpty())
            return null;
        return mFilterList.get(index);
    }

    // whether the account at the given position is enabled
    public boolean isEnabled(int index) {
        // Without a list every position counts as enabled.
        if (mFilterList == null)
            return true;

        ESOTPAccount account = get(index);

        return !disabledAccount.contains(account);
    }

    // hide or show the tokens of all accounts
    public void setHideToken(boolean enable) {
        if (mAccountList == null)
            return;

        // Rebuilds from scratch, so per-item choices made through setHideToken(int, boolean) are
        // discarded.
        hideTokenAccount.clear();
        if (enable)
            hideTokenAccount.addAll(mAccountList);
    }

    // hide the token of a specific item
    public void setHideToken(int index, boolean enable) {
        if (mFilterList == null)
            return;

        // Adding does not check for an existing entry, and remove takes out one matching entry.
        if (enable)
            hideTokenAccount.add(get(index));
        else
            hideTokenAccount.remove(get(index));
    }

    // returns 'true' if the account is labelled as 'hide'.
    public boolean isHide(int index) {
        // Before any list exists, the app-wide setting decides.
        if (mFilterList == null)
            return MyApplication.isHideCodes;

        ESOTPAccount account = get(index);

        return hideTokenAccount.contains(account);
    }

    // mark the HOTP account as a "fresh token"
    public void markFreshTokenAccountId(String accountId) {
        // Ids are kept in a list, so marking an id twice stores it twice, and
        // unmarkFreshTokenAccountId, which returns true when an entry was removed, takes out only
        // one.
        freshTokenHOTPAccountId.add(accountId);
    }

    // remove the "fresh token" mark
    public boolean unmarkFreshTokenAccountId(String accountId) {
        return freshTokenHOTPAccountId.remove(accountId);
    }

    // checks if a HOTP account is a "fresh token".
    public boolean isHOTPFreshToken(ESOTPAccount account) {
        return freshTokenHOTPAccountId.contains(account.getId());
    }

    // enable or disable all accounts
    public void setEnabled(boolean enable) {
        if (mAccountList == null)
            return;

        // Disabling appends every account without clearing first; enabling drops every entry at
        // once.
        if (enable)
            disabledAccount.clear();
        else
            disabledAccount.addAll(mAccountList);
    }

    // enable or disable a particular item
    public void setEnabled(int index, boolean enable) {
        if (mFilterList == null)
            return;

        if (enable)
            disabledAccount.remove(get(index));
        else
            disabledAccount.add(get(index));
    }

    // enable or disable all accounts with the given period
    public void setEnabled(CircleSwiperManager.Period period, boolean enable) {
        if (mAccountList == null)
            return;

        for (ESOTPAccount account : mAccountList) {
            if (CircleSwiperManager.Period.getFromValue(account.getPeriod()) == period) {
                // removeAll with a singleton drops every copy of the account, since this loop and
                // setEnabled(boolean) may have added it more than once.
                if (enable)
                    disabledAccount.removeAll(Collections.singleton(account));
                else
                    disabledAccount.add(account);
            }
        }
    }

    // return the number of enabled accounts with the given period
    public int getEnabledSamePeriodCount(CircleSwiperManager.Period period) {
        if (mAccountList == null)
            return 0;

        int count = 0;
        // Counts over the full, unfiltered list, so accounts left out by a search still count.
        for (ESOTPAccount account : mAccountList) {
            if (CircleSwiperManager.Period.getFromValue(account.getPeriod()) == period
                    && !disabledAccount.contains(account))
                count++;
        }

        return count;
    }

    public String getInitial(int index) {
        if (mFilterList == null)
            return "";
        return getInitials(get(index));
    }

    @NonNull
    private String getInitials(ESOTPAccount account) {
        String issuer = account.getIssuer();
        String accountName = account.getAccount();

        // The issuer's first character is used unless the issuer is null or empty, in which case
        // the account name's first character is; issuer "" with name "bob" gives "b", and case is
        // kept.
        return String.valueOf(TextUtils.isEmpty(issuer) ? accountName.charAt(0) : issuer.charAt(0));
    }

    public int getColor(int index) {
        String initial = getInitial(index);

        Integer color = colorMap.get(initial);

        if (color == null) {
            // The color comes from the MD5 of the initial's bytes, so accounts with the same
            // initial share one color, which is then cached per initial.
            byte[] md5Hash = Util.MD5(initial.getBytes());

            // When no hash comes back, black is returned and nothing is cached.
            if (md5Hash == null)
                return Color.BLACK;

            int r = BytesUtil.byteToInt(md5Hash[0]);
            int g = BytesUtil.byteToInt(md5Hash[1]);
            int b = BytesUtil.byteToInt(md5Hash[2]);

            // Each of the first three hash bytes, as byteToInt returns it, is taken mod 200 and
            // raised by 25; a value of 210 gives 210 % 200 + 25 = 35, and non-negative values land
            // in 25 to 224.
            color = Color.argb(255, r % 200 + 25, g % 200 + 25, b % 200 + 25);
            colorMap.put(initial, color);
        }

        return color;
    }

    public int size() {
        // Counts the filtered view; sizeWithoutFilter counts the full list.
        return mFilterList == null ? 0 : mFilterList.size();
    }

    public int sizeWithoutFilter() {
        if (isEmptyWithoutFilter())
            return 0;
        return mAccountList.size();
    }

    public boolean isEmptyWithoutFilter() {
        return mAccountList == null || mAccountList.size() == 0;
    }

    public String getDisplayToken(int index) {
        if (mFilterList == null)
            return "";

        ESOTPAccount account = get(index);
        String token = account.getToken();
        int digits = account.getDigits();

        // A missing or hidden token is shown as one asterisk per digit.
        if (token == null || isHide(index)) {
            StringBuilder builder = new StringBuilder();
            while (builder.length() != digits) {
                builder.append("*");
            }
            token = builder.toString();
        }

        // The code is split in the middle with a space: 6 digits give middle 3 and "123 456", 7
        // digits give middle 3 and "123 4567".
        int middle = digits / 2;

        return token.substring(0, middle) + " " + token.substring(middle);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
