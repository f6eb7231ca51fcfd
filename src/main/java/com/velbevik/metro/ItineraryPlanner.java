/*
 * Builds a day-by-day sightseeing itinerary for the main trip over a date range and stores it as
 * trip visits. The constructor clears the static cancelled flag, loads the main trip and runs
 * generatePlan synchronously. generatePlan turns user preferences into a per-day time budget and
 * splits the total budget into per-category slices. It then fills one DayPlan per calendar day in
 * a fixed sequence of passes: nearest-day assignment, local filling, favorite placement,
 * relocation between days, pruning and trimming. Most passes test cancelled, which code outside
 * the class may set to stop early. RankingComparator orders candidates by rating against vote
 * count, and ProximityComparator by distance to a day's visits.
 */
package com.velbevik.metro;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.constants.ComparisonResult;
import com.velbevik.constants.DayPart;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.TripClauses;
import com.velbevik.model.DayPlan;
import com.velbevik.model.IntegerMap;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.ScoreMap;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

public final class ItineraryPlanner {
    /**
     * Static, so it is shared by every planner. Setting it to true makes the running generatePlan
     * skip its remaining guarded passes and the final database writes. The constructor resets it
     * to false, so a cancel raised before construction has no effect on the next run.
     */
    public static boolean cancelled = false;
    final private TripDao database;
    final private Trip trip;

    /**
     * All work happens inside the constructor: when it returns, the plan has already been written
     * through the DAO. startDate and endDate are epoch milliseconds. tripRegenerationType selects
     * the passes: above 0 the favorites are taken into account, 2 uses the favorites as the only
     * candidates, and below 2 the additional fill passes run.
     */
    public ItineraryPlanner(Context context, TripDao db, long startDate, long endDate, int tripRegenerationType) {
        cancelled = false;
        this.database = db;
        // The main trip supplies the trip start day, the current day for the accommodation lookup
        // and the database id used when visits are removed and added.
        this.trip = Trip.loadMainTrip(database);

        // cancelled may have been set by other code while the trip was loading, in which case
        // nothing is planned.
        if(!cancelled) {
            this.generatePlan(context, startDate, endDate, tripRegenerationType);
        }
    }

