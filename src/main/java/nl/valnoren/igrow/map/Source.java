/*
 * Holder for one source's id, name, description and web URL, as built by SourceList from server
 * data.
 */
package nl.valnoren.igrow.map;

public class Source {
    public int id;
    public String name;
    public String description;
    public String weburl;

    public Source(int id, String name, String description, String weburl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.weburl = weburl;
    }
}
