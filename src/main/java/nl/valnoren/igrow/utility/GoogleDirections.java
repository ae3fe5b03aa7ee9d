package nl.valnoren.igrow.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Length of the walking route between two points, from a directions web service.
 */
public class GoogleDirections {
	/**
	 * The service's address; the system property igrow.directions points it elsewhere, e.g. at a
	 * server on this machine.
	 */
	private static String getBaseUrl() {
		return System.getProperty("igrow.directions", "https://maps.googleapis.com");
	}

	/**
	 * The walking route's length in km; any failure throws.
	 */
	public static double getDistance(double fromLat, double fromLng, double toLat, double toLng) throws Exception {
		URL url = new URL(String.format(Locale.US, "%s/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=walking",
				getBaseUrl(), fromLat, fromLng, toLat, toLng));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			JSONObject distance = new JSONObject(body.toString()).getJSONArray("routes").getJSONObject(0)
					.getJSONArray("legs").getJSONObject(0).getJSONObject("distance");
			return distance.getDouble("value") / 1000.0;
		} finally {
			connection.disconnect();
		}
	}
}
