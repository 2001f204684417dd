/*
 * Detects seven presses in a row of the version tab within ten seconds of the first press.
 */
package app.welsaro.control;

public final class SecretSequence {private int count;private long started;
    public void reset() {count = 0;started = 0;}
    public int count() {return count;}
    /**
     * Any other tab, or a timestamp earlier than the first press or 10 s or more after it,
     * restarts the count. The seventh press resets the count and returns true.
     */
    public boolean press(String tabTag, long timestampMilliseconds) {if (!"version".equals(tabTag)) {reset();return false;}if (count > 0 && (timestampMilliseconds < started || timestampMilliseconds - started >= 10000)) reset();if (count == 0) started = timestampMilliseconds;count++;if (count == 7) {reset();return true;}return false;}
}
