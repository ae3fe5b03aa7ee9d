/*
 * Caches the list of sources in a static field shared across the process. The list is filled from
 * ServerHelper.getSources on first use, and lookups by id are served from it. getSources fetches
 * only while the cache is empty, so lookups keep retrying the fetch until some sources have
 * arrived.
 */
package nl.valnoren.igrow.map;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import nl.valnoren.igrow.helpers.DatabaseHelper;
import nl.valnoren.igrow.helpers.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceList {
    private static ArrayList<Source> sources = new ArrayList<Source>();
    private static Context _context;

    public static void setSources(Context context){
        // The static context is replaced on every call and is used to open the database through
        // DatabaseHelper.
        _context = context;
        try {
            JSONArray jsonarray = ServerHelper.getSources(
                    DatabaseHelper.getDatabaseHelper(_context).getWritableDatabase());

            // Cleared only after the fetch returns, so an IOException keeps the previous sources.
            sources.clear();

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                int id = jsonobj.optInt("id");
                // Null or absent strings become empty strings, and a missing id becomes 0.
                String name = jsonobj.isNull("name") ? "" : jsonobj.optString("name");
                String description = jsonobj.isNull("description") ? "" : jsonobj.optString("description");
                String webUrl = jsonobj.isNull("web_url") ? "" : jsonobj.optString("web_url");

                Source source = new Source(id, name, description, webUrl);
                sources.add(source);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Source> getSources(Context context) {
        if (sources.isEmpty())
            setSources(context);
        return sources;
    }
    
    public static Source getSourceWithId(int id, Context context) {
    	for(Source s: getSources(context))
    		if (s.id == id){
    			return s;
    		}
    	return null;
    }
}
