/*
 * send builds the whole zip in memory: report.json first, then one JPEG for each usable frame from
 * the capture manager. The finished bytes go to LastCrashUpload under the shared instance's uuid.
 * Any failure along the way is wrapped in a ReportSenderException for ACRA. The nested Factory
 * gives ACRA a new sender each time it asks.
 */
package io.lastcrash.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

/**
 * Turns an ACRA report into a ".lastcrash.zip" archive: the report as report.json and each
 * captured frame as a JPEG, written in the crashing process for a later upload.
 */
public class LastCrashReportSender implements ReportSender {
    @Override
    public boolean requiresForeground() {
        return true;
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        LastCrash lastCrash = LastCrash.sharedInstance();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            // The report entry is always written first, so an archive with no frames still holds
            // it.
            zip.putNextEntry(new ZipEntry("report.json"));
            zip.write(report.toJSON().getBytes("UTF-8"));
            zip.closeEntry();
            CaptureManager captureManager = lastCrash.getCaptureManager();
            // With no capture manager, the archive holds only report.json.
            if (captureManager != null) {
                for (CaptureScreenshot screenshot : captureManager.getCaptureScreenshots()) {
                    // Null entries and recycled bitmaps are skipped, because compress cannot read
                    // a recycled bitmap.
                    if (screenshot == null || screenshot.bitmap == null || screenshot.bitmap.isRecycled()) continue;
                    // Entries are named by timestamp, so a frame taken at 1700000000000 ms becomes
                    // 1700000000000.jpg. Two frames with the same timestamp would give the same
                    // name, which ZipOutputStream rejects by throwing.
                    zip.putNextEntry(new ZipEntry(screenshot.timestamp + ".jpg"));
                    // Quality is 80 out of 100, and the JPEG is written straight into the current
                    // zip entry.
                    screenshot.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, zip);
                    zip.closeEntry();
                }
            }
            // Closing writes the zip's central directory. Reading the bytes before this point
            // would give an incomplete archive.
            zip.close();
            LastCrashUpload.write(context, lastCrash.getUuid(), bytes.toByteArray());
        } catch (Exception e) {
            // Any exception, including a duplicate entry name or a failed write, becomes a
            // ReportSenderException.
            throw new ReportSenderException("Could not write crash archive.", e);
        }
    }

    /**
     * Found by ACRA through META-INF/services.
     */
    public static class Factory implements ReportSenderFactory {
        @Override
        public ReportSender create(Context context, CoreConfiguration config) {
            return new LastCrashReportSender();
        }
    }
}
