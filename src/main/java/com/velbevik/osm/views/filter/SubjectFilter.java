package com.velbevik.osm.views.filter;

/**
 * The map filter of the nearby screen: only the places of one subject.
 */
public final class SubjectFilter {

	public final int subjectId;

	private SubjectFilter(int subjectId) {
		this.subjectId = subjectId;
	}

	public static SubjectFilter forSubject(int subjectId) {
		return new SubjectFilter(subjectId);
	}
}
