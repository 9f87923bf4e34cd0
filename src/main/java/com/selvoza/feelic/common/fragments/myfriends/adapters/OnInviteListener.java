/*
 * Callback run after a user is marked invited in the discover list.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import com.selvoza.feelic.core.entities.User;

public interface OnInviteListener {
	public void onInvite(final User toUser);
}
