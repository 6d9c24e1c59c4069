/*
 * Prepares an HSAttachment for multipart upload. It opens the attachment's URL as a local file
 * path and wraps that stream in an InputStreamBody carrying the attachment's MIME type and name.
 */
package com.melnerix.helpstack.model;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class HSUploadAttachment {
    private HSAttachment attachment;

    public HSUploadAttachment(HSAttachment attachment) {
        this.attachment = attachment;
    }

    public InputStreamBody generateStreamToUpload() {
        InputStream inputStream;
        // The stream opened here is not closed by this class; the returned body and whoever sends
        // it hold it.
        inputStream = generateInputStreamToUpload();

        // Fallback part name used when the attachment has no file name.
        String filename = "attachment";

        if (attachment.getFileName() != null)
            filename = attachment.getFileName();

        return new InputStreamBody(inputStream, attachment.getMimeType(), filename);
    }

    public InputStream generateInputStreamToUpload() {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(attachment.getUrl());
        } catch (FileNotFoundException e) {
            // The FileNotFoundException reaches callers unchanged but undeclared. This throw never
            // completes, because sneakyThrow always throws.
            throw sneakyThrow(e);
        }
        return inputStream;
    }

    public HSAttachment getAttachment() {
        return attachment;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
