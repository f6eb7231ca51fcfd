/*
 * Shares a point of interest in one of three ways chosen by shareMode: 2 opens a calendar-event
 * editor prefilled from its first accommodation booking, 0 hands email fields to ShareIntentTask,
 * and 1 offers plain text through a chooser. Any other value does nothing. Each branch builds its
 * result in an AsyncTask's background step and acts on it in onPostExecute. In the calendar and
 * email branches, a null result from a caught exception means nothing is shown. buildShareText
 * formats the poi and all its booking rows, with a caller-chosen line break, for the email and
 * text branches.
 */
package com.velbevik.view.fragment.poi;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.City;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TripVisit;
import com.velbevik.task.ShareIntentTask;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Iterator;

public final class ShareHelper {

  public static void share(final BaseMtripActivity activity, final BaseMtripFragment fragment,
      final PointOfInterest poi, final int shareMode) {
    if (shareMode == 2) {
      new AsyncTask() {
        @Override
        protected Intent doInBackground(Object[] objects) {
          // Built off the main thread. onPostExecute starts the intent through the fragment when
          // one is given, else through the activity.
          return this.buildCalendarIntent();
        }

        protected void onPostExecute(Object o) {
          Intent eventIntent = (Intent)o;
          super.onPostExecute(eventIntent);

          if (!activity.isFinishing() && eventIntent != null) {
            if (fragment != null) {
              fragment.startActivity(eventIntent);
            } else {
              activity.startActivity(eventIntent);
            }
          }

        }

        private Intent buildCalendarIntent() {
          try {
            if (poi == null) {
              return null;
            } else {
              TripDao dao = TripDao.getInstance(activity.getApplicationContext());
              Intent intent = (new Intent("android.intent.action.EDIT")).setData(CalendarContract.Events.CONTENT_URI);
              // Only the first booking row is read. With no rows the intent still gets a title and
              // location, but no times or description.
              Iterator rows = TripVisit.accommodationRowsMillis(dao, poi).iterator();

              if (rows.hasNext()) {
                String[] booking = (String[])rows.next();
                String startDate = AppUtils.emptyIfNull(booking[0]);
                String endDate = AppUtils.emptyIfNull(booking[1]);
                // Column 2 is read but its value is discarded.
                AppUtils.emptyIfNull(booking[2]);
                String reservation = AppUtils.emptyIfNull(booking[3]);
                String roomType = AppUtils.emptyIfNull(booking[4]);
                String notes = AppUtils.emptyIfNull(booking[5]);
                String phone = AppUtils.emptyIfNull(booking[6]);
                // Non-numeric start or end text throws here, and the catch below returns null, so
                // no editor opens.
                long startCal = Long.valueOf(startDate).longValue();
                long endCal = Long.valueOf(endDate).longValue();
                // Values of 1 or less are not passed as times.
                if (startCal > 1L) {
                  intent.putExtra("beginTime", startCal);
                }

                if (endCal > 1L) {
                  intent.putExtra("endTime", endCal);
                }

                // Blank sections are skipped. For example, a blank reservation with a room type
                // gives a description that starts with two newlines, then the room-type label and
                // value.
                String description = "";
                if (!AppUtils.isBlank(reservation)) {
                  description = activity.getString(R.string.Reservation___tow_points_) + "\n" + reservation;
                }

                if (!AppUtils.isBlank(roomType)) {
                  description = description + "\n\n" + activity.getString(R.string.Room_type_tow_points_) + "\n" +
                      roomType;
                }

                if (!AppUtils.isBlank(notes)) {
                  // Notes and phone each follow three line breaks and carry no label.
                  description = description + "\n\n" + "\n" + notes;
                }

                if (!AppUtils.isBlank(phone)) {
                  description = description + "\n\n" + "\n" + phone;
                }

                intent.putExtra("description", description);
              }

              intent.putExtra("title", poi.code);
              intent.putExtra("eventLocation", poi.address2);
              return intent;
            }
          } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
          }
        }
      }.execute(new Void[0]);
    } else if (shareMode == 0) {
      (new AsyncTask<Void, Void, Object[]>() {
        protected Object[] doInBackground(Void... voids) {
          return this.buildEmailArgs();
        }

        protected void onPostExecute(Object[] mailArgs) {
          super.onPostExecute(mailArgs);

          if (!activity.isFinishing() && mailArgs != null) {
            ShareIntentTask task = new ShareIntentTask(activity);
            // The last two values are swapped, so the picture at index 5 is passed before the code
            // at index 4.
            task.execute(new Object[]{mailArgs[0], mailArgs[1], mailArgs[2], mailArgs[3], mailArgs[5], mailArgs[4]});
            if (poi != null) {
              activity.sendAnalyticsEvent("poi", "share - email", poi.name);
            }
          }

        }

        private Object[] buildEmailArgs() {
          try {
            TripDao dao = TripDao.getInstance(activity.getApplicationContext());
            String textBody = ShareHelper.buildShareText(dao, "<br>", poi, activity);

            // Six values in order: mtripId, the City.getPoiName result joined to the category with
            // " | ", the body with <br> breaks, name, code and picture. A null poi throws earlier,
            // and the catch returns null, so nothing is sent.
            return new Object[]{poi.mtripId,
                City.getPoiName(dao, poi.poiId) + " | " + poi.categoryName,
                textBody, poi.name, poi.code, poi.picture};
          } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
          }
        }
      }).execute(new Void[0]);
    } else if (shareMode == 1) {
      (new AsyncTask() {
        protected Intent doInBackground(Object[] objects) {
          return this.buildSendIntent();
        }

        protected void onPostExecute(Object o) {
          Intent intent = (Intent)o;
          super.onPostExecute(intent);
          // The chooser is started through the fragment when one is given, otherwise through the
          // activity.
          if (fragment != null) {
            com.velbevik.share.ShareHelper.startChooser(fragment, intent);
          } else {
            com.velbevik.share.ShareHelper.startChooser(activity, intent);
          }

        }

        private Intent buildSendIntent() {
          try {
            TripDao dao = TripDao.getInstance(activity.getApplicationContext());
            Intent intent = new Intent("android.intent.action.SEND");
            String content = ShareHelper.buildShareText(dao, "\n", poi, activity);
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", content);
            return intent;
          } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
          }
        }
      }).execute(new Void[0]);
    }

  }

  /**
   * Text starts with the code line, adds one block per row from TripVisit.accommodationRows, and
   * ends with address2. newLine is "<br>" for email and "\n" for plain text. Example: code C, one
   * row with start S and end E and all else blank, newLine "\n" and localized "to" word T give
   * "C\nS T E\n", then address2 and "\n".
   */
  private static String buildShareText(Database dao, String newLine, PointOfInterest poi, BaseMtripActivity activity) {
    String content = poi.code + newLine;
    Iterator rows = TripVisit.accommodationRows(dao, poi).iterator();

    while (rows.hasNext()) {
      String[] booking = (String[])rows.next();
      String startDate = AppUtils.emptyIfNull(booking[0]);
      String endDate = AppUtils.emptyIfNull(booking[1]);
      // Column 2 is read but its value is discarded.
      AppUtils.emptyIfNull(booking[2]);
      String reservation = AppUtils.emptyIfNull(booking[3]);
      String roomType = AppUtils.emptyIfNull(booking[4]);
      String notes = AppUtils.emptyIfNull(booking[5]);
      String phone = AppUtils.emptyIfNull(booking[6]);
      String mapUrl = AppUtils.emptyIfNull(booking[7]);
      String endTime = AppUtils.emptyIfNull(booking[8]);

      content += startDate;
      // A map URL sits after the start date and a comma, before the "to" word, as in "S, url T E".
      if (!AppUtils.isBlank(mapUrl)) {
        content += ", " + mapUrl + " " + activity.getString(R.string.to);
      } else {
        content += " " + activity.getString(R.string.to);
      }

      content += " " + endDate;
      if (!AppUtils.isBlank(endTime)) {
        content += ", " + endTime;
      }

      if (!AppUtils.isBlank(reservation)) {
        content += newLine + activity.getString(R.string.Reservation___tow_points_) + newLine + reservation + newLine;
      }

      if (!AppUtils.isBlank(roomType)) {
        content += newLine + activity.getString(R.string.Room_type_tow_points_) + newLine + roomType + newLine;
      }

      if (!AppUtils.isBlank(notes)) {
        content += newLine + newLine + notes + newLine;
      }

      if (!AppUtils.isBlank(phone)) {
        content += newLine + phone + newLine;
      }

      // Each row block ends with an extra separator, which spaces out consecutive blocks.
      content = content + newLine;

    }

    content += poi.address2 + newLine;
    return content;
  }
}
