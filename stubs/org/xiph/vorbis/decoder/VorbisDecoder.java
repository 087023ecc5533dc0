// Replacement written for this app: decodes an Ogg Vorbis feed to 16-bit PCM through JOrbis.
package org.xiph.vorbis.decoder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

public class VorbisDecoder {
    public static final int SUCCESS = 0;
    /** The input is not Vorbis or its headers are broken. */
    public static final int ERROR_HEADER = -1;
    /** The input ended before the three headers were read. */
    public static final int ERROR_END_OF_HEADER = -2;
    /** The feed threw (e.g. start() refusing the format) or the data broke the decoder. */
    public static final int ERROR_FEED = -3;

    private static final int READ_SIZE = 8192;

    /**
     * Blocks until the feed's input ends: startReadingHeader, start(info) once the headers are
     * parsed, writePCMData for each decoded block, then stop.
     */
    public static int startDecoding(DecodeFeed feed) {
        try {
            return decode(feed);
        } catch (RuntimeException e) {
            return ERROR_FEED;
        } finally {
            feed.stop();
        }
    }

    private static int decode(DecodeFeed feed) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        byte[] input = new byte[READ_SIZE];
        float[][][] pcmRef = new float[1][][];
        short[] output = new short[0];
        boolean streamStarted = false;
        int headers = 0;
        int[] index = null;
        long frames = 0;

        sync.init();
        info.init();
        comment.init();
        feed.startReadingHeader();
        while (true) {
            if (streamStarted) {
                int result = stream.packetout(packet);
                if (result == 1) {
                    if (headers < 3) {
                        if (info.synthesis_headerin(comment, packet) < 0) {
                            return ERROR_HEADER;
                        }
                        if (++headers == 3) {
                            dsp.synthesis_init(info);
                            block.init(dsp);
                            index = new int[info.channels];
                            feed.start(new DecodeStreamInfo(info.rate, info.channels));
                        }
                    } else if (block.synthesis(packet) == 0) {
                        dsp.synthesis_blockin(block);
                        int samples;
                        while ((samples = dsp.synthesis_pcmout(pcmRef, index)) > 0) {
                            int consumed = samples;
                            // The last packet's granule position cuts the end padding, so a loop
                            // restarts without a gap.
                            if (packet.e_o_s != 0 && packet.granulepos >= 0) {
                                samples = (int) Math.max(0, Math.min(samples, packet.granulepos - frames));
                            }
                            frames += samples;
                            int size = samples * info.channels;
                            if (output.length < size) {
                                output = new short[size];
                            }
                            interleave(pcmRef[0], index, info.channels, samples, output);
                            if (size > 0) {
                                feed.writePCMData(output, size);
                            }
                            dsp.synthesis_read(consumed);
                        }
                    }
                    continue;
                }
                if (result == -1) {
                    // A gap in the packets: skip to the next one.
                    continue;
                }
            }
            int result = sync.pageout(page);
            if (result == 1) {
                if (!streamStarted) {
                    stream.init(page.serialno());
                    streamStarted = true;
                }
                stream.pagein(page);
                continue;
            }
            if (result == -1) {
                // Bytes skipped to find the next page.
                continue;
            }
            int read = feed.readVorbisData(input, READ_SIZE);
            if (read <= 0) {
                break;
            }
            int offset = sync.buffer(read);
            System.arraycopy(input, 0, sync.data, offset, read);
            sync.wrote(read);
        }
        return headers < 3 ? ERROR_END_OF_HEADER : SUCCESS;
    }

    private static void interleave(float[][] pcm, int[] index, int channels, int samples,
            short[] output) {
        for (int channel = 0; channel < channels; channel++) {
            float[] source = pcm[channel];
            int start = index[channel];
            for (int i = 0; i < samples; i++) {
                int value = (int) (source[start + i] * 32767f);
                if (value > 32767) {
                    value = 32767;
                } else if (value < -32768) {
                    value = -32768;
                }
                output[i * channels + channel] = (short) value;
            }
        }
    }
}
