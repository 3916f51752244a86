import java.util.Vector;

/**
 * TileMath converts geographic coordinates into tile indices and back.
 * <p>
 * A tile key holds the tile index in its upper bits and the zoom level in its
 * lowest 4 bits. Latitudes are optionally projected with the mercator
 * projection.
 * </p>
 */

public final class TileMath
{
	/** the highest zoom level, depending on the base zoom */
	private static int maxZoom;

	/** The base zoom level for all the tiles */
	private static int baseZoom;

	/** a flag indicating whether to use mercator projection */
	public static boolean mercator = false;

	/** Hide the constructor */
	private TileMath()
	{

	}

	static
	{
		// Sets maxZoom to 14 before any other method is used.
		setBaseZoom(0);
	}

	private static double toProjected(final double latitude)
	{
		return mercator ? toMercatorDegrees(latitude) : latitude;
	}

	private static double fromProjected(final double latitude)
	{
		return mercator ? fromMercatorDegrees(latitude) : latitude;
	}

	/**
	 * Project the given latitude with the mercator projection.
	 *
	 * @param latitude
	 * @return the mercator projection for the given latitude, scaled to ±90
	 */
	private static double toMercatorDegrees(final double latitude)
	{
		if (latitude == 0)
		{
			return 0;
		}

		double sign = 1;

		final double laty = Math.abs(latitude);

		// This is ln(tan(pi/4 + lat/2)) on the absolute latitude; the sign is restored afterwards.
		final double latt = Math.PI / 4 + Math.toRadians(laty) / 2.0;
		final double ts = Math.tan(latt);
		final double phi = TrigMath.log(ts);

		if (latitude < 0)
		{
			sign = -1;
		}

		final double result = (phi / Math.PI) * sign;

		// Divided by pi, then scaled so that about 85.05 degrees maps to 90. For 45 degrees:
		// ln(tan 67.5) = 0.881, / pi = 0.2805, * 90 = 25.2.
		return result * 90;
	}

	/**
	 * Inverse of {@link #toMercatorDegrees}.
	 *
	 * @param latitude
	 * @return the latitude for the given mercator projection
	 */
	private static double fromMercatorDegrees(final double latitude)
	{
		if (latitude == 0)
		{
			return 0;
		}

		double result;
		// Clamping to ±1 keeps the result within about ±85.05 degrees.
		double aux = Math.max(-1.0, Math.min(1.0, (latitude / 90)));

		if (aux == 0)
		{
			return 0;
		}

		aux = Math.abs(aux);
		aux = aux * Math.PI;
		aux = TrigMath.exp(aux);
		aux = TrigMath.atan(aux);
		aux = aux - Math.PI / 4;
		// 2 * (atan(e^x) - pi/4) equals 2 * atan(e^x) - pi/2. Feeding 25.2 in returns about 45.
		result = Math.toDegrees(aux * 2);

		if (latitude < 0)
		{
			result = -result;
		}

		return result;
	}

	/**
	 * Get the keys of the tiles within the given distance around the lat,lon
	 * position; each tile occurs only once.
	 *
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 * @param distance the distance in tiles
	 * @return the tile keys around the lat,lon position
	 */
	public static int[] tilesAround(final double latitude, final double longitude, final int zoom, final int distance)
	{
		final int zoomLevel = clampZoom(zoom);
		final int relative = distance;

		/* the keys of the tiles found */
		final Vector visited = new Vector();

		/* number of tiles per side */
		final int maxY = tilesPerSide(zoomLevel);
		/* x index of the longitude */
		final int tx = lonToIndex(longitude, zoomLevel);
		/* y index of the latitude */
		final int ty = latToIndex(latitude, zoomLevel);

		// Columns wrap across the date line. Rows outside the grid are skipped, not wrapped.
		for (int x = tx - relative; x <= tx + relative; x++)
		{
			int xb = x;

			/* wrap around the date line */
			if (xb < 0)
			{
				xb += maxY;
			}

			if (xb >= maxY)
			{
				xb -= maxY;
			}

			for (int y = ty - relative; y <= ty + relative; y++)
			{
				if ((y < 0) || y >= maxY)
				{
					continue;
				}

				// tileIndexOf wraps columns again by modulo, so even a distance wider than the
				// grid gives valid columns.
				int encoded = toZoomTile(y, xb, zoomLevel);

				Integer encodedI = new Integer(encoded);

				/* the tile only occurs once */
				if (visited.indexOf(encodedI) == -1)
				{
					visited.addElement(encodedI);
				}
			}
		}

		int[] inttiles = new int[visited.size()];
		int i = 0;
		for (i = 0; i < inttiles.length; i++)
		{
			Integer currentTile = (Integer) visited.elementAt(i);

			inttiles[i] = currentTile.intValue();
		}

		return inttiles;
	}

	/*
	 * encode a row/column pair with the zoom level
	 */
	private static int toZoomTile(final int row, final int column, final int zoomLevel)
	{
		return packWithZoom(tileIndexOf(row, column, zoomLevel), zoomLevel);
	}

	public static int latLonToKey(final double latitude, final double longitude, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		int tile = latLonToTile(latitude, longitude, zoom);
		// Key layout: tile index shifted left 4 bits, with the zoom in the low 4 bits. At zoom 14
		// the index fills 28 bits, so the key can be negative; tileCoords uses >>> to undo this.
		int encoded = tile << 4 | zoom;
		return encoded;
	}

