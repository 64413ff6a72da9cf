/*
 * Handles swipe gestures on the account rows of an AccountAdapter and draws what appears behind a
 * row while it is swiped. onSwiped passes the row's position to the adapter's delete or
 * favourite-toggle method, chosen by direction. onChildDraw paints a delete icon at the right edge
 * for a leftward swipe, or an outline or filled star at the left edge for a rightward one, fading
 * each in with swipe distance. The drawables are loaded once in the constructor and reused for
 * every frame.
 */
package com.valvodex.companion.ui.otp.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.companion.R;

/**
 * Swiping left deletes an account and swiping right toggles its favourite state. Dragging is off.
 */
public class AccountSwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final AccountAdapter mAdapter;

    private final Drawable deleteIcon;
    private final Drawable favIcon;
    private final Drawable favIconFilled;

    public AccountSwipeCallback(AccountAdapter adapter, Context context) {
        // Drag flags are 0 and swipe flags allow left and right; SimpleCallback reports these same
        // flags for every row.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;

        deleteIcon = ContextCompat.getDrawable(context, R.drawable.icon_delete);
        favIcon = ContextCompat.getDrawable(context, R.drawable.ic_star);
        favIconFilled = ContextCompat.getDrawable(context, R.drawable.ic_star_filled);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means no move is ever applied to the adapter.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.LEFT)
            mAdapter.deleteAccount(position);
        else if (direction == ItemTouchHelper.RIGHT) {
            mAdapter.toggleFavourite(position);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        float itemHeight = itemView.getHeight();

        Drawable icon = favIcon;
        // getAdapterPosition returns NO_POSITION while a row is being removed or its data is
        // pending, so the outline star is kept instead of asking the adapter about an invalid
        // position.
        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            boolean isFav = mAdapter.isFavourite(viewHolder.getAdapterPosition());
            if (isFav)
                icon = favIconFilled;
        }
        // Alpha grows with swipe distance up to a quarter of the row width: with width 1000 the
        // threshold is 250, and dX -125 gives 0.5 * 255 = 127.5, cast to 127; at 250 or more it
        // stays at 255.
        float swipeThreshold = viewHolder.itemView.getWidth() / 4.0f;
        float alpha = Math.min(1.0f, Math.abs(dX) / swipeThreshold) * 255; // The alpha will vary based on the amount of swipe

        if (dX < 0) {
            // Delete icon on the right edge
            int intrinsicWidth = deleteIcon.getIntrinsicWidth();
            int intrinsicHeight = deleteIcon.getIntrinsicHeight();

            // Centers the icon vertically in the row: top 1000, height 200 and a 48 px icon give
            // 1000 + 76 = 1076.
            int iconTop = (int) (itemView.getTop() + (itemHeight - intrinsicHeight) / 2);
            // The delete icon sits flush against the row's right edge.
            int iconLeft = itemView.getRight() - intrinsicWidth;
            int iconRight = itemView.getRight();
            int iconBottom = iconTop + intrinsicHeight;
            // Apply the alpha value to the icon
            deleteIcon.setAlpha((int) alpha);

            // Draw the icon onto the canvas
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            deleteIcon.draw(c);
        } else if (dX > 0) {
            // Favourites icon on the left edge
            int intrinsicWidth = icon.getIntrinsicWidth();
            int intrinsicHeight = icon.getIntrinsicHeight();

            int iconTop = (int) (itemView.getTop() + (itemHeight - intrinsicHeight) / 2);
            // The star sits flush against the row's left edge.
            int iconLeft = itemView.getLeft();
            int iconRight = itemView.getLeft() + intrinsicWidth;
            int iconBottom = iconTop + intrinsicHeight;
            // Apply the alpha value to the icon
            icon.setAlpha((int) alpha);

            // Draw the icon onto the canvas
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            icon.draw(c);
        }

        // The base call translates the row by dX, and the icons drawn on the canvas show through
        // as the row slides away.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Only the delete icon's alpha is reset here; onChildDraw sets each icon's alpha again
        // before drawing it.
        deleteIcon.setAlpha(0); // Reset alpha to transparent
    }
}
