/*
 * Loads the tile grid size from the plist once, then, for each pair of endpoints, snaps both to
 * their nearest street nodes and runs A* between them. Nodes, neighbour lists and street names are
 * read straight from the data files by seeking. The node, adjacency and name files are opened
 * lazily and stay open across searches until closeFiles or resetRoute, while findNearestNode opens
 * and closes its two tile files on every call. buildSteps turns a found path into route points and
 * walking instructions, and setEndpoints must come before findRoute.
 */
package com.velbevik.metro;

import com.aruba.guide.R;
import com.velbevik.constants.InstructionType;
import com.velbevik.constants.TravelMode;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.airport.SearchNode;
import com.velbevik.routing.directions.Instruction;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.PropertyListParser;

import org.mapsforge.geo.GeoCoordinate;
import org.xml.sax.InputSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.PriorityQueue;

/**
 * Finds walking routes with an A* search over the street graph files of the route folder. Nodes are
 * two doubles (lat, lon); the adjacency file starts with an offset table read at id + 1 whose
 * entries point to -1 terminated neighbour lists, and the street name file has one name id per
 * adjacency entry. routeTime is the walked length in metres. The station ids are those a metro
 * search found near its endpoints.
 */
public class RouteSolver
{
	protected String dataPath;
	protected GeoCoordinate startPoint;
	protected GeoCoordinate endPoint;
	protected Object startStationIds;
	protected Object endStationIds;
	protected volatile boolean cancelled;
	protected final ArrayList<Integer> tileIds = new ArrayList<Integer>();
	/**
	 * Zero until findRoute succeeds; setEndpoints, resetRoute and loadTileDefinitions reset it.
	 */
	public double routeTime;
	/**
	 * Tile grid size. It stays 0 if the plist fails to load, so findNearestNode scans no tile and
	 * every search returns 0.
	 */
	private int latTiles;
	private int lonTiles;
	/**
	 * Opened on first use and kept open; closeFiles closes them and clears the fields.
	 */
	private RandomAccessFile nodeFile;
	private RandomAccessFile adjFile;
	private RandomAccessFile nameFile;

	public RouteSolver(String dataPath)
	{
		this.dataPath = dataPath;
		loadTileDefinitions();
	}

