import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map layer that paints the cells chosen by rebuildCells around the center, their vector segments
 * and then their waypoints. Unless fadeMode is set, it also fills in tiles that have no cache
 * entry.
 */
public class GridLayer extends MapView {
	private int lastKey = -1;
	public int level = 0;
	public int threshold = 0;
	private RecordIndex cache = null;
	private Hashtable cells = new Hashtable();
	public boolean fadeMode = false;
	private boolean useAncestors = true;
	public boolean visible = true;
	
	public GridLayer(int width, int height) {
		super(width, height);
		cache = RecordIndex.getInstance();
	}
	
	public final synchronized void setCenter(double lat, double lon) {
		super.setCenter(lat, lon);
		updateLevel();
	}

	public final synchronized void setZoomLevel(float zoom) {
		super.setZoomLevel(zoom);
		// The level is the floor of the zoom, so zoom 3.7 shows level 3. setLevel turns a negative
		// result into 0. It runs before updateLevel so the tile key is computed at the new level.
		setLevel((int) Math.floor(zoomLevel));
		updateLevel();
	}
	
	private int scaleUnit() {
		// Example: scaleRatio * 360 = 4096 with base zoom 4 gives size 256. A maxRadius of 1024
		// then gives 1024 / 256 / 2 = 2 tiles, and a perspective view doubles that to 4. The result
		// is never below 1 without perspective.
		int size = (int) (scaleRatio * 360.0) / (1 << TileMath.getBaseZoom());
		int scaleUnit = Math.max(1, maxRadius / size / 2);
		return scaleUnit * (!perspective ? 1 : 2);
	}
	
