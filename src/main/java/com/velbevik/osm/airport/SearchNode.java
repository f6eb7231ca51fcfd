package com.velbevik.osm.airport;

/**
 * A node on the metro search frontier: its cost so far, its estimated total cost, the way and
 * direction it was reached by, and the node it was reached from.
 */
public class SearchNode {
	public Integer id;
	public double cost;
	public double estimatedCost;
	public int wayName;
	public int direction;
	public SearchNode parent;

	public SearchNode(Integer id, double cost, double estimatedCost, int wayName, int direction, SearchNode parent) {
		this.id = id;
		this.cost = cost;
		this.estimatedCost = estimatedCost;
		this.wayName = wayName;
		this.direction = direction;
		this.parent = parent;
	}
}
