/*
 * Shows recent apps in a RecyclerView from the results list, which setAll replaces wholesale. Each
 * row sets its name and tag at once, then fetches its icon from the launcher icon cache on an IO
 * thread and posts the bitmap back to the main thread. A tap launches the app through the
 * Launcher. A long press opens a popup offering app details settings and, for non-system packages,
 * uninstall. The onKeyBoardHide callback runs after each of these actions.
 */
package com.welrovan.smart.android.search.vm

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.LauncherAppState
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.search.model.AppModel

class HistoryAppAdapter constructor(val activity: Launcher, val onKeyBoardHide: () -> Unit) :
    RecyclerView.Adapter<HistoryAppAdapter.Companion.AppViewHolder>() {

    /**
     * Backing list read directly by getItemCount and onBindViewHolder, so any change made outside
     * setAll also needs a notify call.
     */
    val results: MutableList<AppModel> = arrayListOf()

    companion object {
        class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val appName: TextView = itemView.findViewById(R.id.item_app_name)
            val appIcon: ImageView = itemView.findViewById(R.id.item_app_icon)

            /**
             * Reads the shared launcher icon cache by component; bind calls it from an IO thread,
             * not the main thread.
             */
            fun getIcon(componentName: ComponentName): Bitmap {
                val iconCache = LauncherAppState.getInstance().iconCache
                return iconCache.getIconByComponent(
                    componentName
                )
            }

            fun bind(model: AppModel) {
                appName.text = model.displayName
                // Stores the item info on the row view as its tag.
                itemView.tag = model.info

                // Load the icon off the main thread, then show it on the main thread
                AppExecutors.executeOnIoThread {
                    val bitmap = getIcon(model.info.componentName)
                    AppExecutors.executeOnMainThread {
                        appIcon.setImageBitmap(bitmap)
                    }
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view =
            activity.layoutInflater.inflate(R.layout.item_app_horizontal, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val model = results[position]
        holder.bind(model)

        holder.itemView.setOnClickListener { view ->
            activity.launchApp(model.info, view)
            // Hides the keyboard 360 ms later on the main looper rather than right after the
            // launch call returns.
            Handler(Looper.getMainLooper()).postDelayed( {
                onKeyBoardHide.invoke()
            }, 360 )
        }

        holder.itemView.setOnLongClickListener { view ->
            val popupMenu = buildPopupMenu(view, model)
            // Returns true for any item, so the menu treats every click as handled.
            popupMenu.setOnMenuItemClickListener { item ->
                if (item != null) {
                    if (item.itemId == R.id.item_app_details) {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", model.info.componentName.packageName, null)
                        )
                        // The details screen is started for a result with request code 112.
                        Utilities.startActivityForResultSafely(activity, intent, 112)
                        onKeyBoardHide.invoke()
                    } else if (item.itemId == R.id.item_app_uninstall) {
                        // Any exception thrown while building or starting the delete intent is
                        // swallowed, and the keyboard is then left as it was.
                        try {
                            val intent = Intent(
                                Intent.ACTION_DELETE,
                                Uri.fromParts(
                                    "package",
                                    model.info.componentName.packageName,
                                    null
                                )
                            )
                            Utilities.startActivitySafely(activity, intent)
                            onKeyBoardHide.invoke()
                        } catch (_: Exception) {
                        }
                    }
                }
                true
            }
            popupMenu.show()
            // Returning true consumes the long press, so the plain click listener doesn't also
            // fire.
            true
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    fun setAll(models: List<AppModel>) {
        println("Recent App updated ${models.size}")
        results.clear()
        // With an empty list the rows are simply cleared; notifyDataSetChanged then redraws every
        // row.
        if (models.isNotEmpty())
            results.addAll(models)
        notifyDataSetChanged()
    }

    fun buildPopupMenu(parentView: View, model: AppModel): PopupMenu {
        val popupMenu = PopupMenu(activity, parentView)
        popupMenu.menuInflater.inflate(R.menu.menu_item_app_history, popupMenu.menu)
        try {
            // Throws NameNotFoundException when the package isn't installed, in which case the
            // uninstall item keeps its visibility from the inflated menu.
            val appInfo = activity.packageManager.getApplicationInfo(
                model.info.componentName.packageName, 0
            )
            // Only non-system apps can be uninstalled
            if (0 == appInfo.flags and ApplicationInfo.FLAG_SYSTEM) {
                // The item is shown only when the FLAG_SYSTEM bit is clear; a system app's nonzero
                // masked flags leave it as inflated.
                val menuItem = popupMenu.menu.findItem(R.id.item_app_uninstall)
                if (menuItem != null) {
                    menuItem.isVisible = true
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return popupMenu
    }
}
