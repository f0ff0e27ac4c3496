package com.norratro.service;

/**
 * Class names of activities that are started by name.
 */
public class ActivityClassNames {

    /**
     * @return the avatar platform's activity. The avatar platform is not part of this app: no
     *         activity of this name is declared here, so starting it fails.
     */
    public static String getAvatarPlatformActivity() {
        return "com.norratro.avatar.AvatarPlatformActivity";
    }
}
