/*
 * Keeps the app's groups and calls in memory and stores them as JSON in the app's files directory.
 * Two list files, groups.json and calls.json, hold summaries. Each group's contacts and each
 * call's results go in a file named by its id in the groups and calls folders. Lists load lazily
 * on first access, details load once per object on request, and every save writes the item's own
 * file before it rewrites the whole list file. clearData wipes all of it and resets the lists to
 * unloaded.
 */
package com.daltavio.callbot.data;

import android.util.Log;

import com.daltavio.callbot.MainApplication;
import com.daltavio.callbot.data.model.Call;
import com.daltavio.callbot.data.model.CallResult;
import com.daltavio.callbot.data.model.Contact;
import com.daltavio.callbot.data.model.Group;
import com.daltavio.callbot.util.DebugUtil;
import com.daltavio.callbot.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {

    /**
     * Created on the first getInstance call, which also makes sure both data folders exist.
     */
    private static DataManager INSTANCE;

    /**
     * Null means not yet read from disk; the getters load on first use, and clearData sets both
     * back to null so that the next access reloads.
     */
    private ArrayList<Group> groups;
    private ArrayList<Call> calls;

    private DataManager() {
    }

    public static DataManager getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new DataManager();

            INSTANCE.checkForDirectories();
        }

        return INSTANCE;
    }

    public ArrayList<Group> getGroups() {
        if (groups == null) {
            loadGroupsFromDisk();
        }

        return groups;
    }

    /**
     * Walks the loaded groups in order and returns the first with a matching id, or null. Groups
     * whose id is null never match.
     */
    private Group getGroupById(String id) {

        Group found = null;
        ArrayList<Group> groups = getGroups();
        for(Group g: groups) {
            if (g.id != null && g.id.equals(id)) {
                found = g;
                break;
            }
        }

        return found;
    }

    public ArrayList<Call> getCalls() {
        if (calls == null) {
            loadCallsFromDisk();
        }

        return calls;
    }

    public ArrayList<Call> getCallsForGroup(Group group) {

        // the call count on a group gets set by this method
        ArrayList<Call> allCalls = getCalls();
        // Sized for the worst case, where every call belongs to the group.
        ArrayList<Call> calls = new ArrayList<Call>(allCalls.size());
        for (Call call: allCalls) {
            if (call.groupId != null && call.groupId.equals(group.id)) {
                calls.add(call);
            }
        }

        // Rewrites groups.json only when the count changed. For example, a stored count of 2 with
        // 3 matching calls becomes 3 and is saved; a count of 3 causes no write.
        if (group.callCount != calls.size()) {
            group.callCount = calls.size();
            saveGroupsToDisk();
        }

        return calls;
    }

    /**
     * A missing file or any read or parse error leaves an empty list, and errors are logged. If
     * the third entry fails to parse, the whole list is replaced by an empty one, not kept as two.
     */
    private void loadGroupsFromDisk() {

        File groupFile = getGroupListFile();

        if (groupFile.exists()) {
            try {
                JSONObject data = new JSONObject(IOUtil.fileToString(groupFile));

                // Expects an object with a "groups" array; each element is handed to
                // Group.setData.
                JSONArray groupArray = data.getJSONArray("groups");

                groups = new ArrayList<Group>(groupArray.length());

                for (int i = 0; i < groupArray.length(); i++) {

                    Group g = new Group();
                    g.setData(groupArray.getJSONObject(i));
                    groups.add(g);
                }

            } catch (Exception e) {
                DebugUtil.logError(e);
                groups = new ArrayList<Group>(3);
            }
        }
        else {
            groups = new ArrayList<Group>(3);
        }


    }

    /**
     * Writes nothing if the groups were never loaded, since a null list would otherwise overwrite
     * the file with nothing.
     */
    private void saveGroupsToDisk() {

        if (groups != null) {
            try {
                JSONObject data = new JSONObject();
                JSONArray groupArray = new JSONArray();
                for(Group g: groups) {
                    groupArray.put(g.getData());
                }

                data.put("groups", groupArray);

                IOUtil.stringToFile(data.toString(), getGroupListFile());

            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
    }

    /**
     * The audio path is read before the id and date are set and read again after, and the
     * recording is renamed from the first path to the second. A call with an id skips all of this
     * and only has its files rewritten.
     */
    public void saveCall(Call call) {

        if (call.id == null) {
            // new call
            String recordingPath = call.getAudioFile();
            call.id = UUID.randomUUID().toString();
            call.date = new Date();

            // Loads the list first so that the insert below never meets a null field.
            getCalls();

            // add to the top of the call list
            calls.add(0, call);

            // move audio file
            File recordingFile = new File(recordingPath);
            File callAudioFile = new File(call.getAudioFile());
            recordingFile.renameTo(callAudioFile);

            // increase group call count
            if (call.groupId != null) {
                // Increments the stored count instead of recounting; getCallsForGroup corrects it
                // later if it has drifted.
                Group g = getGroupById(call.groupId);
                if (g != null) {
                    g.callCount ++;
                    saveGroupsToDisk();
                }
            }
        }

        // Runs for new and existing calls alike: it writes <id>.json with the results, then
        // rewrites calls.json. A failure is logged and stops here, and the list insert and file
        // rename done above are not undone.
        try {
            // save call results file
            JSONObject data = new JSONObject();
            ArrayList<CallResult> results = call.getResults();
            JSONArray resultArray = new JSONArray();
            for(CallResult r: results) {
                resultArray.put(r.getData());
            }
            data.put("results", resultArray);

            File saveFile = new File(getCallDirectory(), call.id + ".json");
            IOUtil.stringToFile(data.toString(), saveFile);

            saveCallsToDisk();

        } catch (Exception e) {
            DebugUtil.logError(e);
        }


    }

    /**
     * Uses the calls field directly, so the list must already be loaded. The group's callCount is
     * not lowered here; the next getCallsForGroup for that group recounts it.
     */
    public void deleteCall(Call call) {

        if (call.id != null) {
            // remove the results file
            File saveFile = new File(getCallDirectory(), call.id + ".json");
            if (saveFile.exists()) {
                saveFile.delete();
            }

            calls.remove(call);
        }

        // The list file is rewritten even for a call that was never saved.
        saveCallsToDisk();
    }

    /**
     * Same pattern as loadGroupsFromDisk: no file or any error gives an empty list, with an object
     * holding a "calls" array expected.
     */
    private void loadCallsFromDisk() {

        File callFile = getCallListFile();

        if (callFile.exists()) {
            try {
                JSONObject data = new JSONObject(IOUtil.fileToString(callFile));

                JSONArray callArray = data.getJSONArray("calls");

                calls = new ArrayList<Call>(callArray.length());

                for (int i = 0; i < callArray.length(); i++) {

                    Call c = new Call();
                    c.setData(callArray.getJSONObject(i));

                    calls.add(c);
                }

            } catch (Exception e) {
                DebugUtil.logError(e);
                calls = new ArrayList<Call>(3);
            }
        }
        else {
            calls = new ArrayList<Call>(3);
        }

    }

    private void saveCallsToDisk() {
        if (calls != null) {
            try {
                JSONObject data = new JSONObject();
                JSONArray callArray = new JSONArray();
                for(Call c: calls) {
                    callArray.put(c.getData());
                }

                data.put("calls", callArray);

                IOUtil.stringToFile(data.toString(), getCallListFile());

            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
    }

    /**
     * The flag is set before the read, so a missing or broken file is tried only once per Call
     * object. A call with no id has never been saved and is skipped.
     */
    public void loadCallResults(Call call) {

        if (call.id != null && !call.resultsLoaded) {
            call.resultsLoaded = true;

            try {
                File saveFile = new File(getCallDirectory(), call.id + ".json");

                JSONObject data = new JSONObject(IOUtil.fileToString(saveFile));

                JSONArray resultArray = data.getJSONArray("results");

                ArrayList<CallResult> results = new ArrayList<CallResult>(resultArray.length());

                for (int i = 0; i < resultArray.length(); i++) {

                    CallResult r = new CallResult();
                    r.setData(resultArray.getJSONObject(i));

                    results.add(r);
                }

                call.setResults(results);

            } catch (Exception e) {
                DebugUtil.logError(e);
            }


        }
    }

    public void loadGroupContacts(Group group) {

        // Logs the group's id and loaded flag on every call, before the checks.
        Log.i("callbot", group.id + " - " + group.contactsLoaded);

        // Contacts are read once per Group object; a failed read is not retried because the flag
        // is already set.
        if (group.id != null && !group.contactsLoaded) {
            group.contactsLoaded = true;

            try {
                File saveFile = new File(getGroupDirectory(), group.id + ".json");

                JSONObject data = new JSONObject(IOUtil.fileToString(saveFile));

                JSONArray contactArray = data.getJSONArray("contacts");

                ArrayList<Contact> contacts = new ArrayList<Contact>(contactArray.length());

                for (int i = 0; i < contactArray.length(); i++) {

                    Contact c = new Contact();
                    c.setData(contactArray.getJSONObject(i));

                    contacts.add(c);
                }

                group.setContacts(contacts);

            } catch (Exception e) {
                DebugUtil.logError(e);
            }


        }
    }

    /**
     * A new group gets a random UUID and is appended at the end, unlike new calls, which go to the
     * top. Then its contacts file and groups.json are written.
     */
    public void saveGroup(Group group) {

        if (group.id == null) {
            // new group
            group.id = UUID.randomUUID().toString();

            getGroups();

            groups.add(group);
        }

        try {
            // save contacts file
            JSONObject data = new JSONObject();
            ArrayList<Contact> contacts = group.getContacts();
            JSONArray contactArray = new JSONArray();
            for(Contact c: contacts) {
                contactArray.put(c.getData());
            }
            data.put("contacts", contactArray);

            File saveFile = new File(getGroupDirectory(), group.id + ".json");
            IOUtil.stringToFile(data.toString(), saveFile);

            saveGroupsToDisk();

        } catch (Exception e) {
            DebugUtil.logError(e);
        }

    }

    /**
     * Only the group's contacts file and its list entry are removed; calls with that groupId stay
     * in calls.json. The groups field must already be loaded.
     */
    public void deleteGroup(Group group) {

        if (group.id != null) {

            // remove the contacts file
            File saveFile = new File(getGroupDirectory(), group.id + ".json");
            // The isFile check leaves a folder of that name in place.
            if (saveFile.isFile() && saveFile.exists()) {
                saveFile.delete();
            }

            groups.remove(group);
        }

        saveGroupsToDisk();
    }

    /**
     * Removes both folders and both list files, then clears the cached lists so that the next
     * getGroups or getCalls finds no files and starts empty. The empty folders are then recreated.
     */
    public void clearData() {

        // A folder is emptied first, because delete refuses one that holds files.
        File dataDirectory = getCallDirectory();
        if (dataDirectory.exists()) {
            for (File file : dataDirectory.listFiles()) {
                file.delete();
            }
            dataDirectory.delete();
        }

        dataDirectory = getGroupDirectory();
        if (dataDirectory.exists()) {
            for (File file : dataDirectory.listFiles()) {
                file.delete();
            }
            dataDirectory.delete();
        }

        File dataFile = getCallListFile();
        if (dataFile.exists()) {
            dataFile.delete();
        }

        dataFile = getGroupListFile();
        if (dataFile.exists()) {
            dataFile.delete();
        }

        groups = null;
        calls = null;

        checkForDirectories();
    }

    /**
     * mkdir makes only the last level; the app's files directory is its parent.
     */
    private void checkForDirectories() {
        File file = getGroupDirectory();
        if (!file.exists()) {
            file.mkdir();
        }

        file = getCallDirectory();
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Each path is rebuilt on every call from MainApplication's files directory.
     */
    public File getGroupListFile() {
        return new File(MainApplication.getInstance().getFilesDir(), "groups.json");
    }

    public File getCallListFile() {
        return new File(MainApplication.getInstance().getFilesDir(), "calls.json");
    }

    public File getGroupDirectory() {
        return new File(MainApplication.getInstance().getFilesDir(), "groups");
    }

    public File getCallDirectory() {
        return new File(MainApplication.getInstance().getFilesDir(), "calls");
    }


}
