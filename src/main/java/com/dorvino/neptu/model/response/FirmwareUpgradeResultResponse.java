package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The newest firmware: code is its version code, url and md5 the image to download.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareUpgradeResultResponse {
	private int code;
	private String changeLog;
	private String url;
	private String md5;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	public String getChangeLog() {
		return changeLog;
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
