// Stand-in for the ics-openvpn library (de.blinkt.openvpn), a device-level VPN host, written from
// the app's callers: the static connection state and byte counts, handed to listeners.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static volatile String lastState = "NOPROCESS";
    private static volatile String lastMessage = "";
    private static volatile int lastResId = -1;
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn, lastOut;

    /** The listener is told the current state at once. */
    public static void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener))
            return;
        stateListeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener))
            byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** localizedResId is -1: this stand-in has no string resources of its own. */
    public static void updateStateString(String state, String message, int localizedResId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = localizedResId;
        lastLevel = level;
        if (level == ConnectionStatus.LEVEL_START)
            updateCounters(0, 0);
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, localizedResId, level);
    }

    /** Totals since the connection started; listeners also get the growth since the last report. */
    public static void updateByteCount(long in, long out) {
        long[] diff = updateCounters(in, out);
        for (ByteCountListener listener : byteCountListeners)
            listener.updateByteCount(in, out, diff[0], diff[1]);
    }

    private static synchronized long[] updateCounters(long in, long out) {
        long[] diff = {in - lastIn, out - lastOut};
        lastIn = in;
        lastOut = out;
        return diff;
    }
}
