/*
 * Plans a metro trip between two coordinates by reading fixed-width binary tables from the data
 * directory and running an A* search over station nodes. loadTileDefinitions must run first, since
 * setMetroEndpoints finds candidate boarding and alighting stations through the tile grid whose
 * size it loads. findMetroRoute then seeds the search from the start candidates and links the end
 * candidates to a goal node. On success buildSteps turns the node path into ENTER, TRANSIT,
 * TAKEMETRO, STOP and EXIT instructions. Node, adjacency, way-name, tile and station-line tables
 * are opened lazily into shared handles that stay open until closeFiles.
 */
package com.velbevik.metro;

import android.util.SparseArray;

import com.velbevik.constants.InstructionType;
import com.velbevik.constants.TravelMode;
import com.velbevik.routing.directions.Instruction;
import com.velbevik.model.MetroNode;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.airport.SearchNode;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.PropertyListParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.mapsforge.geo.GeoCoordinate;
import org.xml.sax.InputSource;

/**
 * Finds metro routes with an A* search over the metro graph data files.
 */
public final class MetroRouter extends RouteSolver
{
    /**
     * Grid dimensions read from the tile definition plist; findNearestStations treats tile i as
     * row i / lonTiles and column i % lonTiles.
     */
    private int lonTiles;
    private int latTiles;
    /**
     * Cost of the last route found, set by findMetroRoute and zeroed when no route is found or
     * start and end collapse to a single station.
     */
    public double totalCost;
    /**
     * Alighting and boarding stations of the last route, set only when the goal is reached and
     * cleared by resetRoute.
     */
    public GeoCoordinate endStation;
    public GeoCoordinate startStation;
    /**
     * Opened lazily by the read helpers on first use and kept open across calls; closeFiles closes
     * and nulls them so the next read reopens them.
     */
    private RandomAccessFile tileDefFile;
    private RandomAccessFile adjFile;
    private RandomAccessFile wayNameFile;
    private RandomAccessFile nodeFile;
    private RandomAccessFile stationLinesFile;

    public MetroRouter(String dataPath)
    {
        super(dataPath);
    }
    
    /**
     * Reads LAT_NB_TILES and LON_NB_TILES after the parent has loaded its own definitions, and
     * zeroes totalCost. Any failure, including a missing key that makes Integer.valueOf throw, is
     * reported and swallowed, leaving the tile counts at their previous values.
     */
    @Override
    public final void loadTileDefinitions()
    {
        super.loadTileDefinitions();
        this.totalCost = 0;

        PropertyListParser parser;
        try
        {
            parser = new PropertyListParser(new InputSource(new FileInputStream(this.dataPath + "/metro_tile_def.plist")), "key", "integer");
            
            HashMap<String, String> values = parser.getValues();
            this.latTiles = Integer.valueOf(values.get("LAT_NB_TILES"));
            this.lonTiles = Integer.valueOf(values.get("LON_NB_TILES"));
        }
        catch (Exception e2)
        {
            AndroidUtils.reportException(e2, false);
        }
    }

    @Override
    public final void resetRoute()
    {
        super.resetRoute();
        this.startStation = null;
        this.endStation = null;
    }

    /**
     * Each handle is closed in its own try so one failing close does not leave the later ones
     * open; a field is nulled only after its close succeeds.
     */
    @Override
    public final void closeFiles()
    {
        super.closeFiles();
        try
        {
            if (this.tileDefFile != null)
            {
                this.tileDefFile.close();
                this.tileDefFile = null;
            }
        }
        catch (Exception localException){}
        try{
            if (this.adjFile != null)
            {
                this.adjFile.close();
                this.adjFile = null;
            }
        }
        catch (Exception localException1){}
        try{
            if (this.wayNameFile != null)
            {
                this.wayNameFile.close();
                this.wayNameFile = null;
            }
        }
        catch (Exception localException2){}
        try{
            if (this.nodeFile != null)
            {
                this.nodeFile.close();
                this.nodeFile = null;
            }
        }
        catch (Exception localException3){}
        try{
            if (this.stationLinesFile != null)
            {
                this.stationLinesFile.close();
                this.stationLinesFile = null;
            }
        }
        catch (Exception localException4){}
    }

