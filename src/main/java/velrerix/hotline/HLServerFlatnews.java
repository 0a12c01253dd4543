package velrerix.hotline;

public class HLServerFlatnews extends HLServerComponent {

    /**
     * The server's flat news.
     *
     * @see get()
     * @see set(String)
     */
    protected String news = "";

    public HLServerFlatnews(HLServer h) {
        super(h);
    }

    /**
     * @return the server's flat news.
     */
    public String get() {
        checkModified();
        return news;
    }

    /**
     * Set the server's flat news.
     *
     * @param newNews       the new flat news.
     */
    public void set(String newNews) {
        // Stored as given; a null here makes get() return null instead of "".
        this.news = newNews;
        hasChanged();
    }

    public void hasChanged() {
    }

    public void checkModified() {
    }
}