	public final void paint(Graphics g) {
		if (!visible)
			return;
		/* Don't paint if the cache is empty */
		if (cache.recordCount() == 0)
			return;
		if (!visible)
			return;
		// The fade loop below stops at the first later key more than two zooms deeper. It
		// therefore expects these keys ordered by rising zoom, so that detail is painted over its
		// parents.
		Enumeration cachedKeys = cache.sortedKeys();
		Vector keys = new Vector();
		while (cachedKeys.hasMoreElements())
			keys.addElement(cachedKeys.nextElement());
		/* Tiles around the center at the current level */
		Hashtable neighbours = new Hashtable();
		// Used only as a set of tile keys at the current level, so each value equals its key.
		int[] tiles = TileMath.tilesAround(centerLatitude, centerLongitude, level, scaleUnit());
		for (int i = 0; i < tiles.length; i++)
			neighbours.put(new Integer(tiles[i]), new Integer(tiles[i]));
		/* Fill the background */
		if (!fadeMode) {
			// Tiles with no cache entry go to drawCell, which then may draw the NoData marker at
			// their center.
			for (int i = 0; i < tiles.length; i++) {
				if (!cache.hasKey(tiles[i]))
					drawCell(g, tiles[i]);
			}			
		}
		/* Begin at the lowest level */
		for (int i = 0; i < keys.size(); i++) {
			Integer key = (Integer) keys.elementAt(i);
			int mapZoom = TileMath.zoomOf(key.intValue());
			// Only cached keys that rebuildCells placed in cells are painted. Other cached keys
			// are passed over.
			if (cells.containsKey(key)) {
				/* Fade out parent cells if more detailed ones overlay them */
				if (fadeMode) {
					/* Make sure the cell is painted in all circumstances */
					drawCell(g, key.intValue());
					/* Fill in more detailed areas up to two levels deeper */
					for (int hi = i + 1; hi < keys.size()
							&& TileMath.zoomOf(((Integer) keys.elementAt(hi)).intValue()) <= mapZoom + 2; hi++) {
						int hiKey = ((Integer) keys.elementAt(hi)).intValue();
						int parentKey = TileMath.toLowerZoom(hiKey, mapZoom);
						int hiParentKey = TileMath.toLowerZoom(hiKey, level);
						/* Stop once a cell of an intermediate level is loaded */
						boolean coveredByChildren = true;
						// If any cell from mapZoom + 1 up to the current level is loaded over this
						// detailed key, that cell paints the area itself. The break below then
						// ends the whole fade loop for this key.
						for (int out = mapZoom + 1; out <= level; out++) {
							int outTile = TileMath.toLowerZoom(hiKey, out);
							if (cells.containsKey(new Integer(outTile))) {
								coveredByChildren = false;
								break;
							}
						}
						if (!coveredByChildren) {
							break;
						}
						// A detailed cell is drawn only under its own parent, and only if its
						// ancestor at the current level is one of the neighbour tiles.
						if (key.intValue() == parentKey) {
							if (neighbours.containsKey(new Integer(hiParentKey))) {
								if (cache.hasPrimary(hiKey))
									drawCell(g, hiKey);
							}
						}
					}
				}
				else
					drawCell(g, key.intValue());
				/* Draw vector data */
				PolylineData[] segments = null;
				MapLoader cell = (MapLoader) cells.get(key);
				segments = cell.primarySegments;
				if (segments != null) {
					for (int j = 0; j < segments.length; j++) {
						PolylineData clippedSegment = clipShape(segments[j]);
						if (clippedSegment == null)
							continue;
						if (fadeMode)
							drawPolyline(g, clippedSegment);
						else
							drawFilledPolyline(g, clippedSegment);
					}
				}
				/* Draw all secondary data in any case */
				segments = cell.secondarySegments;
				if (segments != null) {
					for (int j = 0; j < segments.length; j++) {
						PolylineData clippedSegment = clipShape(segments[j]);
						if (clippedSegment == null)
							continue;
						drawPolyline(g, clippedSegment);
					}
				}
			}
		}
		/* Draw all waypoints as a final step */
		Enumeration cellKeys = cells.keys();
		while (cellKeys.hasMoreElements()) {
			Integer bKey = (Integer) cellKeys.nextElement();
			MapLoader cell = (MapLoader) cells.get(bKey);
			Landmark[] waypoints = cell.waypoints;
			if (waypoints != null) {
				for (int j = 0; j < waypoints.length; j++) {
					/* See if we have some cell below that has this waypoint at a higher zoom */
					boolean belowWaypoint = true;
					// Each waypoint is drawn only by the deepest loaded cell containing it, so it
					// never appears once per level.
					for (int zoom = TileMath.zoomOf(bKey.intValue()) + 1; zoom <= TileMath.getMaxZoom(); zoom++) {
						int loadedKey = TileMath.latLonToKey(waypoints[j].latitude, waypoints[j].longitude, zoom);
						if (cells.containsKey(new Integer(loadedKey))) {
							belowWaypoint = false;
							break;
						}
					}
					if (belowWaypoint)
						drawMarker(g, waypoints[j]);
				}
			}
		}
		cells.containsKey(new Integer(lastKey));
	}
	
	private PolylineData clipShape(PolylineData poly) {
		double[] xPoly = poly.xs;
		double[] yPoly = poly.ys;
		byte[] bPoly = poly.encoded;
		// A point is kept when its encoded byte reaches the smaller of the segment offset and the
		// threshold. Raising the threshold above the offset therefore drops nothing more.
		int min = Math.min(poly.offset, threshold);
		PointBuffer buf = new PointBuffer(bPoly.length);
		for (int m = 0; m < bPoly.length; m++) {
			if (bPoly[m] >= min)
				buf.add(yPoly[m], xPoly[m]);
		}
		// Fewer than two kept points cannot form a line, and callers skip the null.
		if (buf.size < 2)
			return null;
		else {
			xPoly = new double[buf.size];
			yPoly = new double[buf.size];
			buf.copyTo(yPoly, xPoly);
			return new PolylineData(xPoly, yPoly, poly.length);
		}
	}
	
	/**
	 * Whether segments of the given type are merged into the cell outline.
	 */
	public boolean accepts(int id) {
		return true;
	}
	
