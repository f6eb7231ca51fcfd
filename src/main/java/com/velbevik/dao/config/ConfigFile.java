package com.velbevik.dao.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.tools.AppUtils;

/** One downloadable configuration file of a guide and when it last changed. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigFile {
	@JsonProperty("url")
	public String url;

	@JsonProperty("timestamp")
	public long timestamp;

	public final boolean isValid() {
		return !AppUtils.isBlank(url);
	}
}
