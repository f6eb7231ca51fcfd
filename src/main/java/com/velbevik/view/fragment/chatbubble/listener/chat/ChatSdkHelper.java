/*
 * Static entry that opens the chat dialog through ChatDialogFragment.show; the private constructor
 * prevents instances.
 */
package com.velbevik.view.fragment.chatbubble.listener.chat;

import android.support.v4.app.FragmentManager;

import com.velbevik.view.fragment.chatbubble.listener.ChatDialogFragment;

public final class ChatSdkHelper {

    private ChatSdkHelper() {
    }

    public static void openChatSdk(FragmentManager fm) {
        ChatDialogFragment.show(fm);
    }
}
