package com.selvoza.feelic.activities.share.utils;

public interface OnSelectFeelListener {
    /**
     * Receives the chosen entry as feelKey, together with its feelState.
     */
    public void onSelectFeel(String feelKey, int feelState);
}
