package doug.nasc.dspt;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import setget.odbcodes.R;

/**
 * Asks for the terms through ConsentManager, then shows the dictionary: a search field, a
 * Favorites button and the list, where a tap marks or unmarks an entry as a favourite.
 */
public class MainActivity extends Activity {

    /**
     * Shown only after the terms are accepted; until then the activity has no layout.
     */
    ConsentManager consentManager;
    DictionaryDatabase dictionary;
    /**
     * Entries behind the list rows in the same order, so a tapped position indexes straight into
     * this array.
     */
    WordEntry[] shown;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        consentManager=new ConsentManager(this);
        // No layout is set here, so the list stays absent until the terms are accepted and
        // startApp builds the screen.
        consentManager.checkConsent();
    }

    /**
     * "NO, Leave." calls this from ConsentManager, so after the usual teardown it leaves the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    public void startApp(){
        setContentView(R.layout.activity_main);
        dictionary=new DictionaryDatabase(this);
        // Copies basept.db from the assets on first run, before any query opens the file.
        dictionary.openDatabase().close();
        list=findViewById(R.id.list);
        // Multiple choice lets every row keep its own check mark, one per favourite.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WordEntry entry=shown[position];
                // toggleFavorite returns the new stored flag, so the entry stays in step with the
                // database without a new query.
                entry.is_favorites=dictionary.toggleFavorite(entry._id);
                list.setItemChecked(position, entry.is_favorites.equals("1"));
            }
        });
        ((EditText)findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String key=s.toString();
                // An empty field lists everything again. Otherwise searchEntries matches without
                // regard to case or accents, so "ACAO" finds "Ação".
                showEntries(key.length()==0?dictionary.getAllEntries():dictionary.searchEntries(key));
            }
        });
        findViewById(R.id.favorites).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getEntries returns what loadFavorites just loaded, so this order is required. It
                // is null when nothing is flagged.
                dictionary.loadFavorites();
                showEntries(dictionary.getEntries());
            }
        });
        showEntries(dictionary.getAllEntries());
    }

    /**
     * Lists the entries, null meaning none, each checked when it is a favourite.
     */
    void showEntries(WordEntry[] found){
        // Null, which an empty table or search gives, becomes an empty array so taps and the loops
        // below need no checks.
        shown=found==null?new WordEntry[0]:found;
        String[] names=new String[shown.length];
        for(int ii=0;ii<shown.length;ii++) {
            names[ii]=shown[ii].Definition;
        }
        // A new adapter clears every check mark, so the loop below marks the favourites again.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for(int ii=0;ii<shown.length;ii++) {
            list.setItemChecked(ii, shown[ii].is_favorites.equals("1"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu item. onOptionsItemSelected does not look at which item was chosen.
        menu.add(R.string.terms);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item reopens the terms. "NO, Leave." withdraws the acceptance and closes the app.
        consentManager.showConsentDialog("NO, Leave.", "YES, Continue.", false);
        return true;
    }
}