    /**
     * Works in one method, and the local collections are shared by all passes. plans holds the
     * days, preferredAttractions the unplaced candidates, attractionWeights the remaining budget
     * per category, and maxCategorySlotsPerDay the per-day cap per category. The passes must run
     * in this order, because each one reads what the earlier ones left in these collections.
     */
    private void generatePlan(Context context, long startDate, long endDate, int tripRegenerationType) {
        int userId = AppPreferences.getUserId(context);
        // Counts calendar days from start to end inclusive; both dates on the same day give 1.
        // Unlike numDays, this count is not capped at 15, and it decides how many DayPlan objects
        // are created.
        double numExtDays = (int) AppUtils.absDaysBetween(startDate, endDate) + 1;
        // 1, the default, takes the category-favorite path and deletes old visits of the user's
        // kind inside the range right away. 0 takes the all-categories path and keeps old visits
        // in the new plans until they are rewritten at the end.
        int regenerate = AppPreferences.getIntPrefOr(context, "U_DO_REGENERATE", 1);
        AppSettings.getInstance(context);
        String appKey = AppSettings.getAppNameLower();
        int visitType = AppPreferences.getIntPrefOr(context, "U_DO_VISIT_TYPE", 0);
        float intensity = AppPreferences.getFloatPref(context, "U_DO_INTENSITY", 1.0f);
        // Both arrival and departure flags are stored per app, so their keys carry the lower-case
        // app name.
        boolean isArrivalInMorning = AppPreferences.getInstance(context).getBoolean("is_arrival_in_morning_" + appKey, true);
        boolean isDepartureInMorning = AppPreferences.getInstance(context).getBoolean("is_departure_in_morning_" + appKey, false);

        boolean generateFromFavorites = regenerate == 1;

        int currentDay = trip.currentDay;
        // Every day index below is counted from the start of the trip's first day, so a DayPlan's
        // dayId is a zero-based trip day.
        long tripStartTime = AppUtils.startOfDayMillis(trip.getStartMillis());
        long dayStartTime = AppUtils.startOfDayMillis(startDate);
        long dayEndTime  = AppUtils.startOfDayMillis(endDate);
        // For example, a trip starting on day D, with startDate at D+2 and endDate at D+4, gives
        // firstDay 2, lastDay 4 and numDays 3.
        int firstDay = (int) AppUtils.absDaysBetween(tripStartTime, dayStartTime);
        int lastDay  = (int) AppUtils.absDaysBetween(dayStartTime, dayEndTime) + firstDay;
        double numDays = lastDay - firstDay + 1;
        // at most 15 days are planned
        if(numDays > 15) {
            // Later passes stop at lastDay. Plans created beyond it, which happens when numExtDays
            // exceeds 15, are built but never filled or stored.
            lastDay  = firstDay + 15 - 1;
            numDays = 15;
        }

        int maxVisitsPerDayPerCategory = 0;
        if(!cancelled) {
            try {
                // result[1] divided by ten times the intensity estimates how many days the
                // available content can fill. With result[1] = 25 and intensity 1.0 the ratio is
                // 2.5, so a 5-day request shrinks numDays to ceil(2.5) = 3. A ratio of 0 or one
                // that is not below numDays leaves numDays as it is.
                int[] result = PointOfInterest.loadVoteTotals((Database) database);
                double ratio = result[1] / (10f * intensity);
                if (ratio > 0 && ratio < numDays) {
                    numDays = (int) Math.ceil(ratio);
                }
                double numOfVotes = result[0];
                double numOfRatings = result[2];
                // With no ratings both values become 1.0, which sets the threshold to 1 and avoids
                // dividing by zero. Otherwise, 500 votes over 50 ratings gives 10.
                if (numOfRatings == 0) {
                    numOfVotes = 1.0;
                    numOfRatings = 1.0;
                }
                // The result is used later as the vote-count threshold for strong places and as
                // the comparators' voteScale, not as a count of visits.
                maxVisitsPerDayPerCategory = (int) (numOfVotes / numOfRatings);
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }

        // a late arrival or a morning departure only leaves half a day
        if(!isArrivalInMorning) {
            numDays -= 0.5;
        } else {
            isArrivalInMorning = true;
        }

        if(isDepartureInMorning) {
            numDays -= 0.5;
        }

        // The daily budget is in the same unit as poi.duration, since durations are subtracted
        // from it. Intensity 1.0 gives 300 and intensity 1.5 gives 800.
        double idealDayDistance = 1000f * intensity - 700f;         // fixed per-day allocated budget
        // For example, 3 days with an afternoon arrival count as 2.5, giving 2.5 × 300 = 750 at
        // intensity 1.0.
        double totalDistance = numDays * idealDayDistance;     // total potential budget across all days (max)

        ScoreMap totalVisits = new ScoreMap();
        ArrayList<PointOfInterest> favorites = new ArrayList<>();
        // Category statistics are keyed by category id. Without any categories the method returns
        // before any DayPlan is built, and old visits are left untouched.
        SparseArray<TripClauses> categoryInfo = PointOfInterest.loadCategoryStats((Database) database);
        if(categoryInfo.size() <= 0) {
            return;
        }

        // totalVisits maps each category to the amount already covered by favorites. It takes the
        // category's longitude value when regenerate is 0 and its latitude value when regenerate
        // is 1; other regenerate values leave it empty.
        if(!cancelled && tripRegenerationType > 0) {
            boolean requestAllCategories = regenerate == 0;
            int size = categoryInfo.size();
            for (int idx = 0; idx < size; idx++) {
                TripClauses category = categoryInfo.get(categoryInfo.keyAt(idx));
                int categoryId = category.id;
                if (requestAllCategories) {
                    totalVisits.put(categoryId, category.longitude);
                } else if (generateFromFavorites) {
                    totalVisits.put(categoryId, category.latitude);
                }
            }

            if (requestAllCategories) {
                favorites = PointOfInterest.loadGeniusFavorites(database);
            } else if (generateFromFavorites) {
                favorites = PointOfInterest.loadGeniusSubjectFavorites(database);
            }
        }

        // A category's contribution is its scale, or 1.0 when the scale is not positive, times its
        // distance value. probabilityScale is the sum of all contributions.
        SparseArray<Double> probableContributions = new SparseArray<>();
        double probabilityScale = 0.0;
        int size = categoryInfo.size();
        for (int idx = 0; idx < size; idx++) {
            TripClauses category = categoryInfo.get(categoryInfo.keyAt(idx));
            double probScale = category.scale > 0 ? category.scale : 1.0;
            double contribution = probScale * category.distance;
            probableContributions.put(category.id, contribution);
            probabilityScale += contribution;
        }

        ScoreMap weightmap = new ScoreMap();
        for (int idx = 0; idx < probableContributions.size(); idx++) {
            Integer categoryId = probableContributions.keyAt(idx);
            // Weights are contributions normalised by their sum. Contributions of 2 and 6 give
            // weights 0.25 and 0.75.
            double weight = probableContributions.valueAt(idx) / probabilityScale;
            weightmap.put(categoryId, weight);
        }

        // distributes the total budget into per-category slices
        ScoreMap distance = new ScoreMap();
        for(Map.Entry<Integer, Double> entry : weightmap.entrySet()) {
            // With totalDistance 750 and weights 0.25 and 0.75, the slices are 187.5 and 562.5.
            distance.put(entry.getKey(), entry.getValue() * totalDistance);
        }

        // categories already covered by the favorites take no further share of the budget
        if(!cancelled && tripRegenerationType > 0) {
            double remDistance = totalDistance;
            for (Map.Entry<Integer, Double> entry : totalVisits.entrySet()) {
                Double proportion = entry.getValue();
                Integer category = entry.getKey();
                // A category whose covered amount is at least its slice gets a zero contribution,
                // and its covered amount is taken off remDistance.
                if(proportion - distance.getValue(category) >= 0) {
                    probableContributions.put(category, 0.0);
                    remDistance -= proportion;
                }
            }
            // remDistance differs from totalDistance only when some category was zeroed above. In
            // that case the weights are renormalised over the remaining categories and the slices
            // are rebuilt from remDistance.
            if(totalDistance != remDistance) {
                probabilityScale = 0;
                for (int idx = 0; idx < probableContributions.size(); idx++) {
                    probabilityScale += probableContributions.valueAt(idx);
                }

                for (int idx = 0; idx < probableContributions.size(); idx++) {
                    Integer categoryId = probableContributions.keyAt(idx);
                    double probWeight = probableContributions.valueAt(idx) / (double)probabilityScale;
                    weightmap.put(categoryId, probWeight);
                }

                for (Map.Entry<Integer, Double> entry : weightmap.entrySet()) {
                    distance.put(entry.getKey(), entry.getValue() * remDistance);
                }
            }
            // Each slice is then multiplied by remDistance and reduced by its covered amount. A
            // slice that ends at zero or below stops its category's places from passing the budget
            // checks of the later passes.
            for (Map.Entry<Integer, Double> entry : distance.entrySet()) {
                Integer category = entry.getKey();
                distance.put(category, entry.getValue() * remDistance - totalVisits.getValue(category));
            }
        }

        ArrayList<DayPlan> plans = new ArrayList<>();
        // The accommodation for the trip's current day is the starting point of every day, but
        // only when its coordinate is valid; otherwise the days start with no coordinate.
        org.mapsforge.geo.GeoCoordinate startGeo = PointOfInterest.loadAccommodation(currentDay, trip.dbId, false, database);

        if(!cancelled) {
            // The calendar is moved forward one day before each DayPlan is built, so the first
            // plan's date is one GMT day after startDate. isAvailableOn tests opening against
            // these dates.
            Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            gmtCal.setTimeInMillis(startDate);
            // One DayPlan is built per calendar day, with dayId j running from firstDay up to
            // firstDay + numExtDays - 1.
            for(int j = firstDay; j <= firstDay + numExtDays - 1; j++) {
                if(cancelled) {
                    break;
                }

                double distanceTarget = idealDayDistance;
                DayPart sliceDay = DayPart.ALL;
                // The first day becomes an AFTERNOON half when the arrival is not in the morning.
                // The last day becomes a MORNING half when the departure is in the morning and
                // lastDay equals numExtDays. A half day gets half the budget, for example 300
                // becomes 150.
                if(j == firstDay && !isArrivalInMorning || j == lastDay && (lastDay == numExtDays && isDepartureInMorning)) {
                    sliceDay = j == firstDay && !isArrivalInMorning ? DayPart.AFTERNOON : DayPart.MORNING;
                    distanceTarget /= 2;
                }
                gmtCal.add(Calendar.DAY_OF_MONTH, 1);
                org.mapsforge.geo.GeoCoordinate dayGeo = startGeo != null && startGeo.isValid() ? startGeo : null;
                plans.add(new DayPlan(dayGeo, j, distanceTarget, gmtCal.getTime(), sliceDay));
            }
        }

        ArrayList<TripVisit> oldVisits = new ArrayList<>();
        if(!cancelled) {
            oldVisits = TripVisit.loadVisitList(database);
            for(TripVisit visit : oldVisits) {
                // dayNumber is one-based, so subtracting one matches it to the zero-based day
                // indices used for firstDay and lastDay.
                int visitIndex = visit.dayNumber - 1;
                if (visitIndex >= firstDay && visitIndex <= lastDay) {
                    if(regenerate == 0) {
                        // With regenerate 0 the old visit is kept: it joins that day, and its
                        // duration is charged to both the day and its category slice.
                        plans.get(visitIndex).addVisit(visit.poi);
                        plans.get(visitIndex).addDistance(-visit.poi.duration);
                        distance.put(visit.poi.categoryId, distance.getValue(visit.poi.categoryId) - visit.poi.duration);
                    } else if (visit.poi != null && visit.poi.matchesKind(userId)) {
                        // Otherwise the old visits of the user's kind are deleted from the
                        // database at once, and the new plan replaces them.
                        TripVisit.removeVisit(visit.poi.poiId, visit.dayNumber, visit.periodType, false, false, this.trip.dbId, false, null, database);
                    }
                }
            }
            if(oldVisits.isEmpty() == false) {
                // Guide trips are touched whenever old visits were loaded, whether or not any were
                // kept or removed.
                Trip.touchSelectedGuideTrips(database);
            }
        }

        // numDays of 2 or less, and values between 4 and 5 such as 4.5, get 3.0. Values above 2 up
        // to 4 get 2.5, and 5 or more keeps 2.0.
        double multiplier = 2.0;
        if (numDays > 2 && numDays <= 4) {
            multiplier = 2.5;
        } else if (!(numDays >= 5)) {
            multiplier = 3.0;
        }

        ScoreMap attractionWeights = new ScoreMap();
        for(Map.Entry<Integer, Double> entry : distance.entrySet()) {
            Integer categoryId = entry.getKey();
            TripClauses category = categoryInfo.get(categoryId);
            // Slice times multiplier divided by the category radius, or by 30 when the category is
            // unknown. Slice 187.5, multiplier 2.5 and radius 30 give 15.6. Only the sign is used
            // before the values are replaced by the plain slices in the main loop.
            double levelWeight = entry.getValue() * multiplier / (category != null ? category.radius : 30.0);
            attractionWeights.put(categoryId, levelWeight);
        }

        // Caps visits per day during the first passes; it is recomputed before the favorites are
        // placed.
        double numResults = 12.0;

        String visitTypeStr;
        // Any visitType other than 1 sorts as popular, so the comparator only ever receives
        // popular or alternative from this method.
        if(visitType == 0) {
            visitTypeStr = "popular";
        } else if(visitType == 1) {
            visitTypeStr = "alternative";
        } else {
            visitTypeStr = "popular";
        }

        ArrayList<PointOfInterest> preferredAttractions = new ArrayList<>();
        ArrayList<PointOfInterest> nearbyAttractions = new ArrayList<>();

        // with regeneration type 2 the favorites are the candidates, else the category lists
        if(!cancelled && tripRegenerationType == 2) {
            // The favorites list is cleared after copying, so the favorite placement pass has
            // nothing to place until the swap further down hands it the leftover candidates.
            preferredAttractions = (ArrayList<PointOfInterest>) favorites.clone();
            favorites.clear();
        } else if(!cancelled) {
            ArrayList<Integer> categPoi = new ArrayList<>();
            for(Map.Entry<Integer, Double> entry : attractionWeights.entrySet()) {
                Integer categoryId = entry.getKey();
                // Only categories whose weighted slice is positive supply candidates.
                if (!cancelled && entry.getValue() > 0) {
                    categPoi.add(categoryInfo.get(categoryId).id);
                }
            }
            if(visitTypeStr.equalsIgnoreCase("alternative")) {
                // The alternative mode loads top-rated places with vote bounds at 25% and 100% of
                // the threshold. It then sorts them and appends the popular places, bounded at
                // 10%, 25% and 100% of the threshold and sorted separately, so the top-rated group
                // stays ahead of the popular group.
                preferredAttractions = PointOfInterest.loadTopRatedInCategories(categPoi, maxVisitsPerDayPerCategory * 0.25, (double) maxVisitsPerDayPerCategory, database);
            } else {
                preferredAttractions = PointOfInterest.findAttractionsForCategories(categPoi, database);
            }
            if(visitTypeStr.equalsIgnoreCase("alternative")) {
                ArrayList<PointOfInterest> popularAttractions = PointOfInterest.findPopularAttractions(categPoi, maxVisitsPerDayPerCategory * 0.10, maxVisitsPerDayPerCategory * 0.25, (double) maxVisitsPerDayPerCategory, database);
                try {
                    Collections.sort(preferredAttractions, new RankingComparator(visitTypeStr, maxVisitsPerDayPerCategory));
                    Collections.sort(popularAttractions, new RankingComparator(visitTypeStr, maxVisitsPerDayPerCategory));
                } catch (Exception e) {
                    AndroidUtils.reportExceptionWithMessage(e, false, "DCC4");
                }
                preferredAttractions.addAll(popularAttractions);
                popularAttractions.clear();
            }
        }

        // Caps how many visits of one category a day may hold. A weight above 0.80 allows limit +
        // 1, an intensity below 0.25 allows limit - 1, and otherwise the limit applies. For
        // example, limit 3, weight 0.5 and intensity 1.0 give 3.
        IntegerMap maxCategorySlotsPerDay = new IntegerMap();
        for(Map.Entry<Integer, Double> entry : weightmap.entrySet()) {
            TripClauses category = categoryInfo.get(entry.getKey());

            if(category != null) {
                if (entry.getValue() > 0.80) {
                    maxCategorySlotsPerDay.put(entry.getKey(), category.limit + 1);
                } else {
                    if (intensity < 0.25) {
                        maxCategorySlotsPerDay.put(entry.getKey(), category.limit - 1);
                    } else {
                        maxCategorySlotsPerDay.put(entry.getKey(), category.limit);
                    }
                }
            }
        }

        // main POI loop
        if(!cancelled) {

            for (Map.Entry<Integer, Double> entry : attractionWeights.entrySet()) {
                Integer categoryId = entry.getKey();
                // From here on attractionWeights holds the remaining budget of each category. Each
                // placed visit lowers it by its duration, and each pruned visit raises it again.
                entry.setValue(distance.getValue(categoryId));
            }

            // Collects the candidates placed in this pass, both the main ones and the squeezed
            // ones. They are removed from preferredAttractions after the loop, because removing
            // them while iterating would throw ConcurrentModificationException.
            ArrayList<PointOfInterest> allSeen = new ArrayList<>();
            for (PointOfInterest poi : preferredAttractions) {
                if (allSeen.contains(poi)) {
                    continue;
                }
                // Find an empty day or the day with the nearest visit
                int assigned = 0;
                // nullIdx is the position of the first empty eligible day, and assigned becomes 1
                // when one is found. nearIdx is the non-empty eligible day whose nearest visit is
                // closest. dayCount is the list position of the day being checked.
                double smallestDist = 10000000;
                int nearIdx = -1;
                int nullIdx = -1;
                int dayCount = 0;
                for (DayPlan plan : plans) {
                    if (plan.dayId >= firstDay && plan.visits.size() < numResults) {
                        if (plan.dayId <= lastDay) {
                            // A day is eligible when its remaining budget exceeds 70% of the
                            // visit's duration and the place is open on that date. A remaining 100
                            // accepts a duration of 140, because 100 > 98.
                            if (plan.totalDistance > poi.duration * 0.70 && poi.isAvailableOn(plan.date, database)) {
                                if (nullIdx == -1 && plan.visits.size() == 0) {
                                    nullIdx = dayCount;
                                    ++assigned;
                                } else if (plan.visits.size() != 0) {
                                    double dist = plan.minDistanceTo(poi);
                                    if (dist < smallestDist) {
                                        nearIdx = dayCount;
                                        smallestDist = dist;
                                    }
                                }
                            }
                        } else {
                            // The plans are in dayId order, so the first day past lastDay ends the
                            // scan.
                            break;
                        }
                    }
                    ++dayCount;
                }
                if (assigned != 0 || nearIdx != -1) {
                    DayPlan plan = nullIdx != -1 ? plans.get(nullIdx) : plans.get(nearIdx);
                    // prefer the nearest day when it is close enough
                    if(assigned == 0 || smallestDist < 500) {
                        assigned = 0;
                        plan = plans.get(nearIdx);
                    }
                    // The farthest distance from the candidate to the chosen day's visits. Above
                    // 100,000 it is always rejected. A rating of 4.0 or more is accepted on an
                    // empty day or when this is at most 3,500. A lower rating needs an empty day,
                    // or a nearest visit within 1,000 and a farthest within 3,000.
                    double oddity = plan.maxDistanceTo(poi);
                    boolean assignThis = false;
                    if (oddity <= 100000) {
                        if (poi.rating >= 4.0) {
                            if (assigned != 0 || oddity <= 3500) {
                                assignThis = true;
                            } else {
                                assignThis = false;
                            }
                        } else if (poi.rating < 4.0 && (assigned != 0 || (smallestDist <= 1000 && oddity <= 3000))) {
                            assignThis = true;
                        } else {
                            assignThis = false;
                        }
                    } else {
                        assignThis = false;
                    }
                    if (assignThis) {
                        int catId = poi.categoryId;
                        Double _aDist = attractionWeights.getValue(catId);
                        // Check if the category budget and the daily slots are not exceeded
                        if (_aDist > 0 && plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                            attractionWeights.put(catId, _aDist - poi.duration);
                        } else {
                            assignThis = false;
                        }
                    }

                    if (assignThis) {
                        plan.addDistance(-poi.duration);
                        plan.addVisit(poi);
                        allSeen.add(poi);

                        // squeeze more well-rated close places into the same day
                        if (numDays >= 3 && intensity >= 0.95) {
                            int count = 0;
                            for (PointOfInterest poi2 : preferredAttractions) {
                                if (allSeen.contains(poi2) == false) {
                                    if (plan.totalDistance > poi2.duration * 0.70 && poi2.isAvailableOn(plan.date, database)) {
                                        if (poi2.rating > 3.5 && poi2.numberOfVotes > maxVisitsPerDayPerCategory && plan.minDistanceTo(poi2) < 500) {
                                            int catId2 = poi2.categoryId;
                                            Double _bDist = attractionWeights.getValue(catId2);
                                            boolean assignThis2 = false;
                                            if (_bDist != null && _bDist > 0 && plan.countsById.getValue(catId2) < maxCategorySlotsPerDay.getValue(catId2)) {
                                                attractionWeights.put(catId2, _bDist - poi2.duration);
                                                assignThis2 = true;
                                            }
                                            if (assignThis2) {
                                                plan.addDistance(-poi2.duration);
                                                plan.addVisit(poi2);
                                                allSeen.add(poi2);
                                            }
                                        }
                                    }
                                }
                                ++count;
                                // For exactly three days the scan stops after half of the
                                // candidate list. Otherwise it stops as soon as the day reaches
                                // numResults visits.
                                if (numDays != 3 || count <= preferredAttractions.size() / 2) {
                                    if(plan.visits.size() >= numResults) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            AppUtils.removeAll(preferredAttractions, allSeen);
            allSeen.clear();
        }

        if(!cancelled) {
            // For all days, fill if time is still remaining
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay) {
                        // Each day first gets one place within 3,000 whose category has both
                        // budget and a positive distance value. When no place fits a day, the
                        // whole pass ends, including the later days.
                        if(!cancelled && plan.totalDistance > 0 && plan.visits.size() < numResults) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance > poi.duration * 0.70 && plan.minDistanceTo(poi) <= 3000 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    Double _aDist = attractionWeights.getValue(catId);
                                    if (_aDist > 0) {
                                        TripClauses category = categoryInfo.get(poi.categoryId);
                                        if (category != null && category.distance > 0 && plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                            attractionWeights.put(catId, _aDist - poi.duration);
                                            found = poi;
                                            break;
                                        }
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                // nothing fits anymore: stop filling days
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            // idx equals the index of found, because the scan breaks right after a
                            // match, so the chosen place is removed by position.
                            preferredAttractions.remove(idx);
                        }
                        // Then places within 1,000 are added one at a time until the day's budget
                        // or the visit cap runs out.
                        while(!cancelled && plan.totalDistance > 0 && plan.visits.size() < numResults) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if(plan.totalDistance > poi.duration * 0.70 && plan.minDistanceTo(poi) <= 1000 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    Double _aDist = attractionWeights.getValue(catId);
                                    if(_aDist > 0 && plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, _aDist - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if(found == null) {
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            preferredAttractions.remove(idx);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        if (!cancelled && tripRegenerationType == 2) {
            // For type 2 the leftover favorite candidates become favorites for the placement pass
            // below, and preferredAttractions takes the list cleared earlier.
            ArrayList<PointOfInterest> swap = favorites;
            favorites = preferredAttractions;
            preferredAttractions = swap;
        }

        // place every favorite on its nearest day, preferring days that are not crowded
        if (!cancelled && tripRegenerationType > 0) {
            int plannedCount = 0;
            for (DayPlan plan : plans) {
                plannedCount += plan.visits.size();
            }
            // The cap becomes a crowding threshold: 12 minus the average of planned visits plus
            // favorites per day. With 20 planned, 10 favorites and 3 days it is 12 − 10 = 2. The
            // later passes use this new value as well.
            numResults = 12.0 - (plannedCount + favorites.size()) / numDays;
            for (PointOfInterest poi : favorites) {
                // best candidates as {dayId, cost}
                LinkedList<Number[]> crowdedDays = new LinkedList<>();
                LinkedList<Number[]> freeDays = new LinkedList<>();
                for (DayPlan plan : plans) {
                    if (plan.dayId < firstDay) {
                        continue;
                    }
                    if (plan.dayId > lastDay) {
                        break;
                    }
                    if (poi.isAvailableOn(plan.date, database)) {
                        double dist = plan.minDistanceTo(poi);
                        if (plan.visits.size() > numResults) {
                            double cost = dist + (plan.visits.size() - numResults) * dist / 4.0;
                            if (crowdedDays.size() == 0 || cost < crowdedDays.getLast()[1].doubleValue()) {
                                if (crowdedDays.size() != 0) {
                                    crowdedDays.removeLast();
                                }
                                crowdedDays.add(new Number[] {plan.dayId, cost});
                            }
                        } else if (freeDays.size() == 0 || freeDays.getLast()[1].doubleValue() > dist) {
                            if (freeDays.size() != 0) {
                                freeDays.removeLast();
                            }
                            freeDays.add(new Number[] {plan.dayId, dist});
                        }
                    }
                }
                if (freeDays.size() > 0) {
                    // The stored dayId is used directly as the position in plans.
                    int dayIdx = freeDays.getLast()[0].intValue();
                    plans.get(dayIdx).addDistance(-poi.duration);
                    plans.get(dayIdx).addVisit(poi);
                } else if (crowdedDays.size() > 0) {
                    int dayIdx = crowdedDays.getLast()[0].intValue();
                    plans.get(dayIdx).addDistance(-poi.duration);
                    plans.get(dayIdx).addVisit(poi);
                }
                crowdedDays.clear();
                freeDays.clear();
            }
        }

        ArrayList<PointOfInterest> picked = new ArrayList<>();
        // Every open place within 1,000 that fits 70% of the remaining budget is added, without a
        // category budget check. The category budget is only lowered while the day's count is
        // below its cap.
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay && !(plan.visits.size() >= numResults)) {
                    if (plan.dayId <= lastDay) {
                        if (plan.totalDistance > 0) {
                            for (PointOfInterest poi : preferredAttractions) {
                                if (poi.isAvailableOn(plan.date, database) && (plan.totalDistance > poi.duration * 0.70 && plan.minDistanceTo(poi) < 1000)) {
                                    plan.addDistance(-poi.duration);
                                    plan.addVisit(poi);
                                    // Placed ones are gathered and removed after the day's scan,
                                    // because removing from the list being iterated would throw
                                    // ConcurrentModificationException.
                                    picked.add(poi);
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                    }
                                }
                            }
                            AppUtils.removeAll(preferredAttractions, picked);
                            picked.clear();
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        picked.clear();
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay && !(plan.visits.size() >= numResults)) {
                    if (plan.dayId <= lastDay) {
                        // This pass widens the radius to 2,000 but only serves days with at least
                        // a third of the daily budget left, for example 100 of 300.
                        if (plan.totalDistance >= idealDayDistance / 3.0) {
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance > poi.duration * 0.70 && (poi.isAvailableOn(plan.date, database) && plan.minDistanceTo(poi) < 2000)) {
                                    plan.addDistance(-poi.duration);
                                    plan.addVisit(poi);
                                    picked.add(poi);
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                    }
                                }
                            }
                            AppUtils.removeAll(preferredAttractions, picked);
                            picked.clear();
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // move visits from nearly exhausted days to days they are closer to
        for (DayPlan plan : plans) {
            // Days that are full, before firstDay or past lastDay are never targets. Sources are
            // the other days whose remaining budget is below 15% of the daily budget, which is 45
            // of 300. This pass runs whatever the type and the cancelled flag.
            if (plan.dayId < firstDay || plan.visits.size() >= numResults) {
                continue;
            }
            if (plan.dayId > lastDay) {
                break;
            }
            for (DayPlan other : plans) {
                if (other.dayId >= firstDay) {
                    if (other.dayId <= lastDay) {
                        double otherDistance = other.totalDistance;
                        double lowDistance = idealDayDistance * 0.15;
                        if (otherDistance < lowDistance && other != plan) {
                            boolean moved = true;
                            // A visit moves when the target can take 70% of its duration, is open
                            // and is more than 500 closer. A visit within 500 of the target also
                            // moves when it is more than 250 closer. After a move the scan
                            // restarts, because the source's list has changed; it stops when
                            // nothing moves or the source is no longer that low.
                            moveLoop:
                            while (moved && other.totalDistance < lowDistance) {
                                for (PointOfInterest poi : other.visits) {
                                    double dist = plan.minDistanceTo(poi);
                                    double otherDist = other.minDistanceTo(poi);
                                    if (plan.totalDistance >= poi.duration * 0.70 && poi.isAvailableOn(plan.date, database)
                                            && (otherDist > dist + 500.0 || dist < 500.0 && otherDist - dist > 250.0) && plan.totalDistance >= 0.0) {
                                        other.removeVisit(poi);
                                        other.addDistance(poi.duration);
                                        plan.addVisit(poi);
                                        plan.addDistance(-poi.duration);
                                        moved = true;
                                        continue moveLoop;
                                    }
                                }
                                moved = false;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay) {
                        // Days with more than 20% of their budget left get one place at any
                        // distance up to 100,000, checked only against the daily category cap.
                        // Unlike the earlier fill pass, a day with no match is skipped and the
                        // pass goes on.
                        if (!cancelled && plan.totalDistance > 0.2 * idealDayDistance) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance >= poi.duration * 0.70 && plan.minDistanceTo(poi) <= 100000.0 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                continue;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            preferredAttractions.remove(idx);
                        }
                        // Then nearby places within 1,000 are added one by one while budget and
                        // visit cap allow.
                        while (!cancelled && plan.totalDistance > 0 && plan.visits.size() < numResults) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance >= poi.duration * 0.70 && plan.minDistanceTo(poi) <= 1000.0 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            preferredAttractions.remove(idx);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // drop far away or weak visits from days that are nearly exhausted
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                // Only days with at least two visits are pruned. A visit is considered only when
                // it is neither locked nor pinned, its day's budget has fallen below 15% of the
                // daily budget, and it lies more than 2,000 from the day's visits.
                if (plan.dayId >= firstDay && plan.visits.size() >= 2) {
                    if (plan.dayId > lastDay) {
                        break;
                    }
                    boolean removed = true;
                    removeLoop:
                    while (removed) {
                        for (PointOfInterest poi : plan.visits) {
                            double dist = plan.minDistanceTo(poi);
                            if (!poi.isLocked && plan.totalDistance < idealDayDistance * 0.15 && !poi.pinned && dist > 2000.0) {
                                // A visit that is up to 4,000 away is kept when it is strong
                                // enough for the mode. Popular needs a rating of 3.6 or more and
                                // alternative 4.0 or more, and both need votes at least at the
                                // threshold. For example, in popular mode a visit at 3,000 with
                                // rating 3.5 is dropped, one at 4,500 is dropped regardless of
                                // rating.
                                if (!(dist > 4000.0) && ((!visitTypeStr.equalsIgnoreCase("popular")
                                        || !(poi.rating < 3.6) && poi.numberOfVotes >= maxVisitsPerDayPerCategory)
                                        && (!visitTypeStr.equalsIgnoreCase("alternative") || !(poi.rating < 4.0f) && poi.numberOfVotes >= maxVisitsPerDayPerCategory))) {
                                    continue;
                                }
                                // The dropped visit's duration goes back to both the day's budget
                                // and its category's budget. The scan restarts because plan.visits
                                // has changed.
                                plan.addDistance(poi.duration);
                                plan.removeVisit(poi);
                                int catId = poi.categoryId;
                                attractionWeights.put(catId, attractionWeights.getValue(catId) + poi.duration);
                                removed = true;
                                continue removeLoop;
                            }
                        }
                        removed = false;
                    }
                }
            }
        }
        picked.clear();
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay && !(plan.visits.size() >= numResults)) {
                    if (plan.dayId <= lastDay) {
                        if (plan.totalDistance > 0) {
                            for (PointOfInterest poi : preferredAttractions) {
                                // Two more sweeps add every fitting place within 500, then within
                                // 1,000, reusing the fill rules of the earlier sweep.
                                if (poi.isAvailableOn(plan.date, database) && plan.totalDistance > poi.duration * 0.70 && plan.minDistanceTo(poi) < 500) {
                                    plan.addDistance(-poi.duration);
                                    plan.addVisit(poi);
                                    picked.add(poi);
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                    }
                                }
                            }
                            AppUtils.removeAll(preferredAttractions, picked);
                            picked.clear();
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        picked.clear();
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay && !(plan.visits.size() >= numResults)) {
                    if (plan.dayId <= lastDay) {
                        if (plan.totalDistance > 0) {
                            for (PointOfInterest poi : preferredAttractions) {
                                if (poi.isAvailableOn(plan.date, database) && plan.totalDistance > poi.duration * 0.70 && plan.minDistanceTo(poi) < 1000) {
                                    plan.addDistance(-poi.duration);
                                    plan.addVisit(poi);
                                    picked.add(poi);
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                    }
                                }
                            }
                            AppUtils.removeAll(preferredAttractions, picked);
                            picked.clear();
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // all places of the categories that still have budget left
        if (!cancelled && tripRegenerationType < 2) {
            for (Map.Entry<Integer, Double> entry : attractionWeights.entrySet()) {
                if (entry.getValue() > 0.0) {
                    TripClauses category = categoryInfo.get(entry.getKey());
                    if (category != null) {
                        // Gathers unvisited places of every category that still has budget. They
                        // serve as a separate candidate pool for the next pass.
                        nearbyAttractions.addAll(PointOfInterest.loadUnvisitedByCategory(category.id, database));
                    }
                }
            }
        }

        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay) {
                        double remaining = plan.totalDistance;
                        double lowDistance = idealDayDistance * 0.15;
                        // This step only applies to an empty day with more than 15% of its budget
                        // left. Sorting by closeness to an empty visit list leaves the order
                        // unchanged, since every distance stays at the 100,000,000 start value.
                        // The first place must fit its full duration rather than 70%, and if none
                        // fits, the pass ends for all later days.
                        if (remaining > lowDistance && plan.visits.size() < numResults && plan.visits.size() == 0) {
                            try {
                                Collections.sort(nearbyAttractions, new ProximityComparator(plan.visits));
                            } catch (Exception e) {
                                AndroidUtils.reportExceptionWithMessage(e, false, "DCC");
                            }
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : nearbyAttractions) {
                                if (plan.totalDistance >= poi.duration && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    if (attractionWeights.getValue(catId) > 0.0 && plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            nearbyAttractions.remove(idx);
                        }
                        // Before each pick the pool is sorted again against the day's current
                        // visits. The first place within 1,000 that fits, has category budget and
                        // is under the daily cap is taken.
                        while (plan.totalDistance > lowDistance && plan.visits.size() < numResults) {
                            try {
                                Collections.sort(nearbyAttractions, new ProximityComparator(plan.visits));
                            } catch (Exception e) {
                                AndroidUtils.reportExceptionWithMessage(e, false, "DCC2");
                            }
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : nearbyAttractions) {
                                if (plan.minDistanceTo(poi) <= 1000.0 && (plan.totalDistance >= poi.duration * 0.70 && poi.isAvailableOn(plan.date, database))) {
                                    int catId = poi.categoryId;
                                    if (attractionWeights.getValue(catId) > 0.0 && plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            nearbyAttractions.remove(idx);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay) {
                        // A last top-up serves days with fewer than four visits and more than 20%
                        // budget left. It takes one place at any distance up to 100,000, then
                        // nearby places within 1,000.
                        if (!cancelled && plan.totalDistance > idealDayDistance * 0.2 && plan.visits.size() < 4) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance >= poi.duration * 0.70 && plan.minDistanceTo(poi) <= 100000.0 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                continue;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            preferredAttractions.remove(idx);
                        }
                        while (!cancelled && plan.totalDistance > 0 && plan.visits.size() < numResults) {
                            int idx = 0;
                            PointOfInterest found = null;
                            for (PointOfInterest poi : preferredAttractions) {
                                if (plan.totalDistance >= poi.duration * 0.70 && plan.minDistanceTo(poi) <= 1000.0 && poi.isAvailableOn(plan.date, database)) {
                                    int catId = poi.categoryId;
                                    if (plan.countsById.getValue(catId) < maxCategorySlotsPerDay.getValue(catId)) {
                                        attractionWeights.put(catId, attractionWeights.getValue(catId) - poi.duration);
                                        found = poi;
                                        break;
                                    }
                                }
                                ++idx;
                            }
                            if (found == null) {
                                break;
                            }
                            plan.addDistance(-found.duration);
                            plan.addVisit(found);
                            preferredAttractions.remove(idx);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // trim overbooked days, keeping the best ranked and the protected visits
        if (!cancelled && tripRegenerationType < 2) {
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay) {
                        double remaining = plan.totalDistance;
                        // A day counts as overbooked once its budget is more than 15% below zero,
                        // for example below −45 for a daily budget of 300.
                        double overDistance = -idealDayDistance * 0.15;
                        if (remaining < overDistance) {
                            ArrayList<PointOfInterest> newVisits = new ArrayList<>();
                            for (PointOfInterest poi : plan.visits) {
                                if (!poi.pinned && !poi.isLocked) {
                                    newVisits.add(poi);
                                }
                            }
                            try {
                                Collections.sort(newVisits, new RankingComparator(visitTypeStr, maxVisitsPerDayPerCategory));
                            } catch (Exception e) {
                                AndroidUtils.reportExceptionWithMessage(e, false, "DCC3");
                            }
                            // The last ranked visit is dropped while the day is still overbooked
                            // and more than two rankable visits remain. Each drop returns its
                            // duration to the day's budget only; the category budgets are not read
                            // after this pass.
                            while (plan.totalDistance < overDistance && newVisits.size() > 2) {
                                plan.addDistance(newVisits.get(newVisits.size() - 1).duration);
                                newVisits.remove(newVisits.size() - 1);
                            }
                            // Locked and pinned visits are appended after the ranked ones, so they
                            // survive trimming and end up last in the new list.
                            for (PointOfInterest poi : plan.visits) {
                                if (!poi.pinned && !poi.isLocked) {
                                    continue;
                                }
                                newVisits.add(poi);
                            }
                            plan.visits = newVisits;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // store the plan
        if (!cancelled) {
            // With regenerate 0 the old visits in range had been merged into the plans, so they
            // are deleted here before the plans are written back. Otherwise they would be stored
            // twice.
            if (regenerate == 0) {
                for (TripVisit visit : oldVisits) {
                    int visitIndex = visit.dayNumber - 1;
                    if (visitIndex >= firstDay && visitIndex <= lastDay && visit.poi.matchesKind(userId)) {
                        TripVisit.removeVisit(visit.poi.poiId, visit.dayNumber, visit.periodType, true, false, this.trip.dbId, false, null, database);
                    }
                }
                if (!oldVisits.isEmpty()) {
                    Trip.touchSelectedGuideTrips(database);
                }
            }
            for (DayPlan plan : plans) {
                if (plan.dayId >= firstDay) {
                    if (plan.dayId <= lastDay && !cancelled) {
                        // Each day is route-ordered and split by DayPart. The places of the user's
                        // kind are then appended as visits on the one-based day dayId + 1, with
                        // the part's id as the period.
                        plan.optimizeRoute();
                        plan.optimizeRoute();
                        plan.assignVisitsToCategories();
                        Iterator<Map.Entry<DayPart, ArrayList<PointOfInterest>>> parts = plan.visitsByCategory.entrySet().iterator();
                        while (parts.hasNext() && !cancelled) {
                            Map.Entry<DayPart, ArrayList<PointOfInterest>> entry = parts.next();
                            for (PointOfInterest poi : entry.getValue()) {
                                if (cancelled) {
                                    break;
                                }
                                if (poi.matchesKind(userId)) {
                                    TripVisit.addVisitAfterLast(poi.poiId, plan.dayId + 1, entry.getKey().id, this.trip.dbId, null,
                                            database);
                                }
                            }
                        }
                        // The trip cache is cleared after each stored day, so reads after this see
                        // the new visits.
                        Trip.clearCache();
                    } else {
                        break;
                    }
                }
            }
        }

        // The working lists are cleared once planning ends, whether or not it was cancelled.
        plans.clear();
        preferredAttractions.clear();
        nearbyAttractions.clear();
        favorites.clear();
    }

    /**
     * Orders places by weighing rating against vote count. sortMode selects the trade-off rule,
     * and voteScale scales the vote gaps; the planner passes the vote threshold as voteScale.
     */
    private static final class RankingComparator implements Comparator {
        private final String sortMode;
        private final int voteScale;

        private RankingComparator(String type, int value) {
            this.sortMode = type;
            this.voteScale = value;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            PointOfInterest p1 = (PointOfInterest) o1;
            PointOfInterest p2 = (PointOfInterest) o2;
            // Nulls are handled first: two nulls compare the same, and a null on one side only
            // gives the Descending or Ascending result shown.
            if(p1 == null && p2 == null) {
                return ComparisonResult.NSOrderedSame.value;
            } else if(p2 == null && p1 != null) {
                return ComparisonResult.NSOrderedDescending.value;
            } else if(p1 == null) {
                return ComparisonResult.NSOrderedAscending.value;
            }
            double rating1 = p1.rating;
            double rating2 = p2.rating;
            if(p1.numberOfVotes == p2.numberOfVotes && rating1 == rating2) {
                return ComparisonResult.NSOrderedSame.value;
            }
            // p1 at least as good in both rating and votes
            if(rating1 >= rating2 && p1.numberOfVotes >= p2.numberOfVotes) {
                return ComparisonResult.NSOrderedAscending.value;
            }
            if(rating2 >= rating1 && p2.numberOfVotes >= p1.numberOfVotes) {
                return ComparisonResult.NSOrderedDescending.value;
            }

            // A rating gap of two or more decides on its own, whatever the votes.
            if(rating2 >= rating1 + 2.0) {
                return ComparisonResult.NSOrderedDescending.value;
            } else if(rating1 >= rating2 + 2.0) {
                return ComparisonResult.NSOrderedAscending.value;
            }

            // One has the better rating, the other the more votes: weigh both by the sort mode
            if(sortMode != null) {
                // p1 has the better rating but fewer votes. In top mode p1 gets Ascending when the
                // vote gap is below a fraction of voteScale that grows with the rating gap; for a
                // gap under 1.0 that fraction is 0.35. With voteScale 100, a vote gap of 30 gives
                // Ascending and 40 gives Descending.
                if(rating1 > rating2 && p1.numberOfVotes < p2.numberOfVotes) {
                    if(sortMode.equalsIgnoreCase("top")) {
                        double diff = rating1 - rating2;
                        if(diff < 1.0) {
                            if (p2.numberOfVotes - p1.numberOfVotes < voteScale * 0.35) {
                                return ComparisonResult.NSOrderedAscending.value;
                            }
                            return ComparisonResult.NSOrderedDescending.value;

                        } else if(diff < 2.0) {
                            if (p2.numberOfVotes - p1.numberOfVotes < voteScale * 0.4) {
                                return ComparisonResult.NSOrderedAscending.value;
                            }
                            return ComparisonResult.NSOrderedDescending.value;

                        } else if(diff < 3.0) {
                            if (p2.numberOfVotes - p1.numberOfVotes < voteScale * 0.44999999999999996) {
                                return ComparisonResult.NSOrderedAscending.value;
                            }
                            return ComparisonResult.NSOrderedDescending.value;

                        } else if(diff < 4.0) {
                            if (p2.numberOfVotes - p1.numberOfVotes < voteScale * 0.5) {
                                return ComparisonResult.NSOrderedAscending.value;
                            }
                            return ComparisonResult.NSOrderedDescending.value;

                        } else {
                            if (p2.numberOfVotes - p1.numberOfVotes < voteScale * 0.55) {
                                return ComparisonResult.NSOrderedAscending.value;
                            }
                            return ComparisonResult.NSOrderedDescending.value;
                        }
                    } else if(sortMode.equalsIgnoreCase("popular")) {
                        // Popular mode compares the rating gap with the vote gap divided by
                        // voteScale. With a rating gap of 0.5, a vote gap of 30 and voteScale 10,
                        // the vote term is 3, so p1 gets Descending.
                        if((rating1 - rating2) > ((p2.numberOfVotes - p1.numberOfVotes) / voteScale)) {
                            return ComparisonResult.NSOrderedAscending.value;
                        }
                        return ComparisonResult.NSOrderedDescending.value;

                    } else if(sortMode.equalsIgnoreCase("alternative")) {
                        // Alternative mode favors the better-rated place when its rating lead
                        // exceeds 1.0 or when it trails by fewer than 10 votes.
                        if ((rating1 - rating2) > 1.0 || (p2.numberOfVotes - p1.numberOfVotes < 10)) {
                            return ComparisonResult.NSOrderedAscending.value;
                        }
                        return ComparisonResult.NSOrderedDescending.value;
                    }
                }
                // This mirrors the rules above for the case where p2 has the better rating but
                // fewer votes, with the results swapped.
                if(rating2 > rating1 && p1.numberOfVotes > p2.numberOfVotes) {
                    if(sortMode.equalsIgnoreCase("top")) {
                        double diff = rating2 - rating1;
                        if(diff < 1.0) {
                            if (p1.numberOfVotes - p2.numberOfVotes < voteScale * 0.35) {
                                return ComparisonResult.NSOrderedDescending.value;
                            }
                            return ComparisonResult.NSOrderedAscending.value;

                        } else if(diff < 2.0) {
                            if (p1.numberOfVotes - p2.numberOfVotes < voteScale * 0.4) {
                                return ComparisonResult.NSOrderedDescending.value;
                            }
                            return ComparisonResult.NSOrderedAscending.value;

                        } else if(diff < 3.0) {
                            if (p1.numberOfVotes - p2.numberOfVotes < voteScale * 0.44999999999999996) {
                                return ComparisonResult.NSOrderedDescending.value;
                            }
                            return ComparisonResult.NSOrderedAscending.value;

                        } else if(diff < 4.0) {
                            if (p1.numberOfVotes - p2.numberOfVotes < voteScale * 0.5) {
                                return ComparisonResult.NSOrderedDescending.value;
                            }
                            return ComparisonResult.NSOrderedAscending.value;

                        } else {
                            if (p1.numberOfVotes - p2.numberOfVotes < voteScale * 0.55) {
                                return ComparisonResult.NSOrderedDescending.value;
                            }
                            return ComparisonResult.NSOrderedAscending.value;
                        }
                    } else if(sortMode.equalsIgnoreCase("popular")) {
                        if((rating2 - rating1) > ((p1.numberOfVotes - p2.numberOfVotes) / voteScale)) {
                            return ComparisonResult.NSOrderedDescending.value;
                        }
                        return ComparisonResult.NSOrderedAscending.value;

                    } else if(sortMode.equalsIgnoreCase("alternative")) {
                        if ((rating2 - rating1) > 1.0 || (p1.numberOfVotes - p2.numberOfVotes < 10)) {
                            return ComparisonResult.NSOrderedDescending.value;
                        }
                        return ComparisonResult.NSOrderedAscending.value;
                    }
                }
            }
            // A null sortMode, an unknown mode, or a case none of the rules decides gives the
            // Ascending result.
            return ComparisonResult.NSOrderedAscending.value;
        }
    }

    /**
     * Holds a reference to the list it is given, which the planner passes as a day's current
     * visits. A new instance is built for each sort, so it reflects the visits at that moment.
     */
    public static final class ProximityComparator implements Comparator {
        private final ArrayList<PointOfInterest> pois;

        private ProximityComparator(ArrayList<PointOfInterest> nodes) {
            this.pois = nodes;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            // orders by the smallest distance to any of the given places
            PointOfInterest p1 = (PointOfInterest) o1;
            PointOfInterest p2 = (PointOfInterest) o2;
            if(p1 == null && p2 == null) {
                return ComparisonResult.NSOrderedSame.value;
            } else if(p2 == null && p1 != null) {
                return ComparisonResult.NSOrderedDescending.value;
            } else if(p1 == null && p2 != null) {
                return ComparisonResult.NSOrderedAscending.value;
            }
            // Both minimums start at 100,000,000, so with an empty list, or with places all
            // farther than that, the two compare the same.
            double dest1 = 100000000;
            double dest2 = 100000000;
            for(PointOfInterest poi : pois) {
                dest1 = Math.min(p1.distanceTo(poi), dest1);
                dest2 = Math.min(p2.distanceTo(poi), dest2);
            }
            // The larger minimum distance gives the Ascending result and the smaller gives
            // Descending, the same mapping RankingComparator uses for the better place.
            if(dest1 > dest2) {
                return ComparisonResult.NSOrderedAscending.value;
            } else if(dest1 < dest2) {
                return ComparisonResult.NSOrderedDescending.value;
            }
            return ComparisonResult.NSOrderedSame.value;
        }
    }
}
