/*
 * Holds one day of a trip: its visits, an origin coordinate, an accumulated distance and a
 * per-category visit count, and it reorders and partitions those visits. addVisit and removeVisit
 * keep visits and countsById in step. optimizeRoute rewrites the order of visits in place: it
 * clusters nearby visits, orders the clusters from the origin, orders visits inside each cluster
 * and finally swaps neighbouring visits. assignVisitsToCategories reads visits in their current
 * order, so calling it after optimizeRoute splits the optimized route. The private distance
 * helpers return 1e8 when nothing can be measured, which is above both the 500.0 grouping
 * threshold and the 1e6 starting minimum.
 */
package com.velbevik.model;

import com.velbevik.constants.DayPart;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.geo.GeoCoordinate;

public final class DayPlan {
    public Integer dayId;
    public double totalDistance;
    public DayPart category;
    public Date date;
    public ArrayList<PointOfInterest> visits;
    public HashMap<DayPart, ArrayList<PointOfInterest>> visitsByCategory;
    /**
     * Count of visits per categoryId, raised by addVisit and lowered by removeVisit; optimizeRoute
     * only reorders visits and leaves it unchanged.
     */
    public IntegerMap countsById;
    /**
     * May be null; minDistanceFromOrigin then yields 1e8 for every group, and minDistanceTo and
     * maxDistanceTo skip it.
     */
    GeoCoordinate origin;

    /**
     * Starts with no visits and an empty category map; totalDistance is a starting value that
     * addDistance adds to and optimizeRoute does not recompute.
     */
    public DayPlan(GeoCoordinate origin, int dayId, double totalDistance, Date d, DayPart category) {
        this.dayId = dayId;
        this.origin = origin;
        this.totalDistance = totalDistance;
        this.category = category;
        this.date = d;
        this.visits = new ArrayList<>();
        visitsByCategory = new HashMap<>();
        countsById = new IntegerMap();
    }

    public final void addDistance(double distance) {
        totalDistance += distance;
    }

    /**
     * Increments the count for the visit's categoryId before appending; the same visit added twice
     * is appended twice and counted twice.
     */
    public final void addVisit(PointOfInterest visit) {
        int categoryId = visit.categoryId;
        countsById.put(categoryId, countsById.getValue(categoryId) + 1);
        visits.add(visit);
    }

    /**
     * The visit must be in visits: otherwise indexOf returns -1 and remove(-1) throws
     * IndexOutOfBoundsException after the count has already been decremented. Only the first equal
     * entry is removed.
     */
    public final void removeVisit(PointOfInterest visit) {
        int categoryId = visit.categoryId;
        countsById.put(categoryId, countsById.getValue(categoryId) - 1);
        visits.remove(visits.indexOf(visit));
    }


