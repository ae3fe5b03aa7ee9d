/*
 * Talks to a JSON HTTP API through the Apache HttpClient and returns parsed results. Each public
 * method builds a URL from the configured server name, the API_V4 segment and a command path, sets
 * an Accept header and, where needed, a JSON body; most also add a Basic Authorization header
 * built from the UUID in t_configuration. executeRequest turns any status other than 200 into an
 * IOException. parseEntity reads the body into one string that callers parse as a JSONArray or
 * JSONObject. Every call blocks on the network in the caller's thread.
 */
package nl.valnoren.igrow.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import nl.valnoren.igrow.ApplicationSettings;
import nl.valnoren.igrow.utility.CurrentLocation;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the connection with the server
 */
public class ServerHelper {
    // Server communication
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Inserted after the server name, so every request goes to server/API_V4/command.
     */
    private static final String API_HTTP_VERSION_4 = "API_V4";
    private static final String API_HTTP_VERSION_CURRENT = API_HTTP_VERSION_4;

    /**
     * Commands are appended after the version segment and sometimes combined, e.g.
     * categories/7/pois for the points of category 7.
     */
    private static final String COMMAND_CATEGORIES_GET = "categories";
    private static final String COMMAND_POINTS_GET = "pois";
    private static final String COMMAND_SOURCES_GET = "sources";
    private static final String COMMAND_DATA_REPLACE = "account/data";
    private static final String COMMAND_LOCATION_ADD = "account/location";
    /**
     * Used both as pois/{id}/myrating for reading and as pois/myrating for rating, where the id
     * travels in the body.
     */
    private static final String COMMAND_RATING_GET = "myrating";
    private static final String COMMAND_REPORT_GET = "report";

    /**
     * Returns a fresh builder ending in a slash so callers only append the command; a server name
     * S gives "S/API_V4/".
     */
    private static StringBuilder buildBaseRequestUrl() {
        return new StringBuilder().append(ApplicationSettings.getServerName())
                .append("/").append(API_HTTP_VERSION_CURRENT).append("/");
    }

    private static void addCommonHeaders(HttpRequestBase httpRequest) {
        httpRequest.setHeader("Accept", "application/json");
    }

