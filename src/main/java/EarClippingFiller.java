/*
 * Fills a polygon, given as parallel x and y arrays, on a Graphics by cutting it into triangles. A
 * stack holds the polygons still to process. Each pass takes the vertex with the smallest x and
 * its two neighbours. If no other vertex lies inside that triangle, the triangle is filled and the
 * vertex removed. Otherwise the polygon is split along the diagonal to an enclosed vertex, and
 * both halves are pushed.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Polygon filler implementing ear clipping.
 */
public final class EarClippingFiller {
	
	private EarClippingFiller() {
		;
	}
	
	public static void fillPolygon(Graphics g, int[] cX, int[] cY) {
		Stack poly = new Stack();
		/* Order of popping is reversed */
		poly.push(cY);
		// y is pushed before x so that each pair of pops yields x first, then its matching y.
		poly.push(cX);
		while (!poly.isEmpty()) {
			/* x coords */
			int[] x = (int[]) poly.pop();
			/* y coords */
			int[] y = (int[]) poly.pop();
			while (x.length > 2) {
				int index = indexOfMin(x);
				int next = (index + 1) % x.length;
				// This is the previous vertex with wrap-around, so index 0 gives x.length - 1.
				int last = ((index <= 0 ? x.length : index) - 1);
				/* Set when another vertex lies inside the triangle */
				boolean enclosesVertex = false;
				int notch = -1;
				if (x.length > 3) {
					for (int j = 0; j < x.length; j++) {
						if (j == index || j == next || j == last)
							continue;
						if (pointInTriangle(x[j], y[j], x[index], y[index], x[next], y[next], x[last], y[last])
								&& (!enclosesVertex || x[j] < x[notch])) {
							enclosesVertex = true;
							notch = j;
						}
					}
				}
				/* Split the polygon at the enclosed vertex */
				if (enclosesVertex) {
					int[][][] split = splitPolygon(x, y, index, notch);
					int[][] poly1 = split[0];
					int[][] poly2 = split[1];
					poly.push(poly1[1]);
					poly.push(poly1[0]);
					poly.push(poly2[1]);
					poly.push(poly2[0]);
					// The current arrays are dropped, and both halves are handled when they are
					// popped.
					break;
				}
				else {
					g.fillTriangle(x[index], y[index], x[next], y[next], x[last], y[last]);
					/* Remove the clipped corner */
					int[][] clip = removeVertex(x, y, index);
					x = clip[0];
					y = clip[1];
				}
			}
		}
	}
	
	private static boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
		// The bounding-box rejection is strict, so a point lying on the box border is never
		// counted as inside.
		if (px <= min3(ax, bx, cx) || px >= max3(ax, bx, cx) || py <= min3(ay, by, cy) || py >= max3(ay, by, cy))
			return false;
		boolean f1 = sameSide(px, py, ax, ay, bx, by, cx, cy);
		if (!f1)
			return false;
		boolean f2 = sameSide(px, py, bx, by, ax, ay, cx, cy);
		if (!f2)
			return false;
		boolean f3 = sameSide(px, py, cx, cy, ax, ay, bx, by);
		if (!f3)
			return false;
		if (f1 && f2 && f3)
			return true;
		else
			return false;
	}
	
	private static int[][][] splitPolygon(int[] cX, int[] cY, int a, int b) {
		// Example: with length 6, a = 1 and b = 4, c1 takes indices 1..4 (length 4) and c2 takes
		// 4, 5, 0, 1 (length 6 - 4 + 2 = 4); both halves share a and b.
		int c1Len = b < a ? cX.length - a + b : b - a;
		c1Len++;
		int c2Len = cX.length - c1Len + 2;
		int[][] c1 = new int[2][c1Len];
		int[][] c2 = new int[2][c2Len];
		int index1 = a;
		/* Extract two polygons from the current one by cutting along the diagonal */
		for (int i = 0; i < c1Len; i++) {
			index1 = (a + i) % cX.length;
			c1[0][i] = cX[index1];
			c1[1][i] = cY[index1];
		}
		int index2 = b;
		for (int i = 0; i < c2Len; i++) {
			index2 = (b + i) % cX.length;
			c2[0][i] = cX[index2];
			c2[1][i] = cY[index2];
		}
		int[][][] result = new int[2][][];
		result[0] = c1;
		result[1] = c2;
		return result;
	}
	
	private static int[][] removeVertex(int[] cX, int[] cY, int index) {
		int[] nx = new int[cX.length - 1];
		int[] ny = new int[cY.length - 1];
		int[][] poly = new int[2][];
		poly[0] = nx;
		poly[1] = ny;
		int len = nx.length - index;
		System.arraycopy(cX, 0, nx, 0, index);
		System.arraycopy(cX, index + 1, nx, index, len);
		System.arraycopy(cY, 0, ny, 0, index);
		System.arraycopy(cY, index + 1, ny, index, len);
		return poly;
	}
	
	private static int indexOfMin(int[] cX) {
		int index = 0;
		int min = cX[0];
		for (int i = 1; i < cX.length; i++) {
			if (cX[i] < min) {
				index = i;
				min = cX[index];
			}
		}
		return index;
	}
	
	private static boolean sameSide(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// This multiplies the cross products of point 1 and point 2 against the line from point 3
		// to point 4; zero or positive means the same side or on the line.
		long cp1 = (long) ((x1 - x3) * (y4 - y3) - (x4 - x3) * (y1 - y3)) * ((x2 - x3) * (y4 - y3) - (x4 - x3) * (y2 - y3));
		return cp1 >= 0;
	}
	
	private static int min3(int a, int b, int c) {
		int min = a;
		if (b < min)
			min = b;
		if (c < min)
			min = c;
		return min;
	}
	
	private static int max3(int a, int b, int c) {
		int max = a;
		if (b > max)
			max = b;
		if (c > max)
			max = c;
		return max;
	}
	
}
