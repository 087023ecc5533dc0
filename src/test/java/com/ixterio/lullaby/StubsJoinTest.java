/*
 * Robolectric tests of the libraries the app builds on: the Vorbis decoder feeding PCM through a
 * DecodeFeed, the sampled bitmap loader and its cache, and the locale helpers. The waves sound is
 * read twice: once as raw bytes, to take the expected channels, rate and frame count from the Ogg
 * headers, and once through Feed, to record the order of the decoder's callbacks and its output.
 * The bitmap tests compare decoded sizes with the resource's bounds and poll the main looper until
 * background loads reach the cache.
 */
package com.ixterio.lullaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;
import com.medio.myutilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xiph.vorbis.decoder.DecodeFeed;
import org.xiph.vorbis.decoder.DecodeStreamInfo;
import org.xiph.vorbis.decoder.VorbisDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StubsJoinTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Shaped like RawLoopPlayer's RawStreamFeed: EOF read as 0; start may refuse the format. */
    private class Feed implements DecodeFeed {
        final InputStream in = context.getResources().openRawResource(R.raw.waves);
        /**
         * calls records callback order, shorts totals the samples written, and peak keeps the
         * largest absolute sample.
         */
        final List<String> calls = new ArrayList<>();
        final boolean refuse;
        long shorts;
        int peak;

        Feed(boolean refuse) {
            this.refuse = refuse;
        }

        public int readVorbisData(byte[] buffer, int length) {
            try {
                // InputStream.read returns -1 at end of stream; Math.max turns that into 0, the
                // end signal this feed gives, and an IOException gives 0 as well.
                return Math.max(0, in.read(buffer, 0, length));
            } catch (IOException e) {
                return 0;
            }
        }

        public void startReadingHeader() {
            calls.add("header");
        }

        public void start(DecodeStreamInfo info) {
            // Rate and channels are recorded so the test can compare them with the values taken
            // from the header bytes.
            calls.add("start " + info.getSampleRate() + " " + info.getChannels());
            // Throwing from start refuses the format, and the decoder must then return an error
            // code without writing PCM.
            if (refuse) {
                throw new IllegalArgumentException("Channels can only be one or two");
            }
        }

        public void writePCMData(short[] pcm, int size) {
            // Consecutive PCM callbacks collapse into a single "pcm" entry, so the expected
            // sequence does not depend on how many buffers the decoder writes.
            if (!calls.get(calls.size() - 1).equals("pcm")) {
                calls.add("pcm");
            }
            shorts += size;
            for (int i = 0; i < size; i++) {
                peak = Math.max(peak, Math.abs(pcm[i]));
            }
        }

        public void stop() {
            calls.add("stop");
        }
    }

    /**
     * Reads n bytes least significant first by building from the highest byte down; bytes 0x44
     * 0xAC 0x00 0x00, for example, give 0xAC44 = 44100.
     */
    private static long littleEndian(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    @Test
    public void vorbisDecoderDecodesRawSoundToInterleavedPcm() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(R.raw.waves)) {
            in.transferTo(bytes);
        }
        byte[] ogg = bytes.toByteArray();
        // Identification header on the first page: channels at 39, rate at 40; the last page's
        // granule position (at 6) counts the frames.
        int channels = ogg[39];
        long rate = littleEndian(ogg, 40, 4);
        // ISO-8859-1 maps each byte to exactly one char, so the string index of the last "OggS" is
        // also its byte offset in the file.
        int last = new String(ogg, "ISO-8859-1").lastIndexOf("OggS");
        long frames = littleEndian(ogg, last + 6, 8);

        Feed feed = new Feed(false);
        assertEquals(VorbisDecoder.SUCCESS, VorbisDecoder.startDecoding(feed));
        assertEquals(Arrays.asList("header", "start " + rate + " " + channels, "pcm", "stop"), feed.calls);
        // The decoder writes interleaved samples, so it must write exactly frames × channels
        // shorts in total.
        assertEquals(frames * channels, feed.shorts);
        assertTrue(feed.peak > 0);
    }

    @Test
    public void feedRefusingTheFormatEndsDecodingWithAnErrorCode() {
        Feed feed = new Feed(true);
        assertNotEquals(VorbisDecoder.SUCCESS, VorbisDecoder.startDecoding(feed));
        assertEquals(0, feed.shorts);
    }

    @Test
    public void decodeSampledSubsamplesToTheSizeAsked() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.moon, bounds);
        // Asking for a third of the size yields a bitmap half the original size; a 600 × 400
        // image, for example, is requested at 200 × 133 and decoded at 300 × 200.
        int reqWidth = bounds.outWidth / 3;
        int reqHeight = bounds.outHeight / 3;

        Bitmap bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context,
                context.getResources(), R.drawable.moon, reqWidth, reqHeight, Bitmap.Config.RGB_565);
        assertEquals(bounds.outWidth / 2, bitmap.getWidth());
        assertEquals(bounds.outHeight / 2, bitmap.getHeight());
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        // Resource id 0 yields null rather than a bitmap.
        assertNull(BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context,
                context.getResources(), 0, reqWidth, reqHeight, Bitmap.Config.RGB_565));
    }

    @Test
    public void loadBitmapCachesAndShowsOnlyOnTheRowItStartedFor() throws InterruptedException {
        // The cache holds up to 10 entries, keyed by the resource id as a string.
        LruCache<String, Bitmap> cache = new LruCache<>(10);
        ImageView row1 = new ImageView(context);
        ImageView recycled = new ImageView(context);
        ProgressBar progress1 = new ProgressBar(context);
        ProgressBar progress2 = new ProgressBar(context);
        row1.setTag(new ImageHolder(1, progress1));
        recycled.setTag(new ImageHolder(2, progress2));
        BitmapLoaderFromResource.loadBitmap(context, R.drawable.moon, row1, 40, 40, Bitmap.Config.RGB_565, cache);
        BitmapLoaderFromResource.loadBitmap(context, R.drawable.thumb_rain, recycled, 40, 40, Bitmap.Config.RGB_565, cache);
        // Retagging the view after its load started stands in for row reuse: the bitmap still
        // reaches the cache but is not shown, and its progress bar stays visible.
        recycled.setTag(new ImageHolder(7, progress2));

        String key1 = String.valueOf(R.drawable.moon);
        String key2 = String.valueOf(R.drawable.thumb_rain);
        // Polls up to 500 × 10 ms, about 5 s, idling the looper each time so finished loads are
        // delivered.
        for (int i = 0; i < 500 && (cache.get(key1) == null || cache.get(key2) == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(cache.get(key1), ((BitmapDrawable) row1.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, progress1.getVisibility());
        assertNotNull(cache.get(key2));
        assertNull(recycled.getDrawable());
        assertEquals(View.VISIBLE, progress2.getVisibility());
    }

    @Test
    public void chosenLanguageIsApplied() {
        String english = context.getString(R.string.menu_language);
        // setLanguage stores "pl", and updateConfig returns a Polish context while the original
        // context keeps its English text.
        LocaleManager.setLanguage(context, "pl");
        Context polish = LocaleManager.updateConfig(context, LocaleManager.getLanguage(context));
        assertNotEquals(english, polish.getString(R.string.menu_language));
        assertEquals(english, context.getString(R.string.menu_language));

        // MusicService.onConfigurationChanged: the stored language again after a reset
        LocaleManager.updateConfig(context, context.getResources().getConfiguration());
        assertEquals(polish.getString(R.string.menu_language), context.getString(R.string.menu_language));

        // a stored language the app doesn't have falls back to the first of the list
        LocaleManager.setLanguage(context, "de");
        // "de" is not in the app's list, so the first entry, "en", is chosen and the context's
        // text returns to English.
        Utilities.LocaleHolder locale = Utilities.checkAndPrepareLanguage(context, Arrays.asList("en", "pl"), "pl", "PL");
        assertEquals("en", locale.lang);
        assertEquals(english, context.getString(R.string.menu_language));
    }
}
