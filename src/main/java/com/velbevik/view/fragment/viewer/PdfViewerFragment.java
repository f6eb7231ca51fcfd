/*
 * newInstance stores the document in the arguments, and onCreateView reads it back, opens the file
 * read-only and renders every page in order. Each page becomes a bitmap shown by its own ImageView
 * in a vertical list inside a ScrollView. All rendering happens synchronously while the view is
 * created. A failure while opening the file or rendering is reported, and the pages rendered so
 * far are still returned.
 */
package com.velbevik.view.fragment.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.item.DocumentItem;

import java.io.File;

/**
 * Shows a saved pdf document, its pages one below the other at the width of the screen.
 */
public class PdfViewerFragment extends Fragment {

    public static PdfViewerFragment newInstance(final DocumentItem doc) {
        final PdfViewerFragment fragment = new PdfViewerFragment();
        final Bundle args = new Bundle();
        args.putSerializable("KY_DOCUMENT", doc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ScrollView scrollView = new ScrollView(inflater.getContext());
        final LinearLayout pages = new LinearLayout(inflater.getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        final DocumentItem doc = (DocumentItem) getArguments().getSerializable("KY_DOCUMENT");
        final int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(doc.path, doc.fileName), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(file)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, since a renderer holds only one
                // open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width, using integer
                    // division: a width of 1080 and a 612 by 792 page give 1080 * 792 / 612 = 1397
                    // pixels.
                    final Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // A new bitmap is fully transparent, so the page is drawn on white rather than
                    // on the view's background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    final ImageView pageView = new ImageView(inflater.getContext());
                    pageView.setImageBitmap(bitmap);
                    pages.addView(pageView);
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return scrollView;
    }
}