	private PolylineData unitCellShape(int tileId) {
		return cellOutline(tileId, 1);
	}
	
	/**
	 * Returns 4 * deg points: the north edge west to east, then east, south and west edges, with
	 * no repeated closing point. With deg 4 that is 16 points.
	 */
	private static PolylineData cellOutline(int tileId, int deg) {
		double north = TileMath.getTileNorth(tileId);
		double west = TileMath.getTileWest(tileId);
		double height = TileMath.getTileHeight(tileId);
		double width = TileMath.getTileWidth(tileId);
		PointBuffer buf = new PointBuffer(4 * deg);
		for (int i = 0; i < deg; i++)
			buf.add(west + width * i / deg, north);
		for (int i = 0; i < deg; i++)
			buf.add(west + width, north + height * i / deg);
		for (int i = deg; i > 0; i--)
			buf.add(west + width * i / deg, north + height);
		for (int i = deg; i > 0; i--)
			buf.add(west, north + height * i / deg);
		double[] xPoly = new double[buf.size];
		double[] yPoly = new double[buf.size];
		// Which array becomes xs and which ys depends on the argument order below. mergeCell reads
		// ys as latitudes, so keep the two in step.
		buf.copyTo(xPoly, yPoly);
		return new PolylineData(yPoly, xPoly, -1);
	}
	
