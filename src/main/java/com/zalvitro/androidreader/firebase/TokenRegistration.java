/*
 * Holds the data for one token registration post and the saved values it is compared with. The
 * constructor reads the new token, the last saved token and the current and last saved user names.
 * needsRegistration compares them, toJson loads configuration and builds the request body, and
 * saveRegistration stores the posted token and user name so later comparisons match. Static
 * helpers read the registration URL and the persisted needs-update flag.
 */
package com.zalvitro.androidreader.firebase;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.support.ConfigValues;
import com.zalvitro.androidreader.support.SessionManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenRegistration
{
    private String token;
    private String previousToken;
    private String nodeId;
    private String username;
    private String lastUsername;
    private String appVersion;

    public TokenRegistration(String newToken)
    {
        // Trimmed so that surrounding whitespace alone does not make the token differ from the
        // saved one.
        this.token = newToken.trim();
        previousToken = Reader.getSettings().getString("FirebaseInstanceId", "");

        SessionManager sessionManager = Reader.getSessionManager();
        username = sessionManager.getEmail(sessionManager.loadSession());
        lastUsername = Reader.getSettings().getString("FirebaseLastRecordedUsername", "");
    }

    public void loadConfig()
    {
        nodeId = ConfigValues.getString("publication", true);
        appVersion = "11.0.10.0";
    }

    public boolean needsRegistration()
    {
        // A changed token always needs registration. A changed user name needs it only when
        // StringUtils.isNotBlank(token) also holds.
        return (!token.equals(previousToken))
                || (StringUtils.isNotBlank(token) && !username.equals(lastUsername));
    }

    public static String getRegistrationUrl()
    {
        String url = ConfigValues.getString("notificationsRegistrationUrl", true);
        // A lookup that returns the key name itself is treated as no configured URL and gives
        // null, which postRegistration answers by setting the needs-update flag.
        return !"notificationsRegistrationUrl".equals(url) ? url : null;
    }

    public JSONObject toJson()
    {
        JSONObject jsonVersion = new JSONObject();

        // Called here so nodeId and appVersion are set before the body is built, once for each
        // post including retries.
        loadConfig();
        // An exception from one put skips the remaining properties; the partly filled object is
        // still returned and posted.
        try
        {
            jsonVersion.put("token", token);
            if (previousToken != null)
                jsonVersion.put("previousToken", previousToken);
            jsonVersion.put("nodeId", nodeId);
            if (StringUtils.isNotBlank(username))
                jsonVersion.put("username", username);
            if (StringUtils.isNotBlank(appVersion))
                jsonVersion.put("appVersionString", appVersion);
        }
        catch (JSONException e)
        {
            // Could not add the property, this data is not available it seems.
            // Don't add it then
        }

        return jsonVersion;
    }

    public void saveRegistration()
    {
        Reader.getSettings().putString("FirebaseInstanceId", token);
        Reader.getSettings().putString("FirebaseLastRecordedUsername", username);
    }

    public static boolean getTokenNeedsUpdate()
    {
        return Reader.getSettings().getBoolean("FirebaseInstanceIdTokenNeedsUpdate", false);
    }

    public static void setTokenNeedsUpdate(boolean value)
    {
        Reader.getSettings().putBoolean("FirebaseInstanceIdTokenNeedsUpdate", value);
    }
}
