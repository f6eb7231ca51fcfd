/*
 * Builds share intents on a background AsyncTask and then opens the system chooser from the UI
 * thread. In each task, doInBackground calls a private buildIntent that returns null after
 * reporting any exception, and onPostExecute hands the intent to startChooser only while the
 * activity is not finishing. The journal and link shares fill an HTML card template by replacing
 * placeholder tokens, append download-link HTML from TripUtils, and pass the markup through
 * AndroidUtils.htmlToSpanned. The photo shares copy images into MediaStore and attach their URIs.
 * Tasks that send handler message 93 in onPreExecute send arg message 93 again before the chooser.
 */
package com.velbevik.share;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.model.TripSummary;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ShareHelper {

    /**
     * Shares a link to the itinerary for the given database as an HTML card whose title is the
     * My_itinerary string.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareJournalLink(final BaseMtripActivity activity, final Database database) {
        (new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    // The https scheme is prefixed to the path from TripUtils; the result replaces
                    // every link placeholder in the template.
                    String journalPath = "https://" + TripUtils.getItineraryPath(database);
                    String downloadLinks = TripUtils.getDownloadLinksHtml(database);
                    // Footer paragraph whose SEND_VIA_TAG placeholder is later replaced by the
                    // download-link HTML.
                    String footerBlock = "<p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
                    // The split literals join into the single token TRIP_JOURNAL_LINK_TAG, which
                    // appears three times: two hrefs and the visible link text.
                    String myJournal2 = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_" +
                            "TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">" + "TRIP_NAME_TAG" + "</a></div> </div> " +
                            "<div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_" +
                            "TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_" +
                            "TAG" + "</a></div> </div> </div></div> " + footerBlock;
                    // replaceAll swaps every occurrence, so all three link tokens receive the same
                    // URL.
                    myJournal2 = myJournal2.replaceAll("TRIP_JOURNAL_LINK_TAG", journalPath);
                    myJournal2 = myJournal2.replaceAll("TRIP_NAME_TAG", activity.getString(R.string.My_itinerary));
                    myJournal2 = myJournal2.replaceAll("SEND_VIA_TAG", downloadLinks);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.htmlToSpanned(myJournal2));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_my_itinerary__));
                    return shareIntent;
                } catch (Exception e) {
                    // A null intent reaches onPostExecute, which still sends arg message 93 and
                    // then startChooser returns without opening anything.
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                // The arg message is sent only here, so a finishing activity receives message 93
                // from onPreExecute without its counterpart.
                if (activity != null && !activity.isFinishing()) {
                    activity.sendArgMessage(93);
                    startChooser(activity, intent);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground starts.
                activity.sendHandlerMessage(93);
            }
        }).execute();
    }

    /**
     * Returns without action when the activity is gone or finishing, or when intent is null
     * because building it failed. Any exception from starting the chooser is reported and shown to
     * the user as an error message.
     */
    public static void startChooser(FragmentActivity activity, Intent intent) {
        if (activity == null || activity.isFinishing() || intent == null) return;
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Share)));
        } catch (Exception ex) {
            // no compatible app installed
            AndroidUtils.reportException(ex, false);
            TripUtils.showErrorMessage(activity, "No app available for this action");
        }
    }

    /**
     * Same as the activity overload, except there is no finishing check and the error message is
     * shown on the fragment's activity.
     */
    public static void startChooser(Fragment fragment, Intent intent) {
        if (fragment == null || intent == null) return;
        try {
            fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.Share)));
        } catch (Exception ex) {
            // no compatible app installed
            AndroidUtils.reportException(ex, false);
            TripUtils.showErrorMessage(fragment.getActivity(), "No app available for this action");
        }
    }

    /**
     * Shares the journal as an HTML card with its main journal name, its date range and a link
     * built from TripUtils.getJournalPath.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareJournal(final BaseMtripActivity activity,
                                    final JournalDao journal, final Database database) {
        (new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Context context = activity.getApplicationContext();
                    String journalPath = TripUtils.getJournalPath(journal, context);
                    String myJournal = context.getString(R.string.My_Trip_Journal);
                    // The date pattern is read from a string resource.
                    SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.dd_MMMM_yyyy));
                    Date firstDate = null, lastDate = null;
                    // The first and last entries of the list serve as the range ends.
                    ArrayList<Date> dates = journal.getDates();
                    if (!dates.isEmpty()) {
                        firstDate = dates.get(0);
                        lastDate = dates.get(dates.size() - 1);
                    }

                    // With one date, both variables refer to the same object and a single date is
                    // shown; with several, the text reads first | last. An empty list leaves both
                    // null, formatting null throws, and the catch returns null, so no chooser
                    // opens.
                    String dateString = firstDate != lastDate ?
                            format.format(firstDate) + " | " + format.format(lastDate) :
                            format.format(firstDate);

                    String downloadLinks = TripUtils.getDownloadLinksHtml(database);
                    // Same card as the link share plus a TRIP_DATE_TAG row under the title; the
                    // footer is inlined here.
                    String myJournal2 = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_" +
                            "TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">TRIP_DATE_TAG</div> </div> " +
                            "<div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_" +
                            "TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_" +
                            "TAG" + "</a></div> </div> </div></div> " +
                            "<p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
                    myJournal2 = myJournal2.replaceAll("TRIP_JOURNAL_LINK_TAG", "https://" + journalPath);
                    myJournal2 = myJournal2.replaceAll("TRIP_NAME_TAG", journal.getMainJournal(false, activity).name);
                    myJournal2 = myJournal2.replaceAll("TRIP_DATE_TAG", dateString);
                    myJournal2 = myJournal2.replaceAll("SEND_VIA_TAG", downloadLinks);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.htmlToSpanned(myJournal2));
                    // The subject is the My_Trip_Journal string read at the start of buildIntent.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, myJournal);
                    return shareIntent;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity == null || activity.isFinishing()) return;
                activity.sendArgMessage(93);
                startChooser(activity, intent);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendHandlerMessage(93);
            }
        }).execute();
    }

    /**
     * Shares the trip summary built from TripDao. When closeCheckPoint is true the intent is
     * ACTION_SENDTO with a bare mailto: URI, which limits the chooser to apps that handle mailto;
     * otherwise it is a plain ACTION_SEND typed text/html. This task sends no message 93.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareAccountInfo(final BaseMtripActivity activity, final boolean closeCheckPoint) {
        (new AsyncTask<Void, Void, Intent>() {

            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    TripDao tripDao = TripDao.getInstance(activity.getApplicationContext());
                    TripSummary mailTripSummary = TripSummary.buildSummary(tripDao);
                    Intent sendIntent = null;
                    if (closeCheckPoint) {
                        sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    } else {
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/html");
                    }
                    // Description HTML becomes the body and the summary title becomes the subject
                    // in both intent forms.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.htmlToSpanned(mailTripSummary.tripDescription));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTripSummary.tripTitle);
                    return sendIntent;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity == null || activity.isFinishing()) return;
                startChooser(activity, intent);
            }
        }).execute();
    }

    /**
     * Shares the given text followed by two line breaks and the download-link HTML; for example
     * text "Hi" becomes "Hi<br/><br/> " plus the links. This task sends no message 93.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareText(final BaseMtripActivity activity, final String text) {
        (new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");
                    String summaryString = AppUtils.emptyIfNull(text) + "<br/><br/> ";
                    String downloadLinks = TripUtils.getDownloadLinksHtml(TripDao.getInstance(activity.getApplicationContext()));
                    summaryString += downloadLinks;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.htmlToSpanned(summaryString));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
                    return sendIntent;
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (activity == null || activity.isFinishing()) return;
                startChooser(activity, intent);
            }
        }).execute();
    }

    /**
     * Writes each picture's thumbnail into MediaStore as a JPEG and shares all resulting URIs in
     * one ACTION_SEND_MULTIPLE intent. The caller's picturePaths list is cleared once the loop
     * ends.
     */
    @SuppressLint("StaticFieldLeak")
    public static void shareImages(final BaseMtripActivity activity, final ArrayList<String> picturePaths) {
        (new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    Context context = activity.getApplicationContext();
                    Intent multiShareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    multiShareIntent.setType("text/html");
                    String summaryString = "<br/><br/> ";
                    String downloadLinks = TripUtils.getDownloadLinksHtml(TripDao.getInstance(context));
                    summaryString += downloadLinks;
                    multiShareIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.htmlToSpanned(summaryString));
                    multiShareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));
                    multiShareIntent.setType("plain/text");
                    for (String picturePath : picturePaths) {
                        // A missing thumbnail skips the picture, so no MediaStore row is created
                        // for it.
                        Bitmap bitmap = activity.getTripDao().loadThumbnail(picturePath, context);
                        if (bitmap == null) continue;
                        try {
                            // The file under the data directory, e.g. "<dataDir>/a.jpg" for path
                            // a.jpg, is deleted only after the JPEG has been written and its
                            // stream closed; an earlier exception jumps to the catch and keeps the
                            // file.
                            String toreUpPath = AppPaths.getInstance(context).getDataDir() + "/" + picturePath;
                            ContentValues values = new ContentValues();
                            // The row title is the relative picture path and the description is
                            // its caption from Picture.getCaption.
                            values.put(MediaStore.Images.Media.TITLE, picturePath);
                            String ALBUM_NAME = "Guide Album";
                            values.put(MediaStore.Images.Media.BUCKET_ID, ALBUM_NAME);
                            values.put(MediaStore.Images.Media.DESCRIPTION, Picture.getCaption(TripDao.getInstance(activity.getApplicationContext()), picturePath));
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            // insert creates the row and returns its URI; the bitmap is then
                            // streamed into that URI at JPEG quality 100.
                            Uri url = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            OutputStream imageOut = activity.getContentResolver().openOutputStream(url);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                            imageOut.close();
                            //clean photos
                            (new File(toreUpPath)).delete();
                            uriList.add(url);
                        } catch (Exception ex) {
                            // A failure affects only this picture; the loop continues and its URI
                            // is left out of the list.
                            AndroidUtils.reportException(ex, false);
                        }
                    }
                    // Runs after every path has been tried, whether or not its copy succeeded.
                    picturePaths.clear();
                    multiShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    return multiShareIntent;
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }

            // Posts message 93 before the loop starts; onPostExecute sends arg message 93
            // afterwards.
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendHandlerMessage(93);
            }

            protected void onPostExecute(Intent multiShareIntent) {
                super.onPostExecute(multiShareIntent);
                if (activity == null || activity.isFinishing()) return;

                // The analytics event is sent before the chooser opens, whether or not any image
                // was attached.
                activity.sendAnalyticsEvent("Picture", "Share", "Email");

                activity.sendArgMessage(93);
                startChooser(activity, multiShareIntent);
            }
        }).execute();
    }

    @SuppressLint("StaticFieldLeak")
    public static void sharePhoto(final BaseMtripActivity activity, final String imagePath) {
        (new AsyncTask<Void, Void, Intent>() {

            @Override
            protected Intent doInBackground(Void[] params) {
                return this.buildIntent();
            }

            private Intent buildIntent() {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    Context context = activity.getApplicationContext();
                    // A missing picture, or one whose bitmap fails to load, still returns the
                    // intent, so the chooser opens without an attachment; only an exception yields
                    // null and no chooser.
                    if (!PhotoDao.pictureExists(imagePath, context)) {
                        return intent;
                    }
                    Bitmap bm = PhotoDao.loadBitmap(imagePath, context);
                    if (bm == null) {
                        return intent;
                    }
                    // insertImage returns the new image's URI as a string, titled with imagePath
                    // and described by its caption.
                    String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bm,
                            imagePath, Picture.getCaption(TripDao.getInstance(activity.getApplicationContext()), imagePath));
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                    return intent;
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.sendHandlerMessage(93);
            }

            @Override
            protected void onPostExecute(Intent leMeilleurIntent) {
                super.onPostExecute(leMeilleurIntent);
                // As in the other tasks, a finishing activity skips both the analytics event and
                // the arg message 93.
                if (activity == null || activity.isFinishing()) return;

                activity.sendAnalyticsEvent("Picture", "Share", "Email");

                activity.sendArgMessage(93);
                startChooser(activity, leMeilleurIntent);
            }
        }).execute();
    }

}
