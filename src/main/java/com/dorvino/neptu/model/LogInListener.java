/*
 * Login success callback on top of FailedBaseListener; Jackson ignores properties named request
 * and other.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.LogInResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"request", "other"})
public interface LogInListener extends FailedBaseListener {
    void onLogInSuccess(LogInResponse response);
}
