package app.subtitle;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A node of a TTML document (body, div, p, span, br or a text node) with its active time, style and
 * region. The TTML subtitle (CommandRouter's subtitle role) walks the tree for a time: d collects the
 * event times, g the images of active divs, i the text of each region, and h applies the styles to
 * the text that i wrote. The region id is h (the empty id means the parent's region).
 */
public final class TtmlNode {
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final String ANONYMOUS_REGION_ID = "";

    /** A TTML style: text decoration, colours and line alignment; deleted text is dropped from the cue. */
    public static final class Style {
        public boolean bold;
        public boolean italic;
        public boolean underline;
        public boolean linethrough;
        public boolean deleted;
        public Integer fontColor;
        public Integer backgroundColor;
        public Layout.Alignment textAlign;

        /** This style with the values the other one sets laid over it. */
        public Style merge(Style other) {
            Style merged = new Style();
            merged.bold = bold || other.bold;
            merged.italic = italic || other.italic;
            merged.underline = underline || other.underline;
            merged.linethrough = linethrough || other.linethrough;
            merged.deleted = deleted || other.deleted;
            merged.fontColor = other.fontColor != null ? other.fontColor : fontColor;
            merged.backgroundColor = other.backgroundColor != null ? other.backgroundColor : backgroundColor;
            merged.textAlign = other.textAlign != null ? other.textAlign : textAlign;
            return merged;
        }
    }

    public final String tag;
    public final String text;
    public final boolean isTextNode;
    public final long startTimeUs;
    public final long endTimeUs;
    public final Style style;
    public final String[] styleIds;
    /** The region id. */
    public final String h;
    public final String imageId;
    private final List<TtmlNode> children = new ArrayList<>();
    private final HashMap<String, Integer> nodeStartsByRegion = new HashMap<>();
    private final HashMap<String, Integer> nodeEndsByRegion = new HashMap<>();

    private TtmlNode(String tag, String text, long startTimeUs, long endTimeUs, Style style, String[] styleIds,
            String regionId, String imageId) {
        this.tag = tag;
        this.text = text;
        this.isTextNode = text != null;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.style = style;
        this.styleIds = styleIds == null ? new String[0] : styleIds;
        this.h = regionId == null ? ANONYMOUS_REGION_ID : regionId;
        this.imageId = imageId;
    }

    public static TtmlNode textNode(String text) {
        return new TtmlNode(null, text.replaceAll("\\s+", " "), TIME_UNSET, TIME_UNSET, null, null, null, null);
    }

    public static TtmlNode element(String tag, long startTimeUs, long endTimeUs, Style style, String[] styleIds,
            String regionId, String imageId) {
        return new TtmlNode(tag, null, startTimeUs, endTimeUs, style, styleIds, regionId, imageId);
    }

    public void addChild(TtmlNode child) {
        children.add(child);
    }

    public boolean isActive(long timeUs) {
        return (startTimeUs == TIME_UNSET || startTimeUs <= timeUs) && (endTimeUs == TIME_UNSET || timeUs < endTimeUs);
    }

    /** Collects the start and end times of the nodes that show something: paragraphs, their content and image divs. */
    public void d(TreeSet<Long> out, boolean descendsPNode) {
        boolean isPNode = "p".equals(tag);
        if (descendsPNode || isPNode || ("div".equals(tag) && imageId != null)) {
            if (startTimeUs != TIME_UNSET) {
                out.add(startTimeUs);
            }
            if (endTimeUs != TIME_UNSET) {
                out.add(endTimeUs);
            }
        }
        for (TtmlNode child : children) {
            child.d(out, descendsPNode || isPNode);
        }
    }

    /** Collects (region id, image id) of each active div that shows an image. */
    public void g(long timeUs, String inheritedRegion, List<Pair<String, String>> out) {
        String regionId = ANONYMOUS_REGION_ID.equals(h) ? inheritedRegion : h;
        if (isActive(timeUs) && "div".equals(tag) && imageId != null) {
            out.add(new Pair<>(regionId, imageId));
            return;
        }
        for (TtmlNode child : children) {
            child.g(timeUs, regionId, out);
        }
    }

    /** Writes the active text into a cue builder per region, one line per paragraph. */
    public void i(long timeUs, boolean descendsPNode, String inheritedRegion, Map<String, CueBuilder> out) {
        nodeStartsByRegion.clear();
        nodeEndsByRegion.clear();
        if ("metadata".equals(tag)) {
            return;
        }
        String regionId = ANONYMOUS_REGION_ID.equals(h) ? inheritedRegion : h;
        if (isTextNode && descendsPNode) {
            regionText(regionId, out).append(text);
        } else if ("br".equals(tag) && descendsPNode) {
            regionText(regionId, out).append('\n');
        } else if (isActive(timeUs)) {
            for (Map.Entry<String, CueBuilder> entry : out.entrySet()) {
                nodeStartsByRegion.put(entry.getKey(), entry.getValue().a.length());
            }
            boolean isPNode = "p".equals(tag);
            for (TtmlNode child : children) {
                child.i(timeUs, descendsPNode || isPNode, regionId, out);
            }
            if (isPNode) {
                SpannableStringBuilder builder = regionText(regionId, out);
                int last = builder.length() - 1;
                while (last >= 0 && builder.charAt(last) == ' ') {
                    last--;
                }
                if (last >= 0 && builder.charAt(last) != '\n') {
                    builder.append('\n');
                }
            }
            for (Map.Entry<String, CueBuilder> entry : out.entrySet()) {
                nodeEndsByRegion.put(entry.getKey(), entry.getValue().a.length());
            }
        }
    }

    /** Applies each active node's style (its own laid over the global styles it names) to the text it wrote. */
    public void h(long timeUs, Map globalStyles, Map regionMap, String inheritedRegion, Map<String, CueBuilder> out) {
        if (!isActive(timeUs)) {
            return;
        }
        String regionId = ANONYMOUS_REGION_ID.equals(h) ? inheritedRegion : h;
        for (Map.Entry<String, Integer> entry : nodeEndsByRegion.entrySet()) {
            Integer start = nodeStartsByRegion.get(entry.getKey());
            int end = entry.getValue();
            CueBuilder builder = out.get(entry.getKey());
            if (builder != null && (start == null ? 0 : start) != end) {
                applyStyle(globalStyles, builder, start == null ? 0 : start, end);
            }
        }
        for (TtmlNode child : children) {
            child.h(timeUs, globalStyles, regionMap, regionId, out);
        }
    }

    private void applyStyle(Map globalStyles, CueBuilder builder, int start, int end) {
        Style resolved = style;
        for (String styleId : styleIds) {
            Object named = globalStyles.get(styleId);
            if (named instanceof Style) {
                resolved = resolved == null ? (Style) named : ((Style) named).merge(resolved);
            }
        }
        if (resolved == null) {
            return;
        }
        SpannableStringBuilder text = (SpannableStringBuilder) builder.a;
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        if (resolved.bold || resolved.italic) {
            int typeface = resolved.bold && resolved.italic ? 3 : resolved.bold ? 1 : 2;
            text.setSpan(new StyleSpan(typeface), start, end, flags);
        }
        if (resolved.underline) {
            text.setSpan(new UnderlineSpan(), start, end, flags);
        }
        if (resolved.linethrough) {
            text.setSpan(new StrikethroughSpan(), start, end, flags);
        }
        if (resolved.fontColor != null) {
            text.setSpan(new ForegroundColorSpan(resolved.fontColor), start, end, flags);
        }
        if (resolved.backgroundColor != null) {
            text.setSpan(new BackgroundColorSpan(resolved.backgroundColor), start, end, flags);
        }
        if (resolved.deleted) {
            text.setSpan(new DeleteTextSpan(), start, end, flags);
        }
        if (resolved.textAlign != null) {
            builder.b = resolved.textAlign;
        }
    }

    private static SpannableStringBuilder regionText(String regionId, Map<String, CueBuilder> out) {
        CueBuilder builder = out.get(regionId);
        if (builder == null) {
            builder = new CueBuilder();
            builder.a = new SpannableStringBuilder();
            out.put(regionId, builder);
        }
        return (SpannableStringBuilder) builder.a;
    }
}
