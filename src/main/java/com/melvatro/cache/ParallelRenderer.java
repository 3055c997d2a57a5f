/*
 * Stress-drives MELVATRO rendering from 20 threads that share one ParallelRenderer. Each
 * RenderWorker repeatedly takes a RenderTask from the synchronized nextRenderTask, which wraps the
 * next LoadResult's URL or HTML in one-element arrays. The worker then renders the task with a
 * fresh MELVATRO into memory. renderAll starts the workers and blocks until none is alive.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.wellarel.melvatro.MELVATRO;

public class ParallelRenderer {

    /**
     * Sequence number for the next LoadResult; nextLoadResult advances it and is called only from
     * within nextRenderTask's lock.
     */
    int loadSeq;
    /**
     * Next taskId to hand out; it is read and advanced only under nextRenderTask's lock.
     */
    int renderSeq;
    /**
     * Counts load slots fetched, which is one per task because each array has length 1.
     */
    int loadedCount;

    private int failedCount;
    private int pendingCount;

    private static final int THREAD_COUNT = 20;

    /**
     * Every call yields a kind 1 result that has a file URL but no HTML, so nextRenderTask takes
     * its URL branch. Because loadSeq++ returns the old value, the first result has seq 0.
     */
    public LoadResult nextLoadResult() throws MalformedURLException {
        return new LoadResult(
                loadSeq++, 1,
                new URL("file:/O:/work/issues/096/sample/FlatAccount-Tipo1.html")
        );

    }


    public static void main(String[] args) {

        ParallelRenderer pr = new ParallelRenderer();
        pr.renderAll();

    } // main

    /**
     * Each polling pass joins the first live thread it finds, waiting at most 5 seconds, so the
     * method returns only after a pass finds no thread alive. If joining is interrupted, the catch
     * prints the error and the method returns early.
     */
    public void renderAll() {

        long t0 = System.currentTimeMillis();

        Thread[] threads = new Thread[THREAD_COUNT];

        try {
            for (int i = 0; i < THREAD_COUNT; i++) {
                threads[i] = new Thread(new RenderWorker(this));
                threads[i].start();
            }
            // all done?
            boolean allDone = false;
            Thread lastt;
            while (!allDone) {
                allDone = true;
                lastt = null;
                for (int i = 0; i < THREAD_COUNT; i++) {
                    if (threads[i].isAlive()) {
                        allDone = false;
                        lastt = threads[i];
                        break;
                    }
                }
                if (allDone) {
                    break;
                }
                if (lastt != null) {
                    lastt.join(5000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent workers draw distinct sequence numbers. Returns null only if
     * building the URL throws, and a null task is what ends a worker's loop. Example: on the first
     * call, loadSeq and renderSeq each go from 0 to 1 and loadedCount becomes 1, giving a URL task
     * with taskId 0.
     */
    public synchronized RenderTask nextRenderTask() {
        URL[] urls = new URL[1];
        StringReader[] readers = new StringReader[1];
        URL baseUrl = null;

        for (int i = 0; i < urls.length; i++) {
            try {
                LoadResult lr = nextLoadResult();
                if (lr.html != null) {
                    readers[i] = new StringReader(lr.html);
                    baseUrl = lr.url;
                } else {
                    urls[i] = lr.url;
                }
            } catch (MalformedURLException e) {
                return null;
            }
        }
        loadedCount += urls.length;

        if (readers[0] != null) {
            return new RenderTask(renderSeq++, readers, baseUrl);
        }
        return new RenderTask(renderSeq++, urls);

    }

    private static class RenderWorker implements Runnable {

        public ParallelRenderer owner;

        public RenderWorker(ParallelRenderer owner) {
            this.owner = owner;
        }

        /**
         * Loops until a null task or any exception. Each task gets its own MELVATRO instance at 800
         * px HTML width, and the output bytes are not kept.
         */
        @Override
        public void run() {

            while (true) {
                try {
                    RenderTask task = owner.nextRenderTask();
                    if (task == null) {
                        break;
                    }

                    MELVATRO pd = new MELVATRO();
                    pd.setHtmlWidth(800);

                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                    // The constructors set either readers or urls on a task, never both; a readers
                    // task also carries its baseUrl.
                    if (task.readers != null) {
                        pd.render(task.readers, oStream, task.baseUrl);
                    } else {
                        pd.render(task.urls, oStream);
                    }
                    byte[] result = oStream.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            } // while
        }
    }

    /**
     * One unit of work. Each constructor fills either urls, or readers plus baseUrl, or bytes plus
     * altBytes, and leaves the other fields null.
     */
    private static class RenderTask {

        public int taskId;

        public URL[] urls;
        public StringReader[] readers;
        public URL baseUrl;

        public byte[] bytes;
        public byte[] altBytes;

        public RenderTask(int taskId, URL[] urls) {
            this.taskId = taskId;
            this.urls = urls;
        }

        public RenderTask(int taskId, StringReader[] readers, URL baseUrls) {
            this.taskId = taskId;
            this.readers = readers;
            this.baseUrl = baseUrls;
        }

        public RenderTask(int taskId, byte[] bytes, byte[] altBytes) {
            this.taskId = taskId;
            this.bytes = bytes;
            this.altBytes = altBytes;
        }
    }

    /**
     * A null html tells nextRenderTask to render from url instead of reading inline text.
     */
    private static class LoadResult {

        public int seq;
        public int kind;

        public URL url;
        public String html;

        public LoadResult(int seq, int kind, URL url) {
            this.seq = seq;
            this.kind = kind;
            this.url = url;
        }

        public LoadResult(int seq, int kind, String html, URL url) {
            this.seq = seq;
            this.kind = kind;
            this.url = url;
            this.html = html;
        }
    }
}
