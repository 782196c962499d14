/*
 * One recent-document record, stored and read as JSON by DocumentStore.
 */
package app.reader;

public final class RecentEntry {
    public String key;
    public String name;
    public String uri;
    public int page;
    public int count;
    public long time;
}
