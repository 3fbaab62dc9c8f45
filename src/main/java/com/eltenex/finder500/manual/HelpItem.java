package com.eltenex.finder500.manual;

/**
 * One manual tab: its title and the HTML page appended to the help address.
 */
public class HelpItem {
    private final String title;
    private final String page;

    public HelpItem(String title, String page) {
        this.title = title;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public String getPage() {
        return page;
    }
}
