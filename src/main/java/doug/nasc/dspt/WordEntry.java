package doug.nasc.dspt;

/**
 * One row of the dictionary table: its Definition, its _id and its is_favorites flag ("1" or "0").
 */
public class WordEntry {

    public String Definition;
    public String _id;
    /**
     * Kept as stored text. Callers treat only "1" as a favourite.
     */
    public String is_favorites;

    public WordEntry(String definition, String id, String isFavorite) {
        Definition=definition;
        _id=id;
        is_favorites=isFavorite;
    }
}
