/*
 * Builds an HTML email body by reading a template file, parsing a JSON message and substituting
 * each {key} placeholder with the HTML-escaped value. A "metrics" entry is rendered recursively
 * into nested tables by convertJsonToHtml and fills {metric_template}. Without one, that slot gets
 * an empty table and {display_metrics} hides the section. Any brace-delimited text left after
 * substitution becomes "null", then CssInliner inlines styles into the finished markup. Any
 * failure is logged and rethrown as an unchecked exception.
 */
package io.milerix.platform.messaging.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailUtil {


    private static final Logger LOGGER = LoggerFactory.getLogger(EmailUtil.class);

    /**
     * Non-greedy, so "{a} and {b}" gives two matches rather than one span covering both.
     */
    private static String placeHolderPatternString = "\\{(.*?)\\}";

    /**
     * messageBody must be a JSON object string; anything else makes the JsonObject constructor
     * throw, which is then wrapped in a RuntimeException.
     */
    public static StringBuilder getFormattedEmail(String emailTemplatePath, String messageBody){
        LOGGER.debug("message body: {}", messageBody);

        String emailBody;
        try {
            //get email template from file
             emailBody = EmailUtil.getEmailTemplate(emailTemplatePath);

            JsonObject messageObject = new JsonObject(messageBody);


            boolean metricsFlag = false;
            for (Map.Entry<String, Object> entry : messageObject) {
                if ("metrics".equals(entry.getKey())) {
                    metricsFlag = true;
                    // The metrics value is inserted as HTML and not escaped as a whole; keys and
                    // leaf values are escaped inside convertJsonToHtml.
                    emailBody = emailBody.replace("{metric_template}", EmailUtil.convertJsonToHtml(entry.getValue(), 0));
                    emailBody = emailBody.replace("{display_metrics}", "");
                } else {

                    // Every occurrence of the placeholder is replaced, and keys with no
                    // placeholder leave the body unchanged; for example, {"job_name":"a<b"} turns
                    // "{job_name}" into "a&lt;b".
                    emailBody = emailBody.replace(String.format("{%s}",entry.getKey()), StringEscapeUtils.escapeHtml(String.valueOf(entry.getValue())));
                }
            }

            //empty content for tags if metrics are not given in payload
            if (!metricsFlag) {
                // An empty object renders as a metric_table0 table with one empty row, so the slot
                // still holds well-formed table markup.
                emailBody = emailBody.replace("{metric_template}", EmailUtil.convertJsonToHtml(new JsonObject(), 0));
                emailBody = emailBody.replace("{display_metrics}", "display: none !important;");
            }

            //check and update metrics heading from entity details
            Object entityType = messageObject.getValue("entity_type");
            // A missing key and a JSON null both arrive here as null and blank the heading;
            // otherwise, for example, "job" becomes "Job".
            if (entityType != null) {
                emailBody = emailBody.replace("{metrics_type}", StringEscapeUtils.escapeHtml(StringUtils.capitalize(String.valueOf(entityType))));
            } else {
                emailBody = emailBody.replace("{metrics_type}", "");
            }

            //replace remaining placeholders with the text "null"
            String tmpEmailBody = emailBody;
            Pattern pattern = Pattern.compile(placeHolderPatternString);
            Matcher matcher = pattern.matcher(tmpEmailBody);
            // Matching runs over an unchanged copy, so edits to emailBody cannot shift the
            // matcher; the first match of a repeated placeholder already replaces all its
            // occurrences.
            while (matcher.find()) {
                emailBody = emailBody.replace(matcher.group(), "null");
            }

            // Styles are inlined last, so the inliner sees the fully substituted markup.
            emailBody = CssInliner.inlineStyles(emailBody).toString();
        } catch (Exception e) {
            LOGGER.error("Failed to generate email body",e);
            throw new RuntimeException(e);
        }
        return new StringBuilder().append(emailBody);
    }

    private static String getEmailTemplate(String emailTemplatePath) throws Exception {
        // Reads the whole file at once; new String decodes it with the platform default charset.
        byte[] encoded = Files.readAllBytes(new File(emailTemplatePath).toPath());
        return new String(encoded);
    }

    /**
     * Recursively renders JSON as nested tables, appending level to each CSS class name
     * (metric_table0, metric_table1, …) so each depth can be styled apart. Objects give key/value
     * rows, arrays give one value cell per element, and scalars render as ": " plus escaped text;
     * {"cpu":5} at level 0 gives a metric_table0 row with heading "cpu" and value ":  5".
     */
    private static String convertJsonToHtml(Object object, int level) {
        StringBuilder builder = new StringBuilder();

        if (object instanceof JsonObject) {
            JsonObject wo = (JsonObject) object;

            builder.append("<table class=\"metric_table" + level + "\">");
            wo.forEach(entry -> {
                builder.append("<tr>")
                        .append("<td style=\"width: 50px;\"><div class=\"metric_table_heading" + level + "\">")
                        .append(StringEscapeUtils.escapeHtml(entry.getKey())).append("</div></td>")
                        .append("<td class=\"metric_table_value" + level + "\">")
                        .append(convertJsonToHtml(entry.getValue(), level + 1)).append("</td>")
                        .append("</tr>");
            });

            // An empty container still emits one empty row, keeping the table well formed.
            if (wo.size() == 0) {
                builder.append("<tr><td></td></tr>");
            }

            builder.append("</table>");

        } else if (object instanceof JsonArray)  {
            JsonArray wo = (JsonArray) object;
            builder.append("<table class=\"metric_table" + level + "\">");
            wo.forEach(entry -> {
                        builder.append("<tr>")
                                .append("<td class=\"metric_table_value" + level + "\">")
                                .append(convertJsonToHtml(entry, level + 1)).append("</td>")
                                .append("</tr>");
                    }
            );
            if (wo.size() == 0) {
                builder.append("<tr><td></td></tr>");
            }

            builder.append("</table>");
        } else {
            builder.append(":  " + StringEscapeUtils.escapeHtml(String.valueOf(object)));
        }
        return builder.toString();
    }

}
