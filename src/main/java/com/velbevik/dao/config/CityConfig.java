package com.velbevik.dao.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/** The configurations of a city, per subject id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CityConfig {
	@JsonProperty("subjects")
	public HashMap<String, GuideNode> subjects;
}
