/*
 * Runs the app once under Robolectric as a console demo. It prints the consent dialog's texts and
 * buttons, optionally presses one, and then prints whether the app exited and either the error
 * screen's texts or the URL the WebView loaded.
 */
package com.priletro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: Robolectric stands in for the device and starts MainActivity as Android
 * would, then this prints what the screen shows. -Dchoice=agree or -Dchoice=exit presses that
 * button of the consent dialog; -Donline=true gives the device a network with internet access.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  @Test public void start() {
    // Boolean.getBoolean reads a system property, so leaving out -Donline means offline.
    AppTest.setOnline(Boolean.getBoolean("online"));
    final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("对话框: " + shadowOf(dialog).getTitle());
    print(dialog.findViewById(android.R.id.custom));
    // An empty or unknown choice matches neither check below, so the dialog is left unanswered.
    final String choice = System.getProperty("choice", "");
    for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
      System.out.println("[" + dialog.getButton(which).getText() + "]");
    }
    if (choice.equals("exit")) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    if (choice.equals("agree")) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTest.idle();
    if (app.isFinishing()) System.out.println("应用已退出");
    // Without agreement the WebView is never built, so there is no screen to print.
    if (app.webView == null) return;
    if (app.errorLayout.getVisibility() == View.VISIBLE) {
      print(app.errorLayout);
    } else {
      System.out.println("WebView: " + shadowOf(app.webView).getLastLoadedUrl());
    }
  }

  /**
   * Walks the view tree depth first, printing text views and putting buttons in brackets. Button
   * is a TextView, so it is told apart inside that branch.
   */
  private static void print(View view) {
    if (view instanceof TextView) {
      System.out.println(view instanceof Button
          ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
