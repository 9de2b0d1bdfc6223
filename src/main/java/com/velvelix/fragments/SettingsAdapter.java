/*
 * Builds a fixed list of settings rows and binds each one into a shared row layout, wiring its
 * control to the app configuration or to an action. The constructor fills an ordered list of
 * SettingInfo records once. getView looks up a record by position, hides every control, then shows
 * only the one its settingID calls for. Checkbox rows read their state from AG.getConfig() on each
 * bind and write it back on click. Button rows log out, show statistics or start a delete flow,
 * and the follow row opens two social pages.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvelix.AG;
import com.velvelix.AccountInfo;
import com.velvelix.ConfigInfo;
import com.velvelix.R;
import com.velvelix.Splash;
import com.velvelix.Utilities;

import java.util.ArrayList;

/**
 * Adapter for the settings list; the records never change after construction, so the count and
 * item ids stay fixed while the adapter lives.
 */
class SettingsAdapter extends BaseAdapter {
    /**
     * Row identifiers used by getView's switch; they are not list positions, since display order
     * comes from the add calls in the constructor.
     */
    final int USER = 0;
    final int HQAUDIO = 1;
    final int AUTO_LOCK = 2;
    final int ENABLE_LOCKSCREEN = 3;
    final int WIFIONLY_DOWNLOAD = 4;
    final int DELETE_DOWNLOADS = 5;
    final int DELETE_RINGTONES = 6;
    final int THEME = 7;
    final int HEADSET_INFO = 8;
    final int LASTFM = 9;
    final int FOLLOW_BUTTONS = 10;
    final int VERSION = 11;
    final int DOWNLOAD_STATS = 12;

    /**
     * Only sizes the list's initial capacity; it matches the thirteen records added below but does
     * not limit the list.
     */
    private final int numSettings = 13;

    /**
     * Kept as an Activity rather than a plain Context because the logout handler calls finish()
     * and several handlers start activities from it.
     */
    private Activity context;
    private ArrayList<SettingInfo> settings;

    public SettingsAdapter(Activity context) {
        super();

        this.context = context;
        settings = new ArrayList<SettingsAdapter.SettingInfo>(numSettings);

        // get app version
        PackageManager packageMan = context.getPackageManager();
        // If the package lookup fails, the stack trace is printed and construction goes on with
        // this initial value in the version title.
        String versionName = "";
        try {
            PackageInfo packageInfo = packageMan.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // add default settings
        String user = AccountInfo.GetEmail();
        // Accounts without an email fall back to the nickname with a " (Facebook)" suffix as the
        // label on the user row.
        if (user == null) {
            user = AccountInfo.GetNickname() + " (Facebook)";
        }
        SettingInfo userInfo = new SettingInfo(USER, "Current User", user, false);

        SettingInfo hqAudio = new SettingInfo(HQAUDIO, context.getString(R.string.hqAudioSetting),
                context.getString(R.string.hqAudioDesc), false);

        SettingInfo noAutoLock = new SettingInfo(AUTO_LOCK,
                context.getString(R.string.noAutoLockSetting), context.getString(R.string.noAutoLockDesc), false);

        SettingInfo enableLockscreen = new SettingInfo(ENABLE_LOCKSCREEN,
                context.getString(R.string.lockscreenSettingTitle), context.getString(R.string.lockscreenSettingDesc),
                false);

        SettingInfo wifiOnlyDownload = new SettingInfo(WIFIONLY_DOWNLOAD,
                context.getString(R.string.wifiOnlyDownloadSettingTitle),
                context.getString(R.string.wifiOnlyDownloadSettingDesc), false);

        SettingInfo showDownloadStats = new SettingInfo(DOWNLOAD_STATS,
                context.getString(R.string.downloadStatsSettingTitle),
                context.getString(R.string.downloadStatsSettingDesc), false);

        SettingInfo deleteDownloads = new SettingInfo(DELETE_DOWNLOADS,
                context.getString(R.string.deleteDownloadsSettingTitle),
                context.getString(R.string.deleteDownloadsSettingDesc), false);

        SettingInfo deleteRingtones = new SettingInfo(DELETE_RINGTONES,
                context.getString(R.string.deleteRingtoneSettingTitle),
                context.getString(R.string.deleteRingtoneSettingDesc), false);

        SettingInfo themes = new SettingInfo(THEME, context.getString(R.string.themeSettingTitle),
                context.getString(R.string.themeSettingDesc), false);

        SettingInfo remoteControls = new SettingInfo(HEADSET_INFO,
                context.getString(R.string.remoteControlEnabledTitle),
                context.getString(R.string.remoteControlEnabledDesc), false);

        SettingInfo lastFM = new SettingInfo(LASTFM, context.getString(R.string.lastFMSettingTitle),
                context.getString(R.string.lastFMSettingDesc), false);

        // A null description makes getView hide the description view for this row.
        SettingInfo followButtons = new SettingInfo(FOLLOW_BUTTONS, context.getString(R.string.followMessageTitle),
                null, false);

        // The license text is the only description flagged for HTML, so it is the only one
        // rendered with clickable links.
        SettingInfo versionInfo = new SettingInfo(VERSION, "Version " + versionName, context.getString(R.string.license),
                true);

        // Insertion order sets display order: DOWNLOAD_STATS (id 12) is added sixth, so it appears
        // at position 5, between the Wi-Fi and delete-downloads rows.
        settings.add(userInfo);
        settings.add(hqAudio);
        settings.add(noAutoLock);
        settings.add(enableLockscreen);
        settings.add(wifiOnlyDownload);
        settings.add(showDownloadStats);
        settings.add(deleteDownloads);
        settings.add(deleteRingtones);
        settings.add(themes);
        settings.add(remoteControls);
        settings.add(lastFM);
        settings.add(followButtons);
        settings.add(versionInfo);
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int index) {
        return settings.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id; hasStableIds can return true only because the list is
        // never reordered or changed after the constructor.
        return index;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // A recycled row may still carry another setting's controls, listeners and visibility, so
        // everything below is reset or set again on every bind.
        View v = view;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.setting_list_item, null);
        }

