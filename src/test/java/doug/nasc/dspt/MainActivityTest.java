/*
 * Drives MainActivity under Robolectric and checks the terms dialog, search, favourites and the
 * empty-table case. Each test builds a fresh activity and idles the main looper, then either
 * answers the latest AlertDialog or presets OKTERMO in the GDPR preferences so the dictionary
 * screen opens without a dialog. Listed rows are read back from the adapter and compared with ALL.
 * The favourite tests also read rows back through a second DictionaryDatabase, so they check what
 * was stored, not only which rows are checked.
 */
package doug.nasc.dspt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import setget.odbcodes.R;

/** The jobs of the app, each run through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The full listing in display order; the tests refer to rows by index, e.g. ALL[1], ALL[3] and
     * ALL[4] are the three that contain "ação".
     */
    static final String[] ALL = {"Abacaxi: fruta tropical de casca áspera", "Ação: ato ou efeito de agir",
            "Café: bebida feita de grãos torrados", "Coração: órgão que bombeia o sangue",
            "Educação: processo de ensinar e aprender", "Maçã: fruto da macieira",
            "Pão: alimento feito de farinha e água", "Sabiá: ave canora do Brasil"};

    /**
     * The preferences the tests preset and inspect through the OKTERMO key.
     */
    SharedPreferences gdpr() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
    }

    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper within half a second, so anything scheduled during
        // start has happened before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    MainActivity startAccepted() {
        // Uses commit, which writes synchronously, so the flag is in place before the activity
        // starts.
        gdpr().edit().putBoolean("OKTERMO", true).commit();
        return start();
    }

    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets the button's handlers run before the test asserts on their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String[] listed(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        String[] rows = new String[list.getCount()];
        for (int ii = 0; ii < rows.length; ii++) {
            // Adapter items are the Definition strings that showEntries passes to the
            // ArrayAdapter.
            rows[ii] = (String) list.getItemAtPosition(ii);
        }
        return rows;
    }

    void tap(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // The view is null because the click listener only uses the position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void firstLaunchShowsTermsAndYesStartsTheDictionary() {
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        // The terms text must carry exactly one link span.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        // No list exists yet because startApp only runs after the terms are accepted.
        assertNull(activity.findViewById(R.id.list));

        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(gdpr().getBoolean("OKTERMO", false));
        assertArrayEquals(ALL, listed(activity));
    }

    @Test
    public void firstLaunchNoLeavesWithoutTheDictionary() {
        MainActivity activity = start();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The default is true, so a false result means false was actually stored.
        assertFalse(gdpr().getBoolean("OKTERMO", true));
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.list));
    }

    @Test
    public void laterLaunchSkipsTheTerms() {
        MainActivity activity = startAccepted();
        // Null means this test never showed a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.findViewById(R.id.list));
    }

    @Test
    public void menuShowsTermsAgainYesKeepsTheScreenNoLeaves() {
        MainActivity activity = startAccepted();
        ((EditText) activity.findViewById(R.id.search)).setText("café");
        MenuItem terms = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals(activity.getString(R.string.terms), terms.getTitle().toString());
        activity.onOptionsItemSelected(terms);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(gdpr().getBoolean("OKTERMO", false));
        assertFalse(activity.isFinishing());
        // After YES, the "café" filter is still applied, so only ALL[2] is listed.
        assertArrayEquals(new String[]{ALL[2]}, listed(activity));

        activity.onOptionsItemSelected(terms);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(gdpr().getBoolean("OKTERMO", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchIgnoresCaseAndAccents() {
        MainActivity activity = startAccepted();
        EditText search = activity.findViewById(R.id.search);
        String[] acao = {ALL[1], ALL[3], ALL[4]};
        // "Ação" and "ACAO" must both match ALL[1], ALL[3] and ALL[4].
        search.setText("Ação");
        assertArrayEquals(acao, listed(activity));
        search.setText("ACAO");
        assertArrayEquals(acao, listed(activity));
        search.setText("xyz");
        // A search with no matches gives an empty list, not an error.
        assertEquals(0, listed(activity).length);
        search.setText("");
        assertArrayEquals(ALL, listed(activity));
    }

    @Test
    public void tapTogglesTheStoredFavourite() {
        MainActivity activity = startAccepted();
        ListView list = activity.findViewById(R.id.list);
        // Row 1 is ALL[1], which the later assertion expects to have _id "2".
        tap(activity, 1);
        assertTrue(list.isItemChecked(1));
        DictionaryDatabase stored = new DictionaryDatabase(activity);
        stored.loadFavorites();
        assertEquals("2", stored.getEntries()[0]._id);

        tap(activity, 1);
        assertFalse(list.isItemChecked(1));
        stored.loadFavorites();
        // Once no row is flagged, getEntries returns null, not an empty array.
        assertNull(stored.getEntries());
    }

    @Test
    public void favoritesButtonListsFlaggedRowsInOrder() {
        MainActivity activity = startAccepted();
        activity.findViewById(R.id.favorites).performClick();
        // No rows are flagged before the first tap.
        assertEquals(0, listed(activity).length);

        ((EditText) activity.findViewById(R.id.search)).setText("");
        // Rows are flagged in the order 5 then 2, but the favourites list comes back as 2 then 5,
        // which is table order.
        tap(activity, 5);
        tap(activity, 2);
        activity.findViewById(R.id.favorites).performClick();
        assertArrayEquals(new String[]{ALL[2], ALL[5]}, listed(activity));
    }

    @Test
    public void getAllEntriesIsNullOnAnEmptyTable() {
        DictionaryDatabase empty = new DictionaryDatabase(RuntimeEnvironment.getApplication());
        // Creates the dictionary table with no rows, so getAllEntries has nothing to return.
        empty.getWritableDatabase().execSQL(
                "CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, Definition TEXT, Name4Search TEXT, is_favorites TEXT)");
        assertNull(empty.getAllEntries());
    }
}
