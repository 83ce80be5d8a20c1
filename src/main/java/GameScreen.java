import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the loop thread: key events go to Actor.queueEvent, the loop drains
 * them, sends them to the focused widget chain, ticks the root timeline and repaints.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * The last screen built; the constructor sets it.
     */
    public static GameScreen current;
    // Frames run so far; the tests wait on it.
    public static volatile int frames;

    public thesimspool midlet;
    public Thread thread;
    // Timeline time in ms; it does not advance while the program is paused.
    public int time;
    // The key held down (the code's own number, 0 for none) and the time left to its next repeat.
    public int heldKey;
    public int repeatDelay;

    public GameScreen(thesimspool midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        current = this;
    }

    protected void keyPressed(int code) {
        // Event type 0 is a press, 1 a release and 2 the screen being hidden; the loop thread
        // handles them, not this callback.
        Actor.queueEvent(code, 0, midlet);
    }

    protected void keyReleased(int code) {
        Actor.queueEvent(code, 1, midlet);
    }

    protected void hideNotify() {
        Actor.queueEvent(0, 2, midlet);
    }

    protected void showNotify() {
        midlet.startApp();
    }

    protected void paint(Graphics g) {
        SimEntity surface = CommandDispatcher.instance;
        if (surface == null || CommandDispatcher.activeContext == null) {
            return;
        }
        // The loop ticks under the same lock, so a frame is never drawn halfway through a tick.
        // slots[7] holds the Graphics only while drawing.
        synchronized (this) {
            surface.slots[7] = g;
            Engine.paint(surface, Engine.getRoot());
            surface.slots[7] = null;
        }
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!midlet.closing && !midlet.stopped) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - last);
            last = now;
            // Capped so a stall, such as a slow frame or a long wait, moves the timeline at most
            // 200 ms in one tick.
            if (delta > 200) {
                delta = 200;
            }
            synchronized (this) {
                drainEvents();
                if (!midlet.paused && !midlet.closing && !midlet.stopped) {
                    if (heldKey != 0) {
                        repeatDelay -= delta;
                        if (repeatDelay <= 0) {
                            // Adding rather than setting keeps the 150 ms beat when a tick is
                            // late: -30 left becomes 120.
                            repeatDelay += 150;
                            sendKey(-119, heldKey);
                        }
                    }
                    time += delta;
                    Actor.update(time, delta, (SimEntity) Engine.getRoot().slots[6]);
                }
            }
            // Counted even while paused, so waits on it still end.
            frames++;
            if (!midlet.paused) {
                repaint();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims at a 40 ms frame (25 a second). An overrun still sleeps 1 ms so other
                // threads get to run.
                Thread.sleep(spent < 40 ? 40 - spent : 1);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void drainEvents() {
        long[] events;
        int count;
        // Copied and emptied under the queue's lock, so the key callbacks can go on queuing while
        // these are handled.
        synchronized (midlet.eventQueue) {
            count = midlet.eventCount;
            events = new long[count];
            System.arraycopy(midlet.eventQueue, 0, events, 0, count);
            midlet.eventCount = 0;
        }
        for (int i = 0; i < count; i++) {
            // The low 32 bits carry the key code and the high 32 the event type.
            int code = (int) events[i];
            int type = (int) (events[i] >>> 32);
            switch (type) {
            case 0:
                heldKey = mapKey(code);
                // The first repeat comes 400 ms after the press, then one every 150 ms.
                repeatDelay = 400;
                sendKey(-120, heldKey);
                sendKey(-119, heldKey);
                break;
            case 1:
                int key = mapKey(code);
                if (key == heldKey) {
                    heldKey = 0;
                }
                sendKey(-121, key);
                break;
            case 2:
                // No release may come for a key held when the screen is hidden, so repeating stops
                // here.
                heldKey = 0;
                ByteChunk.refreshSettings(Engine.getRoot());
                thesimspool.save((SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[15]);
                break;
            default:
                break;
            }
            // Events left after a close are dropped.
            if (midlet.closing || midlet.stopped) {
                return;
            }
        }
    }

    // Device key code -> the code's own key (1-4 directions, 5 fire, 6 back, 7-16 digits), through
    // the remap table root.slots[7]; 0 for keys the code does not know.
    public static int mapKey(int code) {
        int key;
        switch (code) {
        case -1:
        case -2:
        case -3:
        case -4:
            key = -code;
            break;
        case -5:
            key = 20;
            break;
        case -6:
            key = 22;
            break;
        case -7:
            key = 24;
            break;
        case -8:
            key = 23;
            break;
        case 42:
            key = 17;
            break;
        case 35:
            key = 18;
            break;
        default:
            if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                // Example: KEY_NUM5 (53) gives 53 - 48 + 7 = 12.
                key = code - Canvas.KEY_NUM0 + 7;
            } else {
                key = 0;
            }
            break;
        }
        // While a typed code is entered (the input root.slots[9].slots[2] is on), digits stay digits.
        short[] remap = (short[]) Engine.getRoot().slots[7];
        SimEntity input = (SimEntity) ((SimEntity) Engine.getRoot().slots[9]).slots[2];
        // Only keys inside the table with a non-zero entry are remapped; all others pass through
        // as they are.
        if (key > 0 && key < remap.length && remap[key] != 0 && input.mode == 0) {
            key = remap[key];
        }
        return key;
    }

    // Sends a key event to the focused widget (root.slots[2]; without one, the top window), which
    // passes it on up its parents until one handles it.
    public static void sendKey(int event, int key) {
        // Keys mapped to 0 reach no widget.
        if (key == 0) {
            return;
        }
        SimEntity root = Engine.getRoot();
        SimEntity target = (SimEntity) root.slots[2];
        if (target == null) {
            target = (SimEntity) root.slots[3];
            // Follows slots[0] down to the last entity in the chain.
            while (target != null && target.slots[0] != null) {
                target = (SimEntity) target.slots[0];
            }
        }
        if (target != null) {
            CommandDispatcher.postEvent(target, event, key, target);
        }
    }
}
