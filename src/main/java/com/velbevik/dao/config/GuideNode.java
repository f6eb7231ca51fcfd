package com.velbevik.dao.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/** A configuration of a guide: its main file and one file per language. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideNode {
	@JsonProperty("id")
	public int id;

	@JsonProperty("main")
	public ConfigFile urlMain;

	@JsonProperty("languages")
	public HashMap<String, ConfigFile> languages;

	@JsonProperty("poi_popularities")
	public ConfigFile poiPopularities;

	public final ConfigFile fileFor(String language) {
		return languages != null ? languages.get(language) : null;
	}
}
