/*
 * THE HOST'S PART (own code, for the example and the tests): Robolectric's MediaExtractor and
 * MediaCodec decode no real AMR. describe(path, file) tells the MediaExtractor shadow that the file
 * at path, an AMR-NB file ("#!AMR\n" and 12.2 kbit/s storage frames, as the SDK records them) with
 * the content given, holds one audio/3gpp track, and gives the MediaCodec shadow a decoder for that
 * type that decodes the frames through the smartvoice stand-in (FileServer.decode), as a device's
 * codec would.
 */
package stubs.files;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class AmrTrack {

    public static void describe(String path, byte[] file) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
        // 16 bytes of 8 kHz 16-bit PCM per ms
        format.setLong(MediaFormat.KEY_DURATION, FileServer.decode(file, 6).length / 16 * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(file, 6, file.length));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(320, 3200,
                (in, out) -> {
                    byte[] amr = new byte[in.remaining()];
                    in.get(amr);
                    out.put(FileServer.decode(amr, 0));
                }));
    }
}
