/*
 * Reports a result code together with a text output from a task.
 */
package com.valrotia.http;

public interface InsertMessageInterface {
    void onTaskCompleted(int result, String output);
}
