/*
 * Lists the documents described in a JSON file at the wiki configuration path and opens the one
 * tapped. createCursor turns each JSON entry that has a url into a MatrixCursor row, and
 * DocumentCursorAdapter shows each row's name and description. onItemClick uses the row's type,
 * directory and file name to choose between the in-app documents screen, an external viewer for
 * the local file, and the browser. All three read cursor columns by position, so the column order
 * must stay fixed.
 */
package com.velbevik.view.fragment.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseCursorDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentListDialog extends BaseCursorDialogFragment {

	public static void open(FragmentManager fm) {
		BaseDialogFragment.removeExistingDialog(fm, DocumentListDialog.class.getName());
		final DocumentListDialog dialog = new DocumentListDialog();
		dialog.show(fm, DocumentListDialog.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final Cursor createCursor() {
		// Position order: 1 type, 2 title, 3 description, 4 local file name, 5 url, 6 directory.
		// onItemClick and bindView read the columns by these indexes.
		String[] columns = new String[] { "_id", "type", "title", "description",
				"image_file_name", "url", "img_path" };
		MatrixCursor matrixCursor = new MatrixCursor(columns);

		try {
			// Row ids start at 1 and grow only for rows actually added, so entries skipped for
			// lacking a url leave no gaps.
			int i = 1;
			final AppPaths appPaths = AppPaths.getInstance(getContext());
			TripDao.getInstance(getContext());
			SettingsManager.getSingleton();
			final String filename = appPaths.getWikiConfPath(
					-1);
			File f = new File(filename);
			// The break at the end means the body runs at most once. A missing file leaves the
			// cursor empty.
			while (f.exists()) {
				final String jsondoclinks = AppUtils.readUtf8Text(
							new FileInputStream(f));
				JSONArray jdocs = new JSONArray(jsondoclinks);
				for (int j = 0; j < jdocs.length(); ++j) {
					JSONObject jlink = jdocs.getJSONObject(j);
					if (!jlink.has("url")) {
						continue;
					}
					// An entry without an id gets optInt's default of 0, so its name becomes
					// "doc_0".
					final String imgFileName = "doc_" + jlink.optInt("id");
					final String url = jlink.optString("url");
					final TripDao dao = TripDao.getInstance(
							getContext());
					final String imgPath = AppPaths.getInstance(dao.context).getGraphicsDir();

					// Uses the same suffix rules as DocumentDialog, so both screens give a url the
					// same type.
					int type = 0;
					if (url.endsWith("jpg")) {
						type = 1;
					} else if (url.endsWith("txt")) {
						type = 4;
					} else if (url.endsWith("pdf")) {
						type = 3;
					} else {
						type = 5;
					}

					matrixCursor.addRow(new Object[] { i, type,
							jlink.optString("name"),
							jlink.optString("description"), imgFileName, url,
							imgPath });
					++i;
				}
				break;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return matrixCursor;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Cursor curs = (Cursor) ((ResourceCursorAdapter) adapter)
				.getItem(position);
		if (curs != null) {
			final int type = curs.getInt(1);
			// These types are shown in-app, with the tapped list position passed as the document
			// index.
			if (type == 4
					|| type == 1
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
							&& type == 3)
					|| type == 2) {
				Navigator.openVoyageDocuments(getActivity(), position);
			} else {
				// Type 5 and, before Lollipop, PDFs try the local copy in the graphics directory
				// first.
				final String path = curs.getString(6);
				final String fileName = curs.getString(4);
				final String url = curs.getString(5);
				File file = new File(path + "/" + fileName);
				boolean exists = file.exists();
				if (exists) {
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(AndroidUtils.getFileProviderUri(
								getContext(), file), AndroidUtils.getMimeType(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(1);
						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app can open the file, so the code falls through to the browser as if
						// the file were absent.
						exists = false;
					}
				}
				if (!exists) {
					Navigator.openUrlInBrowser(url,
							(BaseMtripActivity) getActivity());
				}
			}
		}
		// Runs for every tap, including when the row could not be read.
		dismiss();
	}

	@Override
	protected final BaseAdapter createAdapter() {
		return new DocumentCursorAdapter(getContext());
	}

	@Override
	protected final int getRequestCode() {
		return 1043;
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.list_view_v3_with_header;
	}

	private static final class DocumentCursorAdapter extends ResourceCursorAdapter {

		private DocumentCursorAdapter(Context context) {
			super(context, R.layout.guide_voyage_documents_description, null, 0);
		}

		@Override
		public final int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		/**
		 * The holder is cached in the view's tag, and bindView casts it back, so every row must
		 * come from newView.
		 */
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = li.inflate(R.layout.guide_voyage_documents_description,
					parent, false);
			v.setTag(new DocumentViewHolder(v));
			return v;
		}

		@Override
		public final void bindView(View v, Context context, Cursor curs) {
			final DocumentViewHolder holder = (DocumentViewHolder) v.getTag();
			if (curs != null) {
				final String description = curs.getString(3);
				final String name = curs.getString(2);

				final boolean descIsBlank = AppUtils.isBlank(description);
				if (!descIsBlank) {
					holder.descriptionText.setVisibility(View.VISIBLE);
					holder.descriptionText.setText(description);
				} else {
					holder.descriptionText.setVisibility(View.GONE);
					holder.descriptionText.setText("");
				}

				final boolean nameIsBlank = AppUtils.isBlank(name);
				if (!nameIsBlank) {
					holder.nameText.setVisibility(View.VISIBLE);
					holder.nameText.setText(name);
				} else {
					holder.nameText.setVisibility(View.GONE);
					holder.nameText.setText("");
				}
			}
		}

	}

	static final class DocumentViewHolder {

		public final TextView descriptionText;
		public final TextView nameText;

		public DocumentViewHolder(View view) {
			super();
			descriptionText = (TextView) view
					.findViewById(R.id.descriptionTV);
			nameText = (TextView) view.findViewById(R.id.nameTV);
		}

	}

}
