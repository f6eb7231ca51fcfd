/*
 * Holds one step of a route's turn-by-turn directions and turns it into an icon code and a
 * localized sentence. The raw ids in directionId, name2Id and name3Id are resolved into name1 to
 * name3 on the first getText call. Metro ids are looked up in the metro line map or the station
 * names, and walking ids in the street names. The resolved names are then placed into string
 * resources that depend on the turn type.
 */
package com.velbevik.routing.directions;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.constants.InstructionType;
import com.velbevik.constants.TravelMode;
import com.velbevik.dao.TripDao;
import com.velbevik.model.MetroLineMap;
import com.velbevik.model.StreetQueries;
import com.velbevik.tools.AndroidUtils;

import org.mapsforge.geo.GeoCoordinate;

import java.util.HashMap;

public final class Instruction
{
	public InstructionType turnType;
	/**
	 * Negative ids mean "no name" and produce an empty string in getText, except in the cases that
	 * take directionId as a compass resource id.
	 */
	public int directionId = -1;
	public int name2Id = -1;
	public int name3Id = -1;
	public String name1;
	public String name2;
	public String name3;
	public GeoCoordinate location;
	/**
	 * Once set, later getText calls reuse the names already stored, even if the ids have changed
	 * since.
	 */
	private boolean textResolved = false;
	public double distance = 0;
	public TravelMode travelMode;

	public final String getIconCode()
	{
		// Returns an empty string when turnType is null or is not one of the listed types.
		if (turnType != null)
		{
			switch (turnType)
			{
				case CONTINUE:
				case HEAD:
					return "n";//forward
				case LEFT:
					return "l";
				case RIGHT:
					return "m";
				case SLIGHT_LEFT:
					return "o";
				case SLIGHT_RIGHT:
					return "p";
				case ENTER:
				case EXIT:
				case STOP:
				case TRANSIT:
					return "5";
				case TAKEMETRO:
					return "4";
			}
		}
		return "";
	}

