/*
 * Jackson bean for the result object inside ApplicationUpgradeResponse, filled through setters,
 * with unknown keys dropped.
 */
package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The newest release: code is its version code, url and md5 the package to download.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationUpgradeResultResponse {
	/**
	 * Defaults to 0 when the JSON has no code key, since Jackson then never calls setCode.
	 */
	private int code;
	private String version;
	private String changeLog;
	/**
	 * Read through getForceUpdate. Jackson still maps the JSON key forceUpdate, and the field
	 * stays false when that key is absent.
	 */
	private boolean forceUpdate;
	private String url;
	private String md5;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMd5() {
		return md5;
	}
}
