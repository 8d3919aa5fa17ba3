// Host stand-in: a function handed in from script. The runtime subclasses it to call back into
// the script side; fnJS caches a native wrapper, read both as a property and as getFnJS().
package io.dcloud.uts;

public abstract class UTSCallback {
    private Object fnJS;

    public Object getFnJS() {
        return fnJS;
    }

    public void setFnJS(Object fnJS) {
        this.fnJS = fnJS;
    }

    /** Hands the arguments to the script side. */
    public abstract void invoke(Object... args);
}
