/*
 * Stand-in for the device's print system (android.print.PrintManager and its print spooler)
 * under Robolectric (a shadow, compiled with the tests). print() queues the job as the spooler
 * does; printJob() then does what the spooler does once a printer and paper are chosen: it asks
 * the job's adapter to lay the document out for those print attributes and to write all its
 * pages into a file, and answers the pages written. Listed in robolectric.properties.
 */
package com.zenrolia.songbook.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /**
     * A queued print job: its name and the adapter that writes its document.
     */
    public static class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        // Any context works here, while PrintManager.print throws IllegalStateException unless its
        // context is an Activity.
        if (printJobName == null || printJobName.isEmpty()) {
            throw new IllegalArgumentException("printJobName cannot be empty");
        }
        if (documentAdapter == null) {
            throw new IllegalArgumentException("documentAdapter cannot be null");
        }
        // The attributes argument is dropped here, while the real print system starts the job with
        // them as its defaults.
        jobs.add(new Job(printJobName, documentAdapter));
        // Always null here, where PrintManager returns the created PrintJob, so callers get no job
        // to query or cancel.
        return null;
    }

    public static List<Job> getJobs() {
        return jobs;
    }

    /**
     * Prints the job on paper of the given attributes into the file, as a printer would receive
     * it; answers the pages written, null if layout or writing failed.
     */
    public static PageRange[] printJob(Job job, PrintAttributes attributes, File out) throws IOException {
        final Object[] result = new Object[2];
        CancellationSignal signal = new CancellationSignal();
        job.adapter.onStart();
        job.adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                result[0] = info;
            }
        }, new Bundle());
        if (result[0] != null) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                job.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, signal, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        result[1] = pages;
                    }
                });
            }
        }
        job.adapter.onFinish();
        return (PageRange[]) result[1];
    }

    /**
     * Forgets the queued jobs; tests call it before they print.
     */
    @Resetter
    public static void reset() {
        jobs.clear();
    }
}