    /**
     * Stores the endpoints and resolves each to a list of candidate station ids, which is null
     * when no station qualifies. An exception during the search leaves that id field holding its
     * previous value.
     */
    public final void setMetroEndpoints(GeoCoordinate startPoint, GeoCoordinate endPoint)
    {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        
        /// start station
        this.getClass().getName();
        new Diagnostics();
        try{
        this.startStationIds = findNearestStations(startPoint);
        }catch (Exception localException){
        }
        
        /// end station
        this.getClass().getName();
        new Diagnostics();
        try{
        this.endStationIds = findNearestStations(endPoint);
        }catch (Exception localException2){
        }
    }
    
    /**
     * Returns 1 when a route is found, filling fullRoute and instructions. Returns 0 when an
     * endpoint or candidate list is missing, the open set empties, the search is cancelled, or an
     * exception occurs.
     */
    public final int findMetroRoute(ArrayList<GeoCoordinate> fullRoute, ArrayList<Instruction> instructions)
      throws IOException {
      if ((this.startStationIds == null) || (this.endStationIds == null) || (this.startPoint == null) || (this.endPoint == null)) {
        return 0;
      }

      // Orders the queue by estimatedCost, which is the accumulated cost plus the straight
      // distance left to endPoint divided by 600.
      Comparator<SearchNode> dataIndexComparator = new Comparator<SearchNode>() {
        @Override
        public int compare(SearchNode node1, SearchNode node2) {
          return Double.compare(node1.estimatedCost, node2.estimatedCost);
        }
      };
      PriorityQueue<SearchNode> priorityQueue = new PriorityQueue<SearchNode>(100, dataIndexComparator);

      // opens mirrors the queued nodes by id so a cheaper path to a queued node can be found and
      // applied; closes holds expanded nodes.
      SparseArray<SearchNode> opens = new SparseArray<SearchNode>();
      SparseArray<SearchNode> closes = new SparseArray<SearchNode>();
      SearchNode searchNode;
      @SuppressWarnings("unchecked")
      Iterator<Integer> iterator = ((LinkedList<Integer>) this.startStationIds).iterator();

      while (iterator.hasNext())
      {
        Integer idx = iterator.next();
        // Seeds each start candidate with the walk to it: distance scaled by 1.1/80 plus a fixed
        // 5. A station 800 away gets 800*1.1/80 = 11, so cost 16; if it is 6000 from endPoint the
        // estimate is 16 + 6000/600 = 26. The -100 way name and direction differ from the -1 that
        // the edge rules test for.
        double distances = timeFromPoint(idx.intValue(), this.startPoint);
        double costs = distances * 1.1D / 80.0D;
        double totalCosts = costs + 5.0D;
        double heuristicCosts = costs + timeFromPoint(idx.intValue(), this.endPoint) / 600.0D + 5.0D;

        searchNode = new SearchNode(idx, totalCosts, heuristicCosts, -100, -100, null);
        priorityQueue.add(searchNode);
        opens.put(idx, searchNode);
      }

      closes.clear();
      try
      {
        @SuppressWarnings("unchecked")
        LinkedList<Integer> endStations = (LinkedList<Integer>) this.endStationIds;
        LinkedList<Integer> routePointIds = new LinkedList<Integer>();
        SearchNode currentSearchNode;
		double newCost;

        // Each pass pops the lowest estimate; the loop ends when no open nodes remain or cancelled
        // is set.
        while ((opens.size() != 0) && (!this.cancelled)) {
          currentSearchNode = priorityQueue.poll();
          opens.remove(currentSearchNode.id);

          // the goal node (id -1) has been reached: rebuild the path from its parents
          if (currentSearchNode.id.intValue() == -1) {
            // The goal's parent is the end station, and its cost, which excludes the final walk,
            // becomes totalCost. Walking up the parent chain prepends ids, so routePointIds runs
            // from start to end.
            currentSearchNode = currentSearchNode.parent;
            this.totalCost = currentSearchNode.cost;
            this.endStation = readNode(currentSearchNode.id.intValue());
            routePointIds.clear();
            routePointIds.add(currentSearchNode.id);
            while (currentSearchNode.parent != null) {
              currentSearchNode = currentSearchNode.parent;
              routePointIds.add(0, currentSearchNode.id);
            }
            // Removes the walk to the first station, so totalCost keeps the fixed 5 and the
            // in-network costs. With the seed above and the end station reached at cost 40,
            // totalCost becomes 40 - 11 = 29.
            this.totalCost -= timeFromPoint(currentSearchNode.id.intValue(), this.startPoint) * 1.1D / 
              80.0D;
            this.startStation = readNode(currentSearchNode.id.intValue());
            // A one-station path means start and end share a station: no steps are built, the cost
            // is zeroed and the list emptied, so fullRoute gains nothing while the method still
            // returns 1.
            if (routePointIds.size() > 1)
              buildSteps(routePointIds, instructions);
            else {
              this.totalCost = 0.0D;
              routePointIds.removeLast();
            }

            Iterator<Integer> routeIterator = routePointIds.iterator();
            while (routeIterator.hasNext()) {
              Integer nodeId = routeIterator.next();
              MetroNode node = readNode(nodeId.intValue());
              // Only nodes with a positive coordType are copied into fullRoute.
              if (node.coordType <= 0) continue;
              fullRoute.add(node);
            }
            routePointIds.clear();
            closes.clear();
            endStations.clear();
            return 1;
          }

          closes.put(currentSearchNode.id, currentSearchNode);

          // Slot id+1 of the adjacency table holds the offset where this node's neighbour list
          // starts. The list is read until -1, and the way-name and way-direction tables are
          // indexed by the same offset.
          int adjIdx = readAdjacency(currentSearchNode.id.intValue() + 1);
          int neighborId;

          while ((neighborId = readAdjacency(adjIdx)) != -1) {
            // Neighbours already expanded are skipped without reading their way data.
            if (closes.get(neighborId) != null)
            {
              adjIdx++;
            }
            else
            {
              int wayname = readWayName(adjIdx);
              int direction = readWayDirection(adjIdx);
              double totalCosts = currentSearchNode.cost;

              MetroNode node1 = readNode(currentSearchNode.id.intValue());
              MetroNode node2 = readNode(neighborId);

              // Edge cost depends on both endpoints' coordType. Between two type 0 nodes it is
              // distance/600, so 1200 apart costs 2. Going from type 0 to a nonzero type adds 0.5.
              // Going from nonzero to type 0 adds 4.5 when the way name matches the one the
              // current node was reached by and its non -1 direction differs.
              if ((node1.coordType == 0) && (node2.coordType == 0))
              {
                totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D;
              } else if ((node1.coordType == 0) && (node2.coordType != 0))
              {
                totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D + 0.5D;
              } else if ((node1.coordType != 0) && (node2.coordType == 0))
              {
                totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D;
                if ((currentSearchNode.wayName == wayname) && (currentSearchNode.direction != -1) && (currentSearchNode.direction != direction))
                {
                  totalCosts += 4.5D;
                }
              } else if ((node1.coordType != 0) && (node2.coordType != 0) && (node2.coordType != 2))
              {
                // Links with a way name cost distance/600 plus 0.5, or plus 4.5 (5 - 0.5) on a
                // direction change along the same way. Walking links, way name -1, cost
                // distance*1.1/80 and add 4.5 when the current node's intersection differs from
                // its parent's.
                if (wayname != -1)
                {
                  if ((currentSearchNode.wayName == wayname) && (currentSearchNode.direction != -1) && (currentSearchNode.direction != direction))
                  {
                    totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D + 5.0D - 0.5D;
                  } else {
                    totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D + 0.5D;
                  }
                } else {
                  totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) * 1.1D / 80.0D;
                  if ((currentSearchNode.parent != null) && (readNode(currentSearchNode.parent.id.intValue()).intersectionId != node1.intersectionId))
                  {
                    totalCosts += 4.5D;
                  }
                }
              }
              else if ((node1.coordType != 1) && (node1.coordType != 2) && (node2.coordType == 2))
              {
                // Reached from a node whose type is none of 0, 1 and 2. Within one intersection
                // nothing is added; otherwise distance/600 plus 0.5, or 4.5 on a direction change
                // along the same way.
                if (node1.intersectionId != node2.intersectionId) {
                  totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D;
                  if ((currentSearchNode.wayName != wayname) || ((currentSearchNode.direction == -1) || (currentSearchNode.direction == direction)))
                  {
                    totalCosts += 0.5D;
                  }
                  else
                    totalCosts += 4.5D;
                }
              }
              else if ((node1.coordType == 2) && (node2.coordType == node1.coordType))
              {
                // Between two type 2 nodes the 4.5 applies when the way name matches and the
                // direction differs, even when the earlier direction is -1.
                totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D;
                if ((currentSearchNode.wayName != wayname) || (currentSearchNode.direction == direction))
                {
                  totalCosts += 0.5D;
                }
                else
                    totalCosts += 4.5D;
              }
              else if ((node1.coordType == 2) && (node2.coordType != 0) && (node2.coordType != node1.coordType))
              {
                // Leaving a type 2 node for another nonzero type costs a flat 4.5 within one
                // intersection. Otherwise it costs distance/600 plus 0.5, or 4.5 when the current
                // node's intersection differs from its parent's and the link changes direction on
                // the same way.
                if (node1.intersectionId == node2.intersectionId) {
                  totalCosts += 4.5D;
                } else {
                  totalCosts += travelTime(currentSearchNode.id.intValue(), neighborId) / 600.0D;
                  if ((node1.intersectionId == readNode(currentSearchNode.parent.id.intValue()).intersectionId) || 
                    (currentSearchNode.wayName != wayname) || (currentSearchNode.direction == direction))
                    totalCosts += 0.5D;
                  else {
                    totalCosts += 4.5D;
                  }
                }
              }

              // New neighbours go into both opens and the queue. An open neighbour reached more
              // cheaply has its cost, estimate, way, direction and parent overwritten in place.
              SearchNode existingNode = opens.get(neighborId);
              if (existingNode == null) {
                double heuristicCosts = totalCosts + timeFromPoint(neighborId, this.endPoint) / 600.0D;
                searchNode = new SearchNode(neighborId, totalCosts, heuristicCosts, wayname, direction, currentSearchNode);

                opens.put(searchNode.id, searchNode);
                priorityQueue.add(searchNode);
              } else if (totalCosts < existingNode.cost)
              {
                existingNode.cost = totalCosts;
                existingNode.estimatedCost = (totalCosts + timeFromPoint(neighborId, this.endPoint) / 600.0D);
                existingNode.wayName = wayname;
                existingNode.direction = direction;
                existingNode.parent = currentSearchNode;
              }

              // Advancing adjIdx keeps the way-name and direction lookups aligned with the
              // neighbour just read.
              adjIdx++;
            }
          }
          // an end station is linked to the goal node, whose id is -1
          if (endStations.contains(currentSearchNode.id))
          {
            // After the neighbour loop, neighborId holds the -1 terminator, so the goal node is
            // keyed by -1. Its cost adds the walk from this end station to endPoint, and its
            // estimate equals its cost. When several end stations reach it, the cheapest one is
            // kept.
            newCost = currentSearchNode.cost;
            newCost += timeFromPoint(currentSearchNode.id.intValue(), this.endPoint) * 1.1D / 80.0D;
            SearchNode existingNode = opens.get(neighborId);
            if (existingNode == null) {
              searchNode = new SearchNode(neighborId, newCost, newCost, -100, -100, currentSearchNode);

              opens.put(searchNode.id, searchNode);
              priorityQueue.add(searchNode);
            } else if (newCost < existingNode.cost)
            {
              existingNode.cost = newCost;
              existingNode.estimatedCost = newCost;
              existingNode.wayName = -100;
              existingNode.direction = -100;
              existingNode.parent = currentSearchNode;
            }
          }
        }
        // Reached only when the open set empties or the search is cancelled; clears the end
        // candidates and the cost before 0 is returned.
        endStations.clear();
        this.totalCost = 0.0D;
      } catch (Exception e) {
        AndroidUtils.reportException(e, false);
        return 0;
      } finally {
        // Runs on every exit path, including the early return on success.
        opens.clear();
      }
      return 0;
    }

  /**
   * Returns the straight distance from the node to the point as MapUtils.distanceBetween measures
   * it; callers scale it into cost.
   */
  private double timeFromPoint(int startNodeId, GeoCoordinate endPoint) throws IOException
  {
    MetroNode node = readNode(startNodeId);
    return MapUtils.distanceBetween(node, endPoint);
  }

  /**
   * Node records are 24 bytes: latitude and longitude doubles, then two ints passed to MetroNode.
   */
  private MetroNode readNode(int nodeId) throws IOException {
    if (this.nodeFile == null) {
      this.nodeFile = new RandomAccessFile(this.dataPath + "/coord_metro_node_dat.PNG", "r");
    }
    this.nodeFile.seek(nodeId * 24);

    double lat = this.nodeFile.readDouble();
    double lon = this.nodeFile.readDouble();
    MetroNode node = new MetroNode(lat, lon, this.nodeFile.readInt(), this.nodeFile.readInt());
    return node;
  }

  /**
   * Walks the node path and emits instructions: ENTER at the first node, STOP at each later leg
   * start and EXIT at the last. Each leg is expanded by finding the link to the next node in the
   * adjacency table and reading its way data.
   */
  private void buildSteps(List<Integer> routePointIds, ArrayList<Instruction> instructions)
    throws Exception
  {
    int n = routePointIds.size();
    int i = 0;

    while (i < n)
    {
      int nodeId = routePointIds.get(i).intValue();
      MetroNode node = readNode(nodeId);
      Instruction step = new Instruction();
      step.travelMode = TravelMode.METRO;
      step.location = node;
      step.directionId = node.intersectionId;
      step.name2Id = -1;
      step.name3Id = -1;

      if (i == 0) {
        step.turnType = InstructionType.ENTER;
      }
      else if (i == n - 1)
      {
        step.turnType = InstructionType.EXIT;

        instructions.add(step);
        break;
      } else {
        step.turnType = InstructionType.STOP;
      }
      instructions.add(step);
      int nextNodeId = routePointIds.get(i + 1).intValue();
      // Incremented to reach slot id+1, which holds the neighbour list offset; the scan stops at
      // nextNodeId or at the -1 end.
      nodeId++;

      int adjIdx = readAdjacency(nodeId);
      while (true) {
        int neighborId = readAdjacency(adjIdx);
        if ((neighborId == -1) || (neighborId == nextNodeId)) {
          break;
        }
        adjIdx++;
      }

      int wayname = readWayName(adjIdx);
      int currentWay = wayname;

      // a way name of -1 marks a walking link between stations
      if (wayname == -1)
      {
        // While consecutive links are walking links, emits TRANSIT whenever the next node lies at
        // another intersection, and EXIT once the walk reaches the last node. Each pass moves i
        // and finds the link out of the current next node. It compares against wayname, which is
        // -1 here, so the search also stops at the list terminator.
        while (currentWay == wayname)
        {
          int nextIntersectionId = readNode(nextNodeId).intersectionId;

          if (node.intersectionId != nextIntersectionId) {
            Instruction subStep = new Instruction();
            subStep.travelMode = TravelMode.METRO;
            subStep.location = node;
            subStep.directionId = nextIntersectionId;
            subStep.name2Id = wayname;
            subStep.name3Id = wayname;
            subStep.turnType = InstructionType.TRANSIT;
            instructions.add(subStep);
          }

          i++;
          if (i == n - 1) {
            Instruction subStep = new Instruction();
            subStep.travelMode = TravelMode.METRO;
            subStep.location = node;
            subStep.directionId = node.intersectionId;
            subStep.name2Id = wayname;
            subStep.name3Id = wayname;
            subStep.turnType = InstructionType.EXIT;
            instructions.add(subStep);
            break;
          }

          int nextNextNodeId = routePointIds.get(i + 1).intValue();
          nextNodeId++;
          adjIdx = readAdjacency(nextNodeId);

          while (true)
          {
            int neighborId = readAdjacency(adjIdx);
            if ((neighborId == wayname) || (neighborId == nextNextNodeId)) {
              break;
            }
            adjIdx++;
          }
          currentWay = readWayName(adjIdx);
          nextNodeId = nextNextNodeId;
        }
      }

      // A walk that ends at the last node has already emitted EXIT, so nothing more is built.
      int lastIndex = n - 1;
      if (i == lastIndex)
      {
        return;
      }

      // A link direction of -1 makes boarding happen one node later. i moves on, and the link from
      // the next node to the node after it is located; direction is -1, so that search also stops
      // at the terminator.
      int direction = readWayDirection(adjIdx);
      int boardNodeId;

      if (direction == -1) {
        i++;
        boardNodeId = routePointIds.get(i + 1).intValue();
        nextNodeId++;
        adjIdx = readAdjacency(nextNodeId);
        while (true)
        {
          int neighborId = readAdjacency(adjIdx);
          if ((neighborId == direction) || (neighborId == boardNodeId)) {
            break;
          }
          adjIdx++;
        }
        readWayDirection(adjIdx);
      } else {
        boardNodeId = nextNodeId;
      }

      // TAKEMETRO carries the link's way name in directionId and its direction in name2Id, both
      // read at the final adjIdx.
      Instruction subStep = new Instruction();
      subStep.travelMode = TravelMode.METRO;
      subStep.location = node;
      subStep.turnType = InstructionType.TAKEMETRO;
      subStep.directionId = readWayName(adjIdx);
      subStep.name2Id = readWayDirection(adjIdx);
      subStep.name3Id = -1;
      instructions.add(subStep);

      // skip the stops that stay on the same way
      if (++i != lastIndex)
      {
        // Locates the link from the boarding node to the following node, then advances i while
        // each next link keeps currentWay, so stops along one way are passed over. The first
        // differing link or the last node ends this, and the outer loop resumes from i.
        int stopNodeId = routePointIds.get(i + 1).intValue();
        boardNodeId++;
        int stopAdjIdx = readAdjacency(boardNodeId);
        while (true)
        {
          int neighborId = readAdjacency(stopAdjIdx);
          if ((neighborId == -1) || (neighborId == stopNodeId)) {
            break;
          }
          stopAdjIdx++;
        }
        int stopWay = readWayName(stopAdjIdx);

        while ((i < n) && (currentWay == stopWay) && (++i != lastIndex))
        {
          int followingNodeId = routePointIds.get(i + 1).intValue();
          stopNodeId++;
          int followingAdjIdx = readAdjacency(stopNodeId);
          while (true)
          {
            int neighborId = readAdjacency(followingAdjIdx);
            if ((neighborId == -1) || (neighborId == followingNodeId)) {
              break;
            }
            followingAdjIdx++;
          }
          stopWay = readWayName(followingAdjIdx);
          stopNodeId = followingNodeId;
        }
      }
    }
  }

  /**
   * Entries are 4-byte ints at idx*4. Slot id+1 holds a node's list offset, and from that offset
   * neighbour ids run until -1.
   */
  private int readAdjacency(int idx)
    throws IOException
  {
    if (this.adjFile == null) {
      this.adjFile = new RandomAccessFile(this.dataPath + "/adj_metro_node_dat.PNG", "r");
    }
    this.adjFile.seek(idx * 4);
    return this.adjFile.readInt();
  }

  /**
   * Parallel to the adjacency table: entry idx holds the way name of the link at adjacency offset
   * idx, with -1 marking walking links.
   */
  private int readWayName(int idx)
    throws IOException
  {
    if (this.wayNameFile == null) {
      this.wayNameFile = new RandomAccessFile(this.dataPath + "/metro_way_name_dat.PNG", "r");
    }
    this.wayNameFile.seek(idx * 4);
    return this.wayNameFile.readInt();
  }

  /**
   * Same layout as the way names, but the file is opened and closed on each call instead of being
   * kept in a field.
   */
  private int readWayDirection(int idx)
    throws IOException
  {
    RandomAccessFile wayDirectionFile = new RandomAccessFile(this.dataPath + "/metro_way_direction_dat.PNG", "r");
    try {
      wayDirectionFile.seek(idx * 4);
      int direction = wayDirectionFile.readInt();
      return direction;
    } finally {
      wayDirectionFile.close();
    }
  }

  /**
   * Straight distance between two nodes; edge costs divide it by 600 for ridden links or scale it
   * by 1.1/80 for walks.
   */
  private double travelTime(int idxStart, int idxEnd)
    throws IOException
  {
    MetroNode nodeStart = readNode(idxStart);
    MetroNode nodeEnd = readNode(idxEnd);
    return MapUtils.distanceBetween(nodeStart, nodeEnd);
  }

  /**
   * Returns a LinkedList<Integer> of candidate station ids, or null when none lies in range. It
   * finds the first tile whose bounding box, a 32-byte record of four doubles, contains the point,
   * then searches that tile and its neighbours.
   */
  private Object findNearestStations(GeoCoordinate point)
    throws IOException
  {
    System.currentTimeMillis();
    int found = -1;

    int nbTiles = this.latTiles * this.lonTiles;

    for (int i = 0; i < nbTiles; i++)
    {
      if (this.tileDefFile == null) {
        this.tileDefFile = new RandomAccessFile(this.dataPath + "/metro_tile_def_dat.PNG", "r");
      }
      this.tileDefFile.seek(i * 32);
      double lat1 = this.tileDefFile.readDouble();
      double lon1 = this.tileDefFile.readDouble();
      double lat2 = this.tileDefFile.readDouble();
      double lon2 = this.tileDefFile.readDouble();
      BoundingBox box = new BoundingBox(lat1, lon1, lat2, lon2);

      if (box.containsPoint(point)) {
        found = i;
        break;
      }
    }

    new StringBuilder().append(found);
    AndroidUtils.noOp();
    this.tileIds.clear();
    this.tileIds.add(Integer.valueOf(found));

    // With lonTiles 10, tile 23 is row 2, column 3, and the added neighbours are rows 1 to 3 by
    // columns 2 to 4 minus the tile itself, clipped at zero and by the loop bounds.
    int col = found % this.lonTiles;
    int row = found / this.lonTiles;

    // the found tile and its neighbours
    int i1 = row - 1 < 0 ? 0 : row - 1;
    while ((i1 < this.lonTiles) && (i1 <= row + 1))
    {
      int j = col - 1 < 0 ? 0 : col - 1;
      while ((j < this.latTiles) && (j <= col + 1))
      {
        if ((i1 != row) || (j != col)) {
          this.tileIds.add(Integer.valueOf(i1 * this.lonTiles + j));
        }
        j++;
      }
      i1++;
    }

    ArrayList<Integer> nearestStationIds = new ArrayList<Integer>();
    ArrayList<Double> nearestStationDistances = new ArrayList<Double>();
    ArrayList<ArrayList<Integer>> lines = new ArrayList<ArrayList<Integer>>();
    // If no tile matched, found stays -1, the first index read seeks to a negative offset and
    // throws, the empty catch ends the scan, and the method returns null.
    RandomAccessFile tileIndexFile = null;
    try {
      tileIndexFile = new RandomAccessFile(this.dataPath + "tile_index_metro_dat.PNG", "r");
      Iterator<Integer> iterator = this.tileIds.iterator();

      while (iterator.hasNext())
      {
        Integer idx = iterator.next();
        // Tile index entries are consecutive ints; tile idx covers node ids from the int at idx up
        // to, but not including, the next int.
        tileIndexFile.seek(idx * 4);
        int start = tileIndexFile.readInt();
        int end = tileIndexFile.readInt();

        for (int nodeId = start; nodeId < end; nodeId++)
        {
          MetroNode node = readNode(nodeId);

          // Nodes of type 0 or 2 are never station candidates.
          if ((node.coordType == 0) || (node.coordType == 2)) {
            continue;
          }

          double distance = distanceMeters(node.getLatitude(), node.getLongitude(), point.getLatitude(), point.getLongitude());
          int nbNearestStations = nearestStationIds.size();

          // keep the five nearest stations within 1500, sorted by distance
          if ((distance >= 1500.0D) || (
            (nbNearestStations >= 5) && (nearestStationDistances.get(nearestStationDistances.size() - 1).doubleValue() <= distance))) {
        	  continue;
          }

          // With 100, 300, 500, 800 and 1200 kept, a station at 400 passes the filter above,
          // evicts 1200 here and is inserted at index 2 below. Equal distances go after existing
          // ones, and a full list rejects a distance equal to its last.
          if (nbNearestStations == 5) {
            double d = nearestStationDistances.get(nearestStationDistances.size() - 1).doubleValue();
            if (d > distance) {
              nearestStationIds.remove(nbNearestStations - 1);
              nearestStationDistances.remove(Double.valueOf(d));
            }
          }

          nbNearestStations = nearestStationIds.size();
          int j = 0;
          while ((j < nbNearestStations) && (nearestStationDistances.get(j).doubleValue() < distance))
          {
            j++;
          }

          nearestStationIds.add(j, Integer.valueOf(nodeId));
          nearestStationDistances.add(j, Double.valueOf(distance));
        }
      }
    }
    catch (Exception localException) {
    }
    finally {
      if (tileIndexFile != null) {
        tileIndexFile.close();
      }
    }
    this.tileIds.clear();
    int nbNearestStations = nearestStationIds.size();

    if (nbNearestStations == 0) {
      nearestStationDistances.clear();
      return null;
      }

    lines.clear();
    for (int i2 = 0; i2 < nbNearestStations; i2++)
    {
      Integer idx = nearestStationIds.get(i2);

      ArrayList<Integer> linesList = new ArrayList<Integer>();
      // Station line lists use the adjacency scheme: slot id+1 holds the offset of a list of line
      // ids that ends in -1.
      int offset = readStationLine(idx.intValue() + 1);
      int line;

      while ((line = readStationLine(offset)) != -1)
      {
        linesList.add(Integer.valueOf(line));
        offset += 1;
      }
      lines.add(linesList);
    }

    // drop stations that are reached faster through a nearer station on the same lines
    LinkedList<Integer> prunedStations = new LinkedList<Integer>();
    // The nearest candidate is always kept.
    prunedStations.add(nearestStationIds.get(0));

    // A candidate is dropped when an earlier, nearer candidate, pruned or not, serves all its
    // lines and walking there then riding across costs less. For example, with the nearer station
    // 100 away, the candidate 400 away and 600 between them, 1.375 + 1 = 2.375 is below 5.5, so it
    // is dropped.
    for (int i3 = 1; i3 < nbNearestStations; i3++) {
      boolean insert = true;
      Integer nearestStationId = nearestStationIds.get(i3);

      for (int j = 0; (j < i3) && (insert); j++) {
        ArrayList<Integer> nearestStationLines =  lines.get(j);
        boolean found2 = true;
        Iterator<Integer> iterator2 = lines.get(i3).iterator();
        while (iterator2.hasNext()) {
          Integer line = iterator2.next();
          if (!nearestStationLines.contains(line)) {
            found2 = false;
            break;
          }
        }

        if (found2)
        {
          Integer stationId = nearestStationIds.get(j);
          double cost = timeFromPoint(stationId.intValue(), point) * 1.1D / 80.0D;
          cost += travelTime(stationId.intValue(), nearestStationId.intValue()) / 600.0D;
          if (cost < timeFromPoint(nearestStationId.intValue(), point) * 1.1D / 80.0D)
          {
            insert = false;
            break;
          }
        }
      }

      if (insert) {
        prunedStations.add(nearestStationId);
      }
    }

    lines.clear();
    nearestStationIds.clear();
    nearestStationDistances.clear();

    return prunedStations;
  }

  /**
   * Lazily opened like the other tables and indexed as 4-byte ints at idx*4.
   */
  private int readStationLine(int idx)
    throws IOException
  {
    if (this.stationLinesFile == null) {
      this.stationLinesFile = new RandomAccessFile(this.dataPath + "/station_lines_dat.PNG", "r");
    }
    this.stationLinesFile.seek(idx * 4);
    return this.stationLinesFile.readInt();
  }
}
