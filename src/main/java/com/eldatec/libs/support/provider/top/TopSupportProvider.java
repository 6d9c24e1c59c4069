/*
 * Connects the HelpStack help UI to this library's support services. The constructor builds a
 * two-source knowledge-base repository and a TopHttpStack for HelpStack's network requests. It
 * then installs an analytics listener and a gear built over that repository. showHelp opens the
 * UI. onConfigReady refreshes the repository, installs a new gear over the same repository, and
 * then polls for ticket replies. The listener keeps the last help location and article between
 * callbacks so later events can report them.
 */
package com.eldatec.libs.support.provider.top;

import android.app.Activity;
import android.text.TextUtils;

import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.HelpStackListener;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.TFGTicketMediator;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportManagerBuilder;
import com.eldatec.libs.support.SupportProvider;
import com.eldatec.libs.support.repository.DefaultKnowledgeBaseRepository;
import com.eldatec.libs.support.repository.KnowledgeBaseRepository;

import java.util.HashMap;
import java.util.Map;

public class TopSupportProvider implements SupportProvider {
    private final PlayerInfo playerInfo;
    private SupportManager supportManager;
    private KnowledgeBaseRepository repository;
    private HSTopGear hsTopGear;
    private HSHelpStack helpStack;
    private SupportManagerBuilder.NewIssueReplyCallback issueReplyCallback;

    public TopSupportProvider(
            SupportManager supportManager,
            PlayerInfo playerInfo,
            SupportManagerBuilder.NewIssueReplyCallback onNewTicketUpdatesCallback) {
        this.supportManager = supportManager;
        // Reads come from the downloaded cache first and from the bundled asset second; see
        // DefaultKnowledgeBaseRepository.
        repository = new DefaultKnowledgeBaseRepository(supportManager);

        helpStack = HSHelpStack.getInstance(
                supportManager.getContext(), new TopHttpStack(supportManager.getContext()));
        helpStack.setListener(new AnalyticsHelpStackListener());

        // This gear only serves until the first onConfigReady, which replaces it; getGear returns
        // whichever gear is current.
        hsTopGear = new HSTopGear(supportManager, repository, playerInfo);
        helpStack.setGear(hsTopGear);

        issueReplyCallback = onNewTicketUpdatesCallback;
        this.playerInfo = playerInfo;
    }

    @Override
    public void showHelp(Activity activity, String source) {
        BillingManager billingManager = supportManager.getBillingManager();
        // Without a billing manager the report-issue flag is left as it was, not reset.
        if (billingManager != null) {
            helpStack.setShowReportIssue(billingManager.isPayingUser());
        }
        // Fired before the UI opens, so lastLocation is set before any article or ticket event
        // reports it.
        helpStack.getListener().onOpenHelp(source);
        helpStack.showHelp(activity);
    }

    /**
     * Runs only when the ticket mediator exists and knows the user's email; otherwise no request
     * is made and the callback never fires.
     */
    private void checkIfThereUpdatesOnTickets() {
        String userEmail = null;
        if (TFGTicketMediator.getInstance() != null) {
            userEmail = TFGTicketMediator.getInstance().getUserEmail();
        }
        if (userEmail != null) {
            helpStack.getGear().checkIfThereAreUpdatesOnTickets(new HSGear.TicketsUpdateCallback() {
                @Override
                public void onUpdateFinished(int newTicketReplies) {
                    // The reply count from the gear is forwarded only if a callback was supplied
                    // to the constructor.
                    if (issueReplyCallback != null) {
                        issueReplyCallback.onFoundTicketsWithUnseenUpdates(newTicketReplies);
                    }
                }
            }, helpStack.getRequestQueue(), userEmail);
        }
    }

    /**
     * Must follow config loading. A changed knowledge-base config forces the refresh past the
     * one-day cache check, and the ticket poll runs after the new gear is installed so it uses
     * that gear.
     */
    @Override
    public void onConfigReady(SupportConfig config) {
        boolean configChanged = config.isKbConfigChanged();
        repository.refreshData(configChanged);
        hsTopGear = new HSTopGear(supportManager, repository, playerInfo);
        helpStack.setGear(hsTopGear);

        checkIfThereUpdatesOnTickets();
    }

    @Override
    public void clearCachedData() {
        repository.clearCachedData();
    }

    public HSTopGear getGear() {
        return hsTopGear;
    }

    /**
     * State lives across callbacks: lastLocation is kept until the next onOpenHelp, and
     * lastArticle until the article closes.
     */
    private class AnalyticsHelpStackListener extends HelpStackListener {
        String lastLocation;
        String lastArticle;

        @Override
        public void onOpenHelp(String source) {
            lastLocation = source;
            Map<String, String> params = new HashMap<>();
            params.put("source", check(lastLocation));
            supportManager.getAnalyticsManager().sendEvent("FAQOpen", params);
        }

        @Override
        public void onCloseHelp() {
            supportManager.getAnalyticsManager().sendEvent("FAQExit");
        }

        @Override
        public void onViewArticle(String articleid) {
            lastArticle = articleid;
            Map<String, String> params = new HashMap<>();
            params.put("source", check(lastLocation));
            params.put("id_article", check(lastArticle));
            supportManager.getAnalyticsManager().sendEvent("FAQViewArticle", params);
        }

        @Override
        public void onCloseArticle(String articleid) {
            // Clearing here means a ticket submitted after leaving an article reports id_article
            // as "undefined".
            this.lastArticle = null;
        }

        @Override
        public void onReviewArticle(String articleid, boolean wasHelpful) {
            // Uses the reviewed article's own id rather than lastArticle, so the event is correct
            // even after the article was closed.
            Map<String, String> params = new HashMap<>();
            params.put("source", check(lastLocation));
            params.put("id_article", check(articleid));
            params.put("helpful", String.valueOf(wasHelpful));
            supportManager.getAnalyticsManager().sendEvent("FAQReviewArticle", params);
        }

        @Override
        public void onTicketSubmitted(String id) {
            Map<String, String> params = new HashMap<>();
            params.put("source", check(lastLocation));
            params.put("id_article", check(lastArticle));
            params.put("id_ticket", check(id));
            supportManager.getAnalyticsManager().sendEvent("FAQTicketSubmitted", params);
        }

        @Override
        public void onFailedToSubmitTicket(Exception e) {
            Map<String, String> params = new HashMap<>();
            params.put("source", check(lastLocation));
            params.put("id_article", check(lastArticle));
            // String.valueOf gives the exception's toString, or "null" when no exception was
            // passed.
            params.put("reason", String.valueOf(e));
            supportManager.getAnalyticsManager().sendEvent("FAQTicketFailed", params);
        }

        /**
         * Null and empty strings both become "undefined", so every analytics parameter has a
         * value; for example, a null source is sent as "undefined".
         */
        private String check(String value) {
            return TextUtils.isEmpty(value) ? "undefined" : value;
        }
    }
}
