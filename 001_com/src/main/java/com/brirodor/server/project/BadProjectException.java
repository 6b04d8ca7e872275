/*
 * Checked exception that carries a message plus the name of the project it concerns; the name
 * getter is package-private.
 */
package com.brirodor.server.project;

public class BadProjectException extends Exception {
    private final String mProjectName;

    public BadProjectException(String projectName, String message) {
        super(message);
        mProjectName = projectName;
    }

    String getProjectName() {
        return mProjectName;
    }
}
