package com.velbevik.dao.entity;

/** A legal document of a guide (ZLEGAL): its type and, in one language, its page. */
public abstract class LegalItemBase {
	public final int guideId;
	public final String language;
	public final String modelType;
	/** The link of the page. */
	public final String html;

	protected LegalItemBase(int guideId, String language, String modelType, String html) {
		this.guideId = guideId;
		this.language = language;
		this.modelType = modelType;
		this.html = html;
	}
}
