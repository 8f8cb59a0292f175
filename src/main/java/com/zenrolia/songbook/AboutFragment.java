/*
 * Dialog fragment that shows the app version, a tappable support mail link and the registration
 * state, and sends the device log from a toolbar item. appVersion supplies both the version line
 * and the mail subject. sendLogs dumps logcat into a temp file and offers it through a
 * FileProvider URI. onResume refreshes the registration line each time the dialog returns, so a
 * registration made in RegisterActivity shows up on return.
 */
package com.zenrolia.songbook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.util.Register;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class AboutFragment extends DialogFragment {


    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no required state.
     */
    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.about_fragment, container, false);

        TextView version = v.findViewById(R.id.versioninfo);
        Toolbar toolbar = v.findViewById(R.id.aboutToolbar);
        toolbar.setTitle(R.string.AboutSongBook);
        if (Main.BETA) {
            toolbar.setTitle("SongBook Beta");
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.sendLog) {
                    sendLogs();
                }
                // Returning true marks every menu click as handled, including items other than
                // sendLog.
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.about);

        // Final because the mail span below reads it; the same string becomes the mail subject.
        final String v_str = appVersion(getActivity());
        version.setText(v_str);

        TextView mailView = v.findViewById(R.id.supportView);
        mailView.setMovementMethod(LinkMovementMethod.getInstance());
        ClickableSpan mailClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The subject joins the version line, Android release and device model, e.g. the
                // version line followed by " Android 14 (Pixel 7)".
                String mailToUri = "mailto:support@mail.example" + "?subject=" + v_str + " Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
                Log.v("SongBook", "clicked link "+mailToUri);
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mailToUri)));
            }
        };
        SpannableString myString = new SpannableString(mailView.getText());
        // The span covers the whole text, so a tap anywhere on the label opens the mail intent.
        myString.setSpan(mailClick, 0, myString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // set the span
        mailView.setText(myString);  // finally set the new styled string

        WebView wv = v.findViewById(R.id.rateView);
        wv.setVisibility(View.GONE);

        return v;
    }

    /**
     * Builds app name, versionName and versionCode as in " 2.3(57)" after the name, with " Beta"
     * appended in beta builds. The package name is fixed, so if the lookup fails the error is
     * logged and plain "SongBook" is returned.
     */
    public static String appVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.zenrolia.songbook", PackageManager.GET_META_DATA);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;

            if (Main.BETA) {
                return context.getString(R.string.app_name) + " " + versionName + "(" + versionCode + ") Beta";
            }
            return context.getString(R.string.app_name) + " " + versionName + "(" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SongBook", "ERROR", e);
        }
        return "SongBook";
    }

    // Collects this app's logcat output into a temp file and offers to send it
    private void sendLogs() {

        // -d makes logcat dump its buffer and exit, so the read loop below reaches end of stream
        // instead of blocking.
        String command = "logcat -d -v threadtime";
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            // Each call creates a new uniquely named file in the external cache directory; its
            // first line is the version and device summary.
            File logFile = File.createTempFile("songbook-log",".txt",getContext().getExternalCacheDir());
            FileWriter logWriter = new FileWriter(logFile);
            String appInfo = appVersion(getContext()) + " Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
            logWriter.write(appInfo+'\n');
            logWriter.write(log.toString());
            logWriter.close();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SongBook-Logs.txt");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mail.example"});
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws.
            Uri fileURI = FileProvider.getUriForFile(getContext(),getActivity().getApplicationContext().getPackageName()+".provider",logFile);
            // Grants the receiving app read access to the file URI, which it could not open
            // otherwise.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
            startActivityForResult(Intent.createChooser(sendIntent,getString(R.string.SendLogs)), 1);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(),"Cannot send logs",e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView reg = getView().findViewById(R.id.RegisteredTo);
        // The registration line is hidden when the app is pre-activated, a beta build, or noNag is
        // set.
        if (Register.isPreActivated() || Main.BETA || Register.noNag) {
            reg.setVisibility(View.GONE);
        } else {
            if (Register.isRegistered(getActivity())) {
                String accountName = Register.getAccountName(getActivity());
                // An empty account name falls back to the user name stored in Prefs.
                reg.setText(getString(R.string.RegisteredTo, accountName.length() == 0 ? Prefs.getUserName(getActivity()) : accountName));
            } else {
                reg.setText(R.string.NotRegistered);
                SpannableString myString = new SpannableString(reg.getText());
                // Underlining the whole Not Registered text marks it as tappable; the listener
                // below opens RegisterActivity.
                myString.setSpan(new UnderlineSpan(), 0, myString.length(), 0);
                reg.setText(myString);

                reg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(AboutFragment.this.getActivity(), RegisterActivity.class));
                    }
                });
            }
        }
    }

}
