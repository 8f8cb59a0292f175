/*
 * Keeps an in-memory index of the song book on storage: a list of categories (one per subdirectory
 * plus an unfiled one), an all-songs category, a tag-to-songs map, and the cloud share lists.
 * refresh first resets the shared static song book path from preferences, then rebuilds the
 * category list from the directory, refreshes each category and the all-songs view, and finally
 * rebuilds the tag map and the automatic playlists. Tag edits write the song file and update
 * songsByTag in the same call, so the map stays in step without a full refresh. Lookup helpers
 * find matching songs, make titles unique and run accent-insensitive searches with highlighted
 * snippets. Static helpers sort songs by title, subtitle, key or date, breaking ties so the order
 * is deterministic.
 */
package com.zenrolia.songbook.data;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.zenrolia.songbook.Main;
import com.zenrolia.songbook.SearchResultsActivity.SearchResult;
import com.zenrolia.songbook.directorysync.sbcloud.SBCloudLogin;
import com.zenrolia.songbook.directorysync.sbcloud.SBSharedFolder;
import com.zenrolia.songbook.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Songs {
    private static final String SAMPLE_SONG = "Greensleeves.pro";
    /**
     * Static, so every instance and the static getSongBookPath share it; it is replaced whenever
     * updateSongBookPath runs.
     */
    private static File songBookPath = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenrolia.songbook/files"); // default, updated by updateSongBookPath

    // Characters potentially used for accents and other diacritics
    public static final Pattern DIACRITICS_AND_FRIENDS
            = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]+");

    /**
     * refresh adds unfiledCategory to this list. allCategory is refreshed separately and is not
     * added here by this class.
     */
    public final List<Category> categories = new ArrayList<>();
    public final Category unfiledCategory = new Category("");
    public final Category allCategory = new AllCategory();
    /**
     * Built from allCategory.songs by refreshTags, then kept current by addTagForSong,
     * removeTagForSong and deleteTag.
     */
    public final Map<String, List<Song>> songsByTag = new HashMap<>();
    // The app's cloud's shares, as last fetched by SharedFolderActivity
    public List<SBSharedFolder> sharedFolders = new ArrayList<>();
    public List<SBSharedFolder> pendingSharedFolders = new ArrayList<>();

    /**
     * Only a list of exactly one category triggers a refresh; that single entry is normally the
     * unfiled category that refresh adds.
     */
    public void refreshIfEmpty(Context c) {
        if (categories.size() == 1) {
            refresh(c);
        }
    }

    public void refresh(Context c) {
        final long t0 = System.currentTimeMillis();

        // Must run before mkdirs and listFiles below so that both use the directory chosen in
        // preferences.
        updateSongBookPath(c);
        // Ensure unfiled category shows up
        if (!categories.contains(unfiledCategory)) {
            categories.add(unfiledCategory);
        }
        // mkdirs returns true only when it creates the directory, so the sample song is copied only
        // into a brand-new song book.
        if (getSongBookPath().mkdirs()) {
            Main.getSongs().copySampleSong(c);
        }
        // listFiles returns null if the path is not a readable directory; the early return then
        // skips category, tag and playlist updates.
        final File[] fs = getSongBookPath().listFiles();
        if (fs == null) {
            return;
        }
        // Delete categories that no longer exist or are no longer directories
        Iterator<Category> iterator = categories.iterator();
        // Removal goes through the iterator so the list can shrink while it is being walked.
        while(iterator.hasNext()) {
            Category category = iterator.next();
            if (!category.getPath().exists() || !category.getPath().isDirectory()) {
                iterator.remove();
            }
        }
        // Add new categories that may not be previously known
        for (File f : fs) {
            // Plain files in the root are skipped, and categoryForPath keeps a known directory
            // from being added twice.
            if (f.isDirectory() && categoryForPath(f) == null) {
                categories.add(new Category(f.getName()));
            }
        }

        Log.v(getClass().getSimpleName(), "refresh before categories " + (System.currentTimeMillis() - t0) + " ms" );

        // Load songs within categories
        for (Category category : categories) {
            category.refresh(c);
        }
        // Refreshed after the individual categories.
        allCategory.refresh(c);
        // Reindex songs for MIDI
        if (Main.getPrefs(c).midi && Main.midi != null) {
            // MIDI indexing runs only when the preference is on and a MIDI instance exists.
            Main.midi.indexSongs(allCategory.songs);
        }
        Log.v(getClass().getSimpleName(), "refresh after categories " + (System.currentTimeMillis() - t0) + " ms");

        // refreshTags reads allCategory.songs, so it has to come after allCategory.refresh.
        refreshTags();
        // Both automatic playlists are rebuilt from scratch on every refresh; the boolean picks
        // the modified-songs list when true and the last-opened list when false.
        Main.getPlaylists().lastOpenedSongsPlayList = new AutomaticPlaylist(c, false);
        Main.getPlaylists().lastOpenedSongsPlayList.refresh();
        Main.getPlaylists().modifiedSongsPlayList = new AutomaticPlaylist(c, true);
        Main.getPlaylists().modifiedSongsPlayList.refresh();
    }

    /**
     * Deletes the song book root itself, not just its contents, then clears the in-memory state.
     * It returns true whatever the deletion result. Clearing categories also drops
     * unfiledCategory, which the next refresh adds back.
     */
    public boolean deleteAll() {
        Log.v(this.getClass().getSimpleName(), "Deleting all in " + songBookPath);
        deleteDirectory(songBookPath);
        categories.clear();
        songsByTag.clear();
        allCategory.songs.clear();
        unfiledCategory.songs.clear();
        return true;
    }

    /**
     * Recursively deletes a directory and its contents.
     */
    boolean deleteDirectory(File dir) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because File.delete fails on a directory that is not empty. Only the top-level delete
        // result is returned.
        File[] files = dir.listFiles();
        if (files != null) for (File child : files) {
            deleteDirectory(child);
        }
        return dir.delete();
    }

    /**
     * Re-reads every song in the listed categories whose path equals the given one; the tag map is
     * not rebuilt.
     */
    public void updateSongPath(File path) {
        for (Category oc : categories) {
            for (Song s : oc.songs) {
                if (s.path.equals(path)) {
                    s.refresh();
                }
            }
        }
    }

    /**
     * Each category applies the change itself.
     */
    public void updateSongPath(Song song, File path) {
        for (Category oc : categories) {
            oc.updateSongPath(song, path);
        }
        // nothing to do with tags
    }

    /**
     * A song with n tags is added to n lists, and each list keeps the order of allCategory.songs.
     */
    public void refreshTags() {
        songsByTag.clear();
        for (Song s : allCategory.songs) {
            Set<String> tags = s.getTags();
            for (String tag : tags) {
                List<Song> tagList = songsByTag.get(tag);
                if (tagList == null) {
                    tagList = new ArrayList<Song>();
                    songsByTag.put(tag, tagList);
                }
                tagList.add(s);
            }
        }
    }

    /**
     * A song with an empty tag set counts as untagged.
     */
    public List<Song> untaggedSongs() {
        List<Song> songs = new ArrayList<Song>();
        for (Song song : allCategory.songs) {
            if (song.getTags().size() == 0) {
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * A "|" list such as "rock|folk" becomes the set {rock, folk} and is handed to songsForTags.
     * An empty tag selects untagged songs. A single known tag returns the live list stored in
     * songsByTag, so a caller that changes it changes the index. An unknown tag gets a new empty
     * list.
     */
    public List<Song> songsForTag(String tag, boolean matchAny) {
        if (tag.contains("|")) {
            // Combine all
            String[] tagArray = tag.split("\\|");
            Set<String> tags = new HashSet<String>();
            tags.addAll(Arrays.asList(tagArray));
            return songsForTags(tags, matchAny);
        } else

            if (tag.equals("")) {
                return untaggedSongs();
            } else {
                List<Song> tagList = songsByTag.get(tag);
                if (tagList != null) {
                    return tagList;
                }
            }
        return new ArrayList<>();
    }

    /**
     * With matchAny, the result is the union of each tag's songs. Otherwise it starts from one
     * tag's songs and drops any song that lacks another tag. An empty tag in the set means the
     * song must have no tags. Example: {rock, folk} keeps only songs tagged with both.
     */
    public List<Song> songsForTags(Set<String> tags, boolean matchAny) {
        if (tags.size() == 0) {
            return new ArrayList<Song>();
        }
        Set<Song> songs = new HashSet<>();
        if (matchAny) {
            for (String tag : tags) {
                // Tags in the set came from a split on "|", so this recursion goes only one level
                // deep.
                Collection<Song> newSongs = songsForTag(tag, matchAny);
                songs.addAll(newSongs);
            }
        } else { // need to match ALL
            // get first tag
            Iterator<String> ti = tags.iterator();
            // HashSet order is arbitrary, but any starting tag gives the same result because every
            // tag is checked again below.
            String firstTag = ti.next();
            songs.addAll(songsForTag(firstTag, matchAny));

            // Now match with remaining tags
            Iterator<Song> iterator = songs.iterator();
            while (iterator.hasNext()) {
                Song song = iterator.next();
                for (String tag : tags) {
                    if (tag.equals("")) { // empty tags
                        if (song.getTags().size() != 0) {
                            iterator.remove();
                            break;
                        }
                    } else {
                        if (!song.getTags().contains(tag)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        List<Song> result = new ArrayList<Song>(songs);
        // The result is sorted with the user's sort preferences.
        sort(result, Main.getPrefs().sort, Main.getPrefs().ignoreAThe);
        return result;
    }

    public void addTagForSong(Song song, String tag, Context c) {
        // The tag is saved to the song file before the index is touched.
        song.addTag(tag);
        song.save(c);
        List<Song> tagList = songsByTag.get(tag);
        if (tagList == null) {
            tagList = new ArrayList<Song>();
            songsByTag.put(tag, tagList);
        }
        // Check not already there
        for (Song s : tagList) {
            if (s.path != null && s.path.equals(song.path)) {
                return;
            }
        }
        tagList.add(song);
    }

    /**
     * Every entry with the same path is removed. An empty list drops the tag key, so the tag
     * disappears from songsByTag.
     */
    public void removeTagForSong(Song song, String tag, Context c) {
        song.deleteTag(tag);
        song.save(c);
        List<Song> tagList = songsByTag.get(tag);
        if (tagList != null) {
            Iterator<Song> i = tagList.iterator();
            while (i.hasNext()) {
                Song s = i.next();
                if (s.path != null && s.path.equals(song.path)) {
                    i.remove();
                }
            }
            if (tagList.size() == 0) {
                songsByTag.remove(tag);
            }
        }
    }

    /**
     * Each tagged song is edited and saved, then the key is removed. An unknown tag does nothing.
     */
    public void deleteTag(String tag, Context c) {
        List<Song> songsForTag = songsByTag.get(tag);
        if (songsForTag != null) {
            for (Song song : songsForTag) {
                song.deleteTag(tag);
                song.save(c);
            }
            songsByTag.remove(tag);
        }
    }

    private Category categoryForPath(File f) {
        for (Category category : categories) {
            if (category.getPath().equals(f)) {
                return category;
            }
        }
        return null;
    }

    public String uniqueTitle(String title) {
        // Example: "Hymn (2)" becomes "Hymn". If "Hymn" and "Hymn (1)" are taken, the result is
        // "Hymn (2)". Only suffixes 1 to 99 are tried; past that the cleaned title is returned
        // even though it is in use.
        title = title.replaceAll(" \\(\\d+\\)$", ""); // clean up
        // Next number above used ones
        Set<String> matchingTitles = new HashSet<String>();

        for (Song s : allCategory.songs) {
            matchingTitles.add(s.getTitle());
        }
        if (!matchingTitles.contains(title)) {
            return title;
        }
        for (int i = 1; i < 100; i++) {
            String newTitle = title + " (" + i + ")";
            if (!matchingTitles.contains(newTitle)) {
                return newTitle;
            }
        }
        Log.w(getClass().getSimpleName(), "Too many matches for " + title);
        return title;
    }

    public static File getSongBookPath() {
        return songBookPath;
    }

    public static void updateSongBookPath(Context c) {
        // A missing preference falls back to the same default as the field initializer.
        songBookPath = Main.getPrefs(c).songBookPath;
        if (songBookPath == null) {
            songBookPath = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenrolia.songbook/files"); // default
        }
    }

    /**
     * Leaves out the unfiled category. A collator at primary strength compares base letters only,
     * so "apple" and "Apple" sort as equal.
     */
    public List<String> getCategoryTitles() {
        List<String> c = new ArrayList<String>(categories.size());
        for (Category category : categories) {
            if (!category.equals(unfiledCategory)) {
                c.add(category.title);
            }
        }
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        Collections.sort(c, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return collator.compare(o1, o2);
            }
        });
        return c;
    }

    /**
     * The match ignores case, and the first category in list order wins. Returns null when no
     * category matches.
     */
    public Category categoryForTitle(String categoryTitle) {
        for (Category category : categories) {
            if (category.title.equalsIgnoreCase(categoryTitle)) {
                return category;
            }
        }
        return null;
    }

    public boolean isReadonlyCategory(String categoryTitle) {
        // A category counts as read-only only while a cloud login is active and its directory
        // holds a ".readonly" marker file.
        if (categoryTitle == null || categoryTitle.isEmpty()) {
            return false;
        }
        if (SBCloudLogin.isLoggedIn()) {
            File readonlyFile = new File(new File(songBookPath, categoryTitle), ".readonly");
            return readonlyFile.exists();
        }
        return false;
    }

    /**
     * Creates the category directory if it is missing. createNewFile returns false without error
     * when the marker already exists. An I/O failure is only logged.
     */
    public void markCategoryReadonly(String categoryTitle) {
        File categoryDir = new File(songBookPath, categoryTitle);
        if (!categoryDir.exists()) {
            categoryDir.mkdirs();
        }
        File readonlyFile = new File(categoryDir, ".readonly");
        try {
            readonlyFile.createNewFile();
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), "Could not create .readonly file");
        }
    }

    public void removeReadonly(String categoryTitle) {
        File categoryDir = new File(songBookPath, categoryTitle);
        File readonlyFile = new File(categoryDir, ".readonly");
        // A missing marker is ignored, since delete then just returns false.
        readonlyFile.delete();
    }

    /**
     * Copies the bundled asset into the song book root, overwriting any file of the same name.
     * Returns the new file, or null after logging an I/O error.
     */
    public File copySampleSong(Context c) {
        try {
            // read the sample song from the assets
            InputStream is = c.getAssets().open(SAMPLE_SONG);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            File export = new File(getSongBookPath(), SAMPLE_SONG);
            FileOutputStream fos = new FileOutputStream(export);
            fos.write(buffer);
            fos.close();
            return export;
        } catch (IOException e) {
            Log.e("SongBook", "Could not copy sample song " + SAMPLE_SONG, e);
        }
        return null;
    }

    public int numberOfSongsInCategory(String category) {
        // The ALL_CATEGORIES marker is matched by identity. An empty string selects the unfiled
        // category, and any other value is resolved by title.
        if (category == Category.ALL_CATEGORIES) {
            return allCategory.songs.size();
        } else if (category.equals("")) {
            return unfiledCategory.songs.size();
        } else {
            return categoryForTitle(category).songs.size();
        }
    }


    /**
     * Only the listed categories are checked, so there is no separate test of allCategory. With no
     * categories at all the result is true.
     */
    public boolean isEmpty() {
        for (Category category : categories) {
            if (category.songs.size() != 0) {
                return false;
            }
        }
        return true;
    }

    // Find an existing song matching the given one
    public Song findSong(Song newSong) {
        // A note is returned as its own match. Other songs are tried in three passes, and each
        // pass returns the first hit in allCategory order.
        if (newSong.isNote()) {
            return newSong;
        }
        // First try with title/subtitle/reference
        String songRef = newSong.getTitleSubtitleReference();
        Song result = null;
        for (Song song : allCategory.songs) {
            if (song.getTitleSubtitleReference().equals(songRef)) {
                result = song;
                break;
            }
        }
        if (result == null) {
            // Second try: title or condensed title/subtitle/reference

            String simplifiedRef = newSong.getTitleSubtitleReferenceCondensed();
            wrapping:
            for (Song song : allCategory.songs) {
                if (song.getTitle().equals(newSong.getTitle()) ||
                        song.getTitleSubtitleReferenceCondensed().equals(simplifiedRef)) {
                    result = song;
                    break wrapping;
                }
            }

            if (result == null) {
                // Last try: file name starts with title/subtitle/reference
                // The file name is compared against the full title/subtitle/reference, not the
                // condensed form.
                for (Song song : allCategory.songs) {
                    if (song.path != null && song.path.getName().startsWith(songRef)) {
                        result = song;
                        break;
                    }
                }
            }

        }
        return result;
    }

    public static String stripDiacritics(String text) {
        // NFD splits a letter such as "é" into "e" plus a combining accent, and the pattern then
        // removes the accent, so "café" becomes "cafe".
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = DIACRITICS_AND_FRIENDS.matcher(text).replaceAll("");
        return text;
    }

    public List<SearchResult> search(Context context, final String term, boolean shortsearch) {
        // The term and each song's text are lower-cased and stripped of accents the same way, so
        // "Cafe" matches "café".
        final String normSearchTerm = stripDiacritics(term.toLowerCase());
        List<SearchResult> results = new ArrayList<SearchResult>();
        Category cat;
        // The category is chosen by the category saved in preferences. A title that no longer
        // exists falls back to all songs.
        if (Main.getPrefs(context).category == Category.ALL_CATEGORIES) {
            cat = Main.getSongs().allCategory;
        } else if (Main.getPrefs(context).category.equals("")) {
            cat = Main.getSongs().unfiledCategory;
        } else {
            cat = Main.getSongs().categoryForTitle(Main.getPrefs(context).category);
        }
        if (cat == null) {
            cat = Main.getSongs().allCategory;
        }
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        // iterate over a copy
        for (Song song : new ArrayList<Song>(cat.songs)) {
            // A short search matches title, subtitle and reference only, and the result carries no
            // selection or snippet.
            if (shortsearch) {
                // search title/subtitle/reference, not content
                String normTitle = stripDiacritics(song.getTitleSubtitleReference().toLowerCase());
                if (normTitle.indexOf(normSearchTerm) >= 0) {
                    SearchResult result = new SearchResult();
                    result.path = song.path;
                    result.title = song.getTitleSubtitleReference();
                    results.add(result);
                }

            } else if (!(song instanceof PDFSong)) { // No content in PDFs, skip
                String text = song.getPlainText();
                String normText = stripDiacritics(text.toLowerCase());
                // Only the first occurrence in each song produces a result.
                int index = normText.indexOf(normSearchTerm);
                int offset = 10;
                if (index >= 0) {
                    SearchResult result = new SearchResult();
                    result.path = song.path;
                    result.title = song.getTitleSubtitleReference();
                    result.selstart = index;
                    result.sellength = normSearchTerm.length();

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(song.getTitleSubtitleReference() + ": ");
                    builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    String surroundingText;
                    // For a match past the first ten characters, the snippet starts ten characters
                    // before it, so the bold span starts at offset 10. Otherwise the snippet is
                    // the first 60 characters and the match sits at its own index.
                    if (index > 10) {
                        int beg = index - 10;
                        if (beg >= text.length()) { // edge case with long strings
                            surroundingText = text.substring(
                                    Math.max(text.length() - 10, 0),
                                    text.length());
                        } else {
                            surroundingText = text.substring(Math.max(beg, 0),
                                    Math.min(index + 50, text.length()));
                        }
                    } else {
                        surroundingText = text.substring(0, Math.min(60, text.length()));
                        offset = 0 + index;
                    }
                    // Shifts the offset past the italic prefix. Example: with the prefix "Amazing
                    // Grace: " (15 characters) and a match at index 30, the snippet is
                    // text[20..80] and bold starts at 25.
                    offset += builder.length();

                    // Each replaced character becomes one space, so the snippet length and the
                    // bold offset stay valid.
                    builder.append(surroundingText.replaceAll("[\r\n\t]", " ")); // don't show line breaks
                    // The bold end is clipped to the builder length so it cannot run past the
                    // snippet.
                    builder.setSpan(new StyleSpan(Typeface.BOLD),
                            offset, Math.min(offset + normSearchTerm.length(), builder.length()),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    result.displaytext = builder;
                    results.add(result);

                    index = normText.indexOf(normSearchTerm, index + normSearchTerm.length());
                }
            }
        }
        return results;
    }

    /**
     * Case-sensitive, and only "A " and "The " are stripped, so "The Water is Wide" becomes "Water
     * is Wide" while "An Ode" is left as is. A null title stays null.
     */
    public static String stripAThe(String title) {
        if (title == null) {
            return null;
        }
        if (title.startsWith("A ")) {
            return title.substring(2);
        } else if (title.startsWith("The ")) {
            return title.substring(4);
        }
        return title;
    }

    /**
     * Sorts the list in place. Ties on the chosen field are broken as follows: by subtitle for
     * title sort, by title for subtitle sort, and by title then subtitle for key and date sort.
     */
    public static void sort(List<Song> songs, final Prefs.SortType sort, final boolean ignorea) {
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                // First Ascending by given sort order
                int result = compareBySortType(sort, o1, o2, ignorea, collator);
                if (result != 0) {
                    return result;
                }
                // get deterministic order for title and title/subtitle tests
                if (sort == Prefs.SortType.SORT_BYTITLE) {
                    return compareSubTitle(o1, o2, ignorea, collator);
                } else if (sort == Prefs.SortType.SORT_BYSUBTITLE) {
                    return compareTitle(o1, o2, ignorea, collator);
                } else if (sort == Prefs.SortType.SORT_BYKEY || sort == Prefs.SortType.SORT_BYDATE) {
                    result = compareTitle(o1, o2, ignorea, collator);
                    if (result != 0) {
                        return result;
                    }
                    return compareSubTitle(o1, o2, ignorea, collator);
                }
                return 0;
            }
        });
    }

    /**
     * Any sort type without a case here ranks every pair as equal.
     */
    private static int compareBySortType(Prefs.SortType sort, Song o1, Song o2, boolean ignorea, Collator collator) {
        switch (sort) {
            case SORT_BYTITLE:
                return compareTitle(o1, o2, ignorea, collator);
            case SORT_BYSUBTITLE:
                return compareSubTitle(o1, o2, ignorea, collator);
            case SORT_BYKEY:
                return compareKey(o1, o2, collator);
            case SORT_BYDATE:
                return compareDate(o1, o2);
        }
        return 0;
    }


    /**
     * After the optional "A "/"The " stripping, a null title sorts before any non-null one.
     */
    public static int compareTitle(Song o1, Song o2, boolean ignorea, Collator collator) {
        final String title1 = o1.getTitle();
        final String title2 = o2.getTitle();
        String t1 = ignorea ? stripAThe(title1) : title1;
        String t2 = ignorea ? stripAThe(title2) : title2;
        if (t1 == null && t2 == null) {
            return 0;
        }
        if (t1 == null) {
            return -1;
        }
        if (t2 == null) {
            return 1;
        }
        return collator.compare(t1, t2);
    }

    /**
     * Follows the same null-first rule as compareTitle, but uses subtitles.
     */
    public static int compareSubTitle(Song o1, Song o2, boolean ignorea, Collator collator) {
        final String s1 = o1.getSubTitle();
        final String s2 = o2.getSubTitle();
        final String subtitle1 = ignorea ? stripAThe(s1) : s1;
        final String subtitle2 = ignorea ? stripAThe(s2) : s2;
        if (subtitle1 == null && subtitle2 == null) {
            return 0;
        }
        if (subtitle1 == null) {
            return -1;
        }
        if (subtitle2 == null) {
            return 1;
        }
        return collator.compare(subtitle1, subtitle2);
    }

    /**
     * Keys are compared as collated text, not by musical order; a null key sorts first.
     */
    private static int compareKey(Song o1, Song o2, Collator collator) {
        final String key1 = o1.getKey();
        final String key2 = o2.getKey();
        if (key1 == null && key2 == null) {
            return 0;
        }
        if (key1 == null) {
            return -1;
        }
        if (key2 == null) {
            return 1;
        }
        return collator.compare(key1, key2);
    }

    //reverse date order
    private static int compareDate(Song o1, Song o2) {
        // The arguments are swapped, so newer dates come first.
        return o2.getDate().compareTo(o1.getDate());
    }

}
