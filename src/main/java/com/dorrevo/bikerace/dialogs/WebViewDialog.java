/*
 * Shows an image downloaded from a URL inside a dialog with a loading view and a close button. The
 * constructor at once starts a background thread that fetches the whole response body through
 * downloadBytes and openStream, then posts the result to the image view so view changes happen on
 * its UI thread. A failed download hides the loading view and cancels the dialog; a successful one
 * hides it and shows the decoded bitmap.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.xinggang.motofree.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewDialog extends BaseDialog {
    public WebViewDialog(Context context, final String link) {
        super(context, R.style.CustomDialogTheme);

        // These checks run only after the super call, which Java requires to come first.
        if (context == null)
            throw new IllegalArgumentException("Context cannot be null!");

        if (link == null)
            throw new IllegalArgumentException("Link cannot be null!");

        LayoutInflater inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.generic_dialog_with_webview, null);
        setupView(context.getApplicationContext(), rootView);
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.GenericDialogWebView_Web);
        final View loadingView = rootView.findViewById(R.id.GenericDialogWebView_Loading);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking network read, kept off the main thread because Android does not allow
                // network calls there.
                final byte[] bytes = downloadBytes(link);

                if (bytes == null) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            // cancel rather than dismiss, so any cancel listener set on the dialog
                            // also runs.
                            WebViewDialog.this.cancel();
                        }
                    });
                    return;
                }

                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingView.setVisibility(View.GONE);
                            // decodeByteArray returns null for bytes that are not a decodable
                            // image, which leaves the view with no bitmap.
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                        catch (Exception e) {
                            // TODO: Reaction to an error
                        }
                    }
                });
            }
        }).start();

        View closeButton = rootView.findViewById(R.id.GenericDialogWebView_Close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialog.this.cancel();
            }
        });

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(rootView);
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks until read returns -1, returning the
     * bytes, or null on any IOException, a malformed URL included; the stream is closed whenever
     * it was opened.
     */
    private static byte[] downloadBytes(String link) {
        InputStream input = null;
        try {
            input = openStream(link);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n = -1;

            while ((n = input.read(buffer)) >= 0) {
                output.write(buffer, 0, n);
            }

            return output.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private static InputStream openStream(String link) throws IOException {
        URL u = new URL(link);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        // Read timeout 10 s and connect timeout 15 s; going past either throws, which
        // downloadBytes turns into null.
        conn.setReadTimeout(10000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        try {
            // Starts the query
            conn.connect();
            // getInputStream throws for HTTP error statuses, so those also end up in the catch
            // below.
            return conn.getInputStream();
        }
        catch (IOException e) {
            // Disconnects before rethrowing, so the caller still sees the original exception.
            conn.disconnect();
            throw e;
        }
    }
}
