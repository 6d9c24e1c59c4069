// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.model;

public class HSAttachment {
    private String fileName;
    private String mimeType;
    private String url;

    public static HSAttachment createAttachment(String url, String fileName, String mimeType) {
        HSAttachment a = new HSAttachment();
        a.url = url;
        a.fileName = fileName;
        a.mimeType = mimeType;
        return a;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }
}