    /**
     * Works in five stages: group visits lying within 500.0 of each other, order the groups,
     * improve that order by pairwise swaps, order visits within each group, then flatten and swap
     * adjacent visits while that shortens the route. Distances between visits come from
     * PointOfInterest.distanceTo, and group distances to the origin come from
     * MapUtils.distanceMeters.
     */
    public final void optimizeRoute() {
        // Nothing to order; this also guarantees at least one group below, so the later get(0) and
        // get(index) calls have an element.
        if (visits.size() == 0) return;
        boolean loop = true;

        ArrayList<ArrayList<PointOfInterest>> sortedVisits = new ArrayList<>();

        AndroidUtils.noOp();

        // First pass: each visit joins the existing group holding its nearest point if that point
        // is within 500.0, otherwise it starts a new group, so the result depends on the order of
        // visits.
        for (PointOfInterest visit : visits) {
            loop = true;
            int c = 0;
            double distance = 500.0;
            int index = -1;
            for (ArrayList<PointOfInterest> group : sortedVisits) {
                double d2 = minDistanceToList(visit, group);
                // With <=, a later group at an equal distance replaces an earlier one.
                if (d2 <= distance) {
                    distance = d2;
                    index = c;
                }
                c += loop ? 1 : 0;
            }

            // A visit whose only neighbours share its exact coordinates also lands here, because
            // minDistanceToList ignores those points and returns 1e8.
            if (index == -1) {
                ArrayList<PointOfInterest> group = new ArrayList<>();
                group.add(visit);
                sortedVisits.add(group);
            } else {
                sortedVisits.get(index).add(visit);
            }
        }

        loop = true;
        // Second pass merges any two groups whose closest points are within 500.0. Example: visits
        // at 0, 1000 and 500 on a line first give A={0} and B={1000}; 500 ties at 500 and joins
        // the later group B; then A and B are 500 apart and merge into one.
        while (loop) {
            loop = false;
            for (ArrayList<PointOfInterest> group : sortedVisits) {
                boolean breakIt = false;
                for (ArrayList<PointOfInterest> group2 : sortedVisits) {
                    if (group != group2 && minDistanceBetween(group, group2) <= 500.0) {
                        group.addAll(group2);
                        sortedVisits.remove(group2);
                        loop = true;
                        breakIt = true;
                        // After a merge both loops restart from scratch, since removing from
                        // sortedVisits while iterating it would throw
                        // ConcurrentModificationException; the while ends only when a full scan
                        // finds no pair to merge.
                        break;
                    }
                }
                if (breakIt) {
                    break;
                }
            }
        }

        ArrayList<ArrayList<PointOfInterest>> sorted2 = new ArrayList<>();

        // With more than four groups, cheapest insertion: starting from the first group, each
        // remaining group is inserted where it adds least to the route origin, groups, origin.
        if (sortedVisits.size() > 4) {
            sorted2.clear();
            sorted2.add(sortedVisits.get(0));
            sortedVisits.remove(0);
            for (ArrayList<PointOfInterest> group : sortedVisits) {
                int index = -1;
                double distance = 1e6;
                // Position i runs over 0..size: before the first group, between two neighbours, or
                // after the last. Each cost drops the edge being broken and adds the two new
                // edges. Example: between groups 300 apart, a group 100 from the left and 250 from
                // the right costs 100+250-300 = 50.
                for (int i = 0; i <= sorted2.size() ; i++) {
                    double d2 = 0;
                    if (i == 0) {
                        d2 =  - minDistanceFromOrigin(origin, sorted2.get(0))
                                + minDistanceFromOrigin(origin, group)
                                + minDistanceBetween(group, sorted2.get(0));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    } else if (i == sorted2.size()) {
                        d2 = - minDistanceFromOrigin(origin, sorted2.get(sorted2.size() - 1))
                                + minDistanceFromOrigin(origin, group)
                                + minDistanceBetween(group, sorted2.get(sorted2.size() - 1));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    } else {
                        d2 = - minDistanceBetween(sorted2.get(i-1), sorted2.get(i))
                                + minDistanceBetween(sorted2.get(i-1), group)
                                + minDistanceBetween(group, sorted2.get(i));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    }
                }
                // Reached only when no cost falls below 1e6; the group is then put first.
                if (index == -1)
                    index = 0;
                sorted2.add(index, group);
            }

            // The whole insertion runs a second time, taking the groups in the order the first run
            // produced, which can place them differently than the starting order did.
            sortedVisits.clear();
            sortedVisits.addAll(sorted2);
            sorted2.clear();
            sorted2.add(sortedVisits.get(0));
            sortedVisits.remove(0);
            for (ArrayList<PointOfInterest> group : sortedVisits) {
                int index = -1;
                double distance = 1e6;
                for (int i = 0; i <= sorted2.size() ; i++) {
                    double d2 = 0;
                    if (i == 0) {
                        d2 =  - minDistanceFromOrigin(origin, sorted2.get(0))
                                + minDistanceFromOrigin(origin, group)
                                + minDistanceBetween(group, sorted2.get(0));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    } else if (i == sorted2.size()) {
                        d2 = - minDistanceFromOrigin(origin, sorted2.get(sorted2.size() - 1))
                                + minDistanceFromOrigin(origin, group)
                                + minDistanceBetween(group, sorted2.get(sorted2.size() - 1));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    } else {
                        d2 = - minDistanceBetween(sorted2.get(i-1), sorted2.get(i))
                                + minDistanceBetween(sorted2.get(i-1), group)
                                + minDistanceBetween(group, sorted2.get(i));
                        if (d2 < distance) {
                            distance = d2;
                            index = i;
                        }
                    }
                }
                if (index == -1)
                    index = 0;
                sorted2.add(index, group);
            }
            sortedVisits.clear();
        } else {
            // With up to four groups, nearest neighbour: start at the group closest to the origin,
            // then keep appending the remaining group closest to the one last appended.
            double distance = 1e6;
            int index = -1;
            for (int i = 0; i < sortedVisits.size() ; i++) {
                double d2 = minDistanceFromOrigin(origin, sortedVisits.get(i));
                if (d2 < distance) {
                    distance = d2;
                    index = i;
                }
            }

            // When origin is null every distance is 1e8, none beats 1e6, and the first group is
            // used.
            if (index == -1)
                index = 0;

            sorted2.clear();
            sorted2.add(sortedVisits.get(index));
            sortedVisits.remove(index);

            while (sortedVisits.size() > 0) {
                index = -1;
                distance = 1e6;
                for (int i = 0; i < sortedVisits.size() ; i++) {
                    double d2 = minDistanceBetween(sorted2.get(sorted2.size() - 1), sortedVisits.get(i));
                    if (d2 < distance) {
                        distance = d2;
                        index = i;
                    }
                }

                if (index == -1)
                    index = 0;
                sorted2.add(sortedVisits.get(index));
                sortedVisits.remove(index);
            }

            sortedVisits.clear();
        }


        // With three or more groups, the closed route origin, groups, origin is improved by
        // swapping two groups: every pair is tried, the single best improving swap is applied, and
        // the scan repeats until no swap shortens the route. The loop ends because each applied
        // swap strictly lowers the total.
        if (sorted2.size() > 2) {
            boolean noOverDistance = true;

            while (noOverDistance) {
                noOverDistance = false;
                double distance = minDistanceFromOrigin(origin, sorted2.get(0)) + minDistanceFromOrigin(origin, sorted2.get(sorted2.size()-1));
                for (int i = 0; i < sorted2.size() - 1; i++) {
                    distance += minDistanceBetween(sorted2.get(i), sorted2.get(i+1));
                }
                int ind1 = -1;
                int ind2 = -1;
                // i starts at 1, so the group at position 0 is never swapped.
                for (int i = 1; i < sorted2.size() - 1; i++) {
                    for (int j = i+1; j < sorted2.size(); j++) {
                        swap(sorted2, i, j);
                        double tdistance = minDistanceFromOrigin(origin, sorted2.get(0)) + minDistanceFromOrigin(origin, sorted2.get(sorted2.size()-1));
                        for (int k = 0; k < sorted2.size() - 1; k++) {
                            tdistance += minDistanceBetween(sorted2.get(k), sorted2.get(k+1));
                        }
                        if (tdistance < distance) {
                            noOverDistance = true;
                            distance = tdistance;
                            ind1 = i;
                            ind2 = j;
                        }
                        swap(sorted2, i, j);
                    }
                }
                // ind1 and ind2 are always set here, because the flag is raised only together with
                // them.
                if (noOverDistance) {
                    swap(sorted2, ind1, ind2);
                    AndroidUtils.noOp();
                }
            }
        }


        AndroidUtils.noOp();
        AndroidUtils.noOp();
        AndroidUtils.noOp();

        PointOfInterest tmp;
        // Orders visits inside each group: choose the first visit, then the last, improve the
        // middle by pairwise swaps, then pull visits back toward close earlier ones.
        for (int i = 0; i < sorted2.size(); i++) {
            AndroidUtils.noOp();

            boolean isSorted = true;

            ArrayList<PointOfInterest> list = sorted2.get(i);

            int index = 0;
            int index2 = -1;
            double distance = 1e6;
            // The first visit is the one nearest the origin for the first group, or nearest the
            // last visit of the previous group, whose order is already final.
            for (PointOfInterest visit : list) {
                if (i==0) {
                    double d2 = visit.distanceTo(origin);
                    if (d2 < distance) {
                        distance = d2;
                        index2 = index;
                    }
                } else {
                    double d2 = visit.distanceTo(sorted2.get(i-1).get(sorted2.get(i-1).size()-1));
                    if (d2 < distance) {
                        distance = d2;
                        index2 = index;
                    }
                }
                index++;
            }
            if (index2 != -1) {
                tmp = list.get(index2);
                list.remove(index2);
                list.add(0, tmp);
            }

            // The last visit is chosen from positions 1 onward, so the first visit stays put. For
            // the final group it is the visit farthest from the origin (the search starts at 0.0
            // and uses >). For other groups it is the visit nearest any point of the next group.
            if (list.size() > 2) {
                AndroidUtils.noOp();
                index = 0;
                distance = i == sorted2.size()-1 ? 0.0 : 1e6;
                index2 = -1;
                for (PointOfInterest visit : list) {
                    if (index == 0) {
                        index++;
                        continue;
                    }
                    if (i == sorted2.size()-1) {
                        double d2 = visit.distanceTo(origin);
                        if (d2 > distance) {
                            distance = d2;
                            index2 = index;
                        }
                    } else {
                        if (minDistanceToList(visit, sorted2.get(i+1)) < distance) {
                            distance = minDistanceToList(visit, sorted2.get(i+1));
                            index2 = index;
                        }
                    }
                    index++;
                }
                if (index2 != -1) {
                    tmp = list.get(index2);
                    list.remove(index2);
                    list.add(tmp);
                    AndroidUtils.noOp();
                }
            }


            // With four or more visits, pairwise swaps improve the open path inside the group
            // while the first and last visits stay fixed (j runs 1 to size-3, k runs j+1 to
            // size-2). The best swap is applied each round until none shortens the path.
            if (list.size() > 3) {
                isSorted = true;
                while (isSorted) {
                    isSorted = false;
                    index2 = -1;
                    index = 0;
                    distance = 0;

                    //Get distances between visits
                    for (int j = 0; j < list.size() - 1; j++) {
                        distance += list.get(j).distanceTo(list.get(j + 1));
                    }

                    for (int j = 1; j < list.size() - 2; j++) {
                        for (int k = j+1; k < list.size() - 1; k++) {
                            if (k  != j) {
                                swap(list, j, k);

                                //Get distances between visits
                                double distance2 = 0;
                                for (int l = 0; l < list.size() - 1; l++) {
                                    distance2 += list.get(l).distanceTo(list.get(l + 1));
                                }

                                if (distance2 < distance) {
                                    distance = distance2;
                                    index = j;
                                    index2 = k;
                                    isSorted = true;
                                }

                                swap(list, j, k);
                            }
                        }
                    }
                    if (isSorted) {
                        swap(list, index, index2);
                    }
                }
            }

            // Move a visit back next to an earlier visit that is much closer than that visit's own successor
            isSorted = true;
            while (isSorted) {
                isSorted = false;

                int listSize = list.size();

                int k1=0, k2=0; double dd2 = 1e6;

                for (int j = 2; j < listSize ; j++) {
                    dd2 = 1e6;
                    for (int k = 0; k <= j-2; k++) {
                        // Nothing is moved for the group at index 1, and index 0 is never a
                        // target, so the first visit stays first.
                        if (i == 1 || k == 0) {
                            continue;
                        }
                        double distance2 = list.get(j).distanceTo(list.get(k));
                        // A later visit qualifies when it is closer to visit k than half the gap
                        // from k to k+1; among the qualifying k, the nearest wins.
                        if (distance2 < (list.get(k).distanceTo(list.get(k+1)) / 2.0f)) {
                            if (distance2 < dd2) {
                                dd2 = distance2;
                                k1 = j;
                                k2 = k;
                            }
                        }
                    }
                    if (dd2 < 1e6) {
                        tmp = list.get(k1);
                        list.remove(k1);
                        // Inserting at k2 places the moved visit just before visit k. Example:
                        // [A,B,C,D,E] with B–C 10 and E–B 3 (< 5): E is removed and inserted at 1,
                        // giving [A,E,B,C,D].
                        list.add(k2, tmp);
                        AndroidUtils.noOp();
                        isSorted = true;
                    }
                }
            }
        }


        //Remove all visits and add visits in order
        visits.clear();
        // Groups are concatenated in their final order; the same visit objects are kept, so
        // countsById stays valid.
        for (ArrayList<PointOfInterest> list : sorted2) {
            visits.addAll(list);
        }
        sorted2.clear();

        //Apply 1-Opt once again on all visits of the day
        boolean swapped = true;
        // Final pass over the whole day: visits i and i+1 trade places when that shortens the
        // edges around them, using the origin as the neighbour past the last visit. Visit 0 never
        // moves. The pass repeats until a full sweep makes no swap.
        while (swapped) {
            swapped = false;
            for (int i = 1; i < visits.size()-1; i++) {
                double ddd1 = 0;
                double ddd2 = 0;
                if (i == 0) {
                    ddd1 = visits.get(i).distanceTo(origin) - visits.get(i+1).distanceTo(origin);
                } else {
                    ddd1 = visits.get(i).distanceTo(visits.get(i-1)) - visits.get(i+1).distanceTo(visits.get(i-1));
                }

                if (i+1 == visits.size()-1) {
                    ddd2 = visits.get(i+1).distanceTo(origin) - visits.get(i).distanceTo(origin);
                } else {
                    ddd2 = visits.get(i+1).distanceTo(visits.get(i+2)) - visits.get(i).distanceTo(visits.get(i+2));
                }

                // The sum is the old edges minus the new ones. Example: d(i-1,i)=5, d(i-1,i+1)=2,
                // d(i+1,i+2)=4, d(i,i+2)=6 gives (5-2)+(4-6)=1 > 0, so the two visits swap.
                if (ddd1+ddd2 > 0) {
                    swap(visits, i+1, i);
                    swapped = true;
                }
            }
        }
    }

