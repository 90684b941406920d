/*
 * Covers the consent dialog shown before anything else. It cannot be dismissed; agreeing builds
 * the WebView and is remembered across launches; disagreeing exits and is not remembered; its two
 * policy buttons open the documents outside the app. Comparing the latest dialog object is how a
 * test tells that a launch showed no new dialog.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public final class ConsentTest extends AppTest {
  @Test public void firstStartAsksConsentAndAgreeSetsUpTheWebScreen() {
    launch(null);
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("隐私政策与用户协议", shadowOf(dialog).getTitle().toString());
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals("不同意并退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // No WebView exists until consent is given.
    assertNull(app.webView);

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertNotNull(app.webView);

    // A later start finds the stored consent and asks nothing.
    launch(null);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    assertNotNull(app.webView);
  }

  @Test public void disagreeExitsAndAsksAgainNextTime() {
    launch(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(app.isFinishing());
    final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    launch(null);
    // A different dialog object shows that the refusal was not stored.
    assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void policyButtonsOpenTheDocumentsOutside() {
    launch(null);
    final ViewGroup content = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
        .findViewById(android.R.id.custom)).getChildAt(0);
    content.getChildAt(1).performClick();
    final Intent privacy = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertEquals("https://official-site.example/app/privacy-policy.html", privacy.getDataString());
    content.getChildAt(2).performClick();
    assertEquals("https://official-site.example/app/user-agreement.html",
        shadowOf(app).getNextStartedActivity().getDataString());

    // No app takes the link.
    shadowOf(app.getApplication()).checkActivities(true);
    content.getChildAt(1).performClick();
    assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
  }
}