        final SettingInfo info = (SettingInfo)getItem(index);

        TextView name = (TextView)v.findViewById(R.id.settingName);
        TextView desc = (TextView)v.findViewById(R.id.settingDesc);
        View settingControl = v.findViewById(R.id.settingControl);

        final CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkBox);
        // All three controls start hidden, and the switch reveals at most one of them for the row.
        checkbox.setVisibility(View.GONE);

        Button button = (Button)v.findViewById(R.id.button);
        button.setVisibility(View.GONE);
        // Enabled again, since the ringtones row disables it after a delete.
        button.setEnabled(true);

        Spinner spinner = (Spinner)v.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);

        // Shown by default; the switch's default branch hides it again for rows with no control
        // (user info is excluded; version, Last.fm, headset and follow rows are hidden).
        settingControl.setVisibility(View.VISIBLE);

        name.setText(info.settingName);

        if (info.settingDesc == null)
            desc.setVisibility(View.GONE);
        else {
            desc.setVisibility(View.VISIBLE);
            // Plain text unless the record asks for HTML.
            if (!info.linkify) {
                desc.setText(info.settingDesc);
            }
            else {
                desc.setText(Html.fromHtml(info.settingDesc));
                // Links in HTML text are only tappable once a LinkMovementMethod is set on the
                // view.
                desc.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Fetched on each bind, so checkbox and spinner states reflect the current configuration
        // when rows scroll back into view.
        final ConfigInfo config = AG.getConfig();

        switch (info.settingID) {
        case THEME:
            spinner.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> themes = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, ConfigInfo.THEMES);
            themes.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(themes);
            // Preselects the theme that the configuration reports as current before the listener
            // is attached.
            spinner.setSelection(config.getCurrentThemeIndex());
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Passes the chosen position, for example 2 for the third entry of THEMES,
                    // along with the activity to the configuration.
                    config.setTheme(position, context);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            break;

        case USER:
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.logoutButton);
            // Logs out first, then closes this activity and starts the splash screen, so the user
            // returns to the app's entry point with no session.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // log out
                    AG.getInstance().logout();

                    // remove this activity
                    context.finish();

                    // restart the application at the splash screen
                    context.startActivity(new Intent(context, Splash.class));
                }
            });
            break;

        case HQAUDIO:
            checkbox.setVisibility(View.VISIBLE);
            // Checked state is set from config before the new listener is attached, so rebinding a
            // recycled row does not write a stale value.
            checkbox.setChecked(config.getUseHQAudio());
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the checkbox has already toggled, so isChecked()
                    // gives the new value to store.
                    config.setUseHQAudio(((CheckBox)v).isChecked());
                }
            });
            break;

        case AUTO_LOCK:
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked(config.getNoAutoLock());
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.setNoAutoLock(((CheckBox)v).isChecked());
                }
            });
            break;

        case ENABLE_LOCKSCREEN:
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked(config.getEnableLockscreen());
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.setEnableLockscreen(((CheckBox)v).isChecked());
                }
            });
            break;

        case WIFIONLY_DOWNLOAD:
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked(config.getWifiOnlyDownload());
            checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the captured row checkbox rather than the click argument; both refer
                    // to the same view in this listener.
                    config.setWifiOnlyDownload(checkbox.isChecked());
                }
            });
            break;

        case DOWNLOAD_STATS:
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.show);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands off to a utility that shows the offline statistics for this activity.
                    Utilities.showOfflineStats(context);
                }
            });
            break;

        case DELETE_DOWNLOADS:
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.delete);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog is not cancelable, so it closes only through Yes or No; only Yes
                    // clears the downloads.
                    builder.setMessage(R.string.deleteDownloadsWarning).setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clears every download through the app's shared download
                                    // manager.
                                    AG.getInstance().getDownloadManager().clearAllDownloads(context);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // Shown through the app's own dialog helper rather than builder.show().
                    Utilities.showAgDialog(builder);
                }
            });
            break;

        case DELETE_RINGTONES:
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.delete);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: the version check, then ownership of the ringtone
                    // add-on, which shows a purchase dialog when missing; only then are ringtones
                    // deleted.
                    if (Utilities.checkMinVersion(context)) {
                        if (!AccountInfo.hasPurchasedAddon("com.velvelix.addons.ringtone")) {
                            Utilities.showPremiumAddonsDialog(context);
                        }
                        else {
                            if (Utilities.deleteAllAGRingtones(context)) {
                                // Disables the button only when deletion reports success, so a
                                // failed delete can be retried. This state lives on the view, and
                                // getView enables the button again when the row is recycled.
                                v.setEnabled(false);
                            }
                        }
                    }
                }
            });
            break;

        default:
            settingControl.setVisibility(View.GONE);
            break;
        }

        // The follow group lives in the shared row layout, so it is shown for the follow row and
        // hidden on every other row, including recycled ones.
        View group = v.findViewById(R.id.followButtons);
        if (info.settingID == FOLLOW_BUTTONS) {
            group.setVisibility(View.VISIBLE);

            ImageView fb = (ImageView)v.findViewById(R.id.fbButton);
            fb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the page in whatever app handles ACTION_VIEW for this URI.
                    Uri uri = Uri.parse("http://touch.facebook.com/exampleapp");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });

            ImageView twitter = (ImageView)v.findViewById(R.id.twitterButton);
            twitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as the Facebook button, pointed at the Twitter page.
                    Uri uri = Uri.parse("http://mobile.twitter.com/exampleapp");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });

        }
        else
            group.setVisibility(View.GONE);

        // The same view, possibly recycled, is returned with its controls rebound for this row.
        return v;
    }

    /**
     * One row's data: the id chooses the control in getView, the name is the title, and the
     * description may be null.
     */
    private class SettingInfo {
        public int settingID;
        public String settingName;
        public String settingDesc;
        /**
         * When true the description is parsed as HTML and its links are made clickable; only the
         * version row sets it.
         */
        public boolean linkify;

        public SettingInfo(int id, String name, String desc, boolean linkify) {
            settingID = id;
            settingName = name;
            settingDesc = desc;
            this.linkify = linkify;
        }
    }

}