    /**
     * Nearest distance from visit to any point of group, ignoring points at exactly the visit's
     * latitude and longitude so a visit in the group does not measure itself. Returns 1e8 when
     * visit is null, the group is empty or every point shares the visit's position.
     */
    private static double minDistanceToList(PointOfInterest visit, ArrayList<PointOfInterest> group) {
        double d = 1e8;
        if (visit != null) {
            for (PointOfInterest point : group) {
                boolean near = point != null && point.getLatitude() == visit.getLatitude() && point.getLongitude() == visit.getLongitude();
                if (!near) {
                    d = Math.min(visit.distanceTo(point), d);
                }
            }
        }
        return d;
    }

    /**
     * Smallest distance over all pairs drawn from the two groups, 1e8 if either is empty. Unlike
     * minDistanceToList, it does not skip coincident points.
     */
    private static double minDistanceBetween(ArrayList<PointOfInterest> visits1, ArrayList<PointOfInterest> visits2) {
        double d = 1e8;
        for (PointOfInterest place1 : visits1) {
            for (PointOfInterest place2 : visits2) {
                d = Math.min(place1.distanceTo(place2), d);
            }
        }
        return d;
    }

    /**
     * Nearest distance from origin to a visit of the list, skipping visits that origin.equals
     * reports equal; 1e8 when origin is null or no visit is measured.
     */
    private static double minDistanceFromOrigin(GeoCoordinate origin, ArrayList<PointOfInterest> visits) {
        Double d = 1e8;
        if (origin != null) {
            for (PointOfInterest visit : visits) {
                boolean sameOrigin = origin.equals(visit);
                if (!sameOrigin) {
                    d = Math.min(MapUtils.distanceMeters(origin.getLatitude(), origin.getLongitude(), visit.getLatitude(), visit.getLongitude()), d);
                }
            }
        }
        return d;
    }

