/*
 * Reads the voyage's document list from a JSON file into DocumentItem rows and pages through them
 * in a ViewPager, one viewer fragment per row. The nested fragments each get their DocumentItem
 * through documentArgs and find its saved file through documentFile, so both rely on the same
 * "KY_DOCUMENT" key. The fragments show a document as text, a decoded picture or a web page.
 * ShareDocumentTask copies a file in the background and then offers the copy to other apps.
 */
package com.velbevik.view.travel.document;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.item.DocumentItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The voyage documents in a pager, opened at the position given as "facebook-session".
 */
public class GuideVoyageDocumentsActivity extends BaseMtripActivity {

	@Override
	public final void handleBackPressed() {
		finish();
	}

	@Override
	protected final void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		final ViewPager pager = new ViewPager(this);
		// The fragments the adapter adds are attached to the pager by its id, which a ViewPager
		// built in code lacks until set.
		pager.setId(R.id.p9_documents_pager);
		setContentView(pager);
		// Read once, on the UI thread; the adapter captures this list, so getCount and getItem see
		// the same rows.
		final List<DocumentItem> docs = loadDocuments();
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return DocumentDialog.createViewerFragment(docs.get(position));
			}

			@Override
			public int getCount() {
				return docs.size();
			}
		});
		// ViewPager clamps the position into the page range, so a missing extra opens the first
		// page and a too large one the last.
		pager.setCurrentItem(getIntent().getIntExtra("facebook-session", 0));
	}

	/** Documents of the voyage's document list file, the same rows as the document list. */
	final List<DocumentItem> loadDocuments() {
		final List<DocumentItem> docs = new ArrayList<>();
		try {
			final AppPaths paths = AppPaths.getInstance(getApplicationContext());
			final File f = new File(paths.getWikiConfPath(-1));
			// No list file yields an empty pager rather than an error.
			if (!f.exists()) {
				return docs;
			}
			final JSONArray jdocs = new JSONArray(AppUtils.readUtf8Text(new FileInputStream(f)));
			for (int j = 0; j < jdocs.length(); ++j) {
				final JSONObject jlink = jdocs.getJSONObject(j);
				// Entries without a url are skipped, so pager positions count only the kept
				// entries.
				if (!jlink.has("url")) {
					continue;
				}
				final DocumentItem doc = new DocumentItem();
				doc.url = jlink.optString("url");
				doc.title = jlink.optString("name");
				// optInt gives 0 when id is missing, so all such entries share the file name
				// doc_0.
				doc.fileName = "doc_" + jlink.optInt("id");
				doc.path = paths.getGraphicsDir();
				// endsWith is case-sensitive and checks the bare suffix: "a.pdf" gives 3, while
				// "a.JPG" and "a.jpeg" give 5.
				doc.type = doc.url.endsWith("jpg") ? 1 : doc.url.endsWith("txt") ? 4 : doc.url.endsWith("pdf") ? 3 : 5;
				docs.add(doc);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return docs;
	}

	static Bundle documentArgs(final DocumentItem doc) {
		final Bundle args = new Bundle();
		args.putSerializable("KY_DOCUMENT", doc);
		return args;
	}

	static File documentFile(final Fragment f) {
		final DocumentItem doc = (DocumentItem) f.getArguments().getSerializable("KY_DOCUMENT");
		return new File(doc.path, doc.fileName);
	}

	/** A text document read from its file. */
	public static class TextDocumentFragment extends Fragment {

		public static TextDocumentFragment newInstance(final DocumentItem doc) {
			final TextDocumentFragment f = new TextDocumentFragment();
			f.setArguments(documentArgs(doc));
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ScrollView scroll = new ScrollView(getContext());
			final TextView text = new TextView(getContext());
			try {
				text.setText(AppUtils.readUtf8Text(new FileInputStream(documentFile(this))));
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
			scroll.addView(text);
			return scroll;
		}
	}

	/** A picture document decoded from its file. */
	public static class ImageDocumentFragment extends Fragment {

		public static ImageDocumentFragment newInstance(final DocumentItem doc) {
			final ImageDocumentFragment f = new ImageDocumentFragment();
			f.setArguments(documentArgs(doc));
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ImageView image = new ImageView(getContext());
			// decodeFile yields null for a missing or undecodable file, which leaves the image
			// view blank.
			image.setImageBitmap(BitmapFactory.decodeFile(documentFile(this).getPath()));
			return image;
		}
	}

	/** Any other document: its saved file when there is one, else its url. */
	public static class WebDocumentFragment extends Fragment {

		public static WebDocumentFragment newInstance(final DocumentItem doc) {
			final WebDocumentFragment f = new WebDocumentFragment();
			f.setArguments(documentArgs(doc));
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final WebView web = new WebView(getContext());
			final File file = documentFile(this);
			// A saved file is shown in place of the url whenever it exists.
			web.loadUrl(file.exists() ? "file://" + file.getPath()
					: ((DocumentItem) getArguments().getSerializable("KY_DOCUMENT")).url);
			return web;
		}
	}

	/** Copies a document (path, mime type, copy path) and shares the copy. */
	public static class ShareDocumentTask extends AsyncTask<String, Void, File> {

		/**
		 * Held weakly so a pending task does not keep a closed activity in memory.
		 */
		private final WeakReference<BaseMtripActivity> activityRef;
		private String mimeType;

		public ShareDocumentTask(final BaseMtripActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected File doInBackground(final String... params) {
			// Stored here and read in onPostExecute, which AsyncTask runs after this method
			// returns.
			mimeType = params[1];
			final File copy = new File(params[2]);
			// Returns the copy only when copyFile reports success; null makes onPostExecute show
			// the error.
			return AppUtils.copyFile(copy, params[0]) ? copy : null;
		}

		@Override
		protected void onPostExecute(final File copy) {
			final BaseMtripActivity activity = activityRef.get();
			// Nothing is shown when the activity is gone or closing.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (copy == null) {
				TripUtils.showErrorResource(activity, R.string.An_error_has_occured__please_try_later);
				return;
			}
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType(mimeType);
			share.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileProviderUri(activity, copy));
			// Lets the app picked in the chooser read the file provider URI.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(share, null));
		}
	}
}
