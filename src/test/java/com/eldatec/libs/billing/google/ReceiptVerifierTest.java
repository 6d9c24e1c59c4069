/*
 * Exercises ReceiptVerifier against two kinds of server: a local ReceiptServer reached through
 * TfgReceiptVerifierServer, and an inline ReceiptVerifierServer whose answers the test scripts.
 * Each verification reports once through an Outcome, whose latch lets the test wait for the answer
 * with a timeout. The tests cover a refused token, answers whose signature does not match the
 * expected key, a KEEP_TRYING answer followed by a failure, and the Security helpers that check an
 * RSA signature over concatenated fields.
 */
package com.eldatec.libs.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.BindException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import servers.ReceiptServer;

/**
 * Receipt verification: a purchase stays unverified until a server answer that carries the
 * verifier's signature; failures are retried with a growing delay; a refusal is final.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiptVerifierTest {

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            ReceiptServer.start(ReceiptServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    /**
     * Builds an inapp purchase whose JSON carries the sku, the token and an order id derived from
     * the token, with a fixed signature string.
     */
    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase("inapp", new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("orderId", "order-" + token).toString(), "c2lnbmF0dXJl");
    }

    /**
     * Records which of the three callbacks fired and releases the latch; result is volatile
     * because the callback may arrive on a thread other than the test's.
     */
    private static class Outcome implements ReceiptVerifier.ReceiptValidatorListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;

        @Override public void onValidReceipt(Purchase purchase) { result = "valid"; done.countDown(); }
        @Override public void onInvalidReceipt(Purchase purchase) { result = "invalid"; done.countDown(); }
        @Override public void onException(Exception e) { result = "exception"; done.countDown(); }
    }

    private ReceiptVerifier verifier(ReceiptVerifierServer server) {
        Context context = RuntimeEnvironment.getApplication();
        return new ReceiptVerifier(context, server, "fiu-1", null, false);
    }

    @Test
    public void unknownReceiptIsRefusedForGood() throws Exception {
        ReceiptVerifier verifier = verifier(new TfgReceiptVerifierServer());
        Outcome outcome = new Outcome();
        verifier.verifyReceipt(purchase("gems_100", "unknown-token"), outcome);
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        assertEquals("invalid", outcome.result);
        // The short sleep gives any work after the callback time to finish before the lists are
        // read; a refused purchase ends up in neither list.
        Thread.sleep(200);
        assertTrue(verifier.getVerifiedPurchases().isEmpty());
        assertTrue(verifier.getUnverifiedPurchases().isEmpty());
    }

    @Test
    public void answerNotSignedWithTheVerifierKeyIsRetriedAndNeverAccepted() throws Exception {
        // Registering the token makes the local server answer valid for it.
        ReceiptServer.addKnownToken("known-token");
        int before = ReceiptServer.getRequestCount();
        ReceiptVerifier verifier = verifier(new TfgReceiptVerifierServer());
        Outcome outcome = new Outcome();
        verifier.verifyReceipt(purchase("gems_100", "known-token"), outcome);
        // the stand-in answers "valid" but signs with its own key: the first retry comes after 2 s
        assertFalse(outcome.done.await(3500, TimeUnit.MILLISECONDS));
        // Within 3.5 s there is no final answer but at least two requests, the first and the retry
        // after 2 s, and the purchase stays unverified.
        assertTrue(ReceiptServer.getRequestCount() - before >= 2);
        assertEquals(1, verifier.getUnverifiedPurchases().size());
        assertTrue(verifier.getVerifiedPurchases().isEmpty());
        verifier.stopVerifier();
    }

    @Test
    public void unreachableServerIsRetriedUntilItAnswers() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        ReceiptVerifierServer flaky = new ReceiptVerifierServer() {
            @Override
            public Result verify(String serverAddress, JSONObject json) {
                Result r = new Result();
                // The first call asks to keep trying and the second refuses, so exactly two calls
                // end in onInvalidReceipt.
                r.code = calls.incrementAndGet() < 2 ? ResultCode.KEEP_TRYING : ResultCode.FAILURE;
                return r;
            }
        };
        ReceiptVerifier verifier = verifier(flaky);
        Outcome outcome = new Outcome();
        long start = System.currentTimeMillis();
        verifier.verifyReceipt(purchase("gems_100", "flaky-token"), outcome);
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        assertEquals("invalid", outcome.result);
        assertEquals(2, calls.get());
        // At least 1900 ms must pass, which leaves 100 ms of slack under the 2 s delay before the
        // retry.
        assertTrue("retried after the 2 s backoff", System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void serverSignatureChecksTheSignedFields() throws Exception {
        // Signs with a fresh 2048-bit RSA key using SHA1withRSA, then encodes both the signature
        // and the public key in Base64 without line breaks for the Security calls.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        // The signed data is a plain concatenation of token, sku, signature and a timestamp, with
        // no separators.
        String data = "token" + "gems_100" + "c2lnbmF0dXJl" + "1700000000";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(Security.verify(Security.generatePublicKey(publicKey), data, signature));
        // Appending one character breaks the check, a null signature is refused, and
        // ReceiptServer's own key does not verify a signature made with this key.
        assertFalse(Security.verify(Security.generatePublicKey(publicKey), data + "1", signature));
        assertFalse(Security.verifyPurchase(publicKey, data, null));
        assertFalse(Security.verifyPurchase(ReceiptServer.getPublicKeyBase64(), data, signature));
    }
}
