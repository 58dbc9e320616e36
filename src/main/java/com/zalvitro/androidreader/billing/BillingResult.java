/*
 * Wraps a numeric in-app billing response code with a readable message. Only code 0 counts as
 * success, and describeResponse turns any code into the text used by both constructors and by
 * toString.
 */
package com.zalvitro.androidreader.billing;

/**
 * Represents the result of an in-app billing operation.
 * A BillingResult is not necessarily an error -- to determine if the call was
 * successful, use {@link #isSuccess()} or {@link #isFailure()}.
 */
public class BillingResult {
    private int responseCode;
    private String message;

    public BillingResult(int response) {
        this.responseCode = response;
        this.message = describeResponse(response);
    }

    /**
     * A null or blank message falls back to the plain description; otherwise the description is
     * appended, e.g. (5, "Unable to buy item") gives "Unable to buy item (response: 5: Developer
     * error)".
     */
    public BillingResult(int response, String message) {
        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = describeResponse(response);
        }
        else {
            this.message = message + " (response: " + describeResponse(response) + ')';
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Every non-zero value, including codes describeResponse does not know, is a failure.
     */
    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }

    /**
     * Prefixes the number itself, so 7 becomes "7: Item already owned" and an unlisted code such
     * as 9 becomes "9: Unknown result code". BillingHelper produces the negative codes itself,
     * e.g. -1000 when a RemoteException is caught.
     */
    static String describeResponse(int response) {
        String responseDesc;
        switch (response) {
            case 0: responseDesc = ": OK"; break;
            case 1: responseDesc = ": User Canceled"; break;
            case 3: responseDesc = ": Billing Unavailable"; break;
            case 4: responseDesc = ": Item unavailable"; break;
            case 5: responseDesc = ": Developer error"; break;
            case 6: responseDesc = ": Error"; break;
            case 7: responseDesc = ": Item already owned"; break;
            case 8: responseDesc = ": Item not owned"; break;
            case -1002: responseDesc = ": Send intent failed"; break;
            case -1000: responseDesc = ": Remote exception"; break;
            case -1004: responseDesc = ": Unknown error"; break;
            case -1001: responseDesc = ": Bad response"; break;
            case -1003: responseDesc = ": Unknown purchase response"; break;
            case 2: responseDesc = ": Service Unavailable (No network connection)"; break;
            default: responseDesc = ": Unknown result code"; break;
        }
        return response + responseDesc;
    }
}
