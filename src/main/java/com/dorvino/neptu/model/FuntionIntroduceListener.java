/*
 * Callback delivering a FuntionIntroduceResponse on success, on top of FailedBaseListener.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.model.response.FuntionIntroduceResponse;

public interface FuntionIntroduceListener extends FailedBaseListener {

    void onFuntionIntroduceSuccess(FuntionIntroduceResponse response);
}
