/*
 * Random numbers for the game's requests.
 */
package com.godgame.ToolBox;

import java.util.Random;

public class GameRandom {

    private static final Random sRandom = new Random();

    /**
     * A number from 0 to max, both included.
     */
    public static int getIntRandomZeroTo(int max) {
        return sRandom.nextInt(max + 1);
    }
}
