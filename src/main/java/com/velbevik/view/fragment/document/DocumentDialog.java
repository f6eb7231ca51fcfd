/*
 * Shows one document full screen inside a dialog. open packs the title, url, storage path and file
 * name into the arguments, and onViewCreated reads them back. It derives a numeric type from the
 * url's ending, builds a DocumentItem and places the viewer fragment picked by
 * createViewerFragment into the child container. The same DocumentItem backs the share button,
 * which hands the stored file to ShareDocumentTask.
 */
package com.velbevik.view.fragment.document;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.viewer.PdfViewerFragment;
import com.velbevik.view.item.DocumentItem;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

public class DocumentDialog extends BaseDialogFragment {

	public static void open(FragmentManager fm, String title, String url,
			String path, String fileName) {
		// The tag used here matches the one passed to show below, so a dialog that is already
		// showing is removed before the new one is added.
		BaseDialogFragment.removeExistingDialog(fm, DocumentDialog.class.getName());
		final DocumentDialog dialog = new DocumentDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle args = new Bundle();
		args.putString("url_doc", url);
		args.putString("title_doc", title);
		args.putString("path_doc", path);
		args.putString("file_name_doc", fileName);
		dialog.setArguments(args);
		dialog.show(fm, DocumentDialog.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsLogger.logActivityView("Document");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.document_dialog, container);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final View backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new BackButtonListener(this));

		final Bundle args = getArguments();
		final String url = args.getString("url_doc");
		// The suffix checks are case-sensitive and run in order: "a.jpg" gives 1, "a.txt" 4 and
		// "a.pdf" 3. Anything else, including "a.PDF", gives 5, which createViewerFragment sends
		// to the web viewer.
		int type = url.endsWith("jpg") ? 1
				: 0;
		if (type == 0) {
			if (url.endsWith("txt")) {
				type = 4;
			} else if (url.endsWith("pdf")) {
				type = 3;
			} else {
				type = 5;
			}
		}
		final DocumentItem doc = new DocumentItem();
		doc.title = args.getString("title_doc");
		doc.type = type;
		doc.fileName = args.getString("file_name_doc");
		doc.url = url;
		doc.path = args.getString("path_doc");

		final View shareBtn = view.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new ShareButtonListener(this, doc));

		// If the child transaction throws, the exception is reported and the dialog stays open
		// with an empty viewer area.
		try {
			final FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.add(R.id.fragment_container_document,
					createViewerFragment(doc));
			ft.commit();
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
	}

	/**
	 * Returns null for a null item. Types 2 and 4 get the text viewer and 1 the image viewer. Type
	 * 3 gets the PDF viewer on Lollipop and later and the web viewer on older releases. Every
	 * other value gets the web viewer.
	 */
	public static Fragment createViewerFragment(DocumentItem doc) {
		if (doc == null) {
			return null;
		}
		switch (doc.type) {
		case 2:
		case 4:
			return GuideVoyageDocumentsActivity.TextDocumentFragment
					.newInstance(doc);
		case 3:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return PdfViewerFragment.newInstance(doc);
			}
			return GuideVoyageDocumentsActivity.WebDocumentFragment.newInstance(doc);
		case 1:
			return GuideVoyageDocumentsActivity.ImageDocumentFragment
					.newInstance(doc);
		default:
			return GuideVoyageDocumentsActivity.WebDocumentFragment.newInstance(doc);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TripUtils.runGarbageCollection();
	}

	static void shareDocument(DocumentDialog dialog, DocumentItem doc) {
		// The source is the stored file. The third argument is a temp path built from the url's
		// last segment: url ".../docs/b.pdf" with path "/data/x" gives "/data/x/temp/b.pdf". The
		// mime type comes from the url, and the host activity must be a BaseMtripActivity.
		final String filePath = doc.path + "/" + doc.fileName;
		new GuideVoyageDocumentsActivity.ShareDocumentTask(
				(BaseMtripActivity) dialog.getActivity()).execute(filePath,
				AndroidUtils.getMimeType(doc.url),
				doc.path + "/temp" + doc.url.substring(doc.url.lastIndexOf("/")));
	}
}