    /**
     * Out-of-range indices return without change instead of throwing.
     */
    private static <T> void swap(List<T> x, int i, int j) {
        if (i < 0 || i >= x.size() ||
                j < 0 || j >= x.size()) {
            return;
        }

        T a = x.get(i);
        T b = x.get(j);
        x.set(j, a);
        x.set(i, b);
    }

    public final void updateCategories() {
        assignVisitsToCategories();
    }

    /**
     * Rebuilds visitsByCategory from visits in their current order.
     */
    public final void assignVisitsToCategories() {
        visitsByCategory.clear();

        // A day fixed to one DayPart puts every visit under that key, with no caps applied.
        if (category != DayPart.ALL) {
            visitsByCategory.put(category, new ArrayList<>());
            visitsByCategory.get(category).addAll(visits);
            return;
        }

        DayPart[] categories = DayPart.values();
        int durMins = 0;
        for (PointOfInterest visit : visits) {
            durMins += visit.duration;
        }

        int avgCountDailyPoints = (int) visits.size();

        // Get the number of categories that are going to be used to fill this day
        int numRealCatUsed = 0;
        for (DayPart cat : categories) {
            numRealCatUsed += cat.used ? 1 : 0;
        }

        ArrayList<Integer> idsSet = new ArrayList<>();

        // heuristics values
        int maxPointsPerCategory = (int) Math.ceil((double) avgCountDailyPoints / numRealCatUsed);
        int maxDurPerCategory = (int) Math.ceil((double) durMins / numRealCatUsed);

        // visits are handed out in order; each category continues where the previous one stopped
        int k = 0;
        for (DayPart cat : categories) {
            if (!cat.used)
                continue;

            if (!visitsByCategory.containsKey(cat))
                visitsByCategory.put(cat, new ArrayList<>());

            int categoryDurationSum = 0;
            for (; k < avgCountDailyPoints; k++) {
                PointOfInterest visit = visits.get(k);
                // Visits whose poiId already went to an earlier part are skipped, and k still
                // advances past them.
                if (idsSet.contains(visit.poiId))
                    continue;
                // heuristics: stop once this category has its share of points and of duration
                if (visitsByCategory.get(cat).size() >= maxPointsPerCategory
                        && categoryDurationSum > 0 && (categoryDurationSum + visit.duration) >= maxDurPerCategory)
                    break;
                // A part stops only when both share caps are reached; a non-negative maxVisits is
                // a hard limit on top of them. A break leaves k on the rejected visit, so the next
                // used part starts with it. Visits still left after the last used part go to no
                // part.
                if (cat.maxVisits >= 0 && visitsByCategory.get(cat).size() >= cat.maxVisits)
                    break;
                categoryDurationSum += visit.duration;
                visitsByCategory.get(cat).add(visit);

                idsSet.add(visit.poiId);
            }
        }

        idsSet.clear();
    }

    /**
     * Nearest distance from visit to any other visit of the day (compared with equals) or to the
     * origin when it is set; 1e8 if there is neither.
     */
    public final double minDistanceTo(PointOfInterest visit) {
        Double d = 1e8;
        for (PointOfInterest temp : visits) {
            if (!visit.equals(temp)) // not the same visit
                d = Math.min(visit.distanceTo(temp), d);
        }
        if (origin != null)
            d = Math.min(visit.distanceTo(origin), d);
        return d;
    }

    /**
     * Farthest such distance; 0.0 if there is none.
     */
    public final double maxDistanceTo(PointOfInterest visit) {
        Double d = 0.0;
        for (PointOfInterest temp : visits) {
            // not the same visit
            if (!visit.equals(temp)) {
                d = Math.max(visit.distanceTo(temp), d);
            }
        }
        if (origin != null) {
            d = Math.max(visit.distanceTo(origin), d);
        }
        return d;
    }
}
