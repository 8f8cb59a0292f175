/*
 * Shows songs grouped by tag: the user picks one or several tags, either from a side list or from
 * a spinner in the action bar, and the main list shows the matching songs, which open in a viewer
 * or can be sent to a playlist. In single-tag mode the chosen tag lives in the shared prefs field
 * `tag` and is saved on each pick. In multi-tag mode the names live in `selectedTags`, are joined
 * with '|' into that same prefs field at pause, and are split back on resume. `refresh` rebuilds
 * the tag entries (`fillTags`, labels like "Folk (3)") and the songs (`fillSongList`). Row labels
 * are turned back into tag names by cutting at the last " (" and by mapping the untagged label to
 * the empty string.
 */
package com.zenrolia.songbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.graphics.ColorUtils;

import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.data.Songs;
import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.RenameDialog;
import com.zenrolia.songbook.util.Util;
import com.zenrolia.util.ActionBarListActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaglistActivity extends ActionBarListActivity {
    /**
     * Scroll state of the song list, kept across instances because it is static. onPause saves it,
     * and onResume applies it once and then clears it.
     */
    private static Parcelable mListState;
    /**
     * Side list of tags. It is null when the layout has none or prefs hide it, and that null is
     * what makes the activity use the spinner instead.
     */
    private ListView tagsListView;
    private ListView songsListView;
    /**
     * Created only when there is no side list. fillTags checks it for null to choose between the
     * spinner and the list.
     */
    private MultiSelectSpinner spinnerTags;

    /**
     * Adapter built by fillSongList for a non-empty song list. Clicks and the context menu look
     * songs up in it by position.
     */
    private ArrayAdapter<Song> listadapter;
    /**
     * Tag names chosen in multi-tag mode, where the empty string stands for untagged songs.
     * CheckedArrayAdapter and the spinner dialog hold this same set, so their edits show on the
     * next draw.
     */
    private Set<String> selectedTags = new HashSet<>();
    private boolean multiTagMode = false;
    /**
     * Loaded from prefs here, saved again when toggled, and passed to songsForTags as its any-tag
     * flag.
     */
    private boolean matchAnyTag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taglist);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.Tags);
        tagsListView = findViewById(R.id.tagList);
        // The side list is hidden and dropped unless prefs allow lists on tablets. Nulling it
        // routes all tag selection through the spinner.
        if (tagsListView != null && !Main.getPrefs(this).showListsOnTablets) {
            tagsListView.setVisibility(View.GONE);
            tagsListView = null;
        }
        songsListView = findViewById(android.R.id.list);
        Main.getSongs().refreshIfEmpty(this);

        // Long-pressing a song opens the tags_context menu, which onContextItemSelected handles.
        registerForContextMenu(getListView());
        matchAnyTag = Main.getPrefs(this).matchAnyTag;
        if (tagsListView == null) { // no tag list shown: select tags with a spinner in the action bar
            ActionBar actionBar = getSupportActionBar();
            spinnerTags = new MultiSelectSpinner(this);
            actionBar.setCustomView(spinnerTags);
            // The single-argument setDisplayOptions replaces all display flags, so only the custom
            // spinner and the up arrow remain and the title is not shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String tag = Main.getPrefs(this).tag;
        if (tag != null) {
            // A joined value such as "Folk|Blues" splits into "Folk" and "Blues", is added to the
            // selection, and turns multi-tag mode on. A plain value replaces the selection with
            // that one tag.
            if (tag.contains("|")) {
                String[] tags = tag.split("\\|");
                selectedTags.addAll(Arrays.asList(tags));
                multiTagMode = true;
            } else {
                selectedTags.clear();
                selectedTags.add(tag);
            }
        }

        // Builds both lists before the delayed scroll restore below runs.
        refresh();
        // refresh posts its own setSelection after 300 ms on this same list. Waiting 350 ms lets
        // the saved scroll state be applied last, so it wins.
        getListView().postDelayed(new Runnable() {
            public void run() {
                if (mListState != null) {
                    getListView().onRestoreInstanceState(mListState);
                }
                mListState = null;
            }
        }, 350L);

        Prefs prefs = Main.getPrefs(this);
        if (prefs.colorLists) {
            // Dividers use the text color at alpha 180 out of 255, so they are a softer version of
            // the text.
            int separatorColor = ColorUtils.setAlphaComponent(prefs.textprefs.color, 180);
            ((View) getListView().getParent()).setBackgroundColor(prefs.textprefs.backgroundColor);
            getListView().setBackgroundColor(prefs.textprefs.backgroundColor);
            getListView().setDivider(new ColorDrawable(separatorColor));
            getListView().setDividerHeight(1);
            getListView().setHeaderDividersEnabled(true);
            if (tagsListView!=null) {
                ((View) tagsListView.getParent()).setBackgroundColor(prefs.textprefs.backgroundColor);
                tagsListView.setBackgroundColor(prefs.textprefs.backgroundColor);
                tagsListView.setDivider(new ColorDrawable(separatorColor));
                tagsListView.setDividerHeight(1);
                tagsListView.setHeaderDividersEnabled(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save selected tags
        if (multiTagMode) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String t : selectedTags) {
                if (!first) sb.append('|');
                sb.append(t);
                first = false;
            }
            Main.getPrefs(this).tag = sb.toString();
            Main.getPrefs(this).save(this);
        }
        // Stored in the static field so that the next onResume, even in a new instance, can
        // restore the scroll position.
        mListState = getListView().onSaveInstanceState();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The position indexes the adapter built by fillSongList, so it matches the order the
        // songs are shown in.
        Song song = listadapter.getItem(position);
        Intent i = new Intent(this, SongViewActivity.class);
        i.putExtra("SONGPATH", song.path);
        // TAGLIST uses the same '|'-joined format as the saved pref, and TAGLISTINDEX gives the
        // song's place in this list.
        if (multiTagMode) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String t : selectedTags) {
                if (!first) sb.append('|');
                sb.append(t);
                first = false;
            }
            i.putExtra("TAGLIST", sb.toString());
        } else {
            i.putExtra("TAGLIST", Main.getPrefs(this).tag);
        }
        i.putExtra("TAGLISTINDEX", position);
        startActivity(i);
    }

    //----------------------- menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.taglist, menu);
        Util.colorMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String tag = Main.getPrefs(this).tag;
        // In multi-tag mode, adding songs needs exactly one selected tag that is not the untagged
        // entry. In single mode it needs a non-empty stored tag. Removing only needs a stored tag,
        // and the any-tag toggle is usable only in multi-tag mode.
        if (multiTagMode)
            menu.findItem(R.id.addSongs).setEnabled(selectedTags.size() == 1 && !selectedTags.contains(""));
        else
            menu.findItem(R.id.addSongs).setEnabled(tag != null && !tag.equals(""));
        menu.findItem(R.id.removeTag).setEnabled(tag != null);
        menu.findItem(R.id.multiTagMode).setChecked(multiTagMode);
        menu.findItem(R.id.anyTagMode).setEnabled(multiTagMode).setChecked(matchAnyTag);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.addTag:
                addTag();
                return true;
            case R.id.removeTag:
                removeTag();
                return true;
            case R.id.addSongs:
                addSongs();
                return true;
            case R.id.multiTagMode:
                multiTagMode = !multiTagMode;
                if (multiTagMode) {
                    // start multi-tag selection with the current tag
                    selectedTags.clear();
                    // A joined value such as "A|B" seeds both tags, and a single tag seeds just
                    // itself.
                    if (Main.getPrefs().tag != null) selectedTags.addAll(Arrays.asList(Main.getPrefs().tag.split("\\|")));
                } else if (Main.getPrefs().tag != null && Main.getPrefs().tag.contains("|")) {
                    // The joined tags stored at a pause go back to one tag.
                    Main.getPrefs().tag = selectedTags.iterator().next();
                }
                // Rebuilds the side list with or without checkboxes and reloads the songs for the
                // new mode.
                refresh();
                return true;
            case R.id.anyTagMode:
                matchAnyTag = !matchAnyTag;
                // Saved at once, so the choice survives without waiting for a pause.
                Main.getPrefs().matchAnyTag = matchAnyTag;
                Main.getPrefs().save();
                refresh();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeTag() {
        // Captured when the dialog opens, so the confirm button removes the tag that was shown in
        // the message.
        final String tag = Main.getPrefs(this).tag;
        if (tag == null) return;

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ConfirmDeleteTag, tag))
                .setPositiveButton(R.string.RemoveTag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Main.getSongs().deleteTag(tag, TaglistActivity.this);
                        // Rebuilding tags first refreshes the counts and can null the stored tag
                        // when no tags remain, which fillSongList then reads.
                        fillTags();    // rebuild tag selection list for correct tags
                        fillSongList();
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.tags_context, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header shows the long-pressed song's title, looked up through the same adapter the
        // clicks use.
        menu.setHeaderTitle(listadapter.getItem(info.position).getTitle());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                removeTagFromSong(info.position);
                return true;
            case R.id.addToPlaylist:
                addSongToPlayList(info.position);
                return true;
            default:
        }
        return super.onContextItemSelected(item);
    }

    private void removeTagFromSong(int position) {
        Song song = listadapter.getItem(position);
        // Removes the tag stored in prefs, not the multi-tag selection, and refresh then updates
        // the counts and the songs.
        Main.getSongs().removeTagForSong(song, Main.getPrefs(this).tag, this);
        refresh();
    }

    private void addSongToPlayList(int position) {
        Song song = listadapter.getItem(position);
        Intent i = new Intent(this, PlaylistsActivity.class);
        i.putExtra("SONGPATH", song.path);
        startActivity(i);
    }

    // Rebuild tag and song lists, keeping the scroll position
    private void refresh() {
        // Remembered before the rebuild and reselected only if the new list still reaches it. For
        // example, a first row of 12 with 8 songs left leaves the selection alone.
        int firstElement = getListView().getFirstVisiblePosition();
        fillTags();
        fillSongList();
        if (firstElement < getListAdapter().getCount()) selectListItem(firstElement);
        // Makes onPrepareOptionsMenu run again, so the menu items follow the new tag state.
        supportInvalidateOptionsMenu();
    }

    private void selectListItem(final int pos) {
        // The delay gives the list time to take the new adapter before it jumps to the row.
        getListView().postDelayed(new Runnable() {
            public void run() {
                getListView().setSelection(pos);
            }
        }, 300L);
    }

    // Make tag list (or spinner) with song count per tag
    private void fillTags() {
        List<String> tags = new ArrayList<>();

        for (String tag : Main.getSongs().songsByTag.keySet()) {
            // Each label is the tag followed by its song count in parentheses, e.g. "Folk (3)".
            tags.add(tag + " (" + Main.getSongs().songsByTag.get(tag).size() + ")");
        }
        boolean noTags = tags.size() == 0;

        // With no tags, a single placeholder row is shown, the stored tag is cleared and multi-tag
        // mode is turned off. Both fill methods return early in this case, so the placeholder
        // cannot be picked.
        if (noTags) {
            tags.add(getString(R.string.NoTags));
            Main.getPrefs(this).tag = null;
            multiTagMode = false; // also kill that
        } else {
            final Collator collator = Collator.getInstance();
            // PRIMARY strength ignores differences of case and accents, so "folk" and "Folk" sort
            // together.
            collator.setStrength(Collator.PRIMARY);
            Collections.sort(tags, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return collator.compare(o1, o2);
                }
            });
            // Untagged extra, not in songsByTag
            tags.add(getString(R.string.UntaggedSongs) + " (" + Main.getSongs().songsForTag("", Main.getPrefs().matchAnyTag).size() + ")");
        }

        if (spinnerTags != null) {
            fillTagsSpinner(tags, noTags);
        } else {
            fillTagsList(tags, noTags);
        }
    }

    private void fillTagsList(final List<String> tags, boolean noTags) {
        // Multi-tag mode uses a row layout with checkboxes, and the shared selection set decides
        // which rows are checked.
        final CheckedArrayAdapter adapter =
                new CheckedArrayAdapter(this, multiTagMode ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, tags, selectedTags) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = view.findViewById(android.R.id.text1);
                        if (Main.getPrefs().colorLists)
                            text1.setTextColor(Main.getPrefs().textprefs.color);
                        return view;
                    }
                };

        tagsListView.setAdapter(adapter);

        // The placeholder row gets no click listener.
        if (noTags) return;

        tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String spinnerItemTag = tags.get(position);
                // Cutting at the last " (" keeps tags that contain parentheses intact. For
                // example, "Blues (live) (2)" gives "Blues (live)".
                spinnerItemTag = spinnerItemTag.substring(0, spinnerItemTag.lastIndexOf(" ("));
                if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                    spinnerItemTag = "";
                if (multiTagMode) {
                    // Toggles membership in the set and sets the row's check mark directly,
                    // without rebuilding the adapter.
                    if (selectedTags.contains(spinnerItemTag)) {
                        selectedTags.remove(spinnerItemTag);
                        ((Checkable) view).setChecked(false);
                    } else {
                        selectedTags.add(spinnerItemTag);
                        ((Checkable) view).setChecked(true);
                    }
                } else {
                    // Single mode saves the picked tag right away, and fillSongList below reads it
                    // back.
                    Main.getPrefs(TaglistActivity.this).tag = spinnerItemTag;
                    Main.getPrefs(TaglistActivity.this).save(TaglistActivity.this);
                    Main.getPrefs(TaglistActivity.this).save(TaglistActivity.this);
                }
                fillSongList();
                supportInvalidateOptionsMenu();
            }
        });

        // in multi-tag mode the adapter checks the selected tags
        if (!multiTagMode) {
            // Finds the row of the stored tag. It falls back to row 0 when the tag is null or not
            // found, and the untagged label matches the empty tag.
            int selectedPosition = 0;
            String t = Main.getPrefs(this).tag;
            for (int i = 0; i < tags.size() && t != null; i++) {
                String spinnerItemTag = tags.get(i);
                int p = spinnerItemTag.lastIndexOf(" (");
                if (p > 0)
                    spinnerItemTag = spinnerItemTag.substring(0, p);
                if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                    spinnerItemTag = "";
                if (spinnerItemTag.equals(t)) {
                    selectedPosition = i;
                    break;
                }
            }

            final int selection = selectedPosition;
            tagsListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Focus is taken first because a ListView in touch mode does not show a
                    // selected row.
                    tagsListView.requestFocusFromTouch();
                    tagsListView.setSelection(selection);
                }
            }, 200L);
        }
    }

    private void fillTagsSpinner(final List<String> tags, boolean noTags) {
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tags);
        // The spinner keeps the full label list. In multi-tag mode its adapter is replaced by a
        // one-item summary, but the checklist dialog still needs every label.
        spinnerTags.objects = tags;
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTags.setAdapter(spinnerArrayAdapter);

        if (noTags) return;

        // set selected tag
        spinnerTags.setPrompt(getString(R.string.SelectTag));

        spinnerTags.setOnItemSelectedListener(null); // need to remove here! Otherwise next 'if' triggers manually selectable list
        // Single mode selects the row of the stored tag, the same way the side list does.
        if (!multiTagMode) {
            int selectedPosition = 0;
            String t = Main.getPrefs(this).tag;
            for (int i = 0; i < tags.size() && t != null; i++) {
                String spinnerItemTag = tags.get(i);
                int p = spinnerItemTag.lastIndexOf(" (");
                if (p > 0)
                    spinnerItemTag = spinnerItemTag.substring(0, p);
                if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                    spinnerItemTag = "";
                if (spinnerItemTag.equals(t)) {
                    selectedPosition = i;
                    break;
                }
            }
            spinnerTags.setSelection(selectedPosition);
        } else {
            // Multi-tag mode loads the songs first, so the summary can show their count. For
            // example, {"Folk"} with 4 songs shows "Folk (4)", {"Folk","Blues"} with 6 shows "...
            // (6)", and an empty set shows "-".
            fillSongList();
            String sel;
            if (selectedTags.size() == 0)
                sel = "-";
            else if (selectedTags.size() == 1) {
                sel = selectedTags.iterator().next();
                if (sel.equals("")) sel = getString(R.string.UntaggedSongs);
                sel += " (" + songsListView.getAdapter().getCount() + ")";
            } else {
                sel = "...";
                sel += " (" + songsListView.getAdapter().getCount() + ")";
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{sel});
            spinnerTags.setAdapter(adapter);
            spinnerTags.setSelection(0);
        }
        // The listener is attached only after the selection above has been set.
        spinnerTags.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (multiTagMode) return; // the one summary item is no index into tags
                // An ArrayAdapter's item id equals its position, so the id indexes the label list
                // directly.
                String spinnerItemTag = tags.get((int) id);
                int p = spinnerItemTag.lastIndexOf(" (");
                if (p > 0)
                    spinnerItemTag = spinnerItemTag.substring(0, p);
                if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                    spinnerItemTag = "";
                Main.getPrefs(TaglistActivity.this).tag = spinnerItemTag;
                Main.getPrefs(TaglistActivity.this).save(TaglistActivity.this);
                fillSongList();
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * In multi-tag mode, tapping opens a checklist dialog over all tag labels instead of the usual
     * dropdown. In single mode it behaves like a normal spinner.
     */
    private class MultiSelectSpinner extends AppCompatSpinner {
        public List<String> objects = new ArrayList<>();

        public MultiSelectSpinner(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            if (!multiTagMode) return super.performClick();
            // Each check change edits the shared selection set at once. The OK button only
            // rebuilds the song list and the summary.
            final Set<String> selected = selectedTags;
            boolean[] checked = new boolean[objects.size()];
            // Pre-checks each label whose tag name, mapped the usual way, is in the selection.
            for (int i = 0; i < objects.size(); i++) {
                String spinnerItemTag = objects.get(i);
                int p = spinnerItemTag.lastIndexOf(" (");
                if (p > 0)
                    spinnerItemTag = spinnerItemTag.substring(0, p);
                if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                    spinnerItemTag = "";
                checked[i] = selectedTags.contains(spinnerItemTag);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMultiChoiceItems(objects.toArray(new CharSequence[objects.size()]), checked,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            String spinnerItemTag = objects.get(which);
                            int p = spinnerItemTag.lastIndexOf(" (");
                            if (p > 0)
                                spinnerItemTag = spinnerItemTag.substring(0, p);
                            if (spinnerItemTag.equals(getString(R.string.UntaggedSongs)))
                                spinnerItemTag = "";
                            if (isChecked) {
                                selected.add(spinnerItemTag);
                            } else {
                                selected.remove(spinnerItemTag);
                            }
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Loads the songs first, so the summary item below can show how many songs
                    // match.
                    fillSongList();
                    String sel;
                    if (selectedTags.size() == 0)
                        sel = "-";
                    else if (selectedTags.size() == 1) {
                        sel = selectedTags.iterator().next();
                        if (sel.equals("")) sel = getString(R.string.UntaggedSongs);
                        sel += " (" + songsListView.getAdapter().getCount() + ")";
                    } else {
                        sel = "...";
                        sel += " (" + songsListView.getAdapter().getCount() + ")";
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(TaglistActivity.this, android.R.layout.simple_spinner_dropdown_item, new String[]{sel});
                    setAdapter(adapter);
                    setSelection(0);
                    supportInvalidateOptionsMenu();
                }
            }).show();
            return true;
        }
    }

    /**
     * Collects the labels, counts included, of the checked rows in the side list. The side list
     * must be present.
     */
    private List<String> selectedTags() {
        List<String> result = new ArrayList<>();

        for (int i = 0; i < tagsListView.getAdapter().getCount(); i++) {
            if (tagsListView.isItemChecked(i))
                result.add((String) tagsListView.getAdapter().getItem(i));
        }
        return result;
    }

    private void fillSongList() {
        List<Song> songs;

        // Multi-tag mode asks the song store for songs matching the selected tags with the any-tag
        // flag, and this branch does not sort them.
        if (multiTagMode)
            songs = Main.getSongs().songsForTags(selectedTags, matchAnyTag);
        else {
            // With no stored tag, an empty adapter is set and listadapter is left as it was.
            if (Main.getPrefs(this).tag == null) {
                setListAdapter(new ArrayAdapter<Song>(this, R.layout.simple_list_item_2, new Song[]{}));
                return;
            }
            if (Main.getPrefs(this).tag.equals("")) {   // Untagged
                songs = Main.getSongs().untaggedSongs();
            } else {
                songs = Main.getSongs().songsByTag.get(Main.getPrefs(this).tag);
            }
            // A tag that is missing from songsByTag gives null here, and the list is then shown
            // empty.
            if (songs == null) {
                setListAdapter(new ArrayAdapter<Song>(this, R.layout.simple_list_item_2, new Song[]{}));
                return;
            }
            // Sorted using the sort setting and the option to ignore a leading "A" or "The" from
            // prefs.
            Songs.sort(songs, Main.getPrefs().sort, Main.getPrefs().ignoreAThe);
        }

        final Song[] songArray = new Song[songs.size()];
        songs.toArray(songArray);
        listadapter =
                new ArrayAdapter<Song>(this, R.layout.simple_list_item_2, songArray) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Show title and subtitle of the song
                        View v = convertView;

                        // Rows are reused when the list passes one in. Otherwise a new row is
                        // inflated from the two-line layout.
                        if (v == null) {
                            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = vi.inflate(R.layout.simple_list_item_2, null);
                        }
                        Song song = songArray[position];
                        Log.v("SongBook", "list song " + song);
                        TextView text = v.findViewById(android.R.id.text1);
                        TextView text2 = v.findViewById(android.R.id.text2);

                        // Only the large and small settings change the text style. Any other size
                        // keeps the layout's own style.
                        if (Main.getPrefs(TaglistActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_LARGE) {
                            text.setTextAppearance(TaglistActivity.this, android.R.style.TextAppearance_Large);
                            text2.setTextAppearance(TaglistActivity.this, android.R.style.TextAppearance_Medium);
                        } else if (Main.getPrefs(TaglistActivity.this).listSize == Prefs.ListSizeType.LISTSIZE_SMALL) {
                            text.setTextAppearance(TaglistActivity.this, android.R.style.TextAppearance_Small);
                            text2.setTextAppearance(TaglistActivity.this, android.R.style.TextAppearance_Small);
                        }
                        text.setText(song.getTitle());
                        text2.setText(song.getSubTitle());

                        // Stores the row's position on the view as its tag.
                        v.setTag(Integer.valueOf(position));
                        Prefs prefs = Main.getPrefs();
                        if (prefs.colorLists) {
                            text.setTextColor(prefs.textprefs.color);
                            text2.setTextColor(prefs.textprefs.color);
                        }
                        return v;
                    }
                };
        setListAdapter(listadapter);
    }

    private void addTag() {
        RenameDialog.show(this, null, getString(R.string.NewTag), "", new RenameDialog.OnRenameListener() {
            public boolean rename(String name, String newname) {
                // An existing name gets a notice and becomes the current tag. A new name gets an
                // empty song list, so it shows with a count of 0. Both paths save the tag, refresh
                // the lists and add the name to the multi-tag selection.
                if (Main.getSongs().songsByTag.containsKey(newname)) {
                    Toast.makeText(TaglistActivity.this, getString(R.string.TagAlreadyExists, newname), Toast.LENGTH_LONG).show();
                    Main.getPrefs(TaglistActivity.this).tag = newname;
                    Main.getPrefs(TaglistActivity.this).save(TaglistActivity.this);
                    refresh();
                } else {
                    Main.getSongs().songsByTag.put(newname, new ArrayList<>());
                    Main.getPrefs(TaglistActivity.this).tag = newname;
                    Main.getPrefs(TaglistActivity.this).save(TaglistActivity.this);
                    refresh();
                }
                selectedTags.add(newname);
                return true;
            }
        });
    }

    private void addSongs() {
        // The screen that adds songs needs a tag to attach them to.
        if (Main.getPrefs(this).tag == null) return;
        Intent i = new Intent(this, SongListActivity.class);
        String tag = Main.getPrefs(this).tag;
        // In multi-tag mode, the first selected tag in the set's iteration order is sent.
        // Otherwise the stored tag is sent.
        i.putExtra("ADDTAG", multiTagMode && selectedTags.size() > 0 ? selectedTags.iterator().next() : tag);
        startActivity(i);
    }

    /**
     * Checks a row when its tag name, mapped from the label the usual way, is in the shared
     * selection. Rows that are not Checkable, as in the single-choice layout, are left unchanged.
     */
    private class CheckedArrayAdapter extends ArrayAdapter<String> {
        List<String> objects;
        Set<String> selectedobjects;

        public CheckedArrayAdapter(Context context, int textViewResourceId, List<String> objects, Set<String> selected) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            selectedobjects = selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof Checkable) {
                Checkable checkableView = (Checkable) view;
                String tag = objects.get(position);
                int p = tag.lastIndexOf(" (");
                if (p > 0)
                    tag = tag.substring(0, p);
                if (tag.equals(getString(R.string.UntaggedSongs)))
                    tag = "";
                checkableView.setChecked(selectedobjects.contains(tag));
            }

            return view;
        }
    }

}
