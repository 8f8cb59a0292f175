/*
 * Lists the people one folder is shared with by the current user, and lets the user share that
 * folder with another email address or stop an existing share. The folder name arrives as an
 * intent extra and is used to filter the pending and active shared-folder lists cached on
 * Main.getSongs() into sharedByMeFolders, which the adapter displays. refreshUI rebuilds that list
 * from the cached lists only, while refresh first reloads those lists from SBCloudLogin.instance.
 * Tapping a row opens a stop-sharing dialog, and the share menu item opens the static email
 * dialog; both call refresh afterwards.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.directorysync.sbcloud.SBSharedFolder;
import com.zenrolia.songbook.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SharedFolderActivity extends AppCompatActivity {
    /**
     * Intent extra key for the folder name; the name becomes the title and the filter in
     * refreshUI.
     */
    static final  String SHARED_FOLDER = "SHARED_FOLDER";

    private String sharedFolder = "";
    private ArrayAdapter<SBSharedFolder> listadapter;

    /**
     * The adapter displays this list, so refreshUI clears and refills it in place instead of
     * replacing it.
     */
    List<SBSharedFolder> sharedByMeFolders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedFolder = getIntent().getStringExtra(SHARED_FOLDER);
        ListView listView = new ListView(this);
        // The id lets getListView find this view again later.
        listView.setId(android.R.id.list);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp);
        setContentView(listView);
        setTitle(sharedFolder);

        // This must come before refreshUI, which calls notifyDataSetChanged on listadapter.
        listadapter = new SharedCategoryAdapter(this, sharedByMeFolders);

        listView.setAdapter(listadapter);

        // Fills rows from the cached lists without contacting the cloud; onResume reloads them
        // afterwards.
        refreshUI();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view,
                                    int position, long id) {
                // position indexes sharedByMeFolders directly, because that is the list the
                // adapter shows.
                final SBSharedFolder folder = sharedByMeFolders.get(position);
                deleteSharingFolder(folder);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload is posted to the list view's queue rather than run inside onResume itself.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Offers a single Stop Sharing button; pending shares and accepted shares are removed through
     * different SBCloudLogin calls, and then the lists are reloaded.
     */
    private void deleteSharingFolder(final SBSharedFolder folder) {
        final  AlertDialog.Builder builder = new AlertDialog.Builder(SharedFolderActivity.this);
        builder.setTitle(folder.name)
                .setMessage(getString(R.string.SharedWith)+" "+folder.getLongUserName())
                .setNegativeButton(R.string.StopSharing, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (folder.pending) {
                            SBCloudLogin.instance.deletePendingSharedFolder(folder);
                        } else {
                            SBCloudLogin.instance.deleteSharedFolder(folder);
                        }
                        refresh();
                    }
                });
        builder.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sharedfolder, menu);
        Util.colorMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Only the share item is handled here; every other item, such as home/up, goes to the
        // superclass.
        switch(item.getItemId())
        {
            case R.id.share:
                // The new entry carries only the folder name; shareFolder fills in email and, for
                // read-only shares, the readonly flag.
                SBSharedFolder folder = new SBSharedFolder();
                folder.name = sharedFolder;
                shareFolder(this, folder, new OnCompleteListener() {
                    @Override
                    public void done() {
                        refresh();
                    }
                });
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static so it can run with any Context. Readwrite leaves readonly unchanged (false for a new
     * entry), and Readonly sets it to true. With an empty or invalid address the dialog closes
     * without sharing and onComplete is never called.
     */
    public static void shareFolder(Context context, final SBSharedFolder folder, final OnCompleteListener onComplete) {
        final  AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(folder.name)
                .setMessage(R.string.ShareWith);
        final EditText input = new EditText(context);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        input.setHint(R.string.EmailHint);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        builder.setPositiveButton(R.string.Readwrite, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Trimming keeps leading or trailing spaces from failing the pattern check.
                String email  = input.getText().toString().trim();
                if (isValidEmail(email)) {
                    folder.email = email;
                    SBCloudLogin.instance.shareFolder(folder);
                    onComplete.done();
                }
            }
        });
        builder.setNeutralButton(R.string.Readonly,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String email  = input.getText().toString().trim();
                if (isValidEmail(email)) {
                    folder.email = email;
                    folder.readonly = true;
                    SBCloudLogin.instance.shareFolder(folder);
                    onComplete.done();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // A 10dp margin converted to pixels for the current screen.
        int pad = Util.dp(context, 10);
        dialog.setView(input, pad, pad, pad, pad);
        dialog.show();
        input.requestFocus();
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Pending shares are listed before active ones, and only entries shared by this user (toMe
     * false) with this folder's name are kept.
     */
    private void refreshUI() {
        sharedByMeFolders.clear();
        for (final SBSharedFolder pendingFolder : Main.getSongs().pendingSharedFolders) {
            if (!pendingFolder.toMe && pendingFolder.name.equals(sharedFolder)) {
                sharedByMeFolders.add(pendingFolder);
            }
        }
        // The loop variable shadows the field, so the field is reached through this.sharedFolder.
        for (final SBSharedFolder sharedFolder : Main.getSongs().sharedFolders) {
            if (!sharedFolder.toMe && sharedFolder.name.equals(this.sharedFolder)) {
                sharedByMeFolders.add(sharedFolder);
            }
        }
        listadapter.notifyDataSetChanged();
    }

    private void refresh() {
        // Replaces the cached lists on Main.getSongs() itself, not only this screen's filtered
        // copy.
        Main.getSongs().pendingSharedFolders = SBCloudLogin.instance.getPendingSharedFolders();
        Main.getSongs().sharedFolders = SBCloudLogin.instance.getSharedFolders();
        refreshUI();
    }

    /**
     * Each row shows "SharedWith" and the short user name on the first line, and the pending and
     * read-only flags on the second.
     */
    private class SharedCategoryAdapter extends ArrayAdapter<SBSharedFolder> {

        SharedCategoryAdapter(Context context,  List<SBSharedFolder> sharedFolders) {
            super(context, R.layout.simple_list_item_2, android.R.id.text1, sharedFolders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SBSharedFolder folder = sharedByMeFolders.get(position);
            // Get the row view
            View view = super.getView(position, convertView, parent);

            TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
            TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
            // Indents the second line by 40 pixels; the value is not scaled to density.
            tv2.setPadding(40, 0,0,0);
            String s2 = "";
            String s1 = getString(R.string.SharedWith)+" "+folder.getShortUserName();
            // A pending read-only share reads "Pending Readonly", while read-only alone gives "
            // Readonly" with a leading space, and neither flag leaves the line empty.
            if (folder.pending) {
                s2 += getString(R.string.Pending);
            }
            if (folder.readonly) {
                s2 += " " + getString(R.string.Readonly);
            }
            tv1.setText(s1);
            tv2.setText(s2);
            return  view;
        }
    }

    private ListView getListView() {
        return (ListView) this.findViewById(android.R.id.list);
    }

    /**
     * Called only after a valid address has been sent to shareFolder.
     */
    public interface OnCompleteListener {
        public abstract void done();
    }

}
