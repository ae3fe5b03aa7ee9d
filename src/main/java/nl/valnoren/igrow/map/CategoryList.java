/*
 * Keeps one process-wide list of categories in a static field, rebuilt from a JSON array by
 * setCategories and read by index or by id. Every caller gets the same list object, so a later
 * setCategories changes what earlier callers hold.
 */
package nl.valnoren.igrow.map;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList {
    private static ArrayList<Category> categories = new ArrayList<Category>();

    public static ArrayList<Category> getCategories() {
        return categories;
    }
    public static Category getCategory(int index) {
        return categories.get(index);
    }
    public static Category getCategoryById(int id) {
        // Linear scan that returns the first category with this id, or null.
        for (Category cat : categories)
            if (cat.id == id)
                return cat;
        return null;
    }

    public static void setCategories(JSONArray jsonarray, Context context){
        // Clearing first means categories absent from the new array disappear. An element lacking
        // id, name or color is skipped with a printed stack trace, and the remaining elements are
        // still added.
        categories.clear();
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject jsonobj;
            try {
                jsonobj = jsonarray.getJSONObject(i);
                int id = jsonobj.getInt("id");
                String name = jsonobj.getString("name");
                String color = jsonobj.getString("color");

                Category cat = new Category(id, name, color, context);
                categories.add(cat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
