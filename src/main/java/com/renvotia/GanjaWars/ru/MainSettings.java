package com.renvotia.GanjaWars.ru;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings screen. Its preferences live in the default SharedPreferences, where
 * GanjaWars, UpdateGameData and UpdateGameNotify read them.
 */
public class MainSettings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
