/*
 * Saves base64 data from the page through the bridge and checks the MediaStore Downloads insert,
 * the toast, the notification whose tap opens the file, and the failure path. inserted() reads
 * only the first recorded insert, so each test saves one file.
 */
package com.dalviren.hrms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The page's file saved to Downloads. */
public class SaveFileTest extends AppTest {
  ContentValues inserted() {
    return shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
  }

  @Test public void fileIsWrittenToDownloadsWithNotificationAndToast() throws Exception {
    // Slash and colon cannot stay in a display name; the expected result shows each becomes an
    // underscore, so q4/report:v2.csv gives q4_report_v2.csv.
    bridge().saveFile("q4/report:v2.csv", "text/csv",
        Base64.encodeToString("id,hours\n7,38\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    idle();
    assertEquals("q4_report_v2.csv", inserted().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("text/csv", inserted().getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download", inserted().getAsString(MediaStore.Downloads.RELATIVE_PATH));
    assertEquals("Saved to Downloads: q4_report_v2.csv", ShadowToast.getTextOfLatestToast());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("q4_report_v2.csv", n.extras.getString(Notification.EXTRA_TEXT));
    // Reading the notification's target back through the resolver proves that the decoded bytes,
    // not the base64 text, were written.
    Uri file = target(n.contentIntent).getData();
    try (InputStream in = app.getContentResolver().openInputStream(file)) {
      assertEquals("id,hours\n7,38\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test public void nameMadeFromMimeWhenNoneIsUsable() throws Exception {
    // Robolectric's MIME map starts empty, so this mapping is needed for a blank name to take its
    // extension from the type.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    bridge().saveFile("   ", "application/pdf", "JVBERg==");
    assertTrue(inserted().getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("EXPORT-\\d+\\.pdf"));
  }

  @Test public void badInputToastsFailure() throws Exception {
    bridge().saveFile("x.txt", "text/plain", "%%% not base64 %%%");
    idle();
    assertEquals("The file could not be saved", ShadowToast.getTextOfLatestToast());
    assertEquals(0, shadowOf(nm).size());
  }
}
