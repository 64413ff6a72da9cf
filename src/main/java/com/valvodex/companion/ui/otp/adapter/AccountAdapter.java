/*
 * Shows OTP accounts from an AccountDataList in a RecyclerView, followed by one extra empty spacer
 * row at the end. Each row's kind (TOTP or HOTP, whether a press is required, and the TOTP period)
 * is packed into an int view type by MyViewType, and each holder fixes its layout from that type.
 * Favourites are stored in SharedPreferences as a set of account-plus-issuer keys, and those rows
 * are moved toward the top. TOTP rows register their countdown views with a CircleSwiperManager,
 * which calls back onTimeUp for a period; that disables the period's rows and asks the listener
 * for new tokens. A Timer can clear the whole list after a configured number of minutes, and
 * search is passed on to the list's own Filter.
 */
package com.valvodex.companion.ui.otp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.valvodex.companion.MyApplication;
import com.valvodex.companion.R;
import com.valvodex.companion.ui.main.ClearData;
import com.valvodex.companion.utils.DensityUtils;
import com.valvodex.companion.utils.SharedPreferencesHelper;
import com.valvodex.companion.view.CircleSwiper;
import com.valvodex.companion.view.CircleSwiperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CircleSwiperManager.StateChangeListener {

    private static final String TAG = "AccountAdapter";
    /**
     * Milliseconds within which a repeated onTimeUp for the same period is ignored.
     */
    private static final int CHECK_TIME_INTERVAL = 5000;
    /**
     * Time in milliseconds of the last onTimeUp handled for each period; only onTimeUp reads or
     * writes it.
     */
    private final Map<CircleSwiperManager.Period, Long> lastTimeOutTime = new HashMap<>();
    private final CircleSwiperManager circleSwiperManager = new CircleSwiperManager();
    private final AccountDataList accountDataList;
    private final SharedPreferencesHelper sharedPreferencesHelper;

    // Variables for handling favourites
    private static final String PREFS_NAME = "favourite_prefs";
    private static final String FAVOURITES_KEY = "favourite_accounts";
    /**
     * In-memory copy of the stored favourite keys. It is filled from a set, so its order carries
     * no meaning.
     */
    private final List<String> favouritesList = new ArrayList<>();
    private final SharedPreferences sharedPreferences;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so timer
     * work posted here runs on that thread.
     */
    private final Handler clearListHandler = new Handler();
    public interface FavouriteCallback {
        void onFavouriteChanged(String issuer, boolean isFavourite);
    }

    private FavouriteCallback favouriteCallback;

    private ItemEventListener listener;

    public interface ItemEventListener {
        void onClickItem(ESOTPAccount account, boolean shouldCopy);

        void onRequireToken(ESOTPAccount account);

        void onRefreshToken(int period);

        void onDeleteAccount(ESOTPAccount account);
    }

    /**
     * Enables every row, applies the app-wide hide-codes flag, and registers this adapter to
     * receive the swiper manager's time-up events.
     */
    public AccountAdapter(Context context, AccountDataList accountDataList, SharedPreferencesHelper sharedPreferencesHelper, FavouriteCallback favouriteCallback,ClearData clearDataCallback) {
        this.accountDataList = accountDataList;
        this.favouriteCallback = favouriteCallback;
        this.sharedPreferencesHelper = sharedPreferencesHelper;
        this.clearDataCallback = clearDataCallback;

        this.accountDataList.setEnabled(true);
        this.accountDataList.setHideToken(MyApplication.isHideCodes);
        circleSwiperManager.setStateChangeListener(this);
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    private final ClearData clearDataCallback;

    /**
     * The ClearData callback runs before the list is emptied, so it still sees the current
     * accounts.
     */
    public void clearData() {
        clearDataCallback.onClearData();
        notifyDataSetChanged();
        accountDataList.clear();
    }

    private Timer clearListTimer;

    public void initializeClearListTimer() {
        // The reset time is read as minutes and turned into milliseconds, e.g. 5 gives 5 * 60 *
        // 1000 = 300000.
        long delay = (sharedPreferencesHelper.getResetCachedTime() * 60 * 1000);
        // Any pending timer is cancelled, so at most one scheduled clear exists at a time.
        if (clearListTimer != null) {
            clearListTimer.cancel();
        }

        clearListTimer = new Timer();
        clearListTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own background thread, so the clear is posted
                // back to the handler's thread before views are touched.
                clearListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the flag is false when the timer fires, nothing is cleared and no new
                        // timer is scheduled.
                        if (!MyApplication.isNfc) {
                            return;
                        }
                        clearData();
                    }
                });

            }
        }, delay);
    }

    public void loadFavourites() {
        // When nothing is stored yet, an empty set is returned. Its contents are copied into
        // favouritesList rather than kept.
        Set<String> savedFavourites = sharedPreferences.getStringSet(FAVOURITES_KEY, new HashSet<>());
        favouritesList.clear();
        favouritesList.addAll(savedFavourites);

        // Favourites are moved to the front, in their order; the other rows keep theirs. The stored
        // set is then written back.
        int front = 0;
        for (int i = 0; i < accountDataList.size(); i++) {
            ESOTPAccount account = accountDataList.get(i);
            // The favourite key is the account name followed directly by the issuer, with no
            // separator. Stored preferences, isFavourite, toggleFavourite and onBindViewHolder must
            // all build it the same way.
            String uniqueKey = account.getAccount() + account.getIssuer();
            if (favouritesList.contains(uniqueKey)) {
                accountDataList.moveAccount(i, front++);
            }
        }
        // Writes back every loaded key, including keys whose accounts are not in the current list,
        // so those stay stored.
        saveFavourites();
        notifyDataSetChanged();
    }

    /**
     * The position must point to an account row, not to the trailing spacer row.
     */
    public boolean isFavourite(int position) {
        ESOTPAccount account = accountDataList.get(position);
        String uniqueKey = account.getAccount() + account.getIssuer();
        return favouritesList.contains(uniqueKey);
    }

    /**
     * Adding a favourite moves the row to index 0. Removing one moves it to the last index. Either
     * way the callback receives only the issuer and the new state, the set is saved, and the whole
     * list is redrawn.
     */
    public void toggleFavourite(int currentPosition) {
        ESOTPAccount account = accountDataList.get(currentPosition);
        String uniqueKey = account.getAccount() + account.getIssuer();

        if (!favouritesList.contains(uniqueKey)) {
            favouritesList.add(uniqueKey);
            accountDataList.moveAccount(currentPosition, 0);
            String issuer = account.getIssuer();
            favouriteCallback.onFavouriteChanged(issuer, true);
            saveFavourites();
        } else {
            favouritesList.remove(uniqueKey);
            accountDataList.moveAccount(currentPosition, accountDataList.size() - 1);
            String issuer = account.getIssuer();
            favouriteCallback.onFavouriteChanged(issuer, false);
            saveFavourites();
        }
        notifyDataSetChanged();
    }

    private void saveFavourites() {
        // A new HashSet is built on each save, and apply() writes it in the background.
        Set<String> favouritesSet = new HashSet<>(favouritesList);
        sharedPreferences.edit().putStringSet(FAVOURITES_KEY, favouritesSet).apply();
    }

    /**
     * Nothing is removed here; the account is only handed to the listener, and without a listener
     * the call does nothing.
     */
    public void deleteAccount(int position) {
        if (listener != null) {
            listener.onDeleteAccount(accountDataList.get(position));
        }
    }

    public void setItemEventListener(ItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewType myViewType = new MyViewType(viewType);
        if (myViewType.isEmpty()) {
            Context context = parent.getContext();
            TextView emptyView = new TextView(context);
            emptyView.setBackgroundColor(Color.TRANSPARENT);
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dip2px(context, 60)));

            return new EmptyViewHolder(emptyView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false);

            return new DetailViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DetailViewHolder) {
            DetailViewHolder detailHolder = (DetailViewHolder) holder;
            ESOTPAccount account = accountDataList.get(position);

            // Generate unique identifier
            String uniqueKey = account.getAccount() + account.getIssuer();

            // Holders are recycled, so the star is set on each bind, in both directions.
            if (favouritesList.contains(uniqueKey)) {
                detailHolder.ivFav.setVisibility(View.VISIBLE);
            } else {
                detailHolder.ivFav.setVisibility(View.GONE);
            }

            onBindDetailViewHolder(detailHolder, position);
        }
    }

    private void onBindDetailViewHolder(DetailViewHolder detailViewHolder, int position) {
        final ESOTPAccount account = accountDataList.get(position);

        detailViewHolder.setEnabled(accountDataList.isEnabled(position));

        // The listeners read getAdapterPosition when clicked, not the bound position, because rows
        // can move after binding through favouriting or filtering.
        detailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden codes are recognised by a '*' in the shown text. Only this row is
                // revealed, and shouldCopy tells the listener whether the code was already
                // visible.
                boolean isHideToken = detailViewHolder.tvCode.getText().toString().contains("*");
                if (isHideToken) {
                    // Only this row is revealed, and its text is updated in place without
                    // notifying the adapter.
                    accountDataList.setHideToken(detailViewHolder.getAdapterPosition(), false);

                    // Update the view after clicking
                    String showToken = accountDataList.getDisplayToken(detailViewHolder.getAdapterPosition());
                    detailViewHolder.tvCode.setText(showToken);
                }

                if (listener != null) {
                    // The first tap on a hidden code reveals it and passes false. A tap on a code
                    // that is already visible passes true.
                    listener.onClickItem(accountDataList.get(detailViewHolder.getAdapterPosition()), !isHideToken);
                }
            }
        });

        int color = detailViewHolder.itemView.getContext().getColor(R.color.colorPrimary);
        // The initials view's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable) detailViewHolder.tvInitials.getBackground();
        gradientDrawable.setColor(color);

        if (account.getType() == ESOTPType.HOTP) {
            detailViewHolder.ibRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequireToken(accountDataList.get(detailViewHolder.getAdapterPosition()));
                    }
                }
            });

            // The HOTP refresh button is hidden while the list reports a fresh token for this
            // account.
            boolean isFreshToken = accountDataList.isHOTPFreshToken(account);
            detailViewHolder.ibRefresh.setVisibility(isFreshToken ? View.GONE : View.VISIBLE);

        } else {

            detailViewHolder.ibRequireToken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequireToken(accountDataList.get(detailViewHolder.getAdapterPosition()));
                    }
                }
            });

            // A recycled holder keeps its swiper state, so the swiper is started only for an
            // enabled row that is not running and ended only for a disabled row that is running.
            // The other two cases are left unchanged.
            if (!detailViewHolder.csTiming.isStarted() && accountDataList.isEnabled(position)) {
                circleSwiperManager.start(detailViewHolder.csTiming);
            } else if (detailViewHolder.csTiming.isStarted() && !accountDataList.isEnabled(position)) {
                circleSwiperManager.endWithoutCallback(detailViewHolder.csTiming);
            }

            circleSwiperManager.updateColor(color, detailViewHolder.csTiming);
        }

        String accountName = account.getAccount();
        detailViewHolder.tvAccount.setText(accountName);

        String issuer = account.getIssuer();
        // A null or empty issuer is shown as an empty string.
        detailViewHolder.tvIssuer.setText(TextUtils.isEmpty(issuer) ? "" : issuer);

        String initial = accountDataList.getInitial(position);
        detailViewHolder.tvInitials.setText(initial);

        String showToken = accountDataList.getDisplayToken(position);
        detailViewHolder.tvCode.setText(showToken);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the spacer, because getItemCount adds one. With no accounts,
        // position 0 is the spacer.
        if (position == getItemCount() - 1) {
            return MyViewType.createEmpty().getValue();
        }

        boolean requirePress = accountDataList.get(position).isReqPress();

        if (accountDataList.get(position).getType() == ESOTPType.HOTP) {
            return MyViewType.createHOTP(requirePress).getValue();
        } else {
            // Example: a 30-second TOTP row that requires a press gives 0x10000 | 0x1E | 0x100 =
            // 0x1011E (65822). An HOTP row that requires a press gives 0x20100.
            return MyViewType.createTOTP((byte) accountDataList.get(position).getPeriod(), requirePress).getValue();
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the empty spacer appended after the accounts.
        return accountDataList.size() + 1;
    }

    @Override
    public void onTimeUp(CircleSwiperManager.Period period) {
        Log.d(TAG, "onTimeUp:" + period);

        Long lastTimeoutTime = lastTimeOutTime.get(period);
        long now = System.currentTimeMillis();
        // Example: if a period was handled at 10000 ms, a call at 13000 ms is ignored (3000 is not
        // more than 5000), and a call at 15001 ms is handled.
        if (lastTimeoutTime == null || now - lastTimeoutTime > CHECK_TIME_INTERVAL) {
            // The rows of this period are dimmed until the list re-enables them, which happens
            // outside this adapter.
            accountDataList.setEnabled(period, false);
            notifyDataSetChanged();


            lastTimeOutTime.put(period, now);

            Log.d(TAG, "onRefreshToken:" + period);
            listener.onRefreshToken(period.value);
        }
    }

    public interface FilterCallback {
        void onItemsIgnored(int count);
    }

    /**
     * The list's Filter reports back through the listener once filtering finishes, and only then
     * is the adapter refreshed.
     */
    public void filter(CharSequence constraint, FilterCallback callback) {
        accountDataList.getFilter().filter(constraint, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                notifyDataSetChanged();
                if (callback != null) {
                    // Counts the accounts hidden by the filter; e.g. 10 accounts with 3 matches
                    // gives 7.
                    int ignoreCount = accountDataList.sizeWithoutFilter() - count;
                    callback.onItemsIgnored(ignoreCount);
                }
            }
        });
    }

    /**
     * Holds the trailing spacer view; onBindViewHolder does nothing for it.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * RecyclerView reuses a holder only for the same view type, so the control visibility chosen
     * in the constructor fits every account later bound to it.
     */
    class DetailViewHolder extends RecyclerView.ViewHolder {
        MyViewType viewType;
        ImageView ivFav;
        TextView tvAccount, tvIssuer, tvCode, tvInitials, tvLeftParenthesis, tvRightParenthesis;
        CircleSwiper csTiming;
        ImageButton ibRequireToken, ibRefresh;

        DetailViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = new MyViewType(viewType);

            tvAccount = itemView.findViewById(R.id.tv_account);
            tvIssuer = itemView.findViewById(R.id.tv_issuer);
            tvCode = itemView.findViewById(R.id.tv_code);
            tvInitials = itemView.findViewById(R.id.tv_initials);
            tvLeftParenthesis = itemView.findViewById(R.id.tv_left_parenthesis);
            tvRightParenthesis = itemView.findViewById(R.id.tv_right_parenthesis);
            csTiming = itemView.findViewById(R.id.cs_timing);
            ibRequireToken = itemView.findViewById(R.id.ib_require_token);
            ibRefresh = itemView.findViewById(R.id.ib_refresh_hotp);
            ivFav = itemView.findViewById(R.id.iv_fav);

            // HOTP rows always show the refresh button and never the countdown or the
            // require-token button.
            if (this.viewType.isHOTP()) {
                ibRefresh.setVisibility(View.VISIBLE);
                ibRequireToken.setVisibility(View.GONE);
                csTiming.setVisibility(View.GONE);
            } else {
                ibRequireToken.setVisibility(this.viewType.isRequiredPress() ? View.VISIBLE : View.GONE);
                csTiming.setVisibility(this.viewType.isRequiredPress() ? View.GONE : View.VISIBLE);

                // The period comes from the low 8 bits of the view type, and the countdown view is
                // registered with the shared manager under that period.
                CircleSwiperManager.Period period = CircleSwiperManager.Period.getFromValue(this.viewType.getPeriod());
                circleSwiperManager.add(period, csTiming);
            }
        }

        /**
         * Dims the row's views to 25% opacity when disabled. For TOTP rows, an enabled row shows
         * the countdown and hides the require-token button whatever the press flag. A disabled row
         * hides the countdown and shows the button only when its type requires a press.
         */
        void setEnabled(boolean enabled) {
            tvAccount.setEnabled(enabled);
            tvAccount.setAlpha(enabled ? 1f : 0.25f);
            tvIssuer.setEnabled(enabled);
            tvIssuer.setAlpha(enabled ? 1f : 0.25f);
            tvCode.setEnabled(enabled);
            tvCode.setAlpha(enabled ? 1f : 0.25f);
            tvInitials.setEnabled(enabled);
            tvInitials.setAlpha(enabled ? 1f : 0.25f);
            tvLeftParenthesis.setEnabled(enabled);
            tvLeftParenthesis.setAlpha(enabled ? 1f : 0.25f);
            tvRightParenthesis.setEnabled(enabled);
            tvRightParenthesis.setAlpha(enabled ? 1f : 0.25f);
            ivFav.setAlpha(enabled ? 1f : 0.25f);

            if (viewType.isHOTP()) {
                return;
            }

            csTiming.setVisibility(enabled ? View.VISIBLE : View.GONE);
            ibRequireToken.setVisibility(viewType.isRequiredPress() && !enabled ? View.VISIBLE : View.GONE);
        }


    }

    static class MyViewType {
        private final int value;

        // bits 0-7: TOTP period
        // bit 8   : required press
        // bit 16  : TOTP
        // bit 17  : HOTP
        // -1      : empty footer item

        public static MyViewType createTOTP(byte period, boolean requiredPress) {
            // The period fills the low byte and the flags sit above it, so getPeriod,
            // isRequiredPress and isTOTP can each mask out their own field.
            return new MyViewType(0x10000 | period | (requiredPress ? 0x0100 : 0));
        }

        public static MyViewType createHOTP(boolean requiredPress) {
            return new MyViewType(0x20000 | (requiredPress ? 0x0100 : 0));
        }

        public static MyViewType createEmpty() {
            return new MyViewType(0xFFFF_FFFF);
        }

        public MyViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        boolean isHOTP() {
            return (value & 0x20000) == 0x20000;
        }

        boolean isTOTP() {
            return (value & 0x10000) == 0x10000;
        }

        /**
         * Example: 0x1011E & 0xFF gives 30.
         */
        int getPeriod() {
            return value & 0xFF;
        }

        boolean isRequiredPress() {
            return (value & 0x100) == 0x100;
        }

        /**
         * Matches the spacer value exactly, with every bit set, rather than testing a single flag.
         */
        boolean isEmpty() {
            return value == 0xFFFF_FFFF;
        }
    }

}
