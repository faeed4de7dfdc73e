package com.welrovan.smart.android.search.vm

import android.provider.Settings
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.BaseModel

/** Settings screens of the device, found by name; each id is the Settings action that opens it. */
class SettingsProvider : Provider<BaseModel>() {
    /**
     * Each id is a Settings intent action, so the id alone can open the screen; labels come from
     * resources on every reload.
     */
    override suspend fun loadModels(): ArrayList<BaseModel> = arrayListOf(
        BaseModel(Settings.ACTION_WIFI_SETTINGS, context.getString(R.string.settings_wifi)),
        BaseModel(Settings.ACTION_BLUETOOTH_SETTINGS, context.getString(R.string.settings_bluetooth)),
        BaseModel(Settings.ACTION_DISPLAY_SETTINGS, context.getString(R.string.settings_display)),
        BaseModel(Settings.ACTION_SOUND_SETTINGS, context.getString(R.string.settings_sound)),
        BaseModel(Settings.ACTION_APPLICATION_SETTINGS, context.getString(R.string.settings_apps))
    )
}
