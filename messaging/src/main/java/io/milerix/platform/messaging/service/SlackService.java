/*
 * Posts a message to named Slack channels through the jslack client. Inside executeBlocking it
 * lists the channels visible to the message's token once. Then, for each requested name, it finds
 * the channel in that list and posts the subject with attachments that SlackUtil builds from the
 * template and body. Per-channel failures are only logged and left out of the count, and the
 * overall result goes to the caller's handler from the executeBlocking callback.
 */
package io.milerix.platform.messaging.service;

import com.github.seratch.jslack.Slack;
import com.github.seratch.jslack.api.methods.MethodsClient;
import com.github.seratch.jslack.api.methods.request.channels.ChannelsListRequest;
import com.github.seratch.jslack.api.methods.request.chat.ChatPostMessageRequest;
import com.github.seratch.jslack.api.methods.response.channels.ChannelsListResponse;
import com.github.seratch.jslack.api.methods.response.chat.ChatPostMessageResponse;
import com.github.seratch.jslack.api.model.Channel;

import io.milerix.platform.common.model.messaging.Message;
import io.milerix.platform.common.model.messaging.SlackMessage;
import io.milerix.platform.messaging.util.SlackUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackService implements MessagingService {

    static final String TYPE = "slack";

    private static final Logger LOGGER = LoggerFactory.getLogger(SlackService.class);
    private JsonObject messagingConfig;
    private Vertx vertx;

    /**
     * Must run on a Vert.x context thread, since currentContext() is null elsewhere. The config is
     * kept for the API URL lookup on each send.
     */
    public SlackService(JsonObject messagingConfig) {
        this.messagingConfig = messagingConfig;
        vertx = Vertx.currentContext().owner();
    }

    @Override
    public void sendMessage(Message message, Handler<AsyncResult<String>> handler) {
        try {
            SlackMessage slackMessage = (SlackMessage) message;
            vertx.<String>executeBlocking(fut -> {
                try {
                    Slack slack = Slack.getInstance();
                    MethodsClient methods = slack.methods();
                    // The base URL comes from the flat key slack.api.url and falls back to the
                    // public Slack API prefix.
                    methods.setEndpointUrlPrefix(messagingConfig.getString("slack.api.url", "https://slack.com/api/"));
                    // One list call per send, shared by all channels. An error here reaches the
                    // outer catch of the blocking code and fails the whole send.
                    ChannelsListResponse channelsResponse = methods.channelsList
                            (ChannelsListRequest.builder().token(slackMessage.getToken()).build());
                    int sent = 0;
                    for (int i = 0; i < slackMessage.getChannels().size(); i++) {
                        String channelName = slackMessage.getChannels().get(i);
                        try {
                            // Names are matched exactly. A name not in the list makes get() throw
                            // NoSuchElementException, which is caught below so only this channel
                            // is skipped. Example: channels [general, missing] with general posted
                            // ok give sent = 1 and overall success.
                            Channel channelObj = channelsResponse.getChannels().stream()
                                    .filter(c -> c.getName().equals(channelName)).findFirst().get();
                            LOGGER.debug("Channel id: {} - {}", channelObj.getId(), channelObj.getName());
                            // Posts by channel name rather than the looked-up id, with a fixed bot
                            // name and icon. The subject is the message text and the body goes in
                            // the attachments.
                            ChatPostMessageResponse postResponse = methods.chatPostMessage((
                                    ChatPostMessageRequest.builder().token(slackMessage.getToken())
                                            .channel(channelObj.getName()).username("Postman")
                                            .iconUrl("https://static.example/messaging/bot_icon.png")
                                            .text(slackMessage.getSubject())
                                            .attachments(SlackUtil.getSlackAttachments(slackMessage.getSlackTemplate(),
                                                    slackMessage.getBody()))
                                            .build()));
                            LOGGER.debug("Slack message post response: {}", postResponse);
                            // A response that is not ok is logged and the channel is not counted
                            // as sent.
                            if (postResponse.isOk()) {
                                sent++;
                                LOGGER.info("Successfully sent slack to: '{}' with subject '{}'", channelName, slackMessage.getSubject());
                            } else {
                                LOGGER.warn("Please check the authenticity of your channel '{}' with the provided token", channelName);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Failed to send slack to channel '{}'", channelName, e);
                        }
                    }
                    // Reports success once every channel has been tried, unless channels were
                    // requested and none was sent. Failure also comes from errors outside the
                    // per-channel block, such as the list call.
                    if (sent == 0 && !slackMessage.getChannels().isEmpty()) {
                        fut.handle(Future.failedFuture(new RuntimeException("Failed to send slack message to any channel")));
                    } else {
                        fut.handle(Future.succeededFuture("Successfully sent message to slack"));
                    }
                } catch (Exception e) {
                    fut.handle(Future.failedFuture(e));
                }
            }, futRes -> {
                // Success passes the result string through unchanged; failure is logged once more
                // here before it reaches the handler.
                if (futRes.succeeded()) {
                    handler.handle(Future.succeededFuture(futRes.result()));
                } else {
                    LOGGER.error("Failed to send slack message", futRes.cause());
                    handler.handle(Future.failedFuture(futRes.cause()));
                }
            });
        } catch (Exception ex) {
            LOGGER.error("Failed to send slack message", ex);
            handler.handle(Future.failedFuture(new RuntimeException("Failed in sending message to slack", ex)));
        }
    }
}