    private static void addAuthenticationHeaders(HttpRequestBase httpRequest,
			SQLiteDatabase database) {
        // Reads the first row only. The table must hold a row, which onCreate inserts when the
        // database is created.
        Cursor configuration = database.rawQuery("SELECT * FROM t_configuration", new String[]{});
        configuration.moveToFirst();

        // Get credentials
        long uuidMsb = configuration.getLong(configuration.getColumnIndex("uuid_msb"));
        long uuidLsb = configuration.getLong(configuration.getColumnIndex("uuid_lsb"));
        configuration.close();

        // Add headers
        String key = String.valueOf(uuidMsb) + ":" + String.valueOf(uuidLsb);
        httpRequest.setHeader("Authorization", "Basic " +
                Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));
    }

    private static void addEntity(HttpEntityEnclosingRequestBase httpRequest, JSONObject data)
            throws UnsupportedEncodingException {
        httpRequest.setHeader ("Content-type", "application/json");
        // The JSON text is sent encoded as UTF-8.
        httpRequest.setEntity(new StringEntity(data.toString(), CHARSET_NAME));
    }

    private static HttpResponse executeRequest(HttpRequestBase httpRequest) throws IOException {
    	// A new client is created for every request, so connections are not shared between calls.
    	HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
    	// Only exactly 200 counts as success; any other status, including 201 or 204, becomes an
    	// IOException carrying the status line, so callers never parse a failed response.
    	if (httpResponse.getStatusLine().getStatusCode() == 200) {
    		return httpResponse;
    	} else {
    		throw new IOException(httpResponse.getStatusLine().toString());
    	}
    	
    }

    private static String parseEntity(HttpResponse httpResponse) throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        InputStream inputStream = entity.getContent();

        // Parse entity
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHARSET_NAME));
        StringBuilder responseBuilder = new StringBuilder();
        String line;

        // Lines are joined without separators; JSON cannot hold raw line breaks inside strings, so
        // dropping them does not change the parsed value.
        while ((line = reader.readLine()) != null){
            responseBuilder.append(line);
        }

        // Close connection
        inputStream.close();
        // Releases the underlying connection once the body has been fully read.
        entity.consumeContent();

        return responseBuilder.toString();
    }

    /**
     * GETs categories/{categoryId}/pois; a body that is not a JSON array throws JSONException.
     */
    public static JSONArray getPois(int categoryId, SQLiteDatabase database)
            throws IOException, JSONException {

        // Building request
        StringBuilder stringBuilder = buildBaseRequestUrl()
                .append(COMMAND_CATEGORIES_GET).append("/").append(categoryId)
                .append("/").append(COMMAND_POINTS_GET);
        HttpGet httpGet = new HttpGet(stringBuilder.toString());
        addCommonHeaders(httpGet);
        addAuthenticationHeaders(httpGet, database);

        // Execute request
        HttpResponse httpResponse = executeRequest(httpGet);

        // Get JSON entity
        String entity = parseEntity(httpResponse);
        return new JSONArray(entity);
    }

    /**
     * GETs categories and returns the body as a JSON array.
     */
    public static JSONArray getCategories(SQLiteDatabase database)
            throws IOException, JSONException {

        // Building request
        StringBuilder stringBuilder = buildBaseRequestUrl()
                .append(COMMAND_CATEGORIES_GET);
        HttpGet httpGet = new HttpGet(stringBuilder.toString());
        addCommonHeaders(httpGet);
        addAuthenticationHeaders(httpGet, database);

        // Execute request
        HttpResponse httpResponse = executeRequest(httpGet);

        // Get JSON entity
        String entity = parseEntity(httpResponse);
        return new JSONArray(entity);
    }
    
    /**
     * GETs sources and returns the body as a JSON array.
     */
    public static JSONArray getSources(SQLiteDatabase database) throws UnknownHostException, IOException, JSONException {
    	
    	// Building request
        StringBuilder stringBuilder = buildBaseRequestUrl().append(COMMAND_SOURCES_GET);
        HttpGet httpGet = new HttpGet(stringBuilder.toString());
        addCommonHeaders(httpGet);
        addAuthenticationHeaders(httpGet, database);

        // Execute request
        HttpResponse httpResponse = executeRequest(httpGet);

        // Get JSON entity
        String entity = parseEntity(httpResponse);
        return new JSONArray(entity);
        
    }
    
    public static void addLocation(SQLiteDatabase database) throws IOException, JSONException{
    	
    	// When no location is known, nothing is sent and the method returns normally.
    	if (CurrentLocation.getCurrentLocation() != null){
    		// Rounded to one decimal degree, about 11 km of latitude: 52.3731 becomes
    		// round(523.731) = 524, then 52.4.
    		Double myLat = Math.round(CurrentLocation.getCurrentLocation().getLatitude() * 10d)/10d;
			Double myLng = Math.round(CurrentLocation.getCurrentLocation().getLongitude() * 10d)/10d;
			
    		JSONObject jsonObj = new JSONObject();
    		// Device clock time in milliseconds.
    		jsonObj.accumulate("timestamp", System.currentTimeMillis());
    		jsonObj.accumulate("latitude", myLat);
    		jsonObj.accumulate("longitude", myLng);
    		
    		StringBuilder stringBuilder = buildBaseRequestUrl().append(COMMAND_LOCATION_ADD);
            HttpPost httpPost = new HttpPost(stringBuilder.toString());
            addCommonHeaders(httpPost);
            addAuthenticationHeaders(httpPost, database);
            addEntity(httpPost, jsonObj);
        
            // Execute request
            executeRequest(httpPost);
    	}
    
    }
    
    /**
     * Collects every child with its samples and predictions into one JSON document holding the
     * UUID pair and three flat arrays, then PUTs it to account/data. Each child costs two extra
     * queries.
     */
    public static void sendAllData(SQLiteDatabase database) throws UnknownHostException, IOException, JSONException{
    	
    	// Initialization
			JSONArray children = null, samples = null, predictions = null;
			long uuid_msb = 0, uuid_lsb = 0;
			
			// Get credentials from DB
			Cursor configuration;
			configuration = database.rawQuery("SELECT * FROM t_configuration", new String[]{});
			configuration.moveToFirst();
			uuid_msb = configuration.getLong(configuration.getColumnIndex("uuid_msb"));
			uuid_lsb = configuration.getLong(configuration.getColumnIndex("uuid_lsb"));
			configuration.close();
			
    		
    		JSONObject data = new JSONObject();
    		data.accumulate("uuid_msb", uuid_msb);
            data.accumulate("uuid_lsb", uuid_lsb);
            
            children = new JSONArray();
            samples = new JSONArray();
            predictions = new JSONArray();
            
            // Add the final list elements
            data.put("children", children);
            data.put("samples", samples);
            data.put("predictions", predictions);
            
            // Get children
        	Cursor child;
        	child = database.rawQuery("SELECT * FROM t_child", new String[]{});
        	while (child.moveToNext()){
        		// The child's _id is sent both as "id" and as child_id on its samples and
        		// predictions, which links the flat arrays.
        		long child_id = child.getLong(child.getColumnIndex("_id"));

        		JSONObject childJsonObj = new JSONObject();
            	childJsonObj.accumulate("id", 				child_id);
            	childJsonObj.accumulate("male", 			child.getInt(child.getColumnIndex("male")));
            	childJsonObj.accumulate("birth", 			child.getLong(child.getColumnIndex("birth")));
            	childJsonObj.accumulate("language_id", 		child.getString(child.getColumnIndex("language_id")));
            	childJsonObj.accumulate("mother_length", 	child.getInt(child.getColumnIndex("mother_length")));
            	childJsonObj.accumulate("father_length", 	child.getInt(child.getColumnIndex("father_length")));
            	childJsonObj.accumulate("gestation_weeks", 	child.getInt(child.getColumnIndex("gestation_weeks")));
            	childJsonObj.accumulate("gestation_days", 	child.getInt(child.getColumnIndex("gestation_days")));
            	// Always false; this value is not read from the table.
            	childJsonObj.accumulate("downsyndrome", false);

            	children.put(childJsonObj);
        		
            	
            	// Get sample for this child
            	Cursor sample;
            	sample = database.rawQuery("SELECT * FROM t_sample WHERE child_id = ?", new String[]{child_id+""});
            	while (sample.moveToNext()){
    				JSONObject sampleJsonObj = new JSONObject();
    				sampleJsonObj.accumulate("timestamp", 	sample.getLong(sample.getColumnIndex("timestamp")));
                    sampleJsonObj.accumulate("child_id", 	child_id );
                    sampleJsonObj.accumulate("source", 		sample.getInt(sample.getColumnIndex("source")));
                    sampleJsonObj.accumulate("length", 		sample.getInt(sample.getColumnIndex("length")));
                    sampleJsonObj.accumulate("weight", 		sample.getInt(sample.getColumnIndex("weight")));
                    // Sent as the string "true" when the column is 1 and "false" otherwise, not as
                    // a JSON boolean.
                    sampleJsonObj.accumulate("breastfed", 	sample.getInt(sample.getColumnIndex("breastfed")) == 1 ? "true":"false");
                    
                    samples.put(sampleJsonObj);
            	}
            	sample.close();
            	
            	
            	// Get prediction for this child
            	Cursor prediction;
            	prediction = database.rawQuery("SELECT * FROM t_prediction WHERE child_id = ?", new String[]{child_id+""});
            	while (prediction.moveToNext()){
    				JSONObject predictionJsonObj = new JSONObject();
    				predictionJsonObj.accumulate("timestamp", 	prediction.getLong(prediction.getColumnIndex("timestamp")));
    				predictionJsonObj.accumulate("child_id", 	child_id );
    				// Column names are renamed for the server: sample_length to child_length,
    				// sample_age to age_days, sample_prediction to prediction_by_child,
    				// parent_prediction to prediction_by_parents.
    				predictionJsonObj.accumulate("child_length",prediction.getInt(prediction.getColumnIndex("sample_length")));
    				predictionJsonObj.accumulate("age_days", 	prediction.getInt(prediction.getColumnIndex("sample_age")));
    				predictionJsonObj.accumulate("prediction_by_child", 
    									prediction.getInt(prediction.getColumnIndex("sample_prediction")));
    				predictionJsonObj.accumulate("mother_length", 
    				    				prediction.getInt(prediction.getColumnIndex("mother_length")));
    				predictionJsonObj.accumulate("father_length", 
    									prediction.getInt(prediction.getColumnIndex("father_length")));
					predictionJsonObj.accumulate("prediction_by_parents", 
	    									prediction.getInt(prediction.getColumnIndex("parent_prediction")));

    				
	                predictions.put(predictionJsonObj);
    				
            	}
            	prediction.close();
        		
        	}
        	child.close();
            
    		// Building request
            StringBuilder stringBuilder = buildBaseRequestUrl().append(COMMAND_DATA_REPLACE);
            HttpPut httpPut = new HttpPut(stringBuilder.toString());
            addCommonHeaders(httpPut);
            // No Authorization header is added here; the credentials travel in the body as
            // uuid_msb and uuid_lsb.
            addEntity(httpPut, data);
    		
            // Execute request
            executeRequest(httpPut);
        
    }
    
    /**
     * GETs pois/{poi_id}/myrating for the current account.
     */
    public static JSONObject getUsersOwnRating(int poi_id, SQLiteDatabase database) 
    				throws UnknownHostException, IOException, JSONException {
		
		// Building request
		StringBuilder stringBuilder = buildBaseRequestUrl()
		        .append(COMMAND_POINTS_GET).append("/").append(String.valueOf(poi_id))
		        .append("/").append(COMMAND_RATING_GET);
		HttpGet httpGet = new HttpGet(stringBuilder.toString());
		addCommonHeaders(httpGet);
		addAuthenticationHeaders(httpGet, database);
		
		// Execute request
		HttpResponse httpResponse = executeRequest(httpGet);
		
		// Get JSON entity
		String entity = parseEntity(httpResponse);
		JSONObject json_myRating;
		
		// An empty or "null" response yields an empty JSON object
		if (entity == null || entity.isEmpty() || entity.equals("null")){
			json_myRating = new JSONObject();
		}
		else {
			json_myRating = new JSONObject(entity);
		}
		
		return json_myRating;
		
	}
    
    /**
     * PUTs poi_id and rating in the JSON body to pois/myrating.
     */
    public static void rateAPoi(int poi_id, int rating, SQLiteDatabase database) 
    				throws UnknownHostException, IOException, JSONException {
    	
    	// Building request
        StringBuilder stringBuilder = buildBaseRequestUrl()
                .append(COMMAND_POINTS_GET).append("/")
                .append(COMMAND_RATING_GET);

        JSONObject data = new JSONObject();
        data.accumulate("poi_id",         poi_id);
        data.accumulate("rating",         rating);
        
        HttpPut httpPut = new HttpPut(stringBuilder.toString());
        addCommonHeaders(httpPut);
        addAuthenticationHeaders(httpPut, database);
        addEntity(httpPut, data);
        
		// Execute request
		executeRequest(httpPut);
		
    }
    
    /**
     * POSTs poi_id and the message text to pois/report.
     */
    public static void reportAPoi(int poi_id, String message, SQLiteDatabase database) 
    				throws UnknownHostException, IOException, JSONException {
    	
    	// Building request
        StringBuilder stringBuilder = buildBaseRequestUrl()
                .append(COMMAND_POINTS_GET).append("/")
                .append(COMMAND_REPORT_GET);

        JSONObject data = new JSONObject();
        data.accumulate("poi_id",         poi_id);
        data.accumulate("message",        message);
        
        HttpPost httpPost = new HttpPost(stringBuilder.toString());
        addCommonHeaders(httpPost);
        addAuthenticationHeaders(httpPost, database);
        addEntity(httpPost, data);
        
		// Execute request
		executeRequest(httpPost);
		
    }
    
}
