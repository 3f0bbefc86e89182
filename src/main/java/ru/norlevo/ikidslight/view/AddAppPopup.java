/*
 * Lists the packages not yet allowed, and on a tap stores the chosen one under the current
 * FolderActivity category, adds it to the open folder and removes it from the grid so it cannot be
 * added twice. The context passed in must be a FolderActivity, because the click handler casts it
 * to one.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.List;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.adapter.AppListAdapter;
import ru.norlevo.ikidslight.helper.PackageHelper;

public class AddAppPopup extends BaseDialog {

    private List<String> mApp ;


    public AddAppPopup(final Context context) {
        super(context, R.layout.add_app_popup);
        
        mApp = PackageHelper.getNotAllowedPackageList(mContext);
        
        GridView appGridView = (GridView) findViewById(R.id.appListGridView);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.add_app_popup_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        final AppListAdapter adapter = new AppListAdapter(context, mApp);
        appGridView.setAdapter(adapter);
        
        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mApp, which matches the adapter's order because the adapter
                // was built from that list.
                ru.norlevo.ikidslight.data.Package pack = new ru.norlevo.ikidslight.data.Package(mApp.get(position), FolderActivity.getCategory());
                
                PackageHelper.addPackage(pack);
                
                // Добавление пакета на активную папку
                ((FolderActivity)context).addPackage(pack);
                ((FolderActivity)context).reloadFolderInfo();
                adapter.removeItem(position);
            }
        });

    }
}
