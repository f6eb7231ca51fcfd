/*
 * Handles two scheduling requests queued through enqueue: action 10 schedules flight check-ins
 * from trip data, action 11 schedules a review reminder, and any other value is ignored.
 * secondsUntil is a separate static helper for time calculations.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velbevik.dao.TripDao;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class EventIntentService extends JobIntentService
{
    public static void enqueue(Context context, int s)
    {
        final Intent intent = new Intent(context, EventIntentService.class);
        intent.putExtra("action", s);
        // All requests share job id 10, so they run one after another on this service's worker
        // thread.
        enqueueWork(context, EventIntentService.class, 10, intent);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        if (intent == null) return;

        int action = intent.getIntExtra("action", -1);
        switch (action)
        {
            case 10:
                CheckingFlightReceiver.scheduleCheckIns(TripDao.getInstance(getApplicationContext()));
                break;
            case 11:
                UserReviewReceiver.scheduleReview(getApplicationContext());
                break;
        }
    }

    public static long secondsUntil(final long eventDateSeconds)
    {
        AndroidUtils.noOp();
        // getTime on a Calendar returns epoch milliseconds whatever its time zone, so the GMT zone
        // does not change currentTime. That value and the event value are passed to
        // AppUtils.secondsBetween, and its result is returned unchanged.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long currentTime = calendar.getTime().getTime();
        long timeRemaining = AppUtils.secondsBetween(currentTime, eventDateSeconds);
        return timeRemaining;
    }
}
