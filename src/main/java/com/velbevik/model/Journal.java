package com.velbevik.model;

import java.util.Date;

/** A trip journal of the user; main marks the one new entries go to. */
public class Journal {
	public int id;
	public String name;
	public int shareId;
	public int userId;
	public boolean main;
	public Date sharedAt;
	private final long createdAt = System.currentTimeMillis();

	public long getTimeMillis() {
		return createdAt;
	}
}
