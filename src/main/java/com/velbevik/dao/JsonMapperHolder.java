package com.velbevik.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The one Jackson mapper the importers read the guide JSON with. */
public final class JsonMapperHolder {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static ObjectMapper getMapper() {
		return mapper;
	}
}
