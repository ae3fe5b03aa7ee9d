/*
 * Clips a line segment to an axis-aligned box by treating the segment as start + t·(end − start),
 * with t from 0 to 1. The public clip tests the four box edges in turn through the private static
 * clip, and two WrapperFloat holders carry the visible range [tFirst, tLast] between those calls.
 * The box spans topLeft to bottomRight, with y growing towards bottomRight.
 */
package nl.valnoren.igrow.chart;

public class Line2D {
	private Point2D start;
	private Point2D end;
	
	public Line2D(Point2D start, Point2D end) {
		this.start = start;
		this.end = end;
	}
	
	public Point2D getStart() {
		return start;
	}
	
	public Point2D getEnd() {
		return end;
	}
	
	
	/**
	 * Returns this for a zero-length segment that passes its start point's own box test, a new
	 * clipped copy when part of the segment lies in the box, and null otherwise.
	 */
	public Line2D clip(Point2D topLeft, Point2D bottomRight) {
		float dx = getEnd().getX() - getStart().getX();
		float dy = getEnd().getY() - getStart().getY();
		Line2D line;
		WrapperFloat tFirst = new WrapperFloat(0.0f);
		WrapperFloat tLast = new WrapperFloat(1.0f);
		
		if (dx == 0.0f && dy == 0.0f && getStart().clip(topLeft, bottomRight)) {
			// Return self, entire line is within box
			line = this;
		} else if (clip(topLeft.getX() - getStart().getX(),  dx, tFirst, tLast) &&
			clip(getStart().getX() - bottomRight.getX(), -dx, tFirst, tLast) &&
			clip(topLeft.getY() - getStart().getY(),  dy, tFirst, tLast) &&
			clip(getStart().getY() - bottomRight.getY(), -dy, tFirst, tLast)) {
			// Line intersects box, create a copy and clip it to the box
			line = new Line2D(new Point2D(getStart().getX(), getStart().getY()), new Point2D(getEnd().getX(), getEnd().getY()));

			// The end is clipped first because its formula reads line.getStart(), which must still
			// be the unclipped start. Example: (0,0)→(10,0) in a box with x from 2 to 5 gives
			// tFirst 0.2 and tLast 0.5, so the end x becomes 5 and the start x becomes 2.
			if (tLast.getValue() < 1.0) {
				// Clip end point
				line.getEnd().setX(line.getStart().getX() + tLast.getValue() * dx);
				line.getEnd().setY(line.getStart().getY() + tLast.getValue() * dy);
			}
			if (tFirst.getValue() > 0.0) {
				// Clip start point
				line.getStart().setX(line.getStart().getX() + tFirst.getValue() * dx);
				line.getStart().setY(line.getStart().getY() + tFirst.getValue() * dy);
			}
		} else {
			line = null;
		}
		return line;
	}
	
	// Tests one box boundary and narrows the visible parameter range [tFirst, tLast]
	private static boolean clip(float p, float q, WrapperFloat tFirst, WrapperFloat tLast) {
		boolean retval = true;
		
		// A positive q means the segment enters through this edge, so r can only raise tFirst. A
		// negative q means it leaves through it, so r can only lower tLast. Either test fails once
		// the range is empty.
		if (q > 0) {
			float r = p / q;
			if (r > tLast.getValue()) {
				retval = false;
			} else if (r > tFirst.getValue()) {
				tFirst.setValue(r);
			}
		} else if (q < 0) {
			float r = p / q;
			if (r < tFirst.getValue()) {
				retval = false;
			} else if (r < tLast.getValue()) {
				tLast.setValue(r);
			}
		} else if (p > 0) {
			// q is zero, so the segment runs parallel to this edge. It is rejected only when it
			// lies wholly outside the edge (p > 0).
			retval = false;
		}
		return retval;
	}
	
}
