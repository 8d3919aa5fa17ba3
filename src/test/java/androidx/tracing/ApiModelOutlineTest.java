/*
 * Runs under Robolectric and passes a three-byte BytesReader, a MediaCodecInfo performance point
 * and a builder through the static helpers of Trace$$ExternalSyntheticApiModelOutline0. Each
 * assertion expects what the platform objects themselves would give, and the expected read results
 * follow from how BytesReader serves its bytes.
 */
package androidx.tracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {
    /** Serves a fixed byte array, as MediaParser's caller would. */
    private static final class BytesReader implements MediaParser.SeekableInputReader {
        private final byte[] data;
        /**
         * Index of the next byte to serve. It starts at 0, and read, getPosition and
         * seekToPosition all share it.
         */
        private int position;

        BytesReader(byte[] data) {
            this.data = data;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) {
            // Returning -1 once every byte has been served marks end of input; for the three-byte
            // array that happens on the first read after position reaches 3.
            if (position == data.length) return -1;
            // Copies no more than remain: a request for 3 at position 0 gets all 3 bytes, and the
            // next request hits the end check above.
            int count = Math.min(readLength, data.length - position);
            System.arraycopy(data, position, buffer, offset, count);
            position += count;
            return count;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public long getLength() {
            return data.length;
        }

        @Override
        public void seekToPosition(long position) {
            this.position = (int) position;
        }
    }

    @Test
    public void wrappersReturnWhatThePlatformGives() throws Exception {
        Object reader = new BytesReader(new byte[] {1, 2, 3});
        MediaParser.InputReader input = Trace$$ExternalSyntheticApiModelOutline0.m(reader);
        byte[] buffer = new byte[4];
        assertEquals(3L, Trace$$ExternalSyntheticApiModelOutline0.m(input));
        assertEquals(3, Trace$$ExternalSyntheticApiModelOutline0.m(input, buffer, 1, 3));
        // Index 0 stays 0 because the read began at offset 1 of the four-byte buffer.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, buffer);
        // All three bytes were consumed by the read before, so the expected answer is
        // BytesReader's end-of-input -1.
        assertEquals(-1, Trace$$ExternalSyntheticApiModelOutline0.m(input, buffer, 0, 1));
        assertNull(Trace$$ExternalSyntheticApiModelOutline0.m((Object) null));
        // A String is no SeekableInputReader, so a ClassCastException is expected here, while the
        // null above is expected back as null.
        assertThrows(ClassCastException.class, () -> Trace$$ExternalSyntheticApiModelOutline0.m((Object) "text"));

        assertEquals(new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 30),
                Trace$$ExternalSyntheticApiModelOutline0.m(1280, 720, 30));
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m_3().build());
    }
}
