// Stand-in for the map SDK (com.skobbler.ngx): a line drawn over the map; the stand-in only holds it.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {
	int identifier;
	int lineSize;
	int outlineSize;
	int outlineDottedPixelsSkip;
	int outlineDottedPixelsSolid;
	float[] color;
	float[] outlineColor;
	List<SKCoordinate> nodes;

	public void setIdentifier(int identifier) { this.identifier = identifier; }
	public void setLineSize(int lineSize) { this.lineSize = lineSize; }
	public void setOutlineSize(int outlineSize) { this.outlineSize = outlineSize; }
	public void setOutlineDottedPixelsSkip(int skip) { this.outlineDottedPixelsSkip = skip; }
	public void setOutlineDottedPixelsSolid(int solid) { this.outlineDottedPixelsSolid = solid; }
	public void setColor(float[] color) { this.color = color; }
	public void setOutlineColor(float[] outlineColor) { this.outlineColor = outlineColor; }
	public void setNodes(List<SKCoordinate> nodes) { this.nodes = nodes; }
}
