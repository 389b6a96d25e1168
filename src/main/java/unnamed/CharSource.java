/*
 * Maps an index to a character; DefaultCharSource returns the character whose code equals the
 * index.
 */
package unnamed;

public interface CharSource {
    char charAt(int index);
}
