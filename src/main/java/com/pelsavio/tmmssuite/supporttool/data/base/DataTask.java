/*
 * Base for support-tool data tasks: callers set the Context first, then call run(), which
 * delegates to the subclass's execute(); subclasses read the Context back through getContext().
 */
package com.pelsavio.tmmssuite.supporttool.data.base;

import android.content.Context;

public abstract class DataTask {
    private Context context;
    private boolean enabled;
    private String tag;

    public void run() {
        execute();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    protected abstract void execute();
}
