/*
 * Stand-in for the Intercom support chat (not served by Maven Central).
 */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadConversationCount);
}
