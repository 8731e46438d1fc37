package util;

import java.util.ArrayList;
import java.util.List;

import app.share.SharedUser;

/**
 * State the collaboration dialogs hand to each other: the current collaborators (primary), the
 * ones marked for removal (secondary) and the owner's notification frequency, coded 0 hourly,
 * 1 daily, 2 off. The lists are kept as copies of what is set.
 */
public class SyncSettings {

    private static final SyncSettings instance = new SyncSettings();

    private final List<SharedUser> primaryItems = new ArrayList<>();
    private final List<SharedUser> secondaryItems = new ArrayList<>();
    private int frequency = 2;

    public static SyncSettings getInstance() {
        return instance;
    }

    public static SharedUser.NotificationFrequency frequencyFromIndex(int index) {
        switch (index) {
            case 0:
                return SharedUser.NotificationFrequency.HOURLY;
            case 1:
                return SharedUser.NotificationFrequency.DAILY;
            case 2:
                return SharedUser.NotificationFrequency.OFF;
            default:
                return SharedUser.NotificationFrequency.UNKNOWN;
        }
    }

    public synchronized List<SharedUser> getPrimaryItems() {
        return new ArrayList<>(primaryItems);
    }

    public synchronized void setPrimaryItems(List<SharedUser> items) {
        List<SharedUser> copy = new ArrayList<>(items);
        primaryItems.clear();
        primaryItems.addAll(copy);
    }

    public synchronized List<SharedUser> getSecondaryItems() {
        return new ArrayList<>(secondaryItems);
    }

    public synchronized void setSecondaryItems(List<SharedUser> items) {
        List<SharedUser> copy = new ArrayList<>(items);
        secondaryItems.clear();
        secondaryItems.addAll(copy);
    }

    public synchronized void clearAll() {
        primaryItems.clear();
        secondaryItems.clear();
        frequency = 2;
    }

    public synchronized int getFrequency() {
        return frequency;
    }

    public synchronized void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
