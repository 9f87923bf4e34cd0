package com.selvoza.feelic.activities.share.utils;

public interface OnSelectFeelListener {
    /**
     * Receives the chosen entry as quote, together with its list position.
     */
    public void onSelectFeel(String quote, int position);
}
