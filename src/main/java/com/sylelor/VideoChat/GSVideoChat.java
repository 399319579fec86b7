/*
 * The video chat module's entry. The game calls init as it starts; the chat itself is native code's
 * and is not part of this client, so there is nothing for Java to set up.
 */
package com.sylelor.VideoChat;

public class GSVideoChat {

    public static void init() {
    }
}
