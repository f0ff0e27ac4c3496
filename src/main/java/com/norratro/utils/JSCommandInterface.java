package com.norratro.utils;

import com.norratro.sns.JacketJSCommand;

/**
 * Makes the command that runs one call of the game page's JavaScript bridge.
 */
public interface JSCommandInterface {
    /**
     * @return a new command for each call
     */
    JacketJSCommand makeJSCommand();
}
