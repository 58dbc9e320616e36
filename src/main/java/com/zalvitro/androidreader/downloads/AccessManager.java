package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3506203.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;
import com.zalvitro.androidreader.support.StorageHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Is an INSTANCE class that manages all the Accesses.
 * It keeps them up to date and serve them so that the Downloads are correctly presented to the user.
 *
 */
public enum AccessManager {

    INSTANCE;

    private static final Gson gson = new Gson();

    private BaseActivity activity;
    private HashMap<String, HashMap<Long, Access>> accesses = new HashMap<>();
    private StorageHelper fileStorage = Reader.getStorageHelper();
    private Type accessesType = new TypeToken<HashMap<String, HashMap<Long, Access>>>() {
    }.getType();
    private Type accessMapType = new TypeToken<HashMap<Long, Access>>() {
    }.getType();

    public void setActivity(BaseActivity activity){
        this.activity = activity;
    }

    /**
     * The merge flag only picks merge or replace; the result is written to disk in both cases.
     */
    public void mergeFromJson(String username, String json, boolean merge) {
        HashMap<Long, Access> newAccesses = gson.fromJson(json, accessMapType);

        HashMap<Long, Access> storedAccesses = accesses.get(username);

        if (merge && storedAccesses != null) {

             // Merge: stored entries missing from the new JSON are dropped unless the edition is
             // still a download. New entries then overwrite stored ones with the same id.
             Iterator<Access> iterator = storedAccesses.values().iterator();
             while (iterator.hasNext()) {
                 Access access = iterator.next();
                 // Uses the access's own edition id, not its map key, so the two must match or the
                 // entry may be pruned.
                 Long id = access.getEditionId();

                 boolean exists = newAccesses.containsKey(id);

                 boolean shouldBeCurrentlyDownloading = DownloadsManager.INSTANCE.containsDownload(id);
                 exists = exists || shouldBeCurrentlyDownloading;

                 if (!exists)
                     iterator.remove();
             }

            storedAccesses.putAll(newAccesses);
            accesses.put(username, storedAccesses);

        } else {
            // Without merge, or with no stored map, the user's map is replaced outright.
            accesses.put(username, newAccesses);
        }
        save();
    }

    /**
     * Adds or overwrites entries without pruning. Downloads are updated and pushed to the API
     * before the map is saved.
     */
    public void putAccesses(String username, HashMap<Long, Access> newAccesses) {
        HashMap<Long, Access> accessesMap = accesses.get(username);
        if (accessesMap == null) {
            accessesMap = new HashMap<>();
        }
        accessesMap.putAll(newAccesses);
        accesses.put(username, accessesMap);
        DownloadsManager.INSTANCE.updateAccessibility(username);
        DownloadsManager.INSTANCE.pushDownloadsToApi();

        save();
    }
    

    /**
     * Never returns null; a missing user or edition yields the false access, which is RESTRICTED.
     */
    public Access getAccess(String username, long editionId) {
        Access access;
        HashMap<Long, Access> accessesMap = accesses.get(username);
        if (accessesMap == null) {
            access = Access.createFalseAccess();
        } else {
            access = accessesMap.get(editionId);
            if (access == null) {
                access = Access.createFalseAccess();
            }
        }
        return access;
    }


    public void save() {
        try {
            String json = this.toJson();
            fileStorage.saveJson(json, "accessManager.json");
        } catch (IOException e) {
            activity.showErrorDialog(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
        }
    }

    public void load() {
        String json;
        try {
            json = fileStorage.readJson("accessManager.json");
            this.fromJson(json);
        } catch (IOException e) {
            // A missing file is normal before the first save, and the map stays empty.
            if (!(e instanceof FileNotFoundException)) {
                activity.showErrorDialog(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
            }
        }
    }

    public String toJson() {
        return gson.toJson(accesses, accessesType);
    }

    /**
     * Replaces the whole map. If parsing as the current format throws JsonSyntaxException, the legacy parser is used
     * instead.
     */
    public void fromJson(String json) {
        try { // Json is in HashMap<String, HashMap<Long, Access>> format
            accesses = gson.fromJson(json, accessesType);
        } catch (JsonSyntaxException e) { // Json might be in legacy format
            accesses = LegacyAccess.getAccessesMapFromLegacyJson(json);
        }
        if (accesses == null) { // Empty text holds no accesses
            accesses = new HashMap<>();
        }
    }
    
}
