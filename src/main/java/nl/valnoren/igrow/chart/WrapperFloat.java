package nl.valnoren.igrow.chart;

/**
 * A float that a method can change for its caller.
 */
public class WrapperFloat {
	private float value;

	public WrapperFloat(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
