/*
 * Generates ten short MIDI files, one per stage, each 96 beats at the stage's period, and stores
 * them as resources 1-10. Every beat carries a drum hit, a hi-hat on its second half and a bass
 * note.
 */
import java.io.ByteArrayOutputStream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

// The stage music, ids 1-10 (type 10 entries of pack 0): a MIDI beat at the tempo the battle of its stage keeps.
final class Music
{
    // beat period in milliseconds of each track, from BattleCanvas.applyStageTiming
    static final int[] PERIODS = {659, 666, 666, 666, 750, 600, 600, 705, 666, 666};
    static final int BEATS = 96;

    static void build() throws Exception
    {
        for (int n = 1; n <= 10; n++)
        {
            // 4 ticks per quarter note, and each beat is one quarter note of 4 ticks.
            Sequence sequence = new Sequence(Sequence.PPQ, 4);
            Track track = sequence.createTrack();
            int micros = PERIODS[n - 1] * 1000;
            // The tempo event gives microseconds per quarter note, so track 1 runs at 659000.
            track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (micros >> 16), (byte) (micros >> 8), (byte) micros}, 3), 0));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 38, 0), 0));
            // The root cycles with n: stage 1 gives 34 and stage 5 gives 33.
            int root = 33 + n % 5;
            for (int beat = 0; beat < BEATS; beat++)
            {
                long tick = beat * 4L;
                // Channel 9 is the General MIDI drum channel: key 36 on even beats, 38 on odd
                // beats, then 42 half a beat later.
                note(track, 9, beat % 2 == 0 ? 36 : 38, tick, 2);
                note(track, 9, 42, tick + 2, 1);
                // Adds a fourth (+5) during beats 24-31 of every 32 and a fifth (+7) on every
                // fourth beat.
                note(track, 0, root + (beat / 8 % 4 == 3 ? 5 : 0) + (beat % 4 == 3 ? 7 : 0), tick, 3);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // File type 0 holds the single track.
            MidiSystem.write(sequence, 0, out);
            DataBuilder.put(n, 10, out.toByteArray());
        }
    }

    private static void note(Track track, int channel, int key, long tick, int length) throws Exception
    {
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, 100), tick));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick + length));
    }
}
