/*
 * Builds tiny routing data folders by hand in a temporary directory and runs the street and metro
 * routers over them. The helpers write each file in the form the routers read. A plist gives a 1
 * by 1 tile grid, a tile's bounds are four doubles, and indexes, neighbour lists and way
 * attributes are arrays of big-endian ints. Each test sets dir before writing any file, because
 * every helper builds its paths from it.
 */
package com.velbevik.metro;

import static org.junit.Assert.assertEquals;

import com.velbevik.constants.InstructionType;
import com.velbevik.routing.directions.Instruction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.geo.GeoCoordinate;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Route folders written by hand: one tile around Oranjestad, graph files as the download brings them.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSolverTest {

	/**
	 * Each test gets a fresh directory, so files from one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Folder the helpers write into; each test sets it first.
	 */
	private String dir;

	private void plist(String name) throws IOException {
		try (FileWriter w = new FileWriter(new File(dir, name))) {
			// Every plist written is the same grid of one latitude tile by one longitude tile.
			w.write("<plist><dict><key>LAT_NB_TILES</key><integer>1</integer><key>LON_NB_TILES</key><integer>1</integer></dict></plist>");
		}
	}

	private void ints(String name, int... values) throws IOException {
		// DataOutputStream writes each int as four big-endian bytes, in the order given.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
			for (int v : values) out.writeInt(v);
		}
	}

	private void tile(String name) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
			// The bounds of the only tile are latitudes 12.4 to 12.6, then longitudes -70.1 to
			// -69.9.
			out.writeDouble(12.4);
			out.writeDouble(12.6);
			out.writeDouble(-70.1);
			out.writeDouble(-69.9);
		}
	}

	@Test
	public void walksTheShorterWayAndTurnsWhereTheStreetChanges() throws IOException {
		dir = folder.getRoot().getPath();
		plist("streets_tile_def.plist");
		tile("streets_tile_def_dat.PNG");
		// With the values 0 and 4, the one tile spans node ids 0 up to 4, matching the four nodes
		// below. The metro test's 0 and 3 fits its three stations the same way.
		ints("tile_index_streets_dat.PNG", 0, 4);
		// 0 -> 1 north on street 5, 1 -> 2 east on street 6; the detour 0 -> 3 -> 2 is longer.
		double[][] nodes = {{12.500, -70.000}, {12.510, -70.000}, {12.510, -69.990}, {12.490, -69.980}};
		// Nodes are stored in id order, each as a latitude double followed by a longitude double.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "coord_streets_node_dat.PNG")))) {
			for (double[] n : nodes) {
				out.writeDouble(n[0]);
				out.writeDouble(n[1]);
			}
		}
		// offsets at id + 1, then -1 terminated neighbour lists
		ints("adj_streets_node_dat.PNG", 0, 5, 9, 12, 15, 1, 3, -1, 0, 0, 2, -1, 1, 3, -1, 2, 0, -1);
		// Read through the offsets, node 0's neighbours start at index 5 (1, 3), node 1's at 9 (0,
		// 2), node 2's at 12 (1, 3) and node 3's at 15 (2, 0); index 8 is padding. The street ids
		// here fill the same slots. So 0 to 1 is street 5, 1 to 2 is street 6, and the detour
		// edges 0 to 3 and 3 to 2 are streets 8 and 9.
		ints("streets_name_dat.PNG", 0, 0, 0, 0, 0, 5, 8, 0, 0, 5, 6, 0, 6, 9, 0, 9, 8, 0);

		RouteSolver solver = new RouteSolver(dir);
		// Each endpoint lies within 0.0001 degree of node 0 or node 2. The expected route is those
		// two nodes with node 1 between them.
		solver.setEndpoints(new GeoCoordinate(12.5001, -70.0), new GeoCoordinate(12.5101, -69.9901));
		ArrayList<GeoCoordinate> route = new ArrayList<>();
		ArrayList<Instruction> steps = new ArrayList<>();
		// findRoute returns 1 when it finds a route and fills both lists. The outside test shows
		// it returns 0 when it does not.
		assertEquals(1, solver.findRoute(route, steps));
		assertEquals(3, route.size());
		assertEquals(12.510, route.get(1).getLatitude(), 1e-9);
		assertEquals(2, steps.size());
		// Two instructions are expected: head off on street 5, then turn right onto street 6 at
		// node 1, going from north to east where the street id changes.
		assertEquals(InstructionType.HEAD, steps.get(0).turnType);
		assertEquals(5, steps.get(0).name2Id);
		assertEquals(InstructionType.RIGHT, steps.get(1).turnType);
		assertEquals(6, steps.get(1).directionId);
		// 1112 and 1087 are about the lengths in metres of the two legs. The first is 0.01 degree
		// of latitude. The second is 0.01 degree of longitude, shrunk by the cosine of 12.51
		// degrees. routeTime must match their sum within 40.
		assertEquals(1112 + 1087, solver.routeTime, 40);
	}

	@Test
	public void noRouteWhenAPointLiesOutsideEveryTile() throws IOException {
		dir = folder.getRoot().getPath();
		plist("streets_tile_def.plist");
		tile("streets_tile_def_dat.PNG");
		ints("tile_index_streets_dat.PNG", 0, 0);
		RouteSolver solver = new RouteSolver(dir);
		// The second endpoint, at latitude 40 and longitude 2, lies far outside the one tile's
		// bounds.
		solver.setEndpoints(new GeoCoordinate(12.5, -70.0), new GeoCoordinate(40.0, 2.0));
		assertEquals(0, solver.findRoute(new ArrayList<GeoCoordinate>(), new ArrayList<Instruction>()));
	}

	@Test
	public void takesTheMetroBetweenTheStationsNearBothEnds() throws IOException {
		// Unlike in the street tests, dir ends in "/" here. The helpers' File(dir, name) works
		// with either form.
		dir = folder.getRoot().getPath() + "/";
		plist("streets_tile_def.plist");
		// Both plists are written, though only the metro tile's files follow.
		plist("metro_tile_def.plist");
		tile("metro_tile_def_dat.PNG");
		ints("tile_index_metro_dat.PNG", 0, 3);
		// three stations 2.2 km apart on line 7, direction 1
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "coord_metro_node_dat.PNG")))) {
			// Each station record is a latitude, a longitude, the int 1, and the station's index
			// i. Stations sit 0.02 degree of latitude apart, about 2.2 km.
			for (int i = 0; i < 3; i++) {
				out.writeDouble(12.50 + 0.02 * i);
				out.writeDouble(-70.0);
				out.writeInt(1);
				out.writeInt(i);
			}
		}
		// These use the same offset layout. Station 0's list at index 4 holds 1, station 1's at 6
		// holds 0 and 2, and station 2's at 9 holds 1, so the stations form a chain.
		ints("adj_metro_node_dat.PNG", 0, 4, 6, 9, 1, -1, 0, 2, -1, 1, -1);
		ints("metro_way_name_dat.PNG", 0, 0, 0, 0, 7, 0, 7, 7, 0, 7, 0);
		// Direction is 1 on edges toward higher station ids (0 to 1, 1 to 2) and 2 on the edges
		// back.
		ints("metro_way_direction_dat.PNG", 0, 0, 0, 0, 1, 0, 2, 1, 0, 2, 0);
		ints("station_lines_dat.PNG", 0, 4, 6, 8, 7, -1, 7, -1, 7, -1);

		MetroRouter router = new MetroRouter(dir);
		// Start and end lie 0.0005 degree from stations 0 and 2, which sit at 12.50 and 12.54.
		router.setMetroEndpoints(new GeoCoordinate(12.5005, -70.0), new GeoCoordinate(12.5395, -70.0));
		ArrayList<GeoCoordinate> route = new ArrayList<>();
		ArrayList<Instruction> steps = new ArrayList<>();
		assertEquals(1, router.findMetroRoute(route, steps));
		assertEquals(3, route.size());
		// Three steps are expected: enter at the first station, ride, then exit. The ride step
		// carries 7, the line id written in metro_way_name, as its directionId.
		assertEquals(3, steps.size());
		assertEquals(InstructionType.ENTER, steps.get(0).turnType);
		assertEquals(InstructionType.TAKEMETRO, steps.get(1).turnType);
		assertEquals(7, steps.get(1).directionId);
		assertEquals(InstructionType.EXIT, steps.get(2).turnType);
		assertEquals(12.54, router.endStation.getLatitude(), 1e-9);
	}
}
