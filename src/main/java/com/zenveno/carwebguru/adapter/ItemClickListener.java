/*
 * Receives a tapped item's list position and its view's id.
 */
package com.zenveno.carwebguru.adapter;

public interface ItemClickListener {
    void onItemClick(int position, int id);
}
