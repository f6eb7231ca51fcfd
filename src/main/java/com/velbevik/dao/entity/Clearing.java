package com.velbevik.dao.entity;

/** What goes before the voyages of a new main file are stored. */
public final class Clearing {
	public static String query() {
		return "delete from ZVOYAGE";
	}
}
