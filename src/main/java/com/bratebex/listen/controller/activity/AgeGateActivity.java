package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date-of-birth check before adult content. Returns RESULT_OK with "showName" when the user is 18
 * or over. Back, home and "go back" all return RESULT_CANCELED.
 */
public class AgeGateActivity extends ListenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.age_gate);

        if ((app == null) || !app.frameworkInitialised) return;

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_age_gate_page"));

        // Look up appStation record for id
        StationListItem station = listenApp.appStationsFeed.getStationListItem(getIntent().getStringExtra("stationId"));
        if (station != null) {
            StationItem stationItem = listenApp.initFeed.getStation(station.stationCode);
            if (stationItem != null) {
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackgroundDrawable(new ColorDrawable(Color.parseColor(stationItem.getColor())));
            }
        }

        ImageView logoView = (ImageView)findViewById(R.id.imgLogo);

        try {
            GlideApp.with(thisActivity)
                    .load(listenApp.getSplashLogoUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(logoView);
        } catch (Exception ignore) {
            // If Glide throws, the logo is cleared instead of crashing the screen.
            logoView.setImageBitmap(null);
        }

        TextView infoText = (TextView) findViewById(R.id.txtAgeGateInfo);
        infoText.setText(getIntent().getStringExtra("adultsOnlyMessage"));

        GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance();

        NumberPicker day = (NumberPicker)findViewById(R.id.numAgeDay);
        day.setMinValue(1);
        // 31 is allowed for every month. Calendar is lenient by default, so 31 February rolls into
        // March.
        day.setMaxValue(31);
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        NumberPicker month = (NumberPicker)findViewById(R.id.numAgeMonth);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(calendar.get(Calendar.MONTH) + 1);

        NumberPicker year = (NumberPicker)findViewById(R.id.numAgeYear);
        // Years run from 1900 to this year. All pickers start at today's date.
        year.setMinValue(1900);
        year.setMaxValue(calendar.get(Calendar.YEAR));
        year.setValue(calendar.get(Calendar.YEAR));

        ((TextView) findViewById(R.id.txtAgeGateInstructions)).setText(listenApp.getLanguageString("age_gate_instructions"));
        ((Button) findViewById(R.id.btnEnter)).setText(listenApp.getLanguageString("age_gate_enter"));
        ((TextView) findViewById(R.id.txtAgeGateUnder18Info)).setText(listenApp.getLanguageString("age_gate_under_18"));
        ((Button) findViewById(R.id.btnGoBack)).setText(listenApp.getLanguageString("age_gate_go_back"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActionBarInit() {
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        }

    }

    /*
     * Option Menu
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.clear();
        return true;
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Native Navigation
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Button Listeners
     */

    public void onEnterButtonListener(final View v) {
        NumberPicker day = (NumberPicker)findViewById(R.id.numAgeDay);
        NumberPicker month = (NumberPicker)findViewById(R.id.numAgeMonth);
        NumberPicker year = (NumberPicker)findViewById(R.id.numAgeYear);

        Calendar date = Calendar.getInstance();
        // The month picker is 1-based, Calendar months are 0-based
        date.set(year.getValue() + 18, month.getValue() - 1, day.getValue());
        Date now = new Date();
        Date then = date.getTime();

        // Is age 18 or over? (the 18th birthday itself counts)
        if (!then.after(now)) {
            // Stored so other code can tell the check has passed.
            listenApp.settings.set("AgeOver18", true);
            listenApp.settings.save();

            Intent intent = new Intent();
            intent.putExtra("showName", getIntent().getStringExtra("showName"));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Under 18: the form is swapped for the notice and no result is set until the user
            // goes back.
            findViewById(R.id.lytAgeGate).setVisibility(View.GONE);
            findViewById(R.id.lytAgeGateUnder18).setVisibility(View.VISIBLE);
        }
    }

    public void onGoBackButtonListener(final View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
