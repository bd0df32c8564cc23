// Stand-in for Groundy 1.5's TaskResult, which no registry serves: what doInBackground returns, a
// success or a failure with the values added to it.
package com.telly.groundy;

import android.os.Bundle;

public class TaskResult {
    final boolean success;
    final Bundle values = new Bundle();

    TaskResult(boolean success) {
        this.success = success;
    }

    public TaskResult add(String key, int value) {
        values.putInt(key, value);
        return this;
    }

    public TaskResult add(String key, long value) {
        values.putLong(key, value);
        return this;
    }

    public TaskResult add(String key, String value) {
        values.putString(key, value);
        return this;
    }
}
