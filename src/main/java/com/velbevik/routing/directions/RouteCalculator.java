/*
 * Computes a route between two coordinates, either by walking only or by metro with walking legs
 * at both ends. It stores the result in a TripDatabase cache under a random task id. calculate
 * first asks the cache; if there is no hit, it runs the matching solver. deliverResult then saves
 * the trip, the route points and the instructions, unless the error code is 0. Cancelling or
 * releasing resets the solver and clears taskId.
 */
package com.velbevik.routing.directions;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDatabase;
import com.velbevik.dao.TripDao;
import com.velbevik.metro.MetroRouter;
import com.velbevik.metro.RouteSolver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;

import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;
import java.util.UUID;

public final class RouteCalculator
{
	private RouteSolver solver = null;

	public GeoCoordinate to;

	public GeoCoordinate from;

	public boolean ready = true;

	/**
	 * Volatile because cancel or release may clear it while a calculation is running; findTrip may
	 * also set it to mark a cached result.
	 */
	public volatile String taskId;

	public int errorCode;

	public boolean routeFound = false;

	private String cacheDir;

	public double totalCost = 0;

	private boolean cancelled;

	public final boolean isCancelled()
	{
		return cancelled;
	}

	public RouteCalculator(Context argContext, TripDao argDao)
	{
		AppPaths sp = AppPaths.getInstance(argContext);
		cacheDir = sp.getRouteFilePath(argDao) + "/";
		cancelled = false;
		errorCode = -1;
	}

	public final boolean calculate(Context argContext, GeoCoordinate a, GeoCoordinate b, TripDatabase argCacheDb,
			boolean argIsMetroTrip)
	{
		to = b;
		from = a;
		ready = true;

		if (argCacheDb != null)
		{
			// The cache lookup gets this calculator and reports a hit by leaving taskId non-null,
			// in which case no routing is done and ready becomes false.
			argCacheDb.findTrip(b, a, argIsMetroTrip, this);

			if (taskId != null)
			{
				ready = false;
				return true;
			}
		}

		if (argIsMetroTrip)
			return calculateTransit(argContext, a, b, argCacheDb);
		else
			return calculateDirect(argContext, a, b, argCacheDb);
	}

	private boolean calculateTransit(Context argContext, GeoCoordinate a, GeoCoordinate b, TripDatabase argCacheDb)
	{
		ArrayList<GeoCoordinate> route = new ArrayList<GeoCoordinate>();
		ArrayList<Instruction> instructions = new ArrayList<Instruction>();
		try
		{
			taskId = UUID.randomUUID().toString();
			MetroRouter mr = new MetroRouter(cacheDir);
			solver = mr;
			ArrayList<GeoCoordinate> instructionSteps = new ArrayList<GeoCoordinate>();
			ArrayList<Instruction> instructionInfo = new ArrayList<Instruction>();

			if (!cancelled)
			{
				this.getClass().getName();
				new Diagnostics();
				mr.setMetroEndpoints(b, a);
				mr.findMetroRoute(instructionSteps, instructionInfo);
			}
			// When the metro search gives no steps, the code falls back to a plain walking route,
			// which is saved as a non-metro trip.
			totalCost += mr.totalCost;

			// if no metro route is found
			if (instructionSteps.isEmpty())
			{
				instructionSteps.clear();
				instructionInfo.clear();

				if (!cancelled)
					errorCode = mr.findRoute(route, instructions);

				// Each leg adds routeTime / 80 to the cost, so a routeTime of 400 adds 5.
				totalCost += (mr.routeTime / 80.0);

				// Having no station nearby replaces whatever error code findRoute returned.
				if (!mr.hasNearbyStations()) // station not found
					errorCode = R.string.No_public_transport_near_POI;

				deliverResult(argCacheDb, route, instructions, false, b, a);
			}
			else
			{
				// add walk directions
				solver.setEndpoints(b, a);
				// The first walking leg ends at the start station; the metro steps are added after
				// it, and then a second leg walks from the end station to a.
				mr.setEndpoints(b, mr.startStation);

				if (!cancelled)
					errorCode = mr.findRoute(route, instructions);

				totalCost += (mr.routeTime / 80.0);

				// add line stop directions
				route.addAll(instructionSteps);
				instructions.addAll(instructionInfo);

				// add walk to destination directions
				mr.setEndpoints(mr.endStation, a);

				if (!cancelled)
					errorCode = mr.findRoute(route, instructions);

				totalCost += (mr.routeTime / 80.0);

				// The three legs are saved together as one metro trip under the same taskId.
				deliverResult(argCacheDb, route, instructions, true, b, a);
			}

			AppPreferences.setCurrentDirection(-1, argContext);
		}
		catch (Exception e)
		{
			cancelled = true;
			AndroidUtils.reportException(e, false);
			return false;
		}
		finally
		{
			// The local lists are cleared and the solver is reset whether the calculation succeeds
			// or fails.
			route.clear();
			instructions.clear();
			releaseSolver();
		}

		return true;
	}

	private boolean calculateDirect(Context argContext, GeoCoordinate a, GeoCoordinate b, TripDatabase argCacheDb)
	{
		ArrayList<GeoCoordinate> pointsRoute = new ArrayList<GeoCoordinate>();
		ArrayList<Instruction> instructions = new ArrayList<Instruction>();
		try
		{
			taskId = UUID.randomUUID().toString();

			releaseSolver();

			this.getClass().getName();
			new Diagnostics();
			solver = new RouteSolver(cacheDir);
			solver.setEndpoints(b, a);
			errorCode = solver.findRoute(pointsRoute, instructions);
			// The direct path assigns totalCost rather than adding to it, so any earlier total is
			// dropped.
			totalCost = (solver.routeTime / 80.0);

			deliverResult(argCacheDb, pointsRoute, instructions, false, b, a);

			AppPreferences.setCurrentDirection(-1, argContext);
		}
		catch (Exception e)
		{
			cancelled = true;
			AndroidUtils.reportException(e, false);
			return false;
		}
		finally
		{
			pointsRoute.clear();
			instructions.clear();
			releaseSolver();
		}

		return true;
	}

	private void deliverResult(TripDatabase cacheDb, ArrayList<GeoCoordinate> route, ArrayList<Instruction> instructions,
			boolean argIsMetroTrip, GeoCoordinate argTo, GeoCoordinate argFrom)
	{
		// An error code of 0 from the solver counts as failure: the generic routing message is set
		// and nothing is cached.
		if (errorCode == 0)
		{
			errorCode = R.string.We_cannot_calculate_the_routing_between_the_specified_locations;
			routeFound = false;
			return;
		}

		// cache trip
		cacheDb.saveTrip(this, taskId, argIsMetroTrip);

		// cache route
		cacheDb.saveRoute(route, taskId, argFrom, argTo);
		route.clear();

		// cache instructions
		cacheDb.saveInstructions(instructions, taskId);
		instructions.clear();

		routeFound = true;
	}

	private void releaseSolver()
	{
		if (solver != null)
		{
			solver.resetRoute();
			solver = null;
		}
	}

	/**
	 * cancel keeps cacheDir, while release also drops it.
	 */
	public final void cancel()
	{
		cancelled = true;
		taskId = null;
		releaseSolver();
	}

	public final void release()
	{
		cancelled = true;
		taskId = null;
		releaseSolver();
		cacheDir = null;
	}
}
