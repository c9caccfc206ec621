package jp.co.velralio.tamago.clicker.controller.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.model.PushTag;
import jp.co.velralio.tamago.clicker.model.PushTagElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushTagManager {

    private static PushTagManager _instance;
    private static final String TAG = "PushTagManager";

    private List<PushTag> pushTagList = new ArrayList<PushTag>();
    private List<PushTagTask> pushTagTaskList = new ArrayList<PushTagTask>();
    private ProgressDialog progressDialog;
    private boolean syncTags;
    private boolean isPushTagsUIUpdateNeeded = false;
    private DefaultPushTagCallback bgCallback;
    private boolean isUnsentPushTagsSynced = false;
    private int failedTagIndex;

    private PushTagManager() {
    }

    /**
     * Updates the State of Cancelled Push Tags.
     * <p>
     * When cancelling, the matching Push Tags are reset to the "NONE" option and marked as unset.
     * The cancelled Push Tags are then added to the Unsent List.
     * </p>
     *
     * @param context          Context of the application.
     * @param pushTagList      List of Push Tags to be synced.
     * @param cancelledPushTag Map containing cancelled Push Tag.
     * @param isCancel         Check which action to take whether cancel or not.
     */
    public static void addCancelledPushTagsToUnsentList(Context context, List<PushTag> pushTagList, Map<String, String> cancelledPushTag, boolean isCancel) {
        if (context == null || pushTagList == null || cancelledPushTag == null) {
            return;
        }

        Map<String, String> tagMap = new HashMap<>();

        for (String cancelledPushTagKey : cancelledPushTag.keySet()) {
            PushTag pushTag = getPushTag(cancelledPushTagKey, pushTagList);
            if (pushTag != null && isCancel) {
                pushTag.setSelectedOptionId("NONE");
                pushTag.setIsUnset(true);
            }
            // When isCancel is true, NONE is queued even for ids that have no matching tag.
            // Otherwise the option that was being sent is queued unchanged.
            tagMap.put(cancelledPushTagKey, isCancel ? "NONE" : cancelledPushTag.get(cancelledPushTagKey));
        }

        // This merges into the stored unsent list; ids already there are overwritten.
        addToUnsentList(context, tagMap);
    }

    /**
     * Adds a List of Push Tags to Current Unsent Push Tag List.
     *
     * @param context    Context of the application
     * @param pushTagList List of Push Tags to be added to unsent list
     */
    public static void addToUnsentList(Context context, List<PushTag> pushTagList) {
        if (context == null || pushTagList == null || pushTagList.isEmpty()) {
            return;
        }

        Map<String, String> unsentPushTagList = new HashMap<>();
        // Stored unsent entries are kept, and an entry with the same title id is overwritten by
        // the new option.
        PushTagManager.getList(context, unsentPushTagList, "pref_pushtag_unsent_list");

        for (int x = 0; x < pushTagList.size(); x++) {
            PushTag pushTag = pushTagList.get(x);
            // The tag is also marked unset in memory, so the state shown matches the stored unsent
            // list.
            pushTag.setIsUnset(true);
            unsentPushTagList.put(pushTag.getTitle().getId(), pushTag.getSelectedOptionId());
        }

        savePushTagMap(context, unsentPushTagList, "pref_pushtag_unsent_list");
    }

    /**
     * Adds a Map of Push Tags to Current Unsent Push Tag List.
     *
     * @param context    Context of the application
     * @param pushTagMap Map of Push Tags to be added to unsent list
     */
    public static void addToUnsentList(Context context, Map<String, String> pushTagMap) {
        if (context == null || pushTagMap == null || pushTagMap.isEmpty()) {
            return;
        }

        Map<String, String> unsentPushTagList = new HashMap<>();
        PushTagManager.getList(context, unsentPushTagList, "pref_pushtag_unsent_list");

        for (String key : pushTagMap.keySet()) {
            unsentPushTagList.put(key, pushTagMap.get(key));
        }

        savePushTagMap(context, unsentPushTagList, "pref_pushtag_unsent_list");
    }

    /**
     * Adds Push Tag to Current Unsent Push Tag List.
     *
     * @param context Context of the application
     * @param pushTag Push Tag to be added to unsent list
     */
    public static void addToUnsentList(Context context, PushTag pushTag) {
        if (context == null || pushTag == null) {
            return;
        }

        Map<String, String> unsentPushTagList = new HashMap<>();
        PushTagManager.getList(context, unsentPushTagList, "pref_pushtag_unsent_list");

        pushTag.setIsUnset(true);
        unsentPushTagList.put(pushTag.getTitle().getId(), pushTag.getSelectedOptionId());

        savePushTagMap(context, unsentPushTagList, "pref_pushtag_unsent_list");
    }

    /**
     * Fills the given Map with the key value contents of a JSON String in the Shared Preferences File.
     *
     * @param context Context of the application
     * @param list    Map to be filled with the JSON String List contained in Shared Preferences
     * @param prefKey Shared Preference key of the JSON String List to be retrieved
     */
    public static void getList(Context context, Map<String, String> list, String prefKey) {
        if (context == null || list == null || !StringUtils.isValidString(prefKey)) {
            return;
        }

        // The map is cleared first, so a missing, empty or unparsable preference leaves it empty
        // rather than keeping the caller's contents.
        list.clear();

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        if (sharedPref.contains(prefKey)) {
            String preferenceData = sharedPref.getString(prefKey, "");
            if (!preferenceData.isEmpty()) {
                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(preferenceData);
                } catch (JSONException e) {
                    // jsonObject will be null
                }

                if (jsonObject != null) {
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            // Only the entries that getString rejects are skipped; the rest of the
                            // object is still loaded.
                            String value = jsonObject.getString(key);
                            list.put(key, value);
                        } catch (JSONException e) {
                            // skip the incorrect entry
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns existing Push Tag depending on the Push Tag Id specified.
     *
     * @param pushTagId   ID of the Push Tag
     * @param pushTagList List of all available Push Tags
     * @return Push Tag that has the same title id, otherwise null
     */
    public static PushTag getPushTag(String pushTagId, List<PushTag> pushTagList) {
        PushTag tag = null;

        if (StringUtils.isValidString(pushTagId) && pushTagList != null) {
            for (int x = 0; x < pushTagList.size(); x++) {
                // Every tag in the list must have a non-null title id. The first match wins.
                if (pushTagList.get(x).getTitle().getId().equals(pushTagId)) {
                    tag = pushTagList.get(x);
                    break;
                }
            }
        }
        return tag;
    }

    /**
     * Returns the position of the first option whose id equals optionId. It returns -1 for an
     * invalid id, a null list or no match.
     */
    public static int indexOfOptionId(String optionId, List<PushTagElement> option) {
        if (StringUtils.isValidString(optionId) && option != null) {
            for (int x = 0; x < option.size(); x++) {
                if (option.get(x).getId().equals(optionId)) {
                    return x;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the index value of the existing Push Tag depending on the Push Tag Id specified.
     *
     * @param pushTagId   ID of the Push Tag
     * @param pushTagList List of all available Push Tags
     * @return Push Tag Index that has the same title id, otherwise return -1.
     */
    public static int indexOfPushTag(String pushTagId, List<PushTag> pushTagList) {
        int index = -1;

        if (StringUtils.isValidString(pushTagId) && pushTagList != null) {
            for (int x = 0; x < pushTagList.size(); x++) {
                if (pushTagList.get(x).getTitle().getId().equals(pushTagId)) {
                    index = x;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Saves a Map containing the Push Tags including Title and Option to the Shared Preferences File.
     *
     * @param context Context of the application
     * @param prefKey Shared Preference key of the Map to be saved
     * @param unsetList Map containing the Push Tags including Title and Option
     */
    private static void savePushTagMap(Context context, Map<String, String> unsetList, String prefKey) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        JSONObject tagsJsonObj = null;

        try {
            // A null key makes the JSONObject constructor throw NullPointerException. The save is
            // then skipped without writing anything.
            tagsJsonObj = new JSONObject(unsetList);
        } catch (NullPointerException e) {
            return;
        }

        String jsonString = tagsJsonObj.toString();
        if (StringUtils.isValidString(jsonString)) {
            editor.putString(prefKey, jsonString);
        } else {
            editor.remove(prefKey);
        }

        // commit writes synchronously, so a getList call made afterwards sees the new value.
        editor.commit();

        // used for verification
        String verification = prefKey.equals("pref_pushtag_unsent_list") ? "pref_pushtag_unsent_list" : "pref_pushtag_saved_list";
        String test = sharedPref.getString(verification, "EMPTY");
    }

    /**
     * Saves to the Shared Preferences File whether or not the initial Push Tag Settings have already been set.
     *
     * @param context   Context of the application
     * @param isDefault <code>true</code> if the initial Push Tag Settings have already been set,
     *                  <code>false</code> otherwise
     */
    public static void setPushTagInitialSettingsAlreadySet(Context context,
                                                           boolean isDefault) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("pref_pushtag_initial_settings_already_set",
                isDefault);

        editor.commit();
    }

    /**
     * Sets every Push Tag in the list to the "NONE" option.
     *
     * @param pushTagList List of Push Tags to be set
     */
    public static void setToDefault(List<PushTag> pushTagList) {
        if (pushTagList == null) {
            return;
        }

        // Only the in-memory selection changes. Nothing is marked unset or persisted.
        for (PushTag pushTag : pushTagList) {
            pushTag.setSelectedOptionId("NONE");
        }
    }

    /**
     * Saves the given Map of Push Tags to the Unsent List in the Shared Preferences File.
     *
     * @param context     Context of the application
     * @param unsentlList Map containing Push Tags
     */
    public static void setUnsentList(Context context,
                                     Map<String, String> unsentlList) {
        if (context == null || unsentlList == null) {
            return;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        JSONObject tagsJsonObj = null;

        try {
            tagsJsonObj = new JSONObject(unsentlList);
        } catch (NullPointerException e) {
            return;
        }

        String jsonString = tagsJsonObj.toString();
        if (StringUtils.isValidString(jsonString)) {
            editor.putString("pref_pushtag_unsent_list", jsonString);
        } else {
            editor.remove("pref_pushtag_unsent_list");
        }

        editor.commit();

        // used for verification
        String test = sharedPref.getString("pref_pushtag_unsent_list", "EMPTY");
    }

    /**
     * Created lazily on the first call, with one instance shared by all callers.
     */
    public static PushTagManager sharedInstance() {
        if (_instance == null) {
            _instance = new PushTagManager();
        }
        return _instance;
    }

    /**
     * The list must be non-null; an empty list returns false without looping.
     */
    private static boolean titleIdExists(String titleId, List<PushTag> pushTagList) {
        if (pushTagList.isEmpty()) {
            return false;
        }

        for (PushTag pushTag : pushTagList) {
            if (pushTag.getTitle().getId().equals(titleId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the unsent Map of Push Tags exist as Unsent List.
     *
     * @param context     Context of the application
     * @param checkExists Flag to indicate whether to check for the existence of the Unsent List in its
     *                    corresponding Push Tag List
     * @return <code>true</code> if Unsent List exist and <code>false</code> if not
     */
    public static boolean unsentPushTagsExists(Context context, boolean checkExists) {
        if (context == null) {
            return false;
        }

        if (!BookmarkClicker.isPushEnabled(context)) {
            return false;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (sharedPref.contains("pref_pushtag_unsent_list")) {
            Map<String, String> unsentList = new HashMap<>();
            PushTagManager.getList(context, unsentList, "pref_pushtag_unsent_list");

            if (unsentList.size() == 0) {
                editor.remove("pref_pushtag_unsent_list");
                editor.commit();
            } else {
                // With checkExists, this is true only if at least one unsent id matches a tag in
                // the loaded list. If that list hasn't been loaded yet, it returns false.
                if (checkExists) {
                    // count the unsent entries that exist in the Current Push Tag List
                    int counter = 0;

                    for (String key : unsentList.keySet()) {
                        PushTag tag = getPushTag(key, sharedInstance().pushTagList);
                        if (tag != null) {
                            ++counter;
                        }
                    }

                    if (counter == 0) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the Push Tag List from the settings file and syncs it with the Saved Push Tag List.
     *
     * @param context Context of the application
     * @return Map containing the Push Tags that were added, changed or removed
     */
    public static Map<String, String> updatePushTagListFromPrefs(Context context) {
        // Order matters. The list is reloaded from the resource first, with every selection at
        // NONE, and the saved options are then written back onto it. If the resource can't be read
        // or parsed, the list is left empty, the saved list is cleared, and every stored id is
        // reported as NONE.
        sharedInstance().getPushTagListFromSettings(context);

        Map<String, String> pushTags = new HashMap<String, String>();
        updateSavedPushTagList(context, sharedInstance().getPushTagList(), pushTags);

        return pushTags;
    }

    /**
     * Updates the selected option of the Push Tag Object that corresponds to the Push Tag title id given.
     * <p>
     * Will update the Saved Push Tag List.
     * </p>
     *
     * @param context Context of the application
     * @param pushTag Push Tag to be updated
     */
    public static void updatePushTagSelectedOption(Context context, PushTag pushTag) {
        if (context == null || pushTag == null) {
            return;
        }

        Map<String, String> storedList = new HashMap<String, String>();
        PushTagManager.getList(context, storedList, "pref_pushtag_saved_list");

        // update the option id of the Push Tag indicated by the corresponding Push Tag Title
        storedList.put(pushTag.getTitle().getId(), pushTag.getSelectedOptionId());

        savePushTagMap(context, storedList, "pref_pushtag_saved_list");
    }

    /**
     * Updates the Saved Push Tag List.
     * <p>
     * Will sync the Saved Push Tag List with the Current Push Tag List.
     * </p>
     *
     * @param context     Context of the application
     * @param pushTagList List of Current Push Tags
     * @param pushTagMap  Map containing the Push Tags that are updated, added or deleted
     */
    public static void updateSavedPushTagList(Context context,
                                              List<PushTag> pushTagList, Map<String, String> pushTagMap) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        // retrieve the stored Push Tags in shared preferences
        Map<String, String> storedList = new HashMap<String, String>();
        getList(context, storedList, "pref_pushtag_saved_list");

        // The change map receives new tags with their current option, and stored options that are
        // no longer valid or removed tags as NONE. Stored options that are still valid are
        // restored but not reported.
        if (pushTagList != null && !pushTagList.isEmpty()) {
            // new: either update or create tag
            for (int x = 0; x < pushTagList.size(); x++) {
                PushTag currentPushTag = pushTagList.get(x);
                String currentTitleId = currentPushTag.getTitle().getId();
                String currentOptionId = currentPushTag.getSelectedOptionId();

                // if Push Tag exists in Saved Push Tag List, update only
                if (storedList.containsKey(currentTitleId)) {
                    String storedOptionId = storedList.get(currentTitleId);
                    // keep the stored option if it is still a valid option
                    if (indexOfOptionId(storedOptionId, currentPushTag.getOptions()) != -1) {
                        currentPushTag.setSelectedOptionId(storedOptionId);
                    } else {
                        // set to None if the stored option no longer exists
                        currentPushTag.setSelectedOptionId("NONE");

                        storedList.put(currentTitleId, "NONE");
                        if (pushTagMap != null)
                            pushTagMap.put(currentTitleId, "NONE");
                    }
                } else {
                    // if title id does not exist, add the Push Tag to the Saved Push Tag List
                    storedList.put(currentTitleId, currentOptionId);
                    if (pushTagMap != null) pushTagMap.put(currentTitleId, currentOptionId);
                }
            }

            // This pass runs after new tags were added. Those tags always exist in pushTagList, so
            // only ids missing from the current list are removed.
            Iterator<Map.Entry<String, String>> iterator = storedList.entrySet().iterator();

            // deleted: tag exists in the Saved Push Tag List but not the Current Push Tag List
            while (iterator.hasNext()) {
                String key = iterator.next().getKey(); // get id of tag from saved tag list
                if (!titleIdExists(key, pushTagList)) {
                    if (pushTagMap != null) pushTagMap.put(key, "NONE");
                    // removes Push Tag from Saved Push Tag List
                    iterator.remove();
                }
            }

            JSONObject tagsJsonObj = null;

            try {
                tagsJsonObj = new JSONObject(storedList);
            } catch (NullPointerException e) {
                // If this returns, nothing is committed, but the in-memory tags have already been
                // updated above.
                return;
            }

            String jsonString = tagsJsonObj.toString();
            if (StringUtils.isValidString(jsonString)) {
                editor.putString("pref_pushtag_saved_list", jsonString);
            } else {
                if (sharedPref.contains("pref_pushtag_saved_list")) {
                    editor.remove("pref_pushtag_saved_list");
                }
            }
        } else {    // empty pushTagList
            if (pushTagMap != null) {
                for (String key : storedList.keySet()) {
                    pushTagMap.put(key, "NONE");
                }
            }

            // removes all Push Tags in Saved Push Tag List
            if (sharedPref.contains("pref_pushtag_saved_list")) {
                editor.remove("pref_pushtag_saved_list");
            }
        }

        editor.commit();

        // used for verification
        String test = sharedPref.getString("pref_pushtag_saved_list", "EMPTY");
    }

    /**
     * Cancels all running Tasks in Push Tag Task List.
     * <p>
     * Will add the corresponding Push Tag Title and Option to the given Map.
     * </p>
     *
     * @param cancelledPushTagList Map containing cancelled Push Tag.
     */
    public void cancelOngoingPushTagTasks(Map<String, String> cancelledPushTagList) {
        // executeOnExecutor sets the status to RUNNING straight away, so every tracked task that
        // hasn't finished is cancelled here. Finished tasks are left out and not reported.
        if (pushTagTaskList == null || pushTagTaskList.isEmpty()) {
            return;
        }

        // stop all running tasks
        for (PushTagTask task : pushTagTaskList) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancelTask();

                // add remaining tags to cancelledPushTagList
                if (cancelledPushTagList != null) {
                    // The id and option each cancelled task was sending are recorded so they can
                    // be queued again, for example through addCancelledPushTagsToUnsentList.
                    cancelledPushTagList.put(task.getPushTagId(), task.getPushOptionId());
                }
            }
        }
    }

    /**
     * Cancels only one ongoing Task in Push Tag Task List.
     *
     * @return Index of cancelled ongoing Task, otherwise return -1
     */
    public int cancelPushTagTask() {
        if (pushTagTaskList == null || pushTagTaskList.isEmpty()) {
            return -1;
        }

        // Only the first running task in start order is cancelled per call.
        for (PushTagTask task : pushTagTaskList) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancelTask();

                // This returns the index given to the task when it was started, not its position
                // in pushTagTaskList.
                return task.getIndex();
            }
        }

        return -1;
    }

    public DefaultPushTagCallback getBgPushTagCallback() {
        return bgCallback;
    }

    public int getFailedTagIndex() {
        return failedTagIndex;
    }

    public List<PushTag> getPushTagList() {
        return pushTagList;
    }

    /**
     * Extracts the Push Tag List from the `zclicker_settings` raw resource file.
     * <p>
     * This overwrites the existing Push Tag list.
     * </p>
     *
     * @param context Context of the application
     * @return List of Push Tags
     */
    public List<PushTag> getPushTagListFromSettings(Context context) {
        if (_instance == null || context == null) {
            return null;
        }

        Map<String, String> unsentList = new HashMap<>();
        // The unsent list is read before the clear so each rebuilt tag can be flagged isUnset.
        getList(context, unsentList, "pref_pushtag_unsent_list");

        // The list is cleared before parsing, so every early return of null leaves it empty rather
        // than holding the previous tags.
        pushTagList.clear();

        JSONObject json;
        JSONArray tags;

        String result = (String) ResourceUtils.readRawResource(context, "zclicker_settings");

        if (result.length() > 0) {
            try {
                json = (JSONObject) new JSONTokener(result).nextValue();
                tags = json.getJSONArray("PushTags");
            } catch (JSONException e) {
                return null;
            }

            if (tags.length() == 0) {
                return null;
            }

            StringBuilder errorMessage = null;

            // gets each Push Tag from the JSON String
            for (int index = 0; index < tags.length(); index++) {
                errorMessage = new StringBuilder();
                JSONObject tagObj;

                try {
                    tagObj = tags.getJSONObject(index);
                } catch (JSONException e) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] does not exist");
                    continue;
                }

                String title;

                try {
                    title = tagObj.getString("TagTitleValue");
                } catch (JSONException e) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue json key does not exist");
                    continue;
                }

                if (title.isEmpty()) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue is empty");
                    continue;
                }

                // verify if title value already exists
                if (titleIdExists(title, pushTagList)) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleValue already exists in Push Tag List. (Duplicate)");
                    continue;
                }

                String titleDisplayName;

                try {
                    titleDisplayName = tagObj.getString("TagTitleDisplayName");
                } catch (JSONException e) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagTitleDisplayName json key does not exist");
                    continue;
                }

                if (titleDisplayName.isEmpty()) {
                    // An empty display name becomes a single space, so the tag is still added.
                    titleDisplayName = " ";
                }

                JSONArray tagOptionValueArray;

                try {
                    tagOptionValueArray = tagObj.getJSONArray("TagOptionValues");
                } catch (JSONException e) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionValues json key does not exist");
                    continue;
                }

                if (tagOptionValueArray.length() == 0) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionValues is empty");
                    continue;
                }

                JSONArray tagOptionDisplayNamesArray;

                try {
                    tagOptionDisplayNamesArray = tagObj.getJSONArray("TagOptionDisplayNames");
                } catch (JSONException e) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionDisplayNames json key does not exist");
                    continue;
                }

                if (tagOptionDisplayNamesArray.length() == 0) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because TagOptionDisplayNames is empty");
                    continue;
                }

                // gets the Options and its corresponding Display Names of the current Push Tag
                List<PushTagElement> options = new ArrayList<PushTagElement>();
                // Display names are matched to values by position. A value with no display name at
                // the same index is dropped: values [NONE, a, b] with names [None, A] keep only
                // NONE and a.
                for (int x = 0; x < tagOptionValueArray.length(); x++) {
                    String id;

                    try {
                        id = tagOptionValueArray.getString(x);
                    } catch (JSONException e) {
                        errorMessage.append("[getPushTagListFromSettings] TagOptionValue Index [").append(x).append("] does not exist");
                        continue;
                    }

                    if (id.isEmpty()) {
                        errorMessage.append("[getPushTagListFromSettings] TagOptionValue Index [").append(x).append("] is not added in options list because TagOptionValue is empty");
                        continue;
                    } else {
                        if (optionIdExists(id, options)) {
                            errorMessage.append("[getPushTagListFromSettings] TagOptionValue Index [").append(x).append("] is not added in options list because TagOptionValue already exists in Options List. (Duplicate)");
                            continue;
                        }
                    }

                    String displayName;

                    try {
                        displayName = tagOptionDisplayNamesArray.getString(x);
                    } catch (JSONException e) {
                        errorMessage.append("[getPushTagListFromSettings] TagOptionValue Index [").append(x).append("] is not added in options list because it does not have a corresponding display name");
                        continue;
                    }

                    // check that the first index of options list is 'none' option
                    if (id.equals("NONE") && !options.isEmpty()) {
                        // if the current option in the loop is 'none', insert to index 0
                        options.add(0, new PushTagElement(id, displayName));
                    } else {
                        // add to the last index of option list
                        options.add(new PushTagElement(id, displayName));
                    }
                }

                // will only consider Push Tags that have valid Options
                if (options.isEmpty() || (options.size() == 1 && options.get(0).getId().equals(
                        "NONE"))) {
                    errorMessage.append("[getPushTagListFromSettings] Push Tag Index [").append(index).append("] is not added because options list is empty or only option is \"None\".");
                    continue;
                } else {
                    // sets the None Option always as the first index of the Options List
                    if (!options.get(0).getId().equals("NONE")) {
                        options.add(0, new PushTagElement("NONE",
                                context.getString(
                                        ResourceUtils.getResourceId(context, "zclicker_ids_push_tag_option_none",
                                                ResourceType.STRING)
                                )));
                    }
                }

                // Unset state comes from the stored unsent list, keyed by title value. The
                // selection always starts as NONE here, and updateSavedPushTagList restores the
                // saved option afterwards.
                boolean isUnset = unsentList.containsKey(title);

                // add to pushTagList
                pushTagList.add(new PushTag(new PushTagElement(title,
                        titleDisplayName),
                        options, "NONE", isUnset));

                // maximum number of Push Tags to be indexed is 5
                if (pushTagList.size() == NotificationsConstants.PUSH_TAG_MAX_SIZE) {
                    break;
                }
            }
        } else {
            return null;
        }

        return pushTagList;
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isProgressDialogShowing() {
        if (progressDialog == null) {
            return false;
        } else {
            return progressDialog.isShowing();
        }
    }

    public boolean isPushTagsUIUpdateNeeded() {
        return isPushTagsUIUpdateNeeded;
    }

    public boolean isSyncTags() {
        return syncTags;
    }

    public boolean isThereOngoingPushTagTasks() {
        if (pushTagTaskList == null || pushTagTaskList.isEmpty()) {
            return false;
        }

        for (PushTagTask task : pushTagTaskList) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }

        return false;
    }

    public boolean isUnsentPushTagsSynced() {
        return isUnsentPushTagsSynced;
    }

    private boolean optionIdExists(String optionId, List<PushTagElement> options) {
        if (options.isEmpty()) {
            return false;
        }

        for (PushTagElement element : options) {
            if (element.getId().equals(optionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls for the execution of the PushTagTask to send Unsent Push Tags to server.
     *
     * @param context  Context of the application
     * @param listener Listener for the Callback
     */
    public void sendUnsentPushTags(Context context, PushTagTask.PushTagTaskCompletedListener listener) {
        if (context == null) {
            return;
        }

        // A default callback is created and kept as bgCallback only when no listener is given.
        // With an explicit listener, the previous bgCallback stays as it was.
        if (listener == null) {
            listener = new PushTagManager.DefaultPushTagCallback(context);
            bgCallback = (DefaultPushTagCallback) listener;
        }

        Map<String, String> unsentPushTagList = new HashMap<>();
        PushTagManager.getList(context, unsentPushTagList, "pref_pushtag_unsent_list");

        // An empty unsent map clears the task list and starts nothing, so a default callback never
        // reaches its persist step.
        setPushTags(context, listener, unsentPushTagList);
    }

    public void setFailedTagIndex(int index) {
        failedTagIndex = index;
    }

    public void setIsPushTagsUIUpdateNeeded(boolean isPushTagsUIUpdated) {
        isPushTagsUIUpdateNeeded = isPushTagsUIUpdated;
    }

    public void setIsSyncTags(boolean syncTags) {
        this.syncTags = syncTags;
    }

    public void setIsUnsentPushTagsSynced(boolean isUnsentPushTagSynced) {
        isUnsentPushTagsSynced = isUnsentPushTagSynced;
    }

    /**
     * Calls for the execution of the PushTagTask to send one Push Tag to server.
     *
     * @param context    Context of the application
     * @param listener   Listener for the Callback
     * @param pushTagId  ID of the Push Tag
     * @param pushTagOption Option associated of the Push Tag
     * @param tagCount   Index of the Push Tag
     */
    public void setPushTag(Context context, PushTagTask.PushTagTaskCompletedListener listener, String pushTagId, String pushTagOption, int tagCount) {
        // An invalid id or option starts no task and is not added to the task list. The caller's
        // index counter still advances, so indexes can have gaps.
        if (context == null || !StringUtils.isValidString(pushTagId) || !StringUtils.isValidString(pushTagOption)) {
            return;
        }

        PushTagTask task = new PushTagTask(context, listener,
                pushTagId, pushTagOption, tagCount,
                !RVSCheckManager.sharedInstance().isCpServerPushEnabled(context));

        // Tasks run in parallel on the shared pool, so completions can arrive in any order, not in
        // index order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        pushTagTaskList.add(task);
    }

    /**
     * Sends each Push Tag of the List to the server.
     *
     * @param context     Context of the application
     * @param listener    Listener for the Callback
     * @param pushTagList List of Push Tags to be sent
     */
    public void setPushTags(Context context, PushTagTask.PushTagTaskCompletedListener listener, List<PushTag> pushTagList) {
        if (context == null || pushTagList == null) {
            return;
        }

        // Only this batch is tracked afterwards. Earlier tasks still running keep running but are
        // no longer seen by the cancel, listener-update or ongoing checks.
        pushTagTaskList.clear();

        for (int x = 0; x < pushTagList.size(); x++) {
            PushTag pushTag = pushTagList.get(x);
            setPushTag(context, listener, pushTag.getTitle().getId(), pushTag.getSelectedOptionId(), x);
        }
    }

    /**
     * Sends each Push Tag of the Map to the server.
     *
     * @param context     Context of the application
     * @param listener    Listener for the Callback
     * @param pushTagMap Map containing Push Tag ids and their options
     */
    public void setPushTags(Context context, PushTagTask.PushTagTaskCompletedListener listener, Map<String, String> pushTagMap) {
        if (context == null || pushTagMap == null) {
            return;
        }

        pushTagTaskList.clear();

        int counter = 0;
        // HashMap iteration order decides which index each tag gets, so indexes follow no stored
        // order.
        for (String Id : pushTagMap.keySet()) {
            setPushTag(context, listener, Id, pushTagMap.get(Id), counter);
            ++counter;
        }
    }

    public boolean shouldShowPushTagInitialSettings(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        boolean isDefault = sharedPref.getBoolean(
                "pref_pushtag_initial_settings_already_set",
                false);

        // The initial settings are shown only while tags are available and the flag has never been
        // set, since a missing flag reads as false.
        return shouldShowPushTagSettings(context) && !isDefault;
    }

    /**
     * Returns whether Push Tags are available, loading them from the settings if needed.
     *
     * @param context Context of the application
     */
    public boolean shouldShowPushTagSettings(Context context) {
        if (context == null) {
            return false;
        }

        // The resource is parsed only when the list is empty; a loaded list is reused as it is.
        if (pushTagList != null && !pushTagList.isEmpty()) {
            return true;
        }

        // try to load push tags from settings
        getPushTagListFromSettings(context);

        // check if load was successful
        if (pushTagList != null && !pushTagList.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Displays the progress dialog indicating that the Push Tags are still being set to server.
     *
     * @param context        Context of the application
     * @param cancelButtonListener Allows user to close the Progress Dialog
     */
    public void showProgressDialog(Context context, DialogInterface.OnClickListener cancelButtonListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        if (context == null || cancelButtonListener == null || onCancelListener == null) {
            return;
        }

        // This never creates a second dialog while one is already showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // From Pie on, the dialog uses the themed style and is sized to its content before it is
        // shown.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            progressDialog = new ProgressDialog(context, ResourceUtils.getResourceId(context,
                    "zclicker_AlertStyle", ResourceType.STYLE));

            // force the progress dialog to have WRAP_CONTENT layout on Android versions V28 and up
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            progressDialog = new ProgressDialog(context);
        }

        // The back key or a tap outside calls onCancelListener, and the negative button calls
        // cancelButtonListener.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(context.getString(
                ResourceUtils.getResourceId(context, "zclicker_ids_lbl_setting_tags",
                        ResourceType.STRING)));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(
                ResourceUtils.getResourceId(context, "zclicker_ids_lbl_cancel",
                        ResourceType.STRING)), cancelButtonListener);
        progressDialog.setOnCancelListener(onCancelListener);

        progressDialog.show();
    }

    /**
     * Updates the listener of all active callbacks in the Push Tag Task List.
     *
     * @param taskListener Listener for the Callback
     */
    public void updateOngoingPushTagTaskListeners(PushTagTask.PushTagTaskCompletedListener taskListener) {
        if (pushTagTaskList == null || pushTagTaskList.isEmpty()) {
            return;
        }

        // update the listener of any running tasks
        for (PushTagTask task : pushTagTaskList) {
            // Only unfinished tasks get the new listener; finished ones have already delivered
            // their result.
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.setListener(taskListener);
            }
        }
    }

    /**
     * Default callback used when Unsent Push Tags are sent without a listener.
     * <p>
     * Tracks the result of each task and, once all have finished, updates the
     * Saved Push Tag List and the Unsent Push Tag List.
     * </p>
     */
    public class DefaultPushTagCallback implements PushTagTask.PushTagTaskCompletedListener {

        private Map<String, String> unsentList;
        private int unsentListSize;
        private int pushTagsSent;
        private Context context;

        public DefaultPushTagCallback(Context context) {
            this.unsentList = new HashMap<>();
            this.unsentListSize = 0;
            this.pushTagsSent = 0;
            PushTagManager.getList(context, this.unsentList, "pref_pushtag_unsent_list");
            // This is the number of callbacks expected before persisting. It is fixed at
            // construction, so tasks started from a different map won't match it.
            this.unsentListSize = unsentList.size();
            this.context = context;
        }

        public Map<String, String> getUnsentList() {
            return this.unsentList;
        }

        @Override
        public void onTaskCompleted(String pushTag, String pushOption,
                                    int index) {
            // Every task reports exactly once, through either this method or onTaskError, so the
            // count reaches unsentListSize only after the whole batch is done. For example, with 3
            // unsent tags where 2 succeed and 1 fails, the third callback persists an unsent list
            // holding just the failed tag.
            ++pushTagsSent;
            unsentList.remove(pushTag);

            PushTag tag = getPushTag(pushTag, pushTagList);
            if (tag != null) {
                tag.setIsUnset(false);
            }

            if (pushTagsSent == unsentListSize) {
                // Passing null for the change map means any resets to NONE made by this sync are
                // applied but not reported.
                PushTagManager.updateSavedPushTagList(context, pushTagList, null);
                // This replaces the whole stored unsent list with this callback's map rather than
                // merging into it. The map was loaded when the callback was created and changed
                // only by its own results.
                PushTagManager.setUnsentList(context, unsentList);
            }
        }

        @Override
        public void onTaskError(String pushTag, String pushOption,
                                int index) {
            ++pushTagsSent;
            // A failed tag is put back with the option that was being sent, so the next
            // sendUnsentPushTags retries the same value.
            unsentList.put(pushTag, pushOption);

            PushTag tag = getPushTag(pushTag, pushTagList);
            if (tag != null) {
                tag.setIsUnset(true);
            }

            if (pushTagsSent == unsentListSize) {
                PushTagManager.updateSavedPushTagList(context, pushTagList, null);
                PushTagManager.setUnsentList(context, unsentList);
            }
        }
    }
}
