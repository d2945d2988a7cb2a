package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.StyleSpan;

import app.subtitle.CueRecord;
import app.subtitle.TtmlNode;
import app.subtitle.TtmlRegion;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRouterTtmlTest {

    @Test
    public void paragraphsBecomeRegionCuesAtTheirTimes() {
        TtmlNode body = TtmlNode.element("body", TtmlNode.TIME_UNSET, TtmlNode.TIME_UNSET, null, null, null, null);
        TtmlNode p = TtmlNode.element("p", 1_000_000L, 3_000_000L, null, null, "bottom", null);
        p.addChild(TtmlNode.textNode("Hello  "));
        p.addChild(TtmlNode.element("br", TtmlNode.TIME_UNSET, TtmlNode.TIME_UNSET, null, null, null, null));
        TtmlNode span = TtmlNode.element("span", TtmlNode.TIME_UNSET, TtmlNode.TIME_UNSET, null, new String[] {"loud"}, null, null);
        span.addChild(TtmlNode.textNode("world"));
        p.addChild(span);
        body.addChild(p);
        TtmlNode.Style loud = new TtmlNode.Style();
        loud.bold = true;
        HashMap styles = new HashMap();
        styles.put("loud", loud);
        HashMap regions = new HashMap();
        regions.put("bottom", new TtmlRegion("bottom", 0.1F, 0.8F, 0, 0, 0.8F, 0.1F, 1, 0.05F, CueRecord.TYPE_UNSET));

        CommandRouter subtitle = new CommandRouter(body, styles, regions, new HashMap());

        assertEquals(2, subtitle.countEntries());
        assertEquals(3_000_000L, subtitle.getValueAt(subtitle.indexOfTime(1_000_000L)));
        List cues = subtitle.getCuesAt(2_000_000L);
        assertEquals(1, cues.size());
        CueRecord cue = (CueRecord) cues.get(0);
        assertEquals("Hello\nworld", cue.text.toString());
        assertEquals(0.8F, cue.line, 0F);
        assertEquals(0.1F, cue.position, 0F);
        Spanned text = (Spanned) cue.text;
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("world", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertTrue(subtitle.getCuesAt(3_000_000L).isEmpty());
    }
}
