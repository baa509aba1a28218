package evbetra.app.speakerlouder90;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The device's equalizer as these tests see it: Robolectric's own answers only the band count, so
 * this one adds what a phone's five-band equalizer reports before anything is set: the level
 * range -1500..1500 mB, flat (0 mB) bands, and the centre frequencies 60 Hz .. 14 kHz.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer in = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer out = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (in.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                out.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                out = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) 0);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                out.putInt(CENTER_MILLIHERTZ[in.getInt(4)]);
                break;
            default:
                return super.getDefaultParameter(parameter);
        }
        out.rewind();
        return Optional.of(out);
    }
}
