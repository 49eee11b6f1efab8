/*
 * Callback that receives a refresh-token response; it also extends FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.RefreshTokenResponse;

public interface RefreshTokenListener extends FailedBaseListener {
    void onRefreshToken(RefreshTokenResponse resp);
}
