/*
 * Checked exception with a message, thrown when a CSV entry has no column to report.
 */
package com.brirodor.server.plugin.csvwriter;

class CSVWriterException extends Exception {

    CSVWriterException(String msg) {
        super(msg);
    }

}
