/*
 * Writes a voyage document list as JSON to the path AppPaths gives for id -1, then opens
 * DocumentListDialog over GuideAboutYourVoyageActivity. It checks the listed rows and the pager
 * opened from a row. Async tasks run inline through the overridden executor, and the main looper
 * is idled before rows are counted.
 */
package com.velbevik.view.fragment.document;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

/** Job 26: the voyage's document file lists the entries with a url; a click opens the document pager at that row. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListDialogTest {

	@Before
	public void writeDocuments() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The parent folders are created first so that the FileWriter can open the file.
		final File f = new File(AppPaths.getInstance(RuntimeEnvironment.getApplication()).getWikiConfPath(-1));
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			// One of the three entries has no url, so only two rows appear.
			w.write("[{\"id\":1,\"name\":\"Visa\",\"url\":\"https://docs.example.com/visa.txt\"},{\"id\":2,\"name\":\"No link\"},"
					+ "{\"id\":3,\"name\":\"Map\",\"url\":\"https://docs.example.com/map.jpg\"}]");
		}
	}

	@Test
	public void listsDocumentsAndOpensThePager() {
		final GuideAboutYourVoyageActivity activity = Robolectric.buildActivity(GuideAboutYourVoyageActivity.class).setup().get();
		DocumentListDialog.open(activity.getSupportFragmentManager());
		activity.getSupportFragmentManager().executePendingTransactions();
		final DocumentListDialog d = (DocumentListDialog) activity.getSupportFragmentManager().findFragmentByTag(DocumentListDialog.class.getName());
		final android.view.View root = d.getView();
		// The dialog's root is either the ListView itself or a view holding it under
		// R.id.listView, and both shapes are handled.
		final android.widget.ListAdapter list = (root instanceof android.widget.ListView ? (android.widget.ListView) root : (android.widget.ListView) root.findViewById(R.id.listView)).getAdapter();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		// Clicking position 1 starts GuideVoyageDocumentsActivity, and building that activity from
		// the same intent gives a pager with one page per listed document, opened on the clicked
		// position.
		d.onItemClick(null, null, 1, 2);
		final Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GuideVoyageDocumentsActivity.class.getName(), next.getComponent().getClassName());
		final GuideVoyageDocumentsActivity docs = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class, next).setup().get();
		final ViewPager pager = (ViewPager) docs.findViewById(R.id.p9_documents_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}
}
