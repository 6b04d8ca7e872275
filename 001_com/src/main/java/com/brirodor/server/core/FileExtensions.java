package com.brirodor.server.core;

/**
 * Collection of all file exensions which are used within the application
 */
public class FileExtensions {

    /** semaphore file extension */
    public static final String SEMAPHORE = ".sem";

    /** CSV file extension*/
    public static final String CSVFILE = ".csv";

    /** data file extension*/
    public static final String DATAFILE = ".dat";

    /** zip file extension*/
    public static final String ZIPFILE = ".zip";

    /** error file extension*/
    public static final String ERRORFILE = ".error";

    /** temporary file extension*/
    public static final String TMPFILE = ".tmp";

}
