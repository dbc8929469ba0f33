/*
 * Base for screens with a side drawer. setContentView places each subclass layout inside one
 * shared drawer layout. createNavigationDrawer must run after that and before onPostCreate,
 * because it finds the drawer views and builds the toggle that later lifecycle calls use. The
 * drawer's click handlers start the chosen screen and skip it when the current class has the same
 * name. A static field keeps the most recently created instance and hands it out as the action
 * bar's themed context.
 */
package com.dralavia.telmy.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.News;
import com.dralavia.telmy.activities.account.Login;
import com.dralavia.telmy.activities.account.MyProfile;
import com.dralavia.telmy.activities.account.Settings;
import com.dralavia.telmy.activities.help.Faq;
import com.dralavia.telmy.activities.help.Howto;
import com.dralavia.telmy.activities.help.Support;
import com.dralavia.telmy.activities.shortmessage.Overview;
import com.dralavia.telmy.activities.tariff.Tariffs;
import com.dralavia.telmy.activities.telephonie.Main;

public class TelmyActivityNavigation extends TelmyActivity implements ActionBarDrawerToggle.Delegate {

    /**
     * Static and overwritten by every onCreate, so it holds the latest created instance, which is
     * not always this one.
     */
    protected static TelmyActivityNavigation navigationContext;

    /**
     * Simple class name; the show handlers compare it so that tapping the current screen only
     * closes the drawer.
     */
    protected String className;

