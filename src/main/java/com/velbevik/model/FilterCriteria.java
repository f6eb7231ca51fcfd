package com.velbevik.model;

/**
 * A subject's list and map settings, from its config row (GuideSubject.loadSubjectConfig) or set
 * by hand for a built-in list.
 */
public class FilterCriteria {
	public int subjectId;
	public String type;
	public String translatedName;
	public String symbol;
	public int color;
	public int categoryCount;
	public int categoryTag;
	public boolean showPicture;
	public boolean showRating;
	public boolean hasSortKeys;
	public boolean covered;
	public String sourceType;
	public String query;
	public String keyword;
	public boolean visible;
	public boolean multiSelect;
	public boolean enabled;
	public boolean restricted;
	public int limitItems;
	// the list shows its filter button; the subject has an overview text
	public boolean showFilter;
	public boolean hasOverview;

	// events are listed by their dates
	public boolean isDateFiltered() {
		return "event".equalsIgnoreCase(type);
	}

	public boolean getSortType() {
		return isDateFiltered();
	}

	public boolean getDefaultSort() {
		return isDateFiltered();
	}

	public boolean hasCustomSort() {
		return isDateFiltered();
	}

	// POIs are picked by their tags only when the subject has tags but no categories
	public boolean isTagged() {
		return categoryCount == 0 && categoryTag > 0;
	}

	// the section query keeps only POIs with a selected tag
	public boolean isAscending() {
		return categoryTag > 0;
	}

	public boolean isEmpty() {
		return categoryCount == 0 && categoryTag == 0;
	}

	public boolean isActive() {
		return enabled;
	}

	// a restricted subject's list is not opened without a subject
	public boolean isAvailable() {
		return !restricted;
	}

	// no category or tag to filter on
	public boolean isCleared() {
		return isEmpty();
	}

	// only the default sort
	public boolean isDefault() {
		return !hasSortKeys;
	}

	// rows show pictures by their category's own setting
	public boolean hasPictures() {
		return categoryCount > 0;
	}
}
