/*
 * Models one edition download as it is stored and handed to the page scripts: its edition id,
 * URLs, access key, state, accessibility, progress and dates. Instances come from URL-decoded Gson
 * JSON or from a legacy record, and toEncodedString reverses the first path by serializing with
 * Gson and URL-encoding the text. The scheduler and cancelled flag are transient, so serialization
 * drops them and they must be set again after a load. The owner installs a scheduler first and
 * then runs periodic or one-shot tasks on it.
 */
package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.support.UrlDecoder;
import com.zalvitro.androidreader.support.UrlEncoder;

import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class Download {

    private static final Gson gson = new Gson();

    /**
     * When JSON omits this field it keeps QUEUED, because Gson runs the no-argument constructor
     * before filling fields.
     */
    private DownloadState state = DownloadState.QUEUED;

    private long editionId;
    private String name;
    private String wrapperZipUrl;
    private String url;
    private String key;
    private boolean hasArticles;
    private boolean hasPendingInvalidation;
    private AccessibilityType accessibility = AccessibilityType.ACQUIRABLE;
    private String thumbUrl;
    private String highResThumbUrl;
    private String progress;
    /**
     * Holds the id that the system download service returned on enqueue, used later to query
     * progress and to cancel.
     */
    private long downloadReference;
    private String deviceViewTablet;
    private String deviceViewPhone;
    private String deviceViewDesktop;

    private String sampleUrl;

    /**
     * Zero means unset. The loader fills it from the edition directory's modification time.
     */
    private long downloadDate = 0;
    private long versionReleaseDate = 0;
    private Boolean restricted = null;
    @SuppressWarnings("WeakerAccess")
    private transient ScheduledExecutorService scheduler;
    @SuppressWarnings("FieldCanBeLocal")
    private transient volatile boolean cancelled;

    private Download() {
    }

    /**
     * Expects URL-encoded JSON, as produced by toEncodedString.
     */
    public static Download createFromEncodedString(String jsonEncoded) {
        String json = UrlDecoder.decodeUrl(jsonEncoded);
        return createFromDecodedString(json);
    }

    private static Download createFromDecodedString(String json) {
        return gson.fromJson(json, Download.class);
    }

    /**
     * The legacy key becomes the edition id. Fields not copied keep their defaults: dates 0,
     * download reference 0 and null thumbnails and device views.
     */
    public static Download createFromLegacyDownload(LegacyDownload legacy) {
        Download download = new Download();
        download.editionId = legacy.getKey();
        download.name = legacy.getName();
        download.wrapperZipUrl = legacy.getUri();
        download.url = legacy.getLiveUrl();
        download.key = legacy.getAccessKey();
        download.hasArticles = legacy.getHasArticles();
        download.state = legacy.getState();
        download.accessibility = legacy.getAccessibility();
        download.progress = legacy.getProgress();
        return download;
    }

    /**
     * Serializes every non-transient field, so the scheduler and cancelled flag are never
     * included.
     */
    String toEncodedString() {
        String json = gson.toJson(this);
        return UrlEncoder.encodeUrl(json);
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Example: DOWNLOADING becomes "downloading". Locale.ROOT keeps the lower-casing independent
     * of the device language.
     */
    public String getStateString(){
        return getState().name().toLowerCase(Locale.ROOT);
    }

    void setState(DownloadState state) {
        this.state = state;
    }

    String getName() {
        return name;
    }

    String getWrapperZipUrl() {
        return wrapperZipUrl;
    }

    String getLiveUrl() {
        return url;
    }

    public String getAccessKey() {
        return key;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    void setAccessibility(AccessibilityType accessibility) {
        this.accessibility = accessibility;
    }

    public long getEditionId() {
        return editionId;
    }

    long getDownloadReference() {
        return downloadReference;
    }

    void setDownloadReference(long downloadReference) {
        this.downloadReference = downloadReference;
    }

    public String getDeviceViewPhone() {
        return deviceViewPhone;
    }

    public String getDeviceViewTablet() {
        return deviceViewTablet;
    }

    public String getDeviceViewDesktop() {
        return deviceViewDesktop;
    }

    /**
     * True only when a scheduler is set and still running. Callers check this before
     * shutDownScheduler, which dereferences the field.
     */
    boolean shouldShutDownScheduler() {
        return scheduler != null && !scheduler.isShutdown();
    }

    void shutDownScheduler() {
        scheduler.shutdown();
    }

    void setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Needs setScheduler first. A scheduler that has been shut down rejects the task.
     */
    void scheduleAtFixedRate(Runnable runnable, int initialDelay, int delay, TimeUnit unit) {
        scheduler.scheduleAtFixedRate(runnable, initialDelay, delay, unit);
    }

    void schedule(Runnable runnable, int delay, TimeUnit unit) {
        scheduler.schedule(runnable, delay, unit);
    }

    void setProgress(String progress) {
        this.progress = progress;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public long getVersionReleaseDate() {
        return versionReleaseDate;
    }

    public void setVersionReleaseDate(long versionReleaseDate) {
        this.versionReleaseDate = versionReleaseDate;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
