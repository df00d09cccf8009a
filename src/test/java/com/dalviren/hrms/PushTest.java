/*
 * Checks push setup against the stub portal and Firebase stubs: the cached FCM config, FirebaseApp
 * start-up, readiness through the bridge, device registration per session cookie and
 * re-registration on a new token, plus cookie rules for Push.http and de-duplication in
 * Push.fresh.
 */
package com.dalviren.hrms;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.PortalServer;

/** Push provisioning and the de-duplication that notifications rest on. */
public class PushTest extends AppTest {
  @Test public void configIsCachedFirebaseStartsAndDeviceIsRegistered() throws Exception {
    assertEquals("hrms-stub", new JSONObject(Push.prefs(app).getString("cfg", "")).getString("projectId"));
    assertFalse(FirebaseApp.getApps(app).isEmpty());
    assertTrue(bridge().pushReady());

    CookieManager.getInstance().setCookie("https://hrms.example", "sid=push");
    Push.register(app, true);
    // The portal stub stores records on its own handler threads, so the test waits for the record
    // keyed by this cookie.
    JSONObject device = await(() -> PortalServer.DEVICES.get("sid=push"));
    String token = device.getString("token");
    assertEquals(token, await(() -> Push.prefs(app).getString("token", null)));
    assertEquals(35, device.getInt("sdk"));
    assertTrue(device.getBoolean("notifications"));
    assertTrue(device.getBoolean("sound"));

    Robolectric.setupService(PushService.class).onNewToken("fresh-token-1");
    await(() -> "fresh-token-1".equals(PortalServer.DEVICES.get("sid=push").optString("token")));
  }

  @Test public void nothingIsSentWithoutSessionCookie() {
    // No cookie is set in this test, so the call flagged as needing the session must give null
    // while the config fetch still answers.
    assertNull(Push.http("POST", "https://hrms.example/api/app/push/register", "{\"token\":\"t\"}", true));
    assertNotNull(Push.http("GET", "https://hrms.example/api/app/fcm-config", null, false));
  }

  @Test public void duplicatesAreDroppedByIdOrTextButCallsNever() {
    assertTrue(Push.fresh("d-1", "Payslip", "December payslip ready", "msg"));
    assertFalse(Push.fresh("d-1", "Payslip", "Other text", "msg"));
    // A new id does not help when the trimmed title and the text repeat; an empty id with new text
    // is fresh, and the call kind passes even with a repeated id.
    assertFalse(Push.fresh("d-2", " Payslip ", "December payslip ready", "msg"));
    assertTrue(Push.fresh("", "Payslip", "January payslip ready", "msg"));
    assertTrue(Push.fresh("d-1", "Payslip", "December payslip ready", "call"));
  }
}