	public final String getText(Context argContext, TripDao dao)
	{
		try
		{
			// Name resolution runs only once per instance and may query the database through dao,
			// so later calls are cheaper.
			if (!textResolved)
			{
				boolean directionIsConstant = false;
				// A directionId that equals one of the eight compass string resource ids is shown
				// as that localized word instead of being looked up.
				if ((directionId == R.string.NORTH) || (directionId == R.string.SOUTH)
						|| (directionId == R.string.NORTH_EAST) || (directionId == R.string.NORTH_WEST)
						|| (directionId == R.string.EAST) || (directionId == R.string.WEST)
						|| (directionId == R.string.SOUTH_WEST) || (directionId == R.string.SOUTH_EAST))
					directionIsConstant = true;

				if (turnType == InstructionType.TAKEMETRO)
				{
					// The map is keyed by the decimal text of an id, so an id of 12 is looked up
					// as "12".
					HashMap<String, String> metroMap = MetroLineMap.loadLines(dao);
					if (directionIsConstant)
					{
						name1 = argContext.getString(directionId);
					}
					else
					{
						if (directionId >= 0) // line
							name1 = metroMap.get((Integer.valueOf(directionId)).toString());
						else
							name1 = "";
					}
					if (name2Id >= 0) // direction
					{
						// Walking steps take name2 from the line map, while other modes take a
						// station name; if the mode is not walking and dao is null, name2 is not
						// assigned here.
						if (travelMode == TravelMode.WALK)
							name2 = metroMap.get((Integer.valueOf(name2Id)).toString());
						else if (dao != null)
							name2 = MetroLineMap.getStationName(name2Id, dao);
					}
					else
						name2 = "";

					if (name3Id >= 0) // tostop
					{
						if (travelMode == TravelMode.WALK)
							name3 = metroMap.get((Integer.valueOf(name3Id)).toString());
						else if (dao != null)
							name3 = MetroLineMap.getStationName(name3Id, dao);
					}
					else
						name3 = "";

				}
				else
				{
					if (directionIsConstant)
					{
						name1 = argContext.getString(directionId);
					}
					else
					{
						// Walking steps name streets and other modes name stations; a null dao or
						// a negative id gives an empty name.
						if (directionId >= 0 && dao != null)
						{
							if (travelMode == TravelMode.WALK)
								name1 = StreetQueries.getStreetName(directionId, dao);
							else
								name1 = MetroLineMap.getStationName(directionId, dao);
						}
						else
							name1 = "";
					}
					if (name2Id >= 0 && dao != null)
					{
						if (travelMode == TravelMode.WALK)
							name2 = StreetQueries.getStreetName(name2Id, dao);
						else
							name2 = MetroLineMap.getStationName(name2Id, dao);
					}
					else
						name2 = "";

					if (name3Id >= 0 && dao != null)
					{
						if (travelMode == TravelMode.WALK)
							name3 = StreetQueries.getStreetName(name3Id, dao);
						else
							name3 = MetroLineMap.getStationName(name3Id, dao);
					}
					else
						name3 = "";
				}

					textResolved = true;
			}

			String dirStr = "";

			// Each turn type picks the resource form with or without a street or station name,
			// depending on whether that name is empty.
			if (turnType == InstructionType.HEAD)
			{
				final boolean emptyName2 = name2.equals("");

				return emptyName2 ? argContext.getString(R.string.Head_STRING, name1) : argContext.getString(
						R.string.Head_STRING_on_STRING, name1, name2);
			}
			if (turnType == InstructionType.CONTINUE)
			{
				final boolean emptyName1 = name1.equals("");

				return emptyName1 ? argContext.getString(R.string.Continue) : argContext.getString(
						R.string.Continue_onto_STRING, name1);
			}
			if (turnType == InstructionType.RIGHT)
			{
				dirStr = argContext.getString(R.string.Right);
				final boolean emptyName1 = name1.equals("");

				return emptyName1 ? argContext.getString(R.string.Turn_STRING, dirStr) : argContext.getString(
						R.string.Turn_STRING_at_STRING, dirStr, name1);
			}
			if (turnType == InstructionType.LEFT)
			{
				dirStr = argContext.getString(R.string.Left);
				final boolean emptyName1 = name1.equals("");

				// A name that is only a newline is treated as empty here as well, but only for
				// left turns.
				return (emptyName1 || name1.equals("\n")) ? argContext.getString(R.string.Turn_STRING, dirStr) : argContext
						.getString(R.string.Turn_STRING_at_STRING, dirStr, name1);
			}
			if (turnType == InstructionType.SLIGHT_LEFT)
			{
				dirStr = argContext.getString(R.string.Left);
				final boolean emptyName1 = name1.equals("");

				return emptyName1 ? argContext.getString(R.string.Slight_STRING, dirStr)
						: argContext.getString(R.string.Slight_STRING_at_STRING, dirStr, name1);
			}
			if (turnType == InstructionType.SLIGHT_RIGHT)
			{
				dirStr = argContext.getString(R.string.Right);
				final boolean emptyName1 = name1.equals("");

				return emptyName1 ? argContext.getString(R.string.Slight_STRING, dirStr) : argContext.getString(
						R.string.Slight_STRING_at_STRING, dirStr, name1);
			}
			if (turnType == InstructionType.ENTER)
				return argContext.getString(R.string.Enter_Metro_at_Station_STRING, name1);
			if (turnType == InstructionType.EXIT)
				return argContext.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, name1);
			if (turnType == InstructionType.STOP)
				return argContext.getString(R.string.Stop_at_Station_STRING, name1);

			// Here name2 is checked for null as well as for being empty, because the metro branch
			// above can leave it unassigned.
			if (turnType == InstructionType.TAKEMETRO)
				return ((name2 == null) || (name2.length() <= 0)) ? argContext.getString(R.string.Take_line_STRING, name1)
						: argContext.getString(R.string.Take_line_STRING_direction_STRING, name1, name2);

			if (turnType == InstructionType.TRANSIT)
				return argContext.getString(R.string.Transit_to_Station_STRING, name1);

		}
		catch (Exception e)
		{
			// Any failure is reported without being rethrown, and the method then returns an empty
			// string, as it does for turn types not handled above.
			AndroidUtils.reportException(e, false);
		}
		return "";
	}

	@Override
	public final String toString()
	{
		// An instance with no type and no names prints as an empty string.
		if (turnType == null && name1 == null && name2 == null && name3 == null)
			return "";
		else
			return "Instruction: " + turnType + " distance :" + distance + " name1: " + name1 + " name2: " + name2
					+ " name3: " + name3;
	}
}
