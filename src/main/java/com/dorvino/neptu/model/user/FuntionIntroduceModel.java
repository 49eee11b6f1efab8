/*
 * Holds one feature introduction from JSON: a title, a url and a body text. Each stays null when
 * its key is absent, and extra keys are ignored.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuntionIntroduceModel {
	private String title;
	private String url;
	private String body;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
