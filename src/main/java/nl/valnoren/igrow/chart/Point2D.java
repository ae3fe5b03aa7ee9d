package nl.valnoren.igrow.chart;

public class Point2D {
	private float x;
	private float y;

	public Point2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	/**
	 * True when this point lies in the box, edges included. topLeft holds the smaller x and y.
	 */
	public boolean clip(Point2D topLeft, Point2D bottomRight) {
		return x >= topLeft.getX() && x <= bottomRight.getX() && y >= topLeft.getY() && y <= bottomRight.getY();
	}
}
