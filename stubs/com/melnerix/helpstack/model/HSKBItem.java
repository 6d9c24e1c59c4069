// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.model;

public class HSKBItem {
    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_SECTION = 1;

    private int type;
    private String id;
    private String subject;
    private String body;

    public static HSKBItem createForSection(String id, String subject) {
        HSKBItem i = new HSKBItem();
        i.type = TYPE_SECTION;
        i.id = id;
        i.subject = subject;
        return i;
    }

    public static HSKBItem createForArticle(String id, String subject, String body) {
        HSKBItem i = new HSKBItem();
        i.type = TYPE_ARTICLE;
        i.id = id;
        i.subject = subject;
        i.body = body;
        return i;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
