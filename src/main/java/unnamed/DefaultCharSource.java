package unnamed;

// The plain character set: index i is the character with code i.
public final class DefaultCharSource implements CharSource {
    public final char charAt(int index) {
        return (char) index;
    }
}
