package com.norratro.game.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebMovieDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private WebMovieData parse(String json) {
        WebMovieData d = new WebMovieData(context);
        d.parseMovieInfoJson(json);
        return d;
    }

    @Test
    public void parsesMovieSettings() {
        WebMovieData d = parse("{\"src\":\"http://127.0.0.1/m.mp4\",\"cancelable\":false,"
                + "\"gameBgmSuspendable\":false,\"layout\":\"scaletofill\"}");

        assertFalse(d.isCancelable());
        assertFalse(d.isRepeatable());
        assertFalse(d.isGameBgmSuspendable());
        assertEquals(WebMovieData.VIDEO_LAYOUT_SCALETOFILL, d.getLayout());
        assertEquals("http://127.0.0.1/m.mp4", d.getUri().toString());
    }

    @Test
    public void repeatableForcesCancelableAndUnknownLayoutIsAspectFit() {
        WebMovieData d = parse("{\"src\":\"op.mp4\",\"cancelable\":false,\"repeatable\":true,\"layout\":\"AspectFill\"}");

        assertTrue(d.isCancelable());
        assertEquals(WebMovieData.VIDEO_LAYOUT_ASPECTFIT, d.getLayout());
    }

    @Test
    public void equalityIgnoresContextAndBadJsonKeepsDefaults() {
        assertEquals(parse("{\"src\":\"a.mp4\"}"), new WebMovieData(null, "a.mp4"));
        assertNotEquals(parse("{\"src\":\"a.mp4\"}"), parse("{\"src\":\"b.mp4\"}"));

        WebMovieData bad = parse("{not json");
        assertTrue(bad.isCancelable());
        assertEquals(WebMovieData.VIDEO_LAYOUT_ASPECTFIT, bad.getLayout());
    }
}
