/*
 * Serves a prebuilt SQLite dictionary shipped as the basept.db asset. openDatabase copies that
 * asset into the app's database directory when the file is missing, and the query methods read the
 * dictionary table into WordEntry arrays of definition, id and favorite flag. searchEntries
 * matches a lowercase, accent-free key against the Name4Search column, toggleFavorite flips the
 * is_favorites flag of one row, and loadFavorites fills the shared entries list that getEntries
 * hands out as an array. The array-returning queries return null instead of an empty array when
 * nothing matches.
 */
package doug.nasc.dspt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DictionaryDatabase extends SQLiteOpenHelper {

    /**
     * Static and set by every constructor call, so databaseFilePath and the copy use the context
     * of the latest instance.
     */
    static Context context;
    public ArrayList<WordEntry> entries;

    public DictionaryDatabase(Context c) {
        super(c, "basept.db", null, 1);
        context=c;
        entries=new ArrayList<WordEntry>();
    }
    /**
     * Both callbacks do nothing, so the helper never creates or changes tables; the dictionary
     * table must already exist in the file.
     */
    @Override public void onCreate(SQLiteDatabase db) {
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String databaseFilePath() {
        return context.getApplicationInfo().dataDir+"/databases/basept.db";
    }

    public void copyDatabaseFromAssets() throws IOException  {
        InputStream inStream = context.getAssets().open("basept.db");
        String dbFilePath = databaseFilePath();
        // mkdir creates only the last directory level, so the app's dataDir itself must already
        // exist.
        File f=new File(context.getApplicationInfo().dataDir+"/databases/");
        if(!f.exists()) {
            f.mkdir();
        }
        // FileOutputStream truncates any existing file, so each copy starts from an empty file.
        OutputStream outStream = new FileOutputStream(dbFilePath);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports the end of the asset; a 2500-byte asset takes
        // reads of 1024, 1024 and 452 bytes.
        while ((length = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, length);
        }
        outStream.flush();
        outStream.close();
        inStream.close();
    }

    public WordEntry[] getAllEntries() {
        String sq="SELECT Definition, _id, is_favorites FROM dictionary order by _id;";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        cursor.moveToFirst();
        db.close();
        String Definition;
        String _id;
        String isFavorite;
        int itemCount=cursor.getCount();
        int ii=0;
        WordEntry[] results=new WordEntry[itemCount];
        // The cursor is walked only when it has rows, because on an empty result moveToFirst
        // leaves no current row to read.
        if (itemCount > 0) {
            do {
                Definition = cursor.getString(cursor.getColumnIndex("Definition"));
                _id = cursor.getString(cursor.getColumnIndex("_id"));
                isFavorite = cursor.getString(cursor.getColumnIndex("is_favorites"));
                results[ii] = new WordEntry(Definition, _id, isFavorite);
                ii++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        // An empty result becomes null, so callers must check for null rather than for a zero
        // length.
        if(itemCount==0){results=null;}
        return results;
    }


    public WordEntry[] searchEntries(String key) {
        // NFD splits accented letters into a base letter plus a combining mark, and the non-ASCII
        // pattern then strips the marks: "Ação" is lowercased to "ação" and ends as "acao".
        final Pattern diacriticoPattern = Pattern.compile("[^\\p{ASCII}]");
        String new_search=Normalizer.normalize(key.toLowerCase(), Normalizer.Form.NFD);
        new_search=diacriticoPattern.matcher(new_search).replaceAll("");
        String sq="SELECT Definition,_id, is_favorites FROM dictionary where ( Name4Search like ? ) order by _id;";
        SQLiteDatabase db=this.getWritableDatabase();
        // The key is bound as a parameter and wrapped in % wildcards, so it matches anywhere in
        // Name4Search; an empty key gives "%%" and matches every row.
        Cursor cursor = db.rawQuery(sq, new String[]{"%"+new_search+"%"});
        cursor.moveToFirst();
        db.close();
        String Definition;
        String _id;
        String isFavorite;
        int itemCount=cursor.getCount();
        int ii=0;
        WordEntry[] results=new WordEntry[itemCount];
        if (itemCount > 0) {
            do {
                Definition = cursor.getString(cursor.getColumnIndex("Definition"));
                _id = cursor.getString(cursor.getColumnIndex("_id"));
                isFavorite = cursor.getString(cursor.getColumnIndex("is_favorites"));
                results[ii] = new WordEntry(Definition, _id, isFavorite);
                ii++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if(itemCount==0){results=null;}
        return results;
    }

    public WordEntry[] getEntries() {
        WordEntry[] results=null;
        // Returns null for an empty list; otherwise a new array holding the same WordEntry objects
        // in list order.
        if(entries.size()>0) {
            results=new WordEntry[entries.size()];
            for(int ii=0;ii<entries.size();ii++) {
                results[ii] = entries.get(ii);
            }
        }
        return results;
    }

    /**
     * Copies the asset only when the file is missing; a failed copy removes any partial file and
     * is thrown on, so the next start copies again.
     */
    public SQLiteDatabase openDatabase() {
        File dbFile =context.getDatabasePath("basept.db");
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets();
            } catch (Exception er) {
                dbFile.delete();
                throw new RuntimeException(er);
            }
        }
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public String toggleFavorite(String selected_id){
        String isFavorite="0";
        String sq="SELECT is_favorites, _id FROM dictionary where _id=?;";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sq, new String[]{selected_id});
        cursor.moveToFirst();
        int _id;
        String storedFavorite;
        // Each matching row is flipped: a stored 1 becomes "0" and any other value becomes "1";
        // the method returns the flag written for the last row, e.g. "0" when a favorite is
        // unmarked.
        do {
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            storedFavorite = ""+cursor.getInt(cursor.getColumnIndex("is_favorites"));
            isFavorite = storedFavorite.equals("1")?"0":"1";
            ContentValues values = new ContentValues();
            values.put("is_favorites",isFavorite);
            // The update targets the row by the integer _id read back from the cursor.
            db.update("dictionary", values, "_id="+_id, null);
        }while(cursor.moveToNext());
        cursor.close();
        db.close();
        return isFavorite;
    }

    public void loadFavorites() {
        // Clearing first makes repeated calls replace the favorites rather than append to them.
        entries.clear();
        // Filters on is_favorites='1', the value toggleFavorite writes when marking a word.
        String sq="SELECT Definition, _id,is_favorites FROM dictionary where is_favorites='1' order by _id;";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        cursor.moveToFirst();
        db.close();
        String Definition;
        String _id;
        String isFavorite;
        if (cursor.getCount() > 0) {
            do {
                Definition = cursor.getString(cursor.getColumnIndex("Definition"));
                _id = cursor.getString(cursor.getColumnIndex("_id"));
                isFavorite = cursor.getString(cursor.getColumnIndex("is_favorites"));
                entries.add(new WordEntry( Definition,_id, isFavorite));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


}
