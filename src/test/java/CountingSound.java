import com.nokia.mid.sound.Sound;

/** Test helper, loaded by the MIDlet's class loader: a tone that counts its plays. */
public class CountingSound extends Sound {

    public int plays;

    public CountingSound() {
        super(440, 80);
    }

    public void play(int loop) {
        plays++;
    }
}
