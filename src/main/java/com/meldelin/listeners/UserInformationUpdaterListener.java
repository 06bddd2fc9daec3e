/*
 * Callback telling whether user information was updated, with the resulting UserData.
 */
package com.meldelin.listeners;

import com.meldelin.models.UserData;

public interface UserInformationUpdaterListener {
    void onInformationUpdate(final boolean isUpdated, final UserData updatedUserData);
}