	public void loadTileDefinitions()
	{
		this.routeTime = 0;
		// Any failure, such as a missing plist or a missing key that makes Integer.valueOf throw,
		// is only reported and leaves the tile counts as they were.
		try
		{
			HashMap<String, String> values = new PropertyListParser(new InputSource(new FileInputStream(this.dataPath + "/streets_tile_def.plist")), "key", "integer").getValues();
			this.latTiles = Integer.valueOf(values.get("LAT_NB_TILES"));
			this.lonTiles = Integer.valueOf(values.get("LON_NB_TILES"));
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	public void resetRoute()
	{
		this.startPoint = null;
		this.endPoint = null;
		this.startStationIds = null;
		this.endStationIds = null;
		this.routeTime = 0;
		// Closing here makes the next search reopen the data files.
		closeFiles();
	}

	public void closeFiles()
	{
		// Each close is tried on its own, so one failing handle does not keep the others open. The
		// fields are then nulled so the lazy getters reopen them.
		for (RandomAccessFile f : new RandomAccessFile[] { nodeFile, adjFile, nameFile })
		{
			try
			{
				if (f != null) f.close();
			}
			catch (Exception ignored) {}
		}
		nodeFile = null;
		adjFile = null;
		nameFile = null;
	}

	public final boolean hasNearbyStations()
	{
		return this.startStationIds != null && this.endStationIds != null;
	}

	public void setEndpoints(GeoCoordinate startPoint, GeoCoordinate endPoint)
	{
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.routeTime = 0;
	}

	/**
	 * Appends the walked nodes to fullRoute and the turn steps to instructions. Returns 1 when a
	 * route was found, 0 otherwise.
	 */
	public int findRoute(ArrayList<GeoCoordinate> fullRoute, ArrayList<Instruction> instructions) throws IOException
	{
		// Both endpoints are snapped to the nearest node of the tile holding them. A missing
		// endpoint, or a point outside every tile, ends the search with 0 and leaves the output
		// lists untouched.
		Integer start = this.startPoint == null ? null : findNearestNode(this.startPoint);
		Integer goal = this.endPoint == null ? null : findNearestNode(this.endPoint);
		if (start == null || goal == null)
		{
			return 0;
		}
		GeoCoordinate goalNode = readNode(goal);
		// Ordered by estimated total cost, which is the path cost so far plus the straight
		// distance to the goal node.
		PriorityQueue<SearchNode> queue = new PriorityQueue<SearchNode>(100, (a, b) -> Double.compare(a.estimatedCost, b.estimatedCost));
		HashMap<Integer, SearchNode> opens = new HashMap<Integer, SearchNode>();
		HashMap<Integer, SearchNode> closes = new HashMap<Integer, SearchNode>();
		// The -100 way and direction mark that no edge led to the start; buildSteps skips the
		// first node before it reads any way.
		SearchNode first = new SearchNode(start, 0, distanceBetween(readNode(start), goalNode), -100, -100, null);
		queue.add(first);
		opens.put(start, first);
		// cancelled is read on every pass, so setting it stops the search, which then returns 0.
		while (!queue.isEmpty() && !this.cancelled)
		{
			SearchNode current = queue.poll();
			// A node can be queued several times when cheaper paths to it turn up. Only its first,
			// cheapest poll is expanded, and later stale copies are dropped here.
			if (closes.containsKey(current.id)) continue;
			opens.remove(current.id);
			closes.put(current.id, current);
			if (current.id.equals(goal))
			{
				LinkedList<SearchNode> path = new LinkedList<SearchNode>();
				for (SearchNode n = current; n != null; n = n.parent) path.addFirst(n);
				// Adds the straight walks from the start point to its snapped node and from the
				// goal node to the end point, so routeTime covers the whole trip and not only the
				// graph path.
				this.routeTime = current.cost + distanceBetween(this.startPoint, readNode(start)) + distanceBetween(goalNode, this.endPoint);
				buildSteps(path, fullRoute, instructions);
				return 1;
			}
			GeoCoordinate node = readNode(current.id);
			// A node's offset table entry sits at index id + 1; from there neighbour ids are read
			// one int at a time until -1. adjIdx also indexes the name file, so each edge's street
			// id comes from the same position.
			for (int adjIdx = readInt(adjFile(), current.id + 1), neighbor; (neighbor = readInt(adjFile(), adjIdx)) != -1; adjIdx++)
			{
				if (closes.containsKey(neighbor)) continue;
				GeoCoordinate next = readNode(neighbor);
				double cost = current.cost + distanceBetween(node, next);
				SearchNode known = opens.get(neighbor);
				// Only a cheaper path replaces an open entry; the old entry stays queued and is
				// skipped once the node is closed.
				if (known == null || cost < known.cost)
				{
					// Stores the street id of the edge into the neighbour, which buildSteps
					// compares to detect street changes.
					SearchNode n = new SearchNode(neighbor, cost, cost + distanceBetween(next, goalNode), readInt(nameFile(), adjIdx), -1, current);
					opens.put(neighbor, n);
					queue.add(n);
				}
			}
		}
		return 0;
	}

	/**
	 * HEAD (compass direction, street) at the start, then a turn wherever the street changes.
	 */
	private void buildSteps(LinkedList<SearchNode> path, ArrayList<GeoCoordinate> fullRoute, ArrayList<Instruction> instructions) throws IOException
	{
		Instruction step = null;
		GeoCoordinate prev = null;
		double prevBearing = 0;
		// Starts at -100, the same marker the start node carries.
		int street = -100;
		for (SearchNode n : path)
		{
			GeoCoordinate node = readNode(n.id);
			fullRoute.add(node);
			// The first node only supplies the starting point; each later node closes the segment
			// from prev.
			if (prev == null)
			{
				prev = node;
				continue;
			}
			double bearing = bearing(prev, node);
			// A new instruction begins at the start of any segment whose street differs from the
			// current one.
			if (step == null || n.wayName != street)
			{
				step = new Instruction();
				step.travelMode = TravelMode.WALK;
				step.location = prev;
				if (instructions.isEmpty())
				{
					step.turnType = InstructionType.HEAD;
					step.directionId = compassName(bearing);
					step.name2Id = n.wayName;
				}
				else
				{
					// The turn is the change from the previous segment's bearing to this one's.
					step.turnType = turnType(bearing - prevBearing);
					step.directionId = n.wayName;
				}
				street = n.wayName;
				instructions.add(step);
			}
			// Added after the step is stored; the list holds the same object, so every later
			// segment on the street still counts toward it.
			step.distance += distanceBetween(prev, node);
			prevBearing = bearing;
			prev = node;
		}
	}

	static InstructionType turnType(double delta)
	{
		// Folds any difference into -180 up to but not including 180, with positive meaning
		// clockwise, to the right. For example, 350 becomes (890 % 360) - 180 = -10, a CONTINUE,
		// and -100 becomes (440 % 360) - 180 = -100, a LEFT.
		delta = ((delta % 360) + 540) % 360 - 180;
		double turn = Math.abs(delta);
		if (turn < 20) return InstructionType.CONTINUE;
		if (turn < 60) return delta > 0 ? InstructionType.SLIGHT_RIGHT : InstructionType.SLIGHT_LEFT;
		return delta > 0 ? InstructionType.RIGHT : InstructionType.LEFT;
	}

	static int compassName(double bearing)
	{
		int[] names = { R.string.NORTH, R.string.NORTH_EAST, R.string.EAST, R.string.SOUTH_EAST, R.string.SOUTH, R.string.SOUTH_WEST, R.string.WEST, R.string.NORTH_WEST };
		// Folds into 0 to 360, then rounds to the nearest 45 degree sector. The % 8 sends values
		// near 360 back to NORTH: 350 / 45 = 7.78 rounds to 8, which becomes 0. A bearing of -100
		// folds to 260, and 260 / 45 = 5.78 rounds to 6, WEST.
		return names[(int) Math.round(((bearing % 360) + 360) % 360 / 45.0) % 8];
	}

	static double bearing(GeoCoordinate from, GeoCoordinate to)
	{
		double lat1 = Math.toRadians(from.getLatitude()), lat2 = Math.toRadians(to.getLatitude());
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
		// Initial great-circle bearing in degrees clockwise from north, from -180 to 180, as atan2
		// returns it.
		return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
	}

	/**
	 * The nearest street node in the tile holding the point, or null when no tile holds it.
	 */
	private Integer findNearestNode(GeoCoordinate point) throws IOException
	{
		int found = -1;
		RandomAccessFile tileDef = new RandomAccessFile(this.dataPath + "/streets_tile_def_dat.PNG", "r");
		RandomAccessFile tileIndex = new RandomAccessFile(this.dataPath + "/tile_index_streets_dat.PNG", "r");
		// The finally block closes both tile files on every exit, including the early null return.
		try
		{
			// Tiles are checked in file order, 32 bytes (four doubles) each, and the first box
			// that holds the point wins; the loop stops as soon as found is set.
			for (int i = 0; i < this.latTiles * this.lonTiles && found < 0; i++)
			{
				tileDef.seek(i * 32L);
				if (new BoundingBox(tileDef.readDouble(), tileDef.readDouble(), tileDef.readDouble(), tileDef.readDouble()).containsPoint(point)) found = i;
			}
			if (found < 0) return null;
			// The index holds one int per tile, and the next tile's entry ends this one's range,
			// so tile i owns node ids from index[i] up to but not including index[i+1].
			tileIndex.seek(found * 4L);
			int nearest = -1;
			double best = Double.MAX_VALUE;
			// A linear scan where, on equal distance, the lower id is kept. An empty range leaves
			// nearest at -1, which returns null.
			for (int nodeId = tileIndex.readInt(), end = tileIndex.readInt(); nodeId < end; nodeId++)
			{
				GeoCoordinate node = readNode(nodeId);
				double d = distanceMeters(node.getLatitude(), node.getLongitude(), point.getLatitude(), point.getLongitude());
				if (d < best)
				{
					best = d;
					nearest = nodeId;
				}
			}
			return nearest < 0 ? null : nearest;
		}
		finally
		{
			tileDef.close();
			tileIndex.close();
		}
	}

	private GeoCoordinate readNode(int nodeId) throws IOException
	{
		if (this.nodeFile == null) this.nodeFile = new RandomAccessFile(this.dataPath + "/coord_streets_node_dat.PNG", "r");
		// 16 bytes per node, latitude then longitude. The long multiplier keeps large ids from
		// overflowing the offset.
		this.nodeFile.seek(nodeId * 16L);
		return new GeoCoordinate(this.nodeFile.readDouble(), this.nodeFile.readDouble());
	}

	private RandomAccessFile adjFile() throws IOException
	{
		if (this.adjFile == null) this.adjFile = new RandomAccessFile(this.dataPath + "/adj_streets_node_dat.PNG", "r");
		return this.adjFile;
	}

	private RandomAccessFile nameFile() throws IOException
	{
		if (this.nameFile == null) this.nameFile = new RandomAccessFile(this.dataPath + "/streets_name_dat.PNG", "r");
		return this.nameFile;
	}

	private static int readInt(RandomAccessFile file, int idx) throws IOException
	{
		// 4 bytes per entry, with a long offset for the same reason as readNode.
		file.seek(idx * 4L);
		return file.readInt();
	}

	private static double distanceBetween(GeoCoordinate a, GeoCoordinate b)
	{
		return MapUtils.distanceBetween(a, b);
	}

	protected final double distanceMeters(double lat1, double lon1, double lat2, double lon2)
	{
		return MapUtils.distanceMeters(lat1, lon1, lat2, lon2);
	}
}
