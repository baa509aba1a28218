/*
 * Stand-in for the Intercom support chat (not served by Maven Central). No Intercom workspace can
 * be reached here: there are no conversations, so the unread count is 0, and opening the
 * messenger or the conversations list only records which screen was asked for.
 */
package io.intercom.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Intercom {
    private static final Intercom CLIENT = new Intercom();

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private String openedScreen;

    private Intercom() {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void displayMessenger() {
        open("messenger");
    }

    public void displayConversationsList() {
        open("conversations");
    }

    /** The screen last asked for ("messenger" or "conversations"), or null. */
    public String getOpenedScreen() {
        return openedScreen;
    }

    public int getUnreadConversationCount() {
        return 0;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    /** No push message can arrive without a workspace. */
    public void handlePushMessage() {
    }

    private void open(String screen) {
        openedScreen = screen;
        Log.i("Intercom", "open " + screen);
    }
}
