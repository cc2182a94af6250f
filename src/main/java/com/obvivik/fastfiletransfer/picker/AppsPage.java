/*
 * Lists the user-installed apps on the device as rows with a checkbox, so their package files can
 * be picked for sending. A background task asks the PackageManager for installed applications,
 * drops system apps, sorts the rest by label ignoring case, and hands the list to the UI thread,
 * which swaps it in and ends the loading state. Each row maps its app to a FileSendingDataSource
 * for the app's public source file and adds it to, or removes it from, the hosting PickerDialog's
 * shared selection. The list's scroll position is saved and restored under the
 * "apps_layout_manager" key.
 */
package com.obvivik.fastfiletransfer.picker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsPage extends PickerPage {

    private AppsAdapter adapter;
    /**
     * Starts empty and is replaced in one step by the loader's result, so the adapter shows zero
     * rows until loading finishes.
     */
    private List<AppInfo> apps = new ArrayList<AppInfo>();

    public AppsPage(PickerDialog host) {
        super(host);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.data_picker_page_apps);
    }

    @Override
    public void onCreate(Bundle savedState) {
        adapter = new AppsAdapter();
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context));
        setEmptyText(R.string.data_picker_page_generic_empty);
        // The loading flag is cleared only in AppsLoader.showApps once the background query
        // returns.
        setLoading(true, true);
        new AppsLoader().execute();

        if (savedState != null) {
            // Reads the same key that onSaveInstanceState writes.
            getRecyclerView().getLayoutManager().onRestoreInstanceState(savedState.getParcelable("apps_layout_manager"));
        }
    }

    @Override
    public void refresh() {
        // PickerDialog refreshes every tab, including ones whose onCreate has not run yet, so the
        // adapter can still be null here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        //Save the scroller position
        if (getRecyclerView() != null) {
            // The guard skips saving when the page's RecyclerView does not exist.
            out.putParcelable("apps_layout_manager", getRecyclerView().getLayoutManager().onSaveInstanceState());
        }
    }

    private class AppsLoader extends AsyncTask<Void, Void, List<AppInfo>> {

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            // Built locally and only published in onPostExecute, so the background thread never
            // touches the page's shared list.
            List<AppInfo> apps = new ArrayList<AppInfo>();

            PackageManager pm = context.getPackageManager();

            for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                //Skip all apps installed to the system
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    continue;
                }

                String name = info.loadLabel(pm).toString();
                Drawable icon = info.loadIcon(pm);

                // Stays empty when getPackageInfo throws NameNotFoundException, so the row then
                // shows a blank version.
                String version = "";
                try {
                    version = context.getPackageManager().getPackageInfo(info.packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                    //Ignore ex, use empty value
                }

                AppInfo app = new AppInfo(name, info, icon, version);

                apps.add(app);
            }

            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // Orders by label only, ignoring case; for example "camera" sorts before
                    // "Maps".
                    return lhs.label.compareToIgnoreCase(rhs.label);
                }
            });

            return apps;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            // onPostExecute runs on the UI thread, so the list swap and adapter notification
            // happen on the thread that owns the views.
            showApps(result);
        }

        protected void showApps(List<AppInfo> apps) {
            AppsPage.this.apps = apps;
            setLoading(false, false);
            adapter.notifyDataSetChanged();
        }
    }

    private class AppInfo {
        String label;
        ApplicationInfo info;
        Drawable icon;
        String version;

        public AppInfo(String label, ApplicationInfo info, Drawable icon, String version) {
            this.label = label;
            this.info = info;
            this.icon = icon;
            this.version = version;
        }
    }

    private class AppsAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Toggles the empty-text view as a side effect each time the RecyclerView asks for the
            // count.
            setEmptyVisible(apps.size() == 0);
            return apps.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            View v = inflater.inflate(R.layout.data_picker_dialog_app_row, viewGroup, false);

            return new AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawViewHolder, int i) {
            final AppInfo app = apps.get(i);
            final AppViewHolder viewHolder = (AppViewHolder) rawViewHolder;

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking anywhere on the row toggles the checkbox, which fires the listener
                    // below just as a direct tap would.
                    viewHolder.checkBox.performClick();
                }
            });

            // The listener reads the app from the tag rather than capturing it, so a recycled
            // holder always acts on the app it is currently bound to.
            viewHolder.checkBox.setTag(app);
            // Clearing the old listener first stops setChecked from firing add or remove calls
            // while the row only restores its state.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(hasSource(toSource(app).getUri()));
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppInfo app = (AppInfo) buttonView.getTag();

                    if (isChecked) {
                        host.addSource(toSource(app));
                    } else {
                        // toSource builds a new object on every call, so removal looks up the
                        // stored source by its URI and passes that instance to the host.
                        host.removeSource(findSource(toSource(app).getUri()));
                    }
                }
            });

            viewHolder.nameView.setText(app.label);
            viewHolder.icon.setImageDrawable(app.icon);
            viewHolder.packageNameView.setText(app.info.packageName);
            viewHolder.versionView.setText(app.version);
            // Shows the formatted byte length of the app's public source file; File.length gives 0
            // when the file cannot be read.
            viewHolder.sizeView.setText(FormatUtils.formatSize(new File(app.info.publicSourceDir).length()));

            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }

        private SendingDataSource toSource(AppInfo app) {
            // Two calls for the same app produce distinct objects that share the same file path.
            return new FileSendingDataSource(new File(app.info.publicSourceDir));
        }

        private class AppViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView nameView, packageNameView;
            private TextView versionView, sizeView;
            public CheckBox checkBox;

            public AppViewHolder(View v) {
                super(v);

                icon = v.findViewById(R.id.application_icon);
                nameView = v.findViewById(R.id.application_name);
                packageNameView = v.findViewById(R.id.application_package_name);
                versionView = v.findViewById(R.id.application_version);
                sizeView = v.findViewById(R.id.application_size);
                checkBox = v.findViewById(R.id.selected_box);
            }
        }
    }
}