    protected static String TAG = "TelmyActivityNavigation";
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * Holds the title shown before the drawer opened, so that closing the drawer can restore it.
     */
    protected String originalTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static context already points here during the
        // base class setup.
        navigationContext = this;
        className = getClass().getSimpleName();
        super.onCreate(savedInstanceState);
    }

    /**
     * Up always goes to Home. CLEAR_TOP with SINGLE_TOP reuses a Home already in the task and
     * removes the screens above it instead of stacking a new one.
     */
    public boolean onNavigateUp() {
        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        return true;
    }

    /**
     * Must follow setContentView, because the views it looks up come from
     * activity_with_navigation.
     */
    public void createNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name,  R.string.app_name) {

            public void onDrawerClosed(View view) {
                Log.i(TAG, "closed");
                // Below API 11 the support action bar title is used; from 11 up, the activity
                // title.
                if (Build.VERSION.SDK_INT < 11) {
                    getSupportActionBar().setTitle(originalTitle);
                } else {
                    setTitle(originalTitle);
                }
            }

            public void onDrawerOpened(View view) {
                Log.i(TAG, "opened");
                if (Build.VERSION.SDK_INT < 11) {
                    // Opening saves the current title and shows the app name; onDrawerClosed puts
                    // the saved title back.
                    originalTitle = getSupportActionBar().getTitle().toString();
                    getSupportActionBar().setTitle(R.string.app_name);
                } else {
                    originalTitle = getTitle().toString();
                    setTitle(R.string.app_name);
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Shows the home button, whose taps arrive in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextViewTelmy username = (TextViewTelmy) findViewById(R.id.username);
        username.setText(Telmy.getUsername());

        // TextView here is this package's subclass, since the same package's class shadows the
        // widget.
        TextView userId = (TextView) findViewById(R.id.userId);
        // Zero-pads the stored id to six digits, e.g. "42" gives "000042" and no stored id
        // "000000". Longer ids print in full.
        userId.setText(getString(R.string.my_profile_customer_no) + " " + String.format("%06d", Long.parseLong("0" + Telmy.getCustomerId())));

        String versionName = Telmy.getApplicationVersionName(Telmy.getContext());
        versionName = "Version: ".concat(versionName);
        TextView appInfo = (TextView) findViewById(R.id.appInfo);
        appInfo.setText(versionName);
    }

    @Override
    public Drawable getThemeUpIndicator() {
        // From API 21, Context.getDrawable is used directly; older versions go through
        // ResourcesCompat with no theme.
        if (Build.VERSION.SDK_INT >= 21) {
            return getDrawable(R.drawable.ic_drawer);
        } else {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_drawer, null);
        }
    }

    @Override
    public Context getActionBarThemedContext() {
        return navigationContext;
    }

    /**
     * This and setActionBarDescription are empty, so the delegate applies no indicator and no
     * description.
     */
    @Override
    public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
    }

    @Override
    public void setActionBarDescription(int contentDescRes) {
    }

    @Override
    public boolean isNavigationVisible() {
        return true;
    }

    /**
     * Needs createNavigationDrawer to have run first, because mDrawerToggle is only set there.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        mDrawerToggle.setDrawerIndicatorEnabled(enable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState matches the indicator to the drawer's restored open or closed state, so the
        // toggle must already exist by this point.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the stored value "1" lets the toggle handle the tap. Any other value, the default
        // "0" included, starts Home for any selected item and still passes the item to super.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Telmy.getContext());
        String onClick = prefs.getString("Navigate","0");

        if(onClick.equals("1")) {
            // Pass the event to ActionBarDrawerToggle, if it returns
            // true, then it has handled the app icon touch event
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            Intent intent = new Intent(getBaseContext(), Home.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Always loads the shared shell layout, then inflates the requested layout with no parent
        // and adds it into content_frame. Because it has no parent, the layout_ attributes of its
        // root are not applied, and the LinearLayout uses default parameters.
        super.setContentView(R.layout.activity_with_navigation);
        View viewCurrent = LayoutInflater.from(this).inflate(layoutResID, null);

        LinearLayout viewFrame = (LinearLayout) findViewById(R.id.content_frame);
        viewFrame.addView(viewCurrent);
    }

    /**
     * The dialpad, history and contacts handlers all open Main with a TYPE extra. Unlike the
     * handlers below, they neither close the drawer nor check the current class.
     */
    public void showDialpad(View view)
    {
        Intent intent = new Intent(getBaseContext(), Main.class);
        intent.putExtra(Main.TYPE, Main.DIALPAD);
        startActivity(intent);
    }

    public void showShortMessages(View view)
    {
        Intent intent = new Intent(getBaseContext(), Overview.class);
        startActivity(intent);
    }

    public void showCallHistory(View view)
    {
        Intent intent = new Intent(getBaseContext(), Main.class);
        intent.putExtra(Main.TYPE, Main.HISTORY);
        startActivity(intent);
    }

    public void showContacts(View view)
    {
        Intent intent = new Intent(getBaseContext(), Main.class);
        intent.putExtra(Main.TYPE, Main.PHONEBOOK);
        startActivity(intent);
    }

    /**
     * Closes the drawer first, then starts Settings only when it is not already the current
     * screen.
     */
    public void showSettings(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("Settings")) {
            Intent intent = new Intent(getBaseContext(), Settings.class);
            startActivity(intent);
        }
    }

    public void showMyProfile(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("MyProfile")) {
            Intent intent = new Intent(getBaseContext(), MyProfile.class);
            startActivity(intent);
        }
    }

    /**
     * Works like showSettings for Support; the handlers for Faq, Howto, Tariffs and News below do
     * the same.
     */
    public void showSupport(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("Support")) {
            Intent intent = new Intent(getBaseContext(), Support.class);
            startActivity(intent);
        }
    }

    public void showFaq(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("Faq")) {
            Intent intent = new Intent(getBaseContext(), Faq.class);
            startActivity(intent);
        }
    }

    public void showHowto(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("Howto")) {
            Intent intent = new Intent(getBaseContext(), Howto.class);
            startActivity(intent);
        }
    }

    public void showTariffs(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("Tariffs")) {
            Intent intent = new Intent(getBaseContext(), Tariffs.class);
            startActivity(intent);
        }
    }

    public void showNews(View view)
    {
        mDrawerLayout.closeDrawers();
        if(!className.equalsIgnoreCase("News")) {
            Intent intent = new Intent(getBaseContext(), News.class);
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation first. Yes closes the drawer, clears the account through Telmy.logout,
     * opens Login and finishes this screen. No only dismisses the dialog.
     */
    public void logout(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_message).setTitle(R.string.logout_title);

        builder.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDrawerLayout.closeDrawers();
                Telmy.logout();
                Intent intent = new Intent(getBaseContext(), Login.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.logout_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showFacebook(View view)
    {
        mDrawerLayout.closeDrawers();
        // getPackageInfo throws when the app is not installed. That exception, or any failure to
        // start the app link, drops to the catch, which opens the web page instead.
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
        }
    }
}
