/*
 * Holds a map category's id, name and colour string. It creates its PoisList on the first
 * getPoisList call and returns that same list afterwards; the stored Context is handed to the
 * list.
 */
package nl.valnoren.igrow.map;

import android.content.Context;

public class Category {
    public int id;
    public String name;
    public String color;
    private Context _context;
    public PoisList poisList = null;

    public Category(int id, String name, String color, Context context) {
        this.id = id;
        this.name = name;
        this.color = color;
        _context = context;
    }

    public PoisList getPoisList() {
        if (poisList == null)
            poisList = new PoisList(id, _context);
        return poisList;
    }
}
