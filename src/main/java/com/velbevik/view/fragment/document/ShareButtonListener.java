package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.view.item.DocumentItem;

/**
 * Binds one DocumentItem to its DocumentDialog: a click passes both to
 * DocumentDialog.shareDocument, so the shared document is fixed at construction.
 */
final class ShareButtonListener implements View.OnClickListener {

	private final DocumentDialog dialog;
	private final DocumentItem doc;

	ShareButtonListener(DocumentDialog dialog, DocumentItem doc) {
		this.dialog = dialog;
		this.doc = doc;
	}

	@Override
	public void onClick(View v) {
		DocumentDialog.shareDocument(dialog, doc);
	}
}
