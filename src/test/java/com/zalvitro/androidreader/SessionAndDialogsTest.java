/*
 * Drives the activity through command links handed to the drawer page's and the main page's web
 * view clients, then checks the script calls those pages get back, the dialogs shown and what is
 * stored. Each test starts the activity afresh on the process state the base class resets. The
 * helpers here and script() always read the latest dialog and the latest javascript: call, so each
 * click must follow the command that opened its dialog, and each expected call must be the most
 * recent one the page was given.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import air.com.yudu.ReaderAIR3506203.R;

import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.preferences.EditionPreferenceType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionAndDialogsTest extends ReaderTestBase {
    /**
     * It is sent URL-encoded and expected back in the same encoded form inside
     * giveSessionData(...), so the checks compare encoded text, not parsed JSON.
     */
    private static final String SESSION = "{\"email\":\"a@b.c\",\"password\":\"pw\"}";

    /**
     * The cast holds only while the dialog shown last is an AppCompat AlertDialog; the
     * loginBoxClose check depends on this still returning that dialog after it is dismissed.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes a DialogInterface.BUTTON_* constant; idle() then runs what the click posted, so the
     * resulting script call is recorded before the next assertion reads it.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void theSessionIsStoredEncryptedHandedBackSentToInAppPagesAndCleared() {
        start();
        // The session must be stored before the fetches below; the stored value is checked only to
        // be non-empty and free of the plain password, not for any format.
        send(side(), "yudu:sendSessionData:" + Uri.encode(SESSION));
        String stored = activity.getSharedPreferences("sessionDataPreferences", Context.MODE_PRIVATE).getString("sessionData", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("pw"));
        send(side(), "yudu:fetchSessionData");
        assertEquals("AppApi.user.giveSessionData(" + Uri.encode(SESSION) + ")", script(side()));
        // The main page gets the same reply as the drawer page, so fetching works from either
        // client.
        send(main(), "yudu:fetchSessionData");
        assertEquals("AppApi.user.giveSessionData(" + Uri.encode(SESSION) + ")", script(main()));

        pushConfig("{\"sendUserCredentialsToInAppPages\":true}");
        shadowOf(main()).getWebViewClient().onPageFinished(main(), "https://news.test/page");
        assertEquals("onUserCredentialsAvailable(\"a@b.c\",\"pw\")", script(main()));

        // After removal the fetch still answers, with empty parentheses.
        send(side(), "yudu:removeSessionData");
        send(side(), "yudu:fetchSessionData");
        assertEquals("AppApi.user.giveSessionData()", script(side()));
    }

    @Test
    public void theLoginDialogLogsInResetsShowsStatusAndCloses() {
        start();
        // Colon-separated, URL-encoded fields follow the command name; the second, Email, becomes
        // the username field's hint.
        send(side(), "yudu:loginBoxShow:Sign%20in:Email:Password:Forgot:Log%20in");
        assertTrue(dialog().isShowing());
        EditText user = (EditText) dialog().findViewById(R.id.usernameField);
        EditText password = (EditText) dialog().findViewById(R.id.passwordField);
        assertEquals("Email", user.getHint().toString());
        user.setText("u@x");
        // The password holds a double quote to check quoting: p"w must reach the script as "p\"w".
        password.setText("p\"w");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("AppApi.session.login(\"u@x\",\"p\\\"w\")", script(side()));
        // The neutral button sends resetPassword with the typed username and leaves the dialog
        // open.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("AppApi.session.resetPassword(\"u@x\")", script(side()));
        assertTrue(dialog().isShowing());

        // A message with true shows it in the dialog's status line.
        send(side(), "yudu:loginBoxMessage:Wrong%20password:true");
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.loginStatus).getVisibility());
        assertEquals("Wrong password", dialogText(R.id.loginStatus));
        send(side(), "yudu:loginBoxClose");
        assertFalse(dialog().isShowing());

        // With useStaticLoginPage set and the flag false, the message goes to the main page as
        // onLoginIssue with "info" instead.
        pushConfig("{\"useStaticLoginPage\":true}");
        send(side(), "yudu:loginBoxMessage:Wrong%20password:false");
        assertEquals("onLoginIssue(\"Wrong password\",\"info\")", script(main()));

        // These commands carry the credentials URL-encoded: u%40x decodes to u@x and p%20w to "p
        // w", and they reach the drawer page as the same login and resetPassword calls the dialog
        // makes.
        send(side(), "yudu:goSubmitCredentials:u%40x:p%20w");
        assertEquals("AppApi.session.login(\"u@x\",\"p w\")", script(side()));
        send(side(), "yudu:goForgotPassword:u%40x");
        assertEquals("AppApi.session.resetPassword(\"u@x\")", script(side()));
    }

    @Test
    public void aModalShowsItsButtonsAndReportsTheOneTapped() {
        start();
        // After title and message come three labels; Later, Settings and Retry take indexes 0, 1
        // and 2 and sit on the neutral, negative and positive buttons, and callActionWithIndex
        // reports the index of the one tapped.
        send(side(), "yudu:modal:Offline:No%20connection:Later:Settings:Retry");
        assertEquals("No connection", dialogText(android.R.id.message));
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("AppApi.modal.callActionWithIndex(2)", script(side()));
        send(side(), "yudu:modal:Offline:No%20connection:Later:Settings:Retry");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("AppApi.modal.callActionWithIndex(1)", script(side()));
        send(side(), "yudu:modal:Offline:No%20connection:Later:Settings:Retry");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("AppApi.modal.callActionWithIndex(0)", script(side()));

        // With one label it sits on the positive button with index 0, and the negative button is
        // GONE.
        send(side(), "yudu:modal:Offline:No%20connection:OK");
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("AppApi.modal.callActionWithIndex(0)", script(side()));
    }

    @Test
    public void theOpenEditionDialogAsksUntilAlwaysIsChosen() {
        start();
        // How%3F decodes to How?; the labels after it go to the checkbox, the negative, positive
        // and neutral buttons, in the order Always, Live, Download, Cancel.
        String modal = "yudu:openEditionModal:Open:How%3F:Always:Live:Download:Cancel";
        send(side(), modal);
        assertEquals("Always", ((CheckBox) dialog().findViewById(R.id.checkbox)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("AppApi.openEditionModal.openLive()", script(side()));
        send(side(), modal);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("AppApi.openEditionModal.cancel()", script(side()));
        send(side(), modal);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("AppApi.openEditionModal.download()", script(side()));
        // Answering without the checkbox leaves the stored choice at "ask", so the next command
        // asks again.
        assertEquals("ask", EditionPreferenceType.getValueFor("editionOpening"));

        send(side(), modal);
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        // Checking Always stores the button's choice, here "download".
        assertEquals("download", EditionPreferenceType.getValueFor("editionOpening"));
        AlertDialog asked = dialog();
        send(side(), modal);
        // From then on the command opens no new dialog: the latest is still the one answered
        // before, and download() is sent at once.
        assertTrue(asked == dialog());
        assertEquals("AppApi.openEditionModal.download()", script(side()));
    }

    @Test
    public void settingsShowBothChoicesAndStoreThem() {
        start();
        // The localised strings replace the opening list's title and its third entry.
        send(side(), "yudu:localisableStrings:" + Uri.encode("{\"native.settings.editionOpening.title\":\"Opening editions\","
                + "\"native.settings.editionOpening.option.openLive\":\"Read online\"}"));
        send(side(), "yudu:goSettings");
        assertTrue(shown() instanceof SettingsFragment);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown();
        ListPreference opening = (ListPreference) settings.findPreference("edition_opening_preference");
        ListPreference view = (ListPreference) settings.findPreference("edition_view_opening_preference");
        assertEquals("Opening editions", opening.getTitle().toString());
        assertEquals("Read online", opening.getEntries()[2].toString());
        // The view-opening list is present but hidden.
        assertFalse(view.isVisible());

        opening.setValueIndex(2);
        view.setValueIndex(1);
        // setValueIndex stores the choices: index 2 of the opening list gives open_live and index
        // 1 of the view list gives prefer_phone_view; an unknown key gives an empty string.
        assertEquals("open_live", EditionPreferenceType.getValueFor("editionOpening"));
        assertEquals("prefer_phone_view", EditionPreferenceType.getValueFor("editionViewOpening"));
        assertEquals("", EditionPreferenceType.getValueFor("unknown"));
        // With open_live stored, the modal command is answered with openLive().
        send(side(), "yudu:openEditionModal:Open:How%3F:Always:Live:Download:Cancel");
        assertEquals("AppApi.openEditionModal.openLive()", script(side()));
    }
}
