/*
 * Gates app start on a stored consent flag: checkConsent waits half a second, then either starts
 * the app through the activity or shows a non-cancelable dialog holding the text of a raw
 * resource. The flag lives under the key OKTERMO in the private GDPR preferences; the dialog's
 * buttons write it and isTermsAccepted reads it back.
 */
package doug.nasc.dspt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.odbcodes.R;

public class ConsentManager {

    ArrayList<String> euCountryCodes = new ArrayList<>(Arrays.asList(new String[]{"AT","AUT","BE","BEL","BG","BGR","HR","HRV","CY","CYP","CZ","CZE","DK","DNK","EE","EST","FI","FIN","FR","FRA","DE","DEU","GR","GRC","HU","HUN","IS","ISL","IE","IRL","IT","ITA","LV","LVA","LI","LIE","LT","LTU","LU","LUX","MT","MLT","NL","NLD","NO","NOR","PL","POL","PT","PRT","RO","ROU","SK","SVK","SI","SVN","ES","ESP","SE","SWE","GB","GBR"}));
    /**
     * Created with the no-argument constructor, so posted runnables run on the looper of the
     * thread that builds this object.
     */
    Handler handler = new Handler();

    MainActivity activity;
    public ConsentManager(MainActivity mainActivity){
        activity=mainActivity;
    }

    /**
     * Returns false until a value has been written, so on a first run checkConsent shows the
     * dialog.
     */
    public boolean isTermsAccepted(){
        SharedPreferences setting=activity.getSharedPreferences("GDPR",Context.MODE_PRIVATE);
        return setting.getBoolean("OKTERMO",false);
    }
    public void setTermsAccepted(boolean accepted){
        SharedPreferences setting=activity.getSharedPreferences("GDPR",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=setting.edit();
        editor.putBoolean("OKTERMO",accepted);
        // commit writes synchronously, so a read right after this sees the new value.
        editor.commit();
    }

    public void showConsentDialog(String noLabel, String yesLabel, boolean proceed){
        // Any exception, such as a failure reading the resource, ends the method without showing a
        // dialog.
        try {
            InputStream inputStream = activity.getResources().openRawResource(R.raw.consent);
            // The buffer is sized from available(), and the whole resource is read in one call and
            // decoded with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String consentText = new String(buffer);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(activity.getString(R.string.app_name));
            // Not cancelable, so the back button and outside touches don't dismiss it and only the
            // two buttons close it.
            alert.setCancelable(false);
            TextView txt = new TextView(activity);
            txt.setPadding(5, 0, 4, 0);
            txt.setGravity(Gravity.CENTER);
            txt.setText(consentText);
            // The span copy replaces the plain text set just above; Linkify marks web URLs, and
            // LinkMovementMethod makes those spans respond to taps.
            SpannableString spanString = new SpannableString(consentText);
            Linkify.addLinks(spanString, Linkify.WEB_URLS);
            txt.setText(spanString);
            txt.setMovementMethod(LinkMovementMethod.getInstance());
            alert.setView(txt);
            alert.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A refusal is stored as false, so the next checkConsent shows the dialog
                    // again.
                    setTermsAccepted(false);
                    activity.onDestroy();
                }
            });
            alert.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setTermsAccepted(true);
                    // With proceed false the choice is only saved and the app is not started.
                    if (proceed) {
                        activity.startApp();
                    }
                }
            });
            alert.show();
        }catch(Exception ee){}
    }


    public void checkConsent(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after checkConsent on the handler's thread; with consent already
                // stored it skips the dialog entirely.
                if(!isTermsAccepted()) {
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else {
                    activity.startApp();
                }
            }
        }, 500);
    }
}
