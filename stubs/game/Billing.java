package game;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service that the game unlocks through. It is not the real service:
 * it reads no file and sends no message. It asks for a small number of sends and answers every
 * send unpaid, so the unlock stays in force. Only a test's own call to setPaid switches it to
 * answer paid.
 */
public final class Billing {
    private static boolean paid = false;

    public Billing(MIDlet midlet, String path) {
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * How many sends unlock the game.
     */
    public int getCount(int service) {
        return 2;
    }

    /**
     * Answers whether send number index was paid; nothing is sent.
     */
    public boolean send(int service, int index, boolean confirm) {
        return paid;
    }
}
