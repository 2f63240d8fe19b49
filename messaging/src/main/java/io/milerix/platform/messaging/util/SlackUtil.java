/*
 * Turns a JSON message into Slack attachments. For the NOTIFICATION template, top-level keys fill
 * #{key} placeholders in a fixed summary text and leftover placeholders become "null". A "metrics"
 * entry is flattened by getSlackMetrics into a second attachment, headed with the capitalized
 * entity type. Other templates list each key and value as a bold-key line. A message that is not
 * valid JSON is posted unchanged as the summary text.
 */
package io.milerix.platform.messaging.util;

import com.github.seratch.jslack.api.model.Attachment;
import com.google.common.collect.Lists;

import io.milerix.platform.common.model.messaging.SlackTemplate;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackUtil {

    /**
     * #{metrics_type} is filled from entity_type only when a metrics entry is present.
     */
    private static final String metricsHeading = "*#{metrics_type} Metrics*";
    private static final String summaryText = "*Entity Id:* #{entity_id}\n" +
            "*Entity Name:* #{entity_name}\n" +
            "*Entity Type:* #{entity_type}\n" +
            "*Job Status:* #{job_status}\n" +
            "*Job Name:* #{job_name}\n" +
            "*Job Url:* #{job_url}";


    private static final Logger LOGGER = LoggerFactory.getLogger(SlackUtil.class);

    /**
     * The leading # keeps plain braces out of the match, and non-greedy matching keeps adjacent
     * placeholders apart.
     */
    private static String placeHolderPatternString = "#\\{(.*?)\\}";

    /**
     * template must be non-null, since equals is called on it; the result holds one attachment, or
     * two when metrics are present.
     */
    public static List<Attachment> getSlackAttachments(SlackTemplate template, String message){

        // Asks Slack to apply markdown in these fields, so the asterisks and underscores render as
        // formatting.
        List<String> markdownIn = Lists.newArrayList();
        markdownIn.add("text");
        markdownIn.add("pretext");

        List<Attachment> attachments = Lists.newArrayList();

        try {

            JsonObject jsonObject = new JsonObject(message);
            String finalMessage = summaryText;
            String smHeading = metricsHeading;
            // This initial value is overwritten whenever metrics are found and is read only when
            // metricFlag is true.
            String finalMetricsMessage = SlackUtil.summaryText;
            boolean metricFlag = false;

            if (template.equals(SlackTemplate.NOTIFICATION)) {
                for (Map.Entry<String, Object> entry : jsonObject) {
                    if ("metrics".equals(entry.getKey())) {
                        StringBuilder builder = new StringBuilder();
                        SlackUtil.getSlackMetrics(entry.getValue(), 0, builder);
                        finalMetricsMessage = builder.toString();
                        // entity_type is read directly, so the result does not depend on key
                        // order; if it is absent, String.valueOf gives "null" and the heading
                        // reads "*Null Metrics*".
                        smHeading = smHeading.replace("#{metrics_type}", StringUtils.capitalize(String.valueOf(jsonObject.getValue("entity_type"))));
                        metricFlag = true;
                    } else {
                        // Values go in without escaping; {"job_status":"done"} turns
                        // "#{job_status}" into "done".
                        finalMessage = finalMessage.replace(String.format("#{%s}",entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }


                //replace remaining placeholders with the text "null"
                String tmpssText = finalMessage;
                Pattern pattern = Pattern.compile(placeHolderPatternString);
                Matcher matcher = pattern.matcher(tmpssText);
                // If only entity_id was supplied, every other summary placeholder, such as
                // #{job_url}, ends up as "null".
                while (matcher.find()) {
                    finalMessage = finalMessage.replace(matcher.group(), "null");
                }
            } else {
                // {"a":1} yields "*a*: 1\n"; nested objects and arrays print as their JSON text.
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, Object> entry : jsonObject) {
                    builder.append("*");
                    builder.append(String.format("%s", entry.getKey()));
                    builder.append("*: ");
                    builder.append(String.format("%s\n", entry.getValue()));
                }
                finalMessage = builder.toString();
            }

            Attachment attachment = Attachment.builder()
                    .pretext("*Summary*")
                    .text(finalMessage)
                    .color("#36a64f")
                    .mrkdwnIn(markdownIn)
                    .build();

            attachments.add(attachment);
            if (metricFlag) {
                Attachment attachment1 = Attachment.builder()
                        .pretext(smHeading)
                        .text(finalMetricsMessage)
                        .mrkdwnIn(markdownIn)
                        .build();
                attachments.add(attachment1);
            }

        } catch (DecodeException e) {

            // Only a JSON decode failure falls back to posting the raw message; any other
            // exception propagates to the caller.
            Attachment attachment = Attachment.builder()
                    .pretext("*Summary*")
                    .text(message)
                    .color("#36a64f")
                    .mrkdwnIn(markdownIn)
                    .build();

            attachments.add(attachment);
        }

        return  attachments;
    }

    /**
     * Appends metrics as Slack markdown into the shared builder: object keys become bold italic
     * labels, scalars are printed as text, and arrays recurse into each element. {"cpu":5} at
     * level 0 gives "*_cpu_:* 5\n", while a nested object starts on a new line and gets a tab
     * after each label.
     */
    private static void getSlackMetrics(Object object, int level, StringBuilder builder) {

        if (object instanceof JsonObject) {
            JsonObject wo = (JsonObject) object;

            // The top-level object starts without a newline, so the first label opens the
            // attachment text.
            if (level != 0)
                builder.append("\n");

            wo.forEach(entry -> {
                builder.append("*_").append(entry.getKey()).append("_:* ");

                if (level != 0)
                    builder.append("\t");

                SlackUtil.getSlackMetrics(entry.getValue(), level + 1, builder);
                builder.append("\n");
            });

        } else if (object instanceof JsonArray)  {
            JsonArray wo = (JsonArray) object;

            wo.forEach(entry -> {
                // Array elements are concatenated with no separator between scalar items.
                SlackUtil.getSlackMetrics(entry, level+1, builder);
            });
        } else {
            builder.append(String.valueOf(object));
        }
    }
}
