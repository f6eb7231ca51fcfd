/*
 * Opens a trip document menu item. A background step classifies the document by its URL suffix
 * and, if no copy exists, downloads it into the graphics directory under the item's documentKey.
 * The main-thread step then picks a viewer from that code. JPEG images, text files and, from API
 * 21, PDFs go to the in-app DocumentDialog. Anything else goes to an external viewer through a
 * file-provider URI, or to the browser when the file is missing or no app can open it.
 */
package com.velbevik.view.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.velbevik.Navigator;
import com.velbevik.api.Downloader;
import com.velbevik.core.AppPaths;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.document.DocumentDialog;

import java.io.File;

final class DocumentOpenTask extends AsyncTask {

    private final VoyageMenuItem item;

    private final BaseMtripActivity activity;

    protected Object doInBackground(final Object[] params) {
        return fetchFileType();
    }

    protected void onPostExecute(Object obj) {
        Integer fileType = (Integer) obj;
        super.onPostExecute(fileType);
        if (this.activity != null && !this.activity.isFinishing() && item != null) {
            // Example: report.pdf gives code 3 and reaches the in-app dialog on API 21 and later,
            // but on older releases it takes the external-viewer branch; notes.docx gives code 5,
            // and the error code -10 also takes that branch.
            if (Build.VERSION.SDK_INT < 21 || fileType != 3) {
                if (!(fileType == 2 || fileType == 1 || fileType == 4)) {
                    String filePath = AppPaths.getInstance(this.activity.getApplicationContext()).getGraphicsDir() + "/" + item.documentKey;
                    boolean hasUri = new File(filePath).exists();
                    if (hasUri) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(AndroidUtils.getFileProviderUri(this.activity.getApplicationContext(), new File(filePath)), AndroidUtils.getMimeType(item.documentUrl));
                            intent.setFlags(1073741824);
                            // hasUri is always true inside this branch, so the added flag is
                            // always 1.
                            intent.addFlags(hasUri ? 1 : 0);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Navigator.openUrlInBrowser(item.documentUrl, activity);
                        }
                    } else {
                        Navigator.openUrlInBrowser(item.documentUrl, activity);
                    }
                    return;
                }
            }
            DocumentDialog.open(activity.getSupportFragmentManager(), item.translate(activity.getPreferences().locale.getLanguage()), item.documentUrl, AppPaths.getInstance(activity.getApplicationContext()).getGraphicsDir(), item.documentKey);
        }
    }

    private Integer fetchFileType() {
        int fileType;
        try {
            // The suffix checks are case-sensitive, so a URL ending in JPG or PDF is classed as 5,
            // the other-file code.
            fileType = item.documentUrl.endsWith("jpg") ? 1 : 0;
            String filePath = AppPaths.getInstance(activity.getApplicationContext()).getGraphicsDir() + "/" + item.documentKey;
            if (fileType == 0) {
                if (item.documentUrl.endsWith("txt") || item.documentUrl.endsWith("pdf")) {
                    fileType = item.documentUrl.endsWith("txt") ? 4 : 3;
                } else {
                    fileType = 5;
                }
            }
            // Downloads only when no local copy exists and both the key and the URL are present;
            // the post step re-checks that the file exists before handing it to a viewer.
            if (!new File(filePath).exists() && !AppUtils.isBlank(item.documentKey) && !AppUtils.isBlank(item.documentUrl)) {
                Downloader.saveFileFromUrl(item.documentUrl, filePath, activity.getApplicationContext());
            }
            return fileType;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return -10;
        }
    }

    DocumentOpenTask(VoyageMenuItem item, BaseMtripActivity activity) {
        this.item = item;
        this.activity = activity;
    }
}
