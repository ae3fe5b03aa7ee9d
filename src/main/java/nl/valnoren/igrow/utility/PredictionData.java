package nl.valnoren.igrow.utility;

/**
 * Reference lengths by age, for predicting adult length from a child's own length: the mean (M)
 * and standard deviation (SD) of length in cm at an age, and the correlation of length at that
 * age with adult length. Dutch figures from the Dutch growth study of 1997, Turkish ones from the
 * Turkish reference of 2008 (for "tr"); tabled by year from 2 to 10, interpolated between.
 */
public class PredictionData {
	public float M;
	public float SD;
	public float correlation;

	private static final float DAYS_PER_YEAR = 365.25f;
	private static final int FIRST_AGE_YEARS = 2;

	// Ages 2, 3, ..., 10 years
	private static final float[] NL_MALE_M = { 91.2f, 99.4f, 106.9f, 114.3f, 121.4f, 128.0f, 134.2f, 140.1f, 145.8f };
	private static final float[] NL_MALE_SD = { 3.4f, 3.9f, 4.3f, 4.7f, 5.0f, 5.4f, 5.8f, 6.1f, 6.5f };
	private static final float[] NL_FEMALE_M = { 89.9f, 98.3f, 106.0f, 113.4f, 120.5f, 127.1f, 133.3f, 139.3f, 145.3f };
	private static final float[] NL_FEMALE_SD = { 3.4f, 3.9f, 4.3f, 4.7f, 5.0f, 5.4f, 5.8f, 6.2f, 6.6f };

	private static final float[] TR_MALE_M = { 88.6f, 97.0f, 104.3f, 111.1f, 117.6f, 123.8f, 129.5f, 134.9f, 140.1f };
	private static final float[] TR_MALE_SD = { 3.3f, 3.7f, 4.1f, 4.5f, 4.9f, 5.3f, 5.7f, 6.0f, 6.3f };
	private static final float[] TR_FEMALE_M = { 87.3f, 95.9f, 103.3f, 110.2f, 116.6f, 122.7f, 128.4f, 134.1f, 140.0f };
	private static final float[] TR_FEMALE_SD = { 3.3f, 3.7f, 4.1f, 4.5f, 4.9f, 5.3f, 5.7f, 6.1f, 6.6f };

	// Correlation of length at these ages with adult length
	private static final float[] MALE_CORRELATION = { 0.74f, 0.76f, 0.77f, 0.78f, 0.79f, 0.80f, 0.80f, 0.80f, 0.79f };
	private static final float[] FEMALE_CORRELATION = { 0.72f, 0.74f, 0.76f, 0.77f, 0.78f, 0.78f, 0.78f, 0.76f, 0.72f };

	public static PredictionData getData(String languageCode, boolean male, int ageDays) {
		boolean turkish = "tr".equalsIgnoreCase(languageCode);
		float[] means = turkish ? (male ? TR_MALE_M : TR_FEMALE_M) : (male ? NL_MALE_M : NL_FEMALE_M);
		float[] deviations = turkish ? (male ? TR_MALE_SD : TR_FEMALE_SD) : (male ? NL_MALE_SD : NL_FEMALE_SD);
		float[] correlations = male ? MALE_CORRELATION : FEMALE_CORRELATION;

		// Position in the table; ages outside 2 to 10 years take the nearest end.
		float position = Math.max(0, Math.min(means.length - 1, ageDays / DAYS_PER_YEAR - FIRST_AGE_YEARS));
		int index = Math.min((int) position, means.length - 2);
		float fraction = position - index;

		PredictionData data = new PredictionData();
		data.M = interpolate(means, index, fraction);
		data.SD = interpolate(deviations, index, fraction);
		data.correlation = interpolate(correlations, index, fraction);
		return data;
	}

	private static float interpolate(float[] table, int index, float fraction) {
		return table[index] + (table[index + 1] - table[index]) * fraction;
	}
}
