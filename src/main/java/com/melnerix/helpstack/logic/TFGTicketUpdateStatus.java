/*
 * Keeps a record for each ticket ID of its last timestamp, an unseen-comments flag and a closed
 * flag, and tells registered observers about status changes and deletions. The whole map is stored
 * with Java serialization in the app's files directory and reloaded when init builds the instance,
 * so getInstance returns null until init has run. add, delete and cleanCache write the full map
 * back to disk, while the setters change only the copy in memory. Flags are kept as the strings
 * "true" and "false".
 */
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TFGTicketUpdateStatus {

    public interface TicketUpdateStatusObserver {
        void onStatusHasChanged();
        void onTicketDeletion(String ticketID);
    }

    private static final String TAG = "TFGTicketUpdateStatus";

    /*
        Singleton Pattern
     */

    private static TFGTicketUpdateStatus instance;

    /**
     * A HashSet keeps each observer once even if it is registered twice, and notification order is
     * unspecified.
     */
    private Set<TicketUpdateStatusObserver> observers = new HashSet<>();
    /**
     * Maps a ticket ID to its property map; each entry made by add holds all three keys, which the
     * flag readers depend on.
     */
    private Map<String, Map<String, String>> tickets;

    private static final String TICKETS_FILE_NAME = "TFGTicketUpdateStatus_Tickets";

    private String storagePath;

    private TFGTicketUpdateStatus(Context context) {
        // Loads the stored tickets, or starts with an empty map
        storagePath = context.getFilesDir().getAbsolutePath();
        // A missing or unreadable file makes readObjectFromCache return null, so the service
        // starts with no tickets instead of failing.
        tickets = (Map<String, Map<String, String>>) readObjectFromCache(TICKETS_FILE_NAME);
        if (tickets == null) {
            tickets = new HashMap<String, Map<String, String>>();
        }
    }

    public void registerObserver (TicketUpdateStatusObserver observer) {
        observers.add(observer);
    }

    public void removeObserver (TicketUpdateStatusObserver observer) {
        observers.remove(observer);
    }

    public void notifyObserversOfStatusChange() {
        for (TicketUpdateStatusObserver ob: observers) {
            if (ob != null) ob.onStatusHasChanged();
        }
    }

    private void notifyObserversOfTicketDeletion(String id) {
        for (TicketUpdateStatusObserver ob: observers) {
            if (ob != null) ob.onTicketDeletion(id);
        }
    }

    private void saveTicketsOnDisk() {
        if (tickets != null) {
            saveObjectInCache(tickets, TICKETS_FILE_NAME);
        }
    }

    /**
     * Unknown IDs give an empty string rather than null.
     */
    public String lastTimestampOfTicket(String id) {
        if (tickets.containsKey(id)) {
            return tickets.get(id).get("lastTimestamp");
        }
        else return "";
    }

    public void setLastTimestamp (String id, String newTimestamp) {
        // Unknown IDs are ignored, and the change reaches disk only at the next add, delete or
        // cleanCache.
        if (tickets.containsKey(id)) tickets.get(id).put("lastTimestamp", newTimestamp);
    }

    public boolean hasUnseenComments(String id) {
        if (tickets.containsKey(id)) {
            return (tickets.get(id).get("hasUnseenComments").equals("true"));
        }
        else return false;
    }

    /**
     * Passing true stores "true" under hasUnseenComments; like the other setters it does nothing
     * for unknown IDs and does not save.
     */
    public void setHasUnseenComments(String id, boolean seen) {
        if (tickets.containsKey(id)) {
            tickets.get(id).put("hasUnseenComments", seen ? "true" : "false");
        }
    }

    public boolean isClosed(String id) {
        if (tickets.containsKey(id)) {
            return (tickets.get(id).get("isClosed").equals("true"));
        }
        else return false;
    }

    public void setIsClosed(String id, boolean isClosed) {
        if (tickets.containsKey(id)) {
            tickets.get(id).put("isClosed", isClosed ? "true" : "false");
        }
    }

    /**
     * Returns the map's live key view, so it reflects later add and delete calls until cleanCache
     * swaps in a new map.
     */
    public Set<String> getListOfIDs() {
        return tickets.keySet();
    }

    /**
     * Re-adding an existing ID replaces its record and resets both flags to false.
     */
    public void add(String id, String timestamp) {
        Map<String, String> ticketProperties = new HashMap<>();
        ticketProperties.put("lastTimestamp", timestamp);
        ticketProperties.put("hasUnseenComments", "false");
        ticketProperties.put("isClosed", "false");

        tickets.put(id, ticketProperties);
        saveTicketsOnDisk();
    }

    public void delete(String id) {
        tickets.remove(id);
        saveTicketsOnDisk();
        // Observers are told only after the removal has been saved.
        notifyObserversOfTicketDeletion(id);
    }

    public void cleanCache() {
        tickets = new HashMap<String, Map<String, String>>();
        saveTicketsOnDisk();
    }

    /**
     * Uses string comparison, which matches time order for timestamps in one fixed ISO-8601 form.
     * With stored values of 2016-07-01T10:00:00Z and 2016-06-20T09:00:00Z, the first becomes
     * oldest, the second compares lower and replaces it, so the June value is returned.
     */
    public String getMinimumTimestamp() {
        String oldest = null;
        for (Map<String, String> properties : tickets.values()) {
            String timestamp = properties.get("lastTimestamp");
            if (oldest != null && oldest.compareTo(timestamp) <= 0) {
                timestamp = oldest;
            }

            oldest = timestamp;
        }

        // This fixed value is returned when no ticket is stored.
        return (oldest != null) ? oldest : "2016-06-13T15:07:11Z"; // Default when no ticket is stored

    }

    public boolean hasTicketWithUnseenUpdates() {
        for (Map<String, String> properties : tickets.values()) {
            if (properties.get("hasUnseenComments").equals("true")) {
               return true;
            }
        }
        return false;
    }

    private void saveObjectInCache(Object object, String fileName) {
        try {
            // Save the object in cache
            FileOutputStream fos = new FileOutputStream(storagePath+"/"+fileName+".ser");
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(object);
                // Closing the object stream flushes the serialized bytes before the file stream is
                // closed.
                oos.close();
            } finally {
                fos.close();
            }
            Log.d(TAG, "Successfully saved " + fileName);
        } catch (IOException e) {
            // A failed save is only logged, so the file keeps its last good contents.
            Log.d(TAG, "Failed to save " + fileName + ": " + e.getMessage());
        }
    }

    private Object readObjectFromCache(String fileName) {
        try{
            // Try to load the object from Cache
            FileInputStream ser_fis = new FileInputStream(storagePath + "/" + fileName + ".ser");
            try {
                ObjectInputStream ois = new ObjectInputStream(ser_fis);
                Object result = ois.readObject();
                ois.close();
                Log.d(TAG, "Successfully loaded " + fileName);
                return result;
            } finally {
                ser_fis.close();
            }
        }
        catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d(TAG, "Failed to load " + fileName);
            return null;
        }
    }


    /*
        Singleton Functions
     */
    public static void init(Context context) {
        // Each call builds a new instance that rereads the file, dropping earlier observers and
        // unsaved changes.
        instance = new TFGTicketUpdateStatus(context);
    }

    public static TFGTicketUpdateStatus getInstance() {
        return instance;
    }
}
