import javax.microedition.midlet.MIDlet;

// An empty MIDlet: starting it through MicroEmulator sets up the device that the tests draw on
public class HostMIDlet extends MIDlet {
    /**
     * Nothing to start: tests draw on the display this MIDlet brings up
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
