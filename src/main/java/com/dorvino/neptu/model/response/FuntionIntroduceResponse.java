/*
 * Response subtype whose result is a list of FuntionIntroduceModel entries. Unknown JSON
 * properties are ignored, and the getter returns the stored list itself, so callers can change it.
 */
package com.dorvino.neptu.model.response;

import com.dorvino.neptu.model.user.FuntionIntroduceModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuntionIntroduceResponse extends Response {

	private ArrayList<FuntionIntroduceModel> result;

	public void setResult(ArrayList<FuntionIntroduceModel> result) {
		this.result = result;
	}

	public ArrayList<FuntionIntroduceModel> getResult() {
		return result;
	}

}