	private PolylineData mergeCell(MapLoader cell) {
		int tileId = cell.mapId;
		double north = TileMath.getTileNorth(tileId);
		double west = TileMath.getTileWest(tileId);
		double height = TileMath.getTileHeight(tileId);
		double width = TileMath.getTileWidth(tileId);
		double south = north + height;		
		double east = west + width;
		PolylineData blockPoly = cellOutline(tileId, 4);
		double[] blockLats = blockPoly.ys;
		double[] blockLons = blockPoly.xs;
		// Points per edge, 16 / 4 = 4 for a deg-4 outline. o advances by this to the first point
		// of each edge.
		int deg = blockLats.length / 4;
		PolylineData[] segments = cell.primarySegments;
		/* Index of the first outline point of the current edge */
		int o = 0;
		/* Segments to merge */
		if (segments != null) {
			PointBuffer edgeBuf = new PointBuffer();
			PointBuffer cBuf = new PointBuffer();
			/* North edge */
			edgeBuf.add(blockLats[o], blockLons[o]);
			for (int k = o + 1; k < o + deg; k++) {
				// The edge's first corner is always kept. The points in between are kept only
				// where valueAt is positive.
				if (depth(blockLons[k], blockLats[k]) > 0)
					edgeBuf.add(blockLats[k], blockLons[k]);
			}
			o += deg;
			/* Add points from line segments */
			for (int j = 0; j < segments.length; j++) {
				if (!accepts(segments[j].length))
					continue;
				int min = Math.min(segments[j].offset, threshold);
				double[] xPoly = segments[j].xs;
				double[] yPoly = segments[j].ys;
				byte[] bPoly = segments[j].encoded;
				for (int m = 0; m < xPoly.length; m++) {
					// Only segment points lying exactly on this edge coordinate are taken, using
					// exact double equality.
					if (xPoly[m] == north) {
						if (bPoly[m] >= min) {
							edgeBuf.add(yPoly[m], xPoly[m]);
						}
					}
				}
			}
			double[] pointLats = new double[edgeBuf.size];
			double[] pointLons = new double[edgeBuf.size];
			edgeBuf.copyTo(pointLats, pointLons);
			/* Sort the edge points */
			HeapSort.sortDoubles(pointLats);
			cBuf.addAll(pointLats, pointLons);
			edgeBuf.clear();
			/* East edge */
			edgeBuf.add(blockLats[o], blockLons[o]);
			for (int k = o + 1; k < o + deg; k++) {
				if (depth(blockLons[k], blockLats[k]) > 0)
					edgeBuf.add(blockLats[k], blockLons[k]);
			}
			o += deg;
			/* Add points from line segments */
			for (int j = 0; j < segments.length; j++) {
				if (!accepts(segments[j].length))
					continue;
				int min = Math.min(segments[j].offset, threshold);
				double[] xPoly = segments[j].xs;
				double[] yPoly = segments[j].ys;
				byte[] bPoly = segments[j].encoded;
				for (int m = 0; m < yPoly.length; m++) {
					if (yPoly[m] == east) {
						if (bPoly[m] >= min) {
							edgeBuf.add(yPoly[m], xPoly[m]);
						}
					}
				}
			}
			pointLats = new double[edgeBuf.size];
			pointLons = new double[edgeBuf.size];
			edgeBuf.copyTo(pointLats, pointLons);
			/* Sort the edge points */
			HeapSort.sortDoubles(pointLons);
			cBuf.addAll(pointLats, pointLons);
			edgeBuf.clear();
			/* South edge */
			edgeBuf.add(blockLats[o], blockLons[o]);
			for (int k = o + 1; k < o + deg; k++) {
				if (depth(blockLons[k], blockLats[k]) > 0)
					edgeBuf.add(blockLats[k], blockLons[k]);
			}
			o += deg;
			/* Add points from line segments */
			for (int j = 0; j < segments.length; j++) {
				if (!accepts(segments[j].length))
					continue;
				int min = Math.min(segments[j].offset, threshold);
				double[] xPoly = segments[j].xs;
				double[] yPoly = segments[j].ys;
				byte[] bPoly = segments[j].encoded;
				for (int m = 0; m < xPoly.length; m++) {
					if (xPoly[m] == south) {
						if (bPoly[m] >= min) {
							edgeBuf.add(yPoly[m], xPoly[m]);
						}
					}
				}
			}
			pointLons = new double[edgeBuf.size];
			pointLats = new double[edgeBuf.size];
			edgeBuf.copyTo(pointLons, pointLats);
			/* Sort the edge points in reverse order */
			HeapSort.sortDoubles(pointLons);
			HeapSort.reverse(pointLons);
			cBuf.addAll(pointLons, pointLats);
			edgeBuf.clear();
			/* West edge */
			edgeBuf.add(blockLats[o], blockLons[o]);
			for (int k = o + 1; k < o + deg; k++) {
				if (depth(blockLons[k], blockLats[k]) > 0)
					edgeBuf.add(blockLats[k], blockLons[k]);
			}
			/* Add points from line segments */
			for (int j = 0; j < segments.length; j++) {
				if (!accepts(segments[j].length))
					continue;
				int min = Math.min(segments[j].offset, threshold);
				double[] xPoly = segments[j].xs;
				double[] yPoly = segments[j].ys;
				byte[] bPoly = segments[j].encoded;
				for (int m = 0; m < yPoly.length; m++) {
					if (yPoly[m] == west) {
						if (bPoly[m] >= min) {
							edgeBuf.add(yPoly[m], xPoly[m]);
						}
					}
				}
			}
			pointLats = new double[edgeBuf.size];
			pointLons = new double[edgeBuf.size];
			edgeBuf.copyTo(pointLats, pointLons);
			/* Sort the edge points in reverse order */
			HeapSort.sortDoubles(pointLons);
			HeapSort.reverse(pointLons);
			cBuf.addAll(pointLats, pointLons);
			/* Close polygon */
			cBuf.add(blockLats[0], blockLons[0]);
			double[] xPoly = new double[cBuf.size];
			double[] yPoly = new double[cBuf.size];
			cBuf.copyTo(xPoly, yPoly);
			return new PolylineData(yPoly, xPoly, -1);
		}
		else
			return cellOutline(tileId, 4);
	}
	
