/*
 * Round-trips ElvUtil framing: a param upload, a data upload and a finish frame are written into
 * one stream and decoded back, in order, into typed results.
 */
package com.quadatra.voice.lib.common.baidu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ElvUtilTest {

    @Test
    public void framesDecodeBackToWhatWasEncoded() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(ElvUtil.paramUpload("{\"appid\":7}"));
        // Only the first 5 bytes are framed, which is why the decoded data is "audio".
        pack.write(ElvUtil.dataUpload("audio-bytes".getBytes(), 5));
        pack.write(ElvUtil.dataFinish());

        ArrayList<ElvUtil.Result> frames = ElvUtil.decode(pack.toByteArray());

        assertEquals(3, frames.size());
        assertEquals(ElvUtil.TYPE_UPLOAD_PARAM, frames.get(0).type);
        assertEquals("{\"appid\":7}", frames.get(0).result);
        assertEquals(ElvUtil.TYPE_UPLOAD_DATA, frames.get(1).type);
        assertEquals("audio", frames.get(1).result);
        assertEquals(ElvUtil.TYPE_UPLOAD_FINISH, frames.get(2).type);
        // A finish frame carries no payload, so its result is null.
        assertEquals(null, frames.get(2).result);
    }
}
