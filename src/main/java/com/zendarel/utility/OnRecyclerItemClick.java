package com.zendarel.utility;

/**
 * Click callback of a RecyclerView row, given the row's adapter position.
 */
public interface OnRecyclerItemClick {
    void onItemClick(int position);
}