	/* store the zoom level in the lowest 4 bits */
	private static int packWithZoom(final int tile, final int iZoom)
	{
		return tile << 4 | clampZoom(iZoom);
	}

	public static int toLowerZoom(final int encoded, final int lower)
	{
		final int zoom = zoomOf(encoded);
		// The target zoom is clamped to 0..zoom; a target at or above the current zoom returns the
		// key unchanged.
		final int lowZoom = Math.min(zoom, Math.max(0, lower));

		if (zoom == 0)
		{
			return encoded;
		}

		if (zoom == lowZoom)
		{
			return encoded;
		}

		final int maxY = tilesPerSide(zoom);
		// Shifts bind looser than / and %, so row and column are each shifted by the zoom
		// difference. Zoom 5 to 3 turns row 20, column 13 into row 5, column 3.
		return toZoomTile(tileCoords(encoded) / maxY >>> zoom - lowZoom, tileCoords(encoded) % maxY >>> zoom - lowZoom, lowZoom);
	}

	/* get the number of tiles on a single side for a zoom level */
	private static int tilesPerSide(final int iZoom)
	{
		final int zoom = clampZoom(iZoom);

		final int baseTiles = 1 << baseZoom;

		// 2^(baseZoom + zoom) tiles per side; with baseZoom 0 and zoom 3 that is 8.
		return baseTiles << (zoom & 0xF);
	}

	private static int tileIndexOf(final int tiley, final int tilex, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		final int max = tilesPerSide(zoom);
		final int row = Math.min(Math.max(tiley, 0), max - 1);
		// Wraps any column into 0..max-1, for example -1 becomes 7 when max is 8.
		final int column = (tilex % max + max) % max;
		final int index = row * max + column;

		return index;
	}

	/*
	 * Convert a lat/lon position to the tile index for the given zoom level
	 */
	private static int latLonToTile(final double latitude, final double longitude, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		int tilex = lonToIndex(longitude, zoom);
		int tiley = latToIndex(latitude, zoom);
		final int max = tilesPerSide(zoom);
		return (max) * tiley + tilex;
	}

	private static int clampZoom(final int level)
	{
		int zoom = level;

		if (zoom < 0)
		{
			zoom = 0;
		}

		if (zoom > maxZoom)
		{
			zoom = maxZoom;
		}

		return zoom;
	}

	private static int tileCoords(final int tile)
	{
		return tile >>> 4;
	}

	private static int lonToIndex(final double longitude, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		final int maxX = tilesPerSide(zoom);
		/* x index */
		final int tx = (int) Math.floor((longitude + 180) / 360 * maxX);

		return Math.min(Math.max(tx, 0), maxX - 1);
	}

	private static int latToIndex(final double latitude, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		final double projected = toProjected(latitude);
		final int maxY = tilesPerSide(zoom);
		/* y index */
		final int ty = (int) Math.floor((projected + 90) / 180 * maxY);

		return Math.min(Math.max(ty, 0), maxY - 1);
	}

	private static double tileLatitudeAt(final int index, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		final int amax = tilesPerSide(zoom);
		// The index is not clamped; index amax gives the +90 edge before unprojecting.
		final double result = fromProjected(((index) / (double) amax) * 180 - 90);

		return result;
	}

	private static double tileLongitudeAt(final int index, final int iZoom)
	{
		final int zoom = clampZoom(iZoom);
		final int amax = tilesPerSide(zoom);

		return (Math.min(Math.max(index, 0), amax - 1) / (double) amax) * 360 - 180;
	}

	public static double getTileWest(final int tile)
	{
		final int zoom = zoomOf(tile);
		final int tx = tileCoords(tile) % tilesPerSide(zoom);

		return tileLongitudeAt(tx, zoom);
	}

	public static double getTileWidth(final int tile)
	{
		final int zoom = clampZoom(zoomOf(tile));
		final double eastUnit = 360.0 / tilesPerSide(zoom);

		return eastUnit;
	}

	public static double getTileNorth(final int tile)
	{
		final int zoom = zoomOf(tile);
		final int ty = tileCoords(tile) / tilesPerSide(zoom);
		final double northUnit = tileLatitudeAt(ty, zoom);

		return northUnit;
	}

	public static double getTileHeight(final int tile)
	{
		final int zoom = zoomOf(tile);
		final int ty = tileCoords(tile) / tilesPerSide(zoom);
		final double north = tileLatitudeAt(ty, zoom);
		// Row ty + 1 lies at a higher latitude, so the result is positive. Under mercator it
		// varies by row.
		final double south = tileLatitudeAt(ty + 1, zoom);

		return south - north;
	}

	/* the zoom level of the given tile key */
	public static int zoomOf(final int tile)
	{
		return clampZoom(tile & 0xF);
	}

	public static int getMaxZoom()
	{
		return TileMath.maxZoom;
	}

	public static int getBaseZoom()
	{
		return TileMath.baseZoom;
	}

	public static void setBaseZoom(final int zoom)
	{
		baseZoom = zoom;
		/* the highest zoom shrinks with the base zoom */
		maxZoom = 14 - baseZoom;
	}

	public static String toHex(final int index)
	{
		return Integer.toHexString(index);
	}
}
