/*
 * Stand-in for the server's update tool helper.
 */
package com.adventnet.tools.update;

import java.io.File;

public class CommonUtil {

    /** Creates the parent folders of the path. */
    public static void createAllSubDirectories(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
