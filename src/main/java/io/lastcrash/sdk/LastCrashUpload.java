/*
 * Keeps crash archives and usage events in the app's cache directory and sends them to the server
 * whose URLs and API key come from the LastCrash singleton. A crash file is sent in two steps: a
 * POST to the create URL returns JSON with an upload URL and headers, then the raw bytes are PUT
 * there and the file is deleted on success. Events are collapsed by filterEvents, merged after the
 * stored events CSV file, and POSTed as text/csv at most once per time limit unless sent
 * immediately; on a failed POST they are appended back to the file by writeEvents. Every network
 * exchange runs on a new thread that the caller joins, so each public call blocks until it
 * finishes.
 */
package io.lastcrash.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class LastCrashUpload {

    /**
     * Time in milliseconds of the last events POST that returned 200; 0 means none has succeeded
     * yet, which makes uploadEvents rely only on its immediate flag. It is written from the worker
     * thread and read by later callers.
     */
    private static long lastSend = 0;

    /**
     * Does nothing unless both the create URL and the API key are set; otherwise it blocks until
     * the worker thread ends, and InterruptedException from join reaches the caller.
     */
    public static void upload(File file) throws InterruptedException {

        final String createCrashUrl = LastCrash.sharedInstance().getCreateCrashUrl();
        final String apiKey = LastCrash.sharedInstance().getApiKey();
        final String device_uuid = LastCrash.sharedInstance().getDeviceUUID();

        if (createCrashUrl != null && apiKey != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        // The buffer is sized from the file length cast to int, and the whole
                        // archive is held in memory until the PUT.
                        byte[] bytes = new byte[(int) file.length()];
                        try {
                            fileInputStream.read(bytes);
                        } finally {
                            fileInputStream.close();
                        }

                        HttpURLConnection createConn = (HttpURLConnection) new URL(createCrashUrl).openConnection();
                        createConn.setRequestProperty(LastCrash.LASTCRASH_API_HEADER_NAME, apiKey);
                        createConn.setRequestProperty(LastCrash.LASTCRASH_DEVICE_HEADER_NAME, device_uuid);
                        createConn.setRequestMethod("POST");
                        createConn.setConnectTimeout(30000);
                        createConn.setUseCaches(false);
                        createConn.connect();

                        // Only exactly 200 counts as success; any other code, 2xx included, takes
                        // the error branch and keeps the file.
                        int responseCode = createConn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream is = new BufferedInputStream(createConn.getInputStream());
                            String response = LastCrash.readStream(is);
                            is.close();

                            JSONObject jobj = new JSONObject(response);
                            // The value is discarded, but getString throws when "uuid" is absent,
                            // so such a response ends in the catch and the file is kept.
                            jobj.getString("uuid");
                            String uploadUrl = jobj.getString("upload_url");
                            JSONObject headers = jobj.getJSONObject("headers");

                            HttpURLConnection uploadCon = (HttpURLConnection) new URL(uploadUrl).openConnection();
                            uploadCon.setRequestMethod("PUT");
                            uploadCon.setDoOutput(true);

                            // Every header the server returned is copied onto the PUT as given.
                            Iterator<String> iter = headers.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                uploadCon.setRequestProperty(key, headers.getString(key));
                            }

                            uploadCon.setConnectTimeout(180000);
                            uploadCon.setUseCaches(false);
                            uploadCon.getOutputStream().write(bytes);
                            uploadCon.getOutputStream().close();

                            if (uploadCon.getResponseCode() == 200) {
                                Log.v("LastCrash", "Uploaded crash.");
                                // The file is removed only after a 200 from the PUT; on any
                                // failure it stays in the cache and the next uploadCrashes call
                                // sends it again.
                                file.delete();
                            } else {
                                Log.e("LastCrash", "Could not upload because upload failed.");
                            }
                        } else {
                            Log.e("LastCrash", "Could not upload because create crash failed.");
                        }
                    } catch (Throwable e) {
                        Log.e("LastCrash", "Could not upload because: " + e.getMessage());
                    }
                }
            });
            t.start();
            t.join();
        }
    }

    /**
     * Records a "crash" event under the uuid, then stores the bytes in the cache directory.
     * createTempFile with a null suffix adds random digits and ".tmp", giving a name like
     * uuid.lastcrash.zip123.tmp, which is why lookups match with contains rather than endsWith.
     */
    public static void write(Context context, String uuid, byte[] bytes) {

        if (context == null) {
            return;
        }

        LastCrash.event("crash", uuid);

        String filename = uuid + ".lastcrash.zip";
        try {
            File file = File.createTempFile(filename, null, context.getCacheDir());
            FileOutputStream fs = new FileOutputStream(file);
            fs.write(bytes);
            fs.flush();
            fs.close();
        } catch (IOException e) {
            // On failure the bytes are not stored, only logged.
            Log.e("LastCrash", "Could not write crash file.");
        }
    }

    /**
     * Returns true at the first regular file whose name contains the crash marker, without reading
     * it.
     */
    public static boolean hasCrashes(Context context) {

        if (context == null) {
            return false;
        }

        File dir = context.getCacheDir();
        if (dir.exists()) {

            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().contains(".lastcrash.zip")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends matching files one after another; each upload blocks, and an interrupt during one is
     * logged and the loop goes on with the next file.
     */
    public static void uploadCrashes(Context context) {

        if (context == null) {
            return;
        }

        File dir = context.getCacheDir();
        if (dir.exists()) {

            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().contains(".lastcrash.zip")) {
                    try {
                        upload(file);
                    } catch (InterruptedException e) {
                        Log.e("LastCrash", "Could not upload crash because: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Removes every stored crash file without sending it.
     */
    public static void deleteCrashes(Context context) {

        if (context == null) {
            return;
        }

        File dir = context.getCacheDir();
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().contains(".lastcrash.zip")) {
                    file.delete();
                }
            }
        }

    }

    /**
     * True when the events file exists, even if empty, or the list has entries; the list must not
     * be null, since isEmpty is called on it.
     */
    public static boolean hasEvents(Context context, List<LastCrashEvent> events) {

        if (context == null) {
            return false;
        }

        File file = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
        return (file.exists() || !events.isEmpty());
    }

    public static void sendEvents(Context context, String uuid, List<LastCrashEvent> events, boolean immediate, long timeoutMillis) {
        if (!hasEvents(context, events)) {
            return;
        }
        uploadEvents(context, uuid, events, immediate, timeoutMillis);
    }

    /**
     * Builds one CSV body: stored file lines first, then the in-memory events newest first. The
     * file is only read here; it is deleted after a successful POST or appended to after a failed
     * one.
     */
    public static void uploadEvents(Context context, String uuid, List<LastCrashEvent> events, boolean immediate, long timeLimit) {

        if (context == null) {
            return;
        }

        byte[] bytes;
        StringBuffer sb = new StringBuffer();

        List<LastCrashEvent> filteredEvents = filterEvents(events);

        boolean haveActive = false;
        // If the new batch holds an "active" event, a trailing "active" line in the file is
        // redundant and is dropped below.
        for (LastCrashEvent event : filteredEvents) {
            if (event.name.equalsIgnoreCase("active")) {
                haveActive = true;
            }
        }

        File file = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
        if (file.exists()) {
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
                byte[] contents = new byte[(int) file.length()];
                try {
                    fileInputStream.read(contents);
                } finally {
                    fileInputStream.close();
                }

                String fileEvents = new String(contents, "UTF-8");
                if (!fileEvents.isEmpty()) {
                    if (!haveActive) {
                        // Appended as is: lines written by eventToString already end with a
                        // newline.
                        sb.append(fileEvents);
                    } else {
                        // Drop a trailing "active" line from the stored events, a new one follows
                        String[] existingEvents = fileEvents.split("\n");
                        int takeAmount = existingEvents.length;
                        if (takeAmount > 0) {
                            String lastItem = existingEvents[existingEvents.length - 1];
                            String[] parts = lastItem.split(",");
                            // A line like 1234,u1,active,"" splits into 4 parts with "active" at
                            // index 2, so it is left out; a value containing a comma gives more
                            // parts and the line is kept.
                            if (parts.length == 4 && parts[2].equalsIgnoreCase("active")) {
                                takeAmount--;
                            }
                        }
                        for (int i = 0; i < takeAmount; ++i) {
                            sb.append(existingEvents[i]).append("\n");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (LastCrashEvent event : filteredEvents) {
            sb.append(eventToString(uuid, event));
        }

        String listOfEvents = sb.toString();
        try {

            bytes = listOfEvents.getBytes("UTF-8");
            // This counts characters, not bytes, and only serves to skip an empty body.
            long sizeOfEvents = listOfEvents.length();

            boolean shouldUpload;
            long cur = System.currentTimeMillis();
            // Example: timeLimit 60000, lastSend 10000, cur 50000 gives diff 40000, not above the
            // limit, so a non-immediate call skips the upload; while lastSend is still 0 only
            // immediate calls upload.
            long diff = cur - lastSend;
            if (!immediate && lastSend > 0) {
                shouldUpload = (diff > timeLimit);
            } else {
                shouldUpload = immediate;
            }

            // When the upload is skipped nothing is written, so the events stay in the in-memory
            // list for a later call.
            if (sizeOfEvents > 1 && shouldUpload) {
                // The unfiltered list is passed so the worker can clear it on success or persist
                // it on failure.
                uploadEventsFile(uuid, context, file, events, bytes);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the prepared CSV bytes; returns without sending when the context, the events URL or
     * the API key is null, and blocks until the worker thread ends.
     */
    public static void uploadEventsFile(final String uuid, final Context context, final File existingFile, final List<LastCrashEvent> events, final byte[] bytes) throws InterruptedException {

        if (context == null) {
            return;
        }

        final String createEventsUrl = LastCrash.sharedInstance().getCreateEventsUrl();
        final String apiKey = LastCrash.sharedInstance().getApiKey();
        final String device_uuid = LastCrash.sharedInstance().getDeviceUUID();

        if (createEventsUrl != null && apiKey != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        HttpURLConnection createConn = (HttpURLConnection) new URL(createEventsUrl).openConnection();
                        createConn.setRequestProperty("Content-Type", "text/csv");
                        createConn.setRequestProperty(LastCrash.LASTCRASH_API_HEADER_NAME, apiKey);
                        createConn.setRequestProperty(LastCrash.LASTCRASH_DEVICE_HEADER_NAME, device_uuid);
                        createConn.setRequestMethod("POST");
                        createConn.setDoOutput(true);
                        createConn.setConnectTimeout(30000);
                        createConn.setUseCaches(false);
                        // Getting the output stream opens the connection, so the later connect()
                        // has no further effect; the body is fully written before the response is
                        // read.
                        createConn.getOutputStream().write(bytes);
                        createConn.getOutputStream().flush();
                        createConn.getOutputStream().close();
                        createConn.connect();

                        int responseCode = createConn.getResponseCode();
                        // The stored file's contents were part of the body, so it is deleted and
                        // the list cleared to avoid sending anything twice.
                        if (responseCode == 200) {
                            // Clear the array.
                            events.clear();
                            lastSend = System.currentTimeMillis();
                            if (existingFile != null && existingFile.exists()) {
                                // Delete existing file.
                                existingFile.delete();
                            }
                        } else {
                            // On a non-200 code the in-memory events are appended to the file,
                            // which still holds its earlier lines, so the next upload resends
                            // both.
                            writeEvents(uuid, events, context);
                            events.clear();
                            Log.e("LastCrash", "Could not upload because create crash failed.");
                        }
                    } catch (Throwable e) {
                        Log.e("LastCrash", "Could not upload because: " + e.getMessage());
                    }
                }
            });
            t.start();
            t.join();
        }
    }

    /**
     * Formats one CSV line: time, uuid, name, quoted value. Example: time 1234, uuid u1, name
     * active, null value gives 1234,u1,active,"" plus a newline. The value is placed in quotes
     * without escaping.
     */
    private static String eventToString(String uuid, LastCrashEvent event) {
        StringBuffer esb = new StringBuffer();
        String value = event.value != null ? event.value : "";
        esb.append(String.format("%d", event.time))
                .append(",")
                .append(uuid)
                .append(",")
                .append(event.name)
                .append(",\"")
                .append(value)
                .append("\"")
                .append("\n");
        return esb.toString();
    }

    // Walks the events from newest to oldest, collapsing runs of consecutive "active" events
    private static List<LastCrashEvent> filterEvents(List<LastCrashEvent> events) {

        List<LastCrashEvent> filteredEvents = new ArrayList<LastCrashEvent>();
        // A copy, taken at once, because other threads add to the list.
        events = new ArrayList<LastCrashEvent>(events);
        int size = events.size();
        LastCrashEvent last = null;
        // Example, oldest to newest: A active, B active, C other, D active. From the end: D kept
        // (no previous), C kept, B kept (previous C is not active), A skipped (previous B is
        // active), so the result is D, C, B, newest first.
        while (size-- > 0) {
            LastCrashEvent event = events.get(size);
            if (event.name.equalsIgnoreCase("active")
                    && last != null
                    && last.name.equalsIgnoreCase("active")) {
                continue;
            }
            last = event;
            filteredEvents.add(event);
        }

        return filteredEvents;
    }

    /**
     * Appends the filtered events to the events file, or creates it, and clears the list only when
     * the write completes; on an IO error the events stay in memory and the error is logged.
     */
    public static void writeEvents(String uuid, List<LastCrashEvent> events, Context context) {
        if (events.isEmpty()) {
            return;
        }

        if (context == null) {
            return;
        }

        StringBuffer esb = new StringBuffer();
        List<LastCrashEvent> filteredEvents = filterEvents(events);
        for (LastCrashEvent event : filteredEvents) {
            esb.append(eventToString(uuid, event));
        }
        String eventsCsv = esb.toString();

        File file = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
        if (file.exists()) {

            RandomAccessFile raf;
            try {

                // With truncate false the file is opened at its end, so the new lines are appended
                // after the existing ones.
                raf = getRandomAccessFile(file, false);
                try {
                    raf.write(eventsCsv.getBytes("utf-8"));
                } finally {
                    raf.close();
                }
                // Cleared only after the write and close succeed, so no events are lost from
                // memory when writing throws.
                events.clear();

            } catch (FileNotFoundException e) {
                Log.e("LASTCRASH", e.getMessage());
            } catch (IOException e) {
                Log.e("LASTCRASH", e.getMessage());
            }

        } else {
            FileOutputStream fileOutputStream;
            try {

                // No file yet, so a new one is created holding just this batch.
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(eventsCsv.getBytes("utf-8"));
                fileOutputStream.close();
                events.clear();

            } catch (FileNotFoundException e) {
                Log.e("LASTCRASH", e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e("LASTCRASH", e.getMessage());
            } catch (IOException e) {
                Log.e("LASTCRASH", e.getMessage());
            }
        }
    }

    // Opens the file positioned at its end; with truncate set, a trailing "active" line is overwritten
    private static RandomAccessFile getRandomAccessFile(File file, boolean truncate) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");

        // Without truncation the write position is the current end of the file.
        long pos = raf.length();
        if (truncate) {
            byte[] buf;
            // Only the last 512 bytes or fewer are read, enough to find the final line without
            // loading the whole file.
            if (pos > 512) {
                buf = new byte[512];
                raf.seek(pos - 512);
            } else {
                buf = new byte[(int) pos];
                raf.seek(0);
            }
            raf.readFully(buf);
            String ftext = new String(buf, "UTF-8");
            String[] eventsExisting = ftext.split("\n");
            if (eventsExisting.length > 0) {
                String lastItem = eventsExisting[eventsExisting.length - 1];
                if (lastItem != null) {
                    String[] parts = lastItem.split(",");
                    if (parts.length == 4 && parts[2].equalsIgnoreCase("active")) {
                        // split drops the trailing empty string, so the file's final newline is
                        // not part of lastItem. Example: "A\nB\n" has length 4 and lastItem "B",
                        // so the seek goes to 4 - 1 - 1 = 2, the start of B. This counts
                        // characters, which equals bytes only for single-byte text.
                        raf.seek(pos - lastItem.length() - 1);
                        return raf;
                    }
                }
            }
        }

        // Reached when truncation is off or the last line is not "active"; writes then append.
        raf.seek(pos);
        return raf;
    }

}
