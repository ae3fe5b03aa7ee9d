package nl.valnoren.igrow.helpers;

import java.util.Locale;

import nl.valnoren.igrow.R;
import nl.valnoren.igrow.utility.InvalidInputException;

public class SampleHelper {
	/**
	 * The length is in millimetres, e.g. 753 → "75,3 cm" (Dutch locale uses a decimal comma). Zero
	 * or negative gives "-".
	 */
	public static String getSampleLengthFormatted(double length){
		if (length > 0){
			return String.format(new Locale("nl"), "%.1f cm", length / 10.0d);
		}
		else{
			return "-";
		}
	}
	    
    /**
     * Format input string length to millimeters.
     *
     * @param inputString: input string length in centimeters
     *
     * @return length formatted to millimeters, or 0 if the input is not a number
     */
    public static long formatLength(String inputString) {
        long length = 0;
        try {
            // A comma is accepted as the decimal separator, e.g. "75,3" cm → 753 mm.
            length = Math.round(Double.parseDouble(
            		inputString.replace(',', '.')) * 10.0);
        } catch (NumberFormatException e) {
            // Nothing to do
        }
        return length;
    }
    
    /**
     * Format input string weight to grams.
     *
     * @param inputString: input string weight in kilograms
     *
     * @return weight formatted to grams
     */
    public static long formatWeight(String inputString) throws InvalidInputException {
        try {
            long weight = Math.round(Double.parseDouble(
            		inputString.replace(',', '.')) * 1000.0);
            // Results above 500 kg are taken as input already in grams and scaled back, e.g.
            // "3500" → 3500000 → 3500.
            return (weight > 500000) ? weight / 1000 : weight;
        } catch (NumberFormatException e) {
            throw new InvalidInputException(R.string.sample_add_alert_weight_message);
        }
    }
}
