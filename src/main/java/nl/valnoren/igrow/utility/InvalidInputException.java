package nl.valnoren.igrow.utility;

/**
 * Input that cannot be saved; carries the string resource of the message to show.
 */
public class InvalidInputException extends Exception {
    private final int stringId;

    public InvalidInputException(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }
}
