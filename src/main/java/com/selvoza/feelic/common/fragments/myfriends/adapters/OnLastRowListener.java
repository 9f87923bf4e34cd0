/*
 * Callbacks for reaching a section's row and for tapping a user.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import com.selvoza.feelic.core.entities.User;

public interface OnLastRowListener {
	public void onLastRow(final int section, final int row);
	public void onUserItemClick(final User user);
}
