package io.milerix.platform.messaging.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;

/**
 * Moves the rules of an e-mail's &lt;style&gt; blocks into style attributes, since many mail clients
 * drop &lt;style&gt;. Rules apply in document order, and an element's own style attribute comes last so
 * it still wins. Rules whose selector cannot match an element (e.g. :hover) are dropped.
 */
public class CssInliner {

    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

    public static Document inlineStyles(String html) {
        Document document = Jsoup.parse(html);
        Map<Element, StringBuilder> inlined = new LinkedHashMap<>();
        for (Element style : document.select("style")) {
            Matcher rule = RULE.matcher(style.data().replaceAll("(?s)/\\*.*?\\*/", "")
                    .replaceAll("@[^{}]*\\{(?:[^{}]*\\{[^{}]*\\})*[^{}]*\\}", ""));
            while (rule.find()) {
                String declarations = rule.group(2).trim().replaceAll("\\s+", " ");
                if (declarations.isEmpty()) {
                    continue;
                }
                try {
                    for (Element element : document.select(rule.group(1).trim())) {
                        StringBuilder css = inlined.computeIfAbsent(element, e -> new StringBuilder());
                        css.append(declarations).append(declarations.endsWith(";") ? " " : "; ");
                    }
                } catch (Selector.SelectorParseException e) {
                    // not a selector of an element: the rule is dropped
                }
            }
            style.remove();
        }
        inlined.forEach((element, css) -> element.attr("style", (css + element.attr("style")).trim()));
        return document;
    }
}