	/** Paints the outline of a cell, or a marker where no data is available */
	private void drawCell(Graphics g, int tileId) {
		MapLoader cell = cache.load(tileId);
		PolylineData poly = null;
		if (cell != null) {
			// Transformable projections use the four-corner outline. Otherwise, cells deeper than
			// the level get the plain outline and the rest are merged with their segments.
			if (Projection.isTransformable(getProjectionMode())) {
				poly = unitCellShape(tileId);
			}
			else {
				/* Creates a polygon from edges */
				if (TileMath.zoomOf(tileId) > level)
					poly = cellOutline(tileId, 4);
				else
					poly = mergeCell(cell);
			}
		}
		if (poly != null) {
			if (fadeMode) {
				/* Background color for the selected cell level */
				int zoom = TileMath.zoomOf(tileId);
				// Same zoom: 256, clamped to 255. One zoom apart: 128. Two or more apart: 0.
				// Coarser cells then get the red bits set and finer ones the green bits. poly is
				// non-null only when cell was loaded, so cell is not null here.
				int n = 256 - Math.abs(level - zoom) * 128;
				n = Math.min(255, Math.max(0, n));
				int fillColor = (n << 16) | (n << 8) | n;
				if (!cell.hasData) {
					/* NoData */
					fillColor = 0xC0C0C0;
				}
				else if (zoom < level) {
					fillColor |= 0xFF0000;
				}
				else if (zoom > level) {
					fillColor |= 0x00FF00;
				}
				g.setColor(fillColor);
				poly.length = -1;
			}
			else
				poly.length = 254;
			drawFilledPolyline(g, poly);
		}
		else {
			double lat = TileMath.getTileNorth(tileId) + TileMath.getTileHeight(tileId) / 2.0;
			double lon = TileMath.getTileWest(tileId) + TileMath.getTileWidth(tileId) / 2.0;
			/* Draw no data symbol at the center of the cell */
			if (depth(lat, lon) <= 0) {
				Landmark mark = new Landmark("NoData", lat, lon, 255);
				drawMarker(g, mark);
			}
		}
	}
	
	/** Level to show maps for */
	public final void setLevel(int level) {
		this.level = Math.max(0, level);
	}
	
	public final void setPerspective(boolean perspective) {
		super.setPerspective(perspective);
		refresh();
	}
	
	public final synchronized void snapToLevel() {
		// Drops the cached range for the center tile at the current level and rebuilds the cell
		// set.
		int locationKey = TileMath.latLonToKey(centerLatitude, centerLongitude, level);
		cache.removeRange(locationKey);
		refresh();
	}
	
	private void updateLevel() {
		int key = TileMath.latLonToKey(centerLatitude, centerLongitude, level);
		// lastKey holds a tile key. A refresh happens only when the center moves into another
		// tile, or the level changes the key.
		if (key != lastKey) {
			lastKey = key;
			refresh();
		}
	}
	
	public final synchronized void refresh() {
		rebuildCells(level);
	}
	
	private void rebuildCells(int level) {
		int[] ids = TileMath.tilesAround(centerLatitude, centerLongitude, level, scaleUnit());
		if (cache instanceof MapStore) {
			// Grid side length: scale unit 2 gives 5 tiles, so 25 is passed.
			int width = 1 + scaleUnit() * 2;
			((MapStore) cache).setCacheCapacity(width * width);
		}
		cells.clear();
		for (int j = 0; j < ids.length; j++) {
			int tileId = ids[j];
			/* Insert all higher-level maps that are cached */
			if (useAncestors) {
				// Keeps the deepest cached ancestor from the level down to zoom 0. Tiles sharing
				// an ancestor store it once, because the Hashtable key repeats.
				for (int k = level; k >= 0; k--) {
					int lowKey = TileMath.toLowerZoom(tileId, k);
					if (cache.hasPrimary(lowKey)) {
						cells.put(new Integer(lowKey), cache.load(lowKey));
						break;
					}
				}
			}
		}
	}
	
	public final boolean hasNoCells() {
		return cells.isEmpty();
	}

	public final void setThreshold(int threshold) {
		// A negative threshold is stored as 0.
		this.threshold = Math.max(0, threshold);
	}
}
